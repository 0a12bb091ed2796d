package com.garvatia.csa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.garvatia.csa.stubs.Host;
import com.garvatia.csa.stubs.StandInServer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Replaced by each test and by each signIn call, so text() reads the latest Host's screens.
     */
    private Host host;

    private String text(int id) {
        // Reads from the activity on top (ConnectActivity or WebActivity) when Host has one,
        // otherwise from MainActivity; an id missing from that screen throws NullPointerException.
        return ((TextView) (host.top != null ? host.top.get() : host.main.get()).findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return host.app.getString(id);
    }

    private SharedPreferences preferences() {
        return host.app.getSharedPreferences(string(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** A new Host resets the stand-in's tokens: a session saved before is refused, so the connect screen shows. */
    private void signIn(String username) throws Exception {
        host = new Host().launch().signIn(username, username + "-pw");
    }

    @Test
    public void outOfDateVersionAsksForTheUpdateOnly() throws Exception {
        host = new Host();
        // Set after the constructor, whose StandInServer.start() resets the version to 1.3, and
        // before launch(), which asks for it.
        StandInServer.setVersion("1.4");
        host.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull("no session is loaded, so no connect screen", host.top);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The store intent lands in opened because Host itself launches only ConnectActivity and
        // WebActivity.
        assertEquals("https://play.google.com/store/apps/details?id=com.garvatia.csa",
                host.opened.get(0).getDataString());
    }

    @Test
    public void signInSavesTheSessionAndShowsThePanelist() throws Exception {
        host = new Host().launch();
        assertTrue(host.top.get() instanceof ConnectActivity);

        // A wrong password and empty fields both get a 400 from the token endpoint, and the
        // connect screen stays on top for the next try.
        host.signIn("alice", "wrong");
        assertEquals(string(R.string.signin_error), text(R.id.error));
        host.signIn("", "");
        assertEquals(string(R.string.signin_error), text(R.id.error));

        host.signIn("alice", "alice-pw");
        // A null top means ConnectActivity finished and Host resumed MainActivity.
        assertNull(host.top);
        assertEquals("Panelist: alice", text(R.id.id));
        assertEquals(string(R.string.status_listening), text(R.id.etat));
        JSONObject saved = new JSONObject(preferences().getString(string(R.string.csa_user), null));
        assertEquals("P1001", saved.getString("panelistId"));
    }

    @Test
    public void passwordWithFormCharactersSignsIn() throws Exception {
        host = new Host().launch().signIn("fanny", "f&nny=100%+pw");
        assertNull(host.top);
        assertEquals("Panelist: fanny", text(R.id.id));
    }

    @Test
    public void panelStatusDecidesWhatFollows() throws Exception {
        signIn("bruno");
        assertEquals(string(R.string.status_listening), text(R.id.etat));

        signIn("chloe");
        assertEquals("Thank you, your ratings for this week are complete", text(R.id.messageSatis));
        assertEquals(string(R.string.status_stopped), text(R.id.etat));

        signIn("denis");
        // An incomplete subscription keeps the connect screen with the username filled in, and no
        // session is saved.
        assertEquals(string(R.string.incompleteSubscription), text(R.id.error));
        assertEquals("denis", text(R.id.username));
        assertFalse(preferences().contains(string(R.string.csa_user)));

        signIn("emma");
        assertEquals(string(R.string.unauthorized), text(R.id.error));
    }

    @Test
    public void refusedTokenIsRefreshedOrTheSessionEnds() throws Exception {
        signIn("alice");
        String token = new JSONObject(preferences().getString(string(R.string.csa_user), null)).getString("token");

        // Only the access tokens are dropped, so the identity call gets a 401 while the refresh
        // grant still works; the test expects a new token to be saved.
        StandInServer.expireTokens("alice");
        host.main.pause().stop().restart().resume();
        host.settle();
        assertEquals("Panelist: alice", text(R.id.id));
        assertNotEquals(token, new JSONObject(preferences().getString(string(R.string.csa_user), null)).getString("token"));

        // start() also clears the refresh tokens, so the refresh fails too and the session ends
        // with the network-restart error.
        StandInServer.start();
        host.main.pause().stop().restart().resume();
        host.settle();
        assertEquals(string(R.string.confirmit_network_restart), text(R.id.error));
    }

    @Test
    public void permissionsAreRequestedInTurnThenRecognitionBinds() throws Exception {
        host = new Host();
        // With both permissions denied and a rationale flagged for phone state, the test expects
        // audio to be asked first with code 0, then a rationale before phone state is asked with
        // code 2.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        host.launch().signIn("alice", "alice-pw");
        MainActivity activity = host.main.get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(string(R.string.status_permission), text(R.id.etat));
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer a permission request by itself, so the grant and the
        // callback are done by hand.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(host.screen().contains(string(R.string.phoneStatePermission)));
        ArrayList<View> ok = new ArrayList<>();
        // The OK button is found by text under the coordinator view, where the Snackbar stub adds
        // its bar.
        activity.findViewById(R.id.coordinator).findViewsWithText(ok, string(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(string(R.string.status_listening), text(R.id.etat));
    }

    @Test
    public void poweredLinkMenuDisconnectAndBack() throws Exception {
        signIn("alice");
        MainActivity activity = host.main.get();
        activity.findViewById(R.id.buttonPowered).performClick();
        host.settle();
        assertEquals("http://www.studio.example/labs", host.opened.get(0).getDataString());

        shadowOf(activity).clickMenuItem(R.id.disconnect);
        host.settle();
        assertTrue(host.top.get() instanceof ConnectActivity);
        assertFalse(preferences().contains(string(R.string.csa_user)));

        // The activity is still the one from before the disconnect; back is expected to open the
        // home screen and finish it.
        activity.onBackPressed();
        host.settle();
        assertTrue(host.opened.get(1).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
