package com.garvatia.csa.stubs;

import android.view.View;

import com.garvatia.csa.ConnectActivity;
import com.garvatia.csa.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, its host here, with the stand-in servers, and prints
 * the texts of each screen as they change. Its arguments are system properties, all optional:
 * start.user and start.password (typed into the connect screen, then connect pressed), start.tone
 * (the channel tone in Hz the microphone hears; 0 is silence), start.minutes (how long it runs,
 * looper and stand-in clock together), start.note (press the note button when it shows) and
 * start.version (the latest version the portal announces).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private String shown = "";
    private int opened;

    @Test
    public void run() throws Exception {
        Host host = new Host();
        StandInServer.setVersion(System.getProperty("start.version", "1.3"));
        Host.playTone(Double.parseDouble(System.getProperty("start.tone", "0")));
        host.launch();
        show(host, 0);
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty() && host.top != null && host.top.get() instanceof ConnectActivity) {
            host.signIn(user, System.getProperty("start.password", ""));
            show(host, 0);
        }
        boolean note = Boolean.parseBoolean(System.getProperty("start.note", "false"));
        long seconds = Long.parseLong(System.getProperty("start.minutes", "2")) * 60;
        for (long s = 1; s <= seconds; s++) {
            host.advance(Duration.ofSeconds(1));
            View noteButton = host.main.get().findViewById(R.id.buttonNote);
            if (note && host.top == null && noteButton.isShown()) {
                show(host, s);
                System.out.println("(note button pressed)");
                noteButton.performClick();
                host.settle();
                note = false;
            }
            show(host, s);
        }
    }

    private void show(Host host, long second) {
        String screen = (host.top != null ? host.top : host.main).get().getClass().getSimpleName() + "\n" + host.screen();
        if (!screen.equals(shown)) {
            System.out.printf("--- %02d:%02d %s%n", second / 60, second % 60, screen);
            shown = screen;
        }
        for (; opened < host.opened.size(); opened++) {
            System.out.println("(opened " + host.opened.get(opened) + ")");
        }
    }
}
