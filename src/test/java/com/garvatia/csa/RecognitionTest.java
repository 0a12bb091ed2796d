/*
 * Runs MainActivity end to end through Host, which launches the app, signs in, plays a tone to the
 * microphone and moves the looper clock, and StandInServer, which answers identify, identity and
 * guide requests and counts them by path. A 440 Hz tone is recognised as channel 1, "Une", a 1000
 * Hz tone as a channel the guide lacks, and tone 0 is silence. Comparing identify counts before
 * and after a wait shows whether listening is still running.
 */
package com.garvatia.csa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatia.csa.stubs.Host;
import com.garvatia.csa.stubs.StandInServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * MainActivity is instrumented so that its System.currentTimeMillis (onStop and the 30-minute
 * background cut-off) follows the looper clock that Host.advance moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garvatia.csa.MainActivity")
public class RecognitionTest {

    private static final String IDENTIFY = "/api.acrcloud.com/v1/identify";
    private static final String IDENTITY = "/api.example/identity";

    @Test
    public void channelLocksThenRatingIsReadyThenSilenceResets() throws Exception {
        Host host = listening("alice");
        Host.playTone(440);
        // Up to 20 seconds of looper time for the channel to lock.
        assertTrue(host.advanceUntil(Duration.ofSeconds(20), () -> view(host, R.id.channel).isShown()));
        assertTrue(host.screen().contains(text(R.string.channel, "Une")));
        // The rating button is not shown as soon as the channel appears; it needs the channel to
        // stay locked for a while.
        assertFalse(view(host, R.id.buttonNote).isShown());

        assertTrue(host.advanceUntil(Duration.ofSeconds(40), () -> view(host, R.id.buttonNote).isShown()));
        // Notification id 2 is the one announcing that the program can be rated.
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(text(R.string.notifProgramReadyTitle), shadowOf(notification).getContentTitle().toString());

        Host.playTone(0);
        // 31 seconds of silence are enough to drop the locked channel.
        host.advance(Duration.ofSeconds(31));
        assertFalse(view(host, R.id.channel).isShown());
    }

    @Test
    public void recognitionErrorsShowTheirMessageAndStopRecognition() throws Exception {
        Host host = listening("alice");
        // Faults pair by index with the message each must show: an HTTP 503 gives status 3000, the
        // broken microphone 2000, and a reply that is not JSON 2002.
        Runnable[] faults = {() -> StandInServer.answerRecognition(503, ""), Host::breakMicrophone,
                () -> StandInServer.answerRecognition(200, "not json")};
        int[] messages = {R.string.networkError, R.string.recordError, R.string.error};
        for (int i = 0; i < faults.length; i++) {
            faults[i].run();
            String message = text(messages[i]);
            assertTrue(message, host.advanceUntil(Duration.ofSeconds(20), () -> host.screen().contains(message)));
            assertEquals(text(R.string.status_stopped), status(host));
            // No identify call may happen during the next 31 seconds, which shows that recognition
            // stopped instead of retrying.
            int identifies = StandInServer.count(IDENTIFY);
            host.advance(Duration.ofSeconds(31));
            assertEquals(identifies, StandInServer.count(IDENTIFY));
            assertEquals(text(R.string.status_stopped), status(host));
            // the panelist leaves and comes back once the fault is gone: listening starts again
            StandInServer.answerRecognition(0, null);
            Host.playTone(0);
            // Leaving and returning is what restarts listening, and settle lets that finish before
            // the next fault.
            host.main.pause().stop().restart().resume();
            host.settle();
        }
    }

    @Test
    public void positiveFrequencyFlashesAfterThatManyMinutesSynced() throws Exception {
        Host host = ready(listening("alice"), 440);
        int[] flashes = watchFlashes(host);
        // No flash in the first 240 seconds after the button appears, then one within the next 90,
        // so the first flash comes between four and five and a half minutes in.
        assertFalse(host.advanceUntil(Duration.ofSeconds(240), () -> flashes[0] > 0));
        assertTrue(host.advanceUntil(Duration.ofSeconds(90), () -> flashes[0] > 0));
        // flashes[1] counts removals, so the first flash's view has already been taken down.
        assertEquals(1, flashes[1]);
        // frames now follow the looper clock: the next flash is still fading when the panelist
        // leaves and comes back
        ShadowChoreographer.setPaused(true);
        assertTrue(host.advanceUntil(Duration.ofSeconds(330), () -> flashes[0] > 1));
        host.main.pause().stop().restart().resume();
        host.advance(Duration.ofSeconds(2));
        // Two removals in all: the second flash's view goes within two seconds of returning, so
        // leaving does not strand it on screen.
        assertEquals(2, flashes[1]);
    }

    @Test
    public void aResultMissingItsMetadataIsSkippedAndListeningGoesOn() throws Exception {
        Host host = listening("alice");
        StandInServer.answerRecognition(200, "{\"status\":{\"code\":0,\"msg\":\"Success\"}}");
        // 16 seconds of success answers that carry only a status, with no metadata, must not break
        // the loop.
        host.advance(Duration.ofSeconds(16));
        StandInServer.answerRecognition(0, null);
        Host.playTone(440);
        // Listening went on, since the next normal answer still locks the channel.
        assertTrue(host.advanceUntil(Duration.ofSeconds(20), () -> view(host, R.id.channel).isShown()));
    }

    @Test
    public void negativeFrequencyFlashesWhenTheProgramEndsAndValidatesAgain() throws Exception {
        // Half an hour in milliseconds, 1800000; with now % slot at 500000, the advance below
        // moves 1800000 − 500000 − 120000 = 1180000 ms, leaving the server 120000 ms before the
        // slot ends.
        long slot = 30 * 60000;
        Host host = listening("bruno");
        // two minutes before the guide's current program ends
        StandInServer.advance(slot - StandInServer.now() % slot - 120000);
        ready(host, 440);
        int[] flashes = watchFlashes(host);
        int validations = StandInServer.count(IDENTITY);
        assertTrue(host.advanceUntil(Duration.ofSeconds(150), () -> flashes[0] > 0));
        // The flash came within 20 seconds after the slot boundary, so it follows the program
        // change.
        assertTrue(StandInServer.now() % slot < 20000);
        // Exactly one more identity call: the end of the program triggers one validation.
        assertEquals(validations + 1, StandInServer.count(IDENTITY));
    }

    @Test
    public void ratingOpensTheSurveyStopsAndRemembersTheTime() throws Exception {
        Host host = ready(listening("alice"), 440);
        view(host, R.id.buttonNote).performClick();
        host.settle();
        assertTrue(host.top.get() instanceof WebActivity);
        String url = host.top.get().getIntent().getDataString();
        // The survey URL carries the panelist id, the channel code and name, then the program id
        // and title with spaces as '+'.
        assertTrue(url, url.startsWith("https://panel-survey.example/NoteProg?paneliste=P1001&chaine_id=1&chaine_nom=Une&"));
        assertTrue(url, url.contains("&emission_id=1-") && url.contains("&emission_nom=Une+program+"));
        assertEquals(text(R.string.status_stopped), status(host));
        int identifies = StandInServer.count(IDENTIFY);
        host.advance(Duration.ofSeconds(31));
        assertEquals(identifies, StandInServer.count(IDENTIFY));
        // The rating time is stored per panelist, under last_notation followed by the panelist id.
        long saved = host.app.getSharedPreferences(text(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getLong(text(R.string.last_notation) + "P1001", 0);
        assertNotEquals(0, saved);
    }

    @Test
    public void logoutWhileARecognitionRunsStopsListening() throws Exception {
        Host host = listening("alice");
        Host.playTone(440);
        int identifies = StandInServer.count(IDENTIFY);
        // the next recognition starts; the panelist logs out before its result comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        shadowOf(host.main.get()).clickMenuItem(R.id.disconnect);
        host.settle();
        assertTrue(host.top.get() instanceof ConnectActivity);
        host.advance(Duration.ofSeconds(31));
        // Only the call already under way reaches the server; none follows the logout.
        assertEquals(identifies + 1, StandInServer.count(IDENTIFY));
    }

    @Test
    public void validationAfterARefusedTokenSavesTheRenewedSession() throws Exception {
        Host host = listening("alice");
        String token = savedToken(host);
        // From here the server refuses the test user's current token, so the validation during
        // ready has to renew it.
        StandInServer.expireTokens("alice");
        ready(host, 440);
        // The renewed token is the one that gets saved.
        assertNotEquals(token, savedToken(host));
    }

    @Test
    public void ratingAChannelTheGuideLacksShowsTheGuideErrorAndResets() throws Exception {
        Host host = ready(listening("alice"), 1000);
        view(host, R.id.buttonNote).performClick();
        host.settle();
        // The guide error is shown and the channel is dropped.
        assertTrue(host.screen().contains(text(R.string.epg_error)));
        assertFalse(view(host, R.id.channel).isShown());
    }

    @Test
    public void backgroundRecognitionEndsThirtyMinutesAfterStop() throws Exception {
        Host host = ready(listening("alice"), 440);
        host.main.pause().stop();
        int identifies = StandInServer.count(IDENTIFY);
        host.advance(Duration.ofMinutes(29));
        // More than 100 identify calls in the 29 minutes after stop show that listening goes on in
        // the background.
        assertTrue(StandInServer.count(IDENTIFY) > identifies + 100);
        host.advance(Duration.ofMinutes(2));
        // The baseline is taken after the 30-minute mark, so the minute that follows must add no
        // calls.
        identifies = StandInServer.count(IDENTIFY);
        host.advance(Duration.ofMinutes(1));
        assertEquals(identifies, StandInServer.count(IDENTIFY));
    }

    private static Host listening(String user) throws Exception {
        // Each test user signs in with its own name followed by "-pw" as the password.
        Host host = new Host().launch().signIn(user, user + "-pw");
        assertEquals(text(R.string.status_listening), status(host));
        return host;
    }

    private static Host ready(Host host, int hz) {
        Host.playTone(hz);
        // Waits up to 60 seconds for the rating button, the sign that the program is ready to
        // rate.
        assertTrue(host.advanceUntil(Duration.ofSeconds(60), () -> view(host, R.id.buttonNote).isShown()));
        return host;
    }

    /** Counts the views showFlashAnimation adds to and removes from the window's root view. */
    private static int[] watchFlashes(Host host) {
        // flashes[0] counts added views and flashes[1] removed ones; setting the listener replaces
        // any listener already on the decor view.
        int[] flashes = new int[2];
        ((ViewGroup) host.main.get().getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                flashes[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                flashes[1]++;
            }
        });
        return flashes;
    }

    private static String savedToken(Host host) throws Exception {
        // Reads the token from the session JSON that ConnectActivity stored under csa_user.
        return new JSONObject(host.app.getSharedPreferences(text(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(text(R.string.csa_user), null)).getString("token");
    }

    private static View view(Host host, int id) {
        return host.main.get().findViewById(id);
    }

    private static String status(Host host) {
        // etat is the status line that tests compare with status_listening and status_stopped.
        return ((TextView) view(host, R.id.etat)).getText().toString();
    }

    private static String text(int id, Object... args) {
        // Formats the string resource with args, giving the same text the activity shows for that
        // id.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
