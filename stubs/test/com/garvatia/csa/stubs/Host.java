package com.garvatia.csa.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatia.csa.AudioRecognitionService;
import com.garvatia.csa.ConnectActivity;
import com.garvatia.csa.MainActivity;
import com.garvatia.csa.R;
import com.garvatia.csa.WebActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Robolectric leaves out, for the start and the tests. It starts the
 * stand-in servers, binds AudioRecognitionService as Android would (Robolectric only hands over a
 * binder given to it), feeds the microphone, launches the activities the app starts (ConnectActivity
 * and WebActivity over MainActivity, which comes back through onStart when they finish) and moves
 * the looper and the stand-in clock together.
 */
public class Host {

    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /** AsyncTasks queued or running; each Robolectric test resets the executor, so it is set again. */
    private static final AtomicInteger pending = new AtomicInteger();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "async task");
        t.setDaemon(true);
        return t;
    });

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
    /** ConnectActivity or WebActivity over MainActivity, or null */
    public ActivityController<? extends Activity> top;
    /** the other intents the app started: browser, store, home screen */
    public final List<Intent> opened = new ArrayList<>();
    private boolean mainVisible;

    /** Starts the stand-ins and the host's parts; the test may then set them before launch(). */
    public Host() throws Exception {
        StandInServer.start();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pending.incrementAndGet();
            worker.execute(() -> {
                try {
                    command.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        AudioRecognitionService service = Robolectric.buildService(AudioRecognitionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioRecognitionService.class),
                service.onBind(new Intent(app, AudioRecognitionService.class)));
        shadowOf(app).grantPermissions(PERMISSIONS);
        playTone(0);
    }

    /** Launches MainActivity as Android starts the launcher activity, and lets it settle. */
    public Host launch() {
        main.setup();
        mainVisible = true;
        settle();
        return this;
    }

    /** Types the credentials into the connect screen and presses connect. */
    public Host signIn(String username, String password) {
        Activity connect = top.get();
        ((EditText) connect.findViewById(R.id.username)).setText(username);
        ((EditText) connect.findViewById(R.id.password)).setText(password);
        connect.findViewById(R.id.connect).performClick();
        settle();
        return this;
    }

    /** A sine of the tone in Hz from the microphone, or silence for 0. */
    public static void playTone(final double hz) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, n++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * hz * n / 8000));
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
    }

    /** The microphone fails to read. */
    public static void breakMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
    }

    /** Moves the looper and the stand-in clock together, a second at a time. */
    public void advance(Duration duration) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long s = 0; s < duration.getSeconds(); s++) {
            StandInServer.advance(1000);
            looper.idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /** Advances as above until the condition holds, checked after each second; false if it never did. */
    public boolean advanceUntil(Duration max, BooleanSupplier condition) {
        for (long s = 0; s < max.getSeconds(); s++) {
            advance(Duration.ofSeconds(1));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until no task is pending, and launches the activities started. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (System.nanoTime() < deadline) {
            looper.idle();
            if (pending.get() == 0 && looper.isIdle()) {
                if (!follow()) {
                    return;
                }
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    private boolean follow() {
        if (top != null && top.get().isFinishing()) {
            top.pause().stop().destroy();
            top = null;
            main.restart().resume();
            mainVisible = true;
            return true;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
        if (name.equals(ConnectActivity.class.getName()) || name.equals(WebActivity.class.getName())) {
            if (top != null) {
                top.pause().stop().destroy();
            }
            if (mainVisible) {
                main.pause().stop();
                mainVisible = false;
            }
            Class<? extends Activity> screen = name.equals(WebActivity.class.getName()) ? WebActivity.class : ConnectActivity.class;
            top = Robolectric.buildActivity(screen, next).setup();
        } else {
            opened.add(next);
        }
        return true;
    }

    /** The texts a person sees on the screen on top and in a dialog over it, one a line. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        collect((top != null ? top.get() : main.get()).getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            sb.append("page ").append(((WebView) view).getUrl()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
            sb.append('[').append(field.getHint()).append(": ")
                    .append(hidden ? field.getText().toString().replaceAll(".", "*") : field.getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
    }
}
