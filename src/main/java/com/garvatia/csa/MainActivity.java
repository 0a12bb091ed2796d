/*
 * Runs the main screen, which repeatedly binds AudioRecognitionService, takes one JSON recognition
 * result per binding through a Messenger, and tracks which channel is being heard so the user can
 * rate the program on it. On start it checks the app version, restores the stored Session from
 * SharedPreferences and revalidates it in UserInfoTask, which binds the service once all
 * permissions are granted. handleRecognition parses each result, unbinds the service, updates the
 * channel and its counters, and schedules the next binding through a Handler after 2 or 15
 * seconds. Once a channel has been held long enough, ValidateTask rechecks the account and shows
 * the note button, and NoteTask then opens WebActivity with the current program. showViewState
 * switches which of the note button, waiting wheel and message views is visible.
 */
package com.garvatia.csa;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatia.csa.model.Choice;
import com.garvatia.csa.model.Session;
import com.garvatia.csa.model.Track;
import com.garvatia.csa.service.ApiClient;
import com.garvatia.csa.service.AuthService;
import com.garvatia.csa.service.AuthService.AuthResult;
import com.garvatia.csa.service.DateFormatter;
import com.garvatia.csa.service.DeviceName;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onStart clears stopTime and starts the version check, onStop
 * records stopTime, and onDestroy cancels notifications and unbinds. A recognition cycle that is
 * running when onStop fires keeps going until 30 minutes have passed since stopTime.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Full-screen view added to the root view only while a flash runs, and null otherwise;
     * removeFlashOverlay and the animation's update listener both test it for null.
     */
    private View flashOverlay;

    /**
     * Set only in UserInfoTask once the user is accepted, and cleared by disconnectUser and
     * onDestroy, so every use checks it for null first.
     */
    private NotificationManager notificationManager;

    /**
     * Receives the service's replies; ServiceHandler holds this activity through a weak reference,
     * so a queued reply does not keep a destroyed activity reachable.
     */
    private final Messenger replyMessenger = new Messenger(new ServiceHandler(this));
    /**
     * Set in onServiceConnected and cleared by every unbind path and by onServiceDisconnected;
     * handleRecognition ignores any result that arrives while serviceBound is false.
     */
    private Messenger serviceMessenger = null;
    private boolean serviceBound = false;
    /**
     * True once ValidateTask has accepted the held channel and shown the note button.
     * resetRecognition and a channel change clear it, and scheduleRecognition uses it to pick the
     * 15 second delay.
     */
    private boolean notationReady = false;
    /**
     * failureCount and successCount decide when handleRecognition resets; a successful match sets
     * failureCount back to 0, and a change of channel restarts successCount at 1.
     */
    private int failureCount = 0;
    private int successCount = 0;

    /**
     * The channel from the latest successful match and the timestamp_ms at which it was first
     * heard; resetRecognition sets them to null and -1.
     */
    private Choice currentChannel;
    private long channelStartTime;
    /**
     * Time of this panelist's last rating, read from preferences in loadUser. A new rating is
     * offered only when the current match is at least the user's notation interval past it.
     */
    private long lastNotationTime = 0;
    /**
     * lastSyncTime is the timestamp_ms of the previous match on the same channel; syncedDuration
     * sums the gaps between those matches and drives the flash for a positive notification
     * frequency.
     */
    private long lastSyncTime = 0;
    private long syncedDuration = 0;
    /**
     * Program end that triggers the flash for a negative notification frequency; Long.MAX_VALUE
     * means no flash is pending.
     */
    private long nextNotifTime = Long.MAX_VALUE;
    /**
     * System time of the last onStop, or 0 while the activity is started.
     */
    private long stopTime = 0;

    private Session currentUser;

    private TextView userIdView;
    private TextView statusView;
    private TextView channelView;
    private TextView listeningMessageView;
    private TextView satisfactionMessageView;
    private TextView markMessageView;
    private ProgressBar waitingWheel;
    private Button noteButton;

    /**
     * Each binding is one recognition cycle: connect, send a request, receive one result, then
     * handleRecognition unbinds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "service connected");
            try {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service. We are communicating with the
                // service using a Messenger, so here we get a client-side
                // representation of that from the raw IBinder object.
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                // Message 0 carries replyTo so the service can answer through replyMessenger,
                // whose ServiceHandler passes the reply to handleRecognition.
                Message msg = Message.obtain();
                msg.what = 0;
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                statusView.setText(R.string.status_listening);
                // The listening message is shown unless a channel is held with notation ready, so
                // the note button stays visible across rebinds.
                if (currentChannel == null || !notationReady) {
                    showViewState(listeningMessageView);
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
                statusView.setText(R.string.status_stopped);
                showViewState(null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service disconnected");
            serviceMessenger = null;
            serviceBound = false;
            showViewState(null);
        }
    };

    /**
     * recognitionTask rebinds the service. scheduleRecognition removes any pending copy before
     * posting it again, and unbindRecognition removes it, so at most one rebind is ever queued.
     */
    private Handler handler = new Handler();
    private Runnable recognitionTask = new Runnable() {
        @Override
        public void run() {
            bindService(new Intent(MainActivity.this, AudioRecognitionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    /**
     * The last snackbar that was shown, kept so onStart can dismiss an indefinite error or
     * permission snackbar.
     */
    private Snackbar snackbar;

    /**
     * Revalidates the stored user off the main thread, then saves the refreshed Session and
     * chooses the screen from its pan status.
     */
    private class UserInfoTask extends AsyncTask<Void, Void, AuthResult> {

        @Override
        protected AuthResult doInBackground(Void... params) {
            return AuthService.fetchUserInfo(MainActivity.this, currentUser, true);
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            // Any failure to revalidate logs the user out and sends them to ConnectActivity with
            // the network message.
            if (!result.loggedIn) {
                Log.w(TAG, "----------  cannot get user info");
                showViewState(null);
                disconnectUser(getString(R.string.confirmit_network_restart));
                return;
            }

            currentUser = result.user;
            saveUser();

            // The notification manager is obtained only here, so no notification can be posted
            // until a user has been revalidated.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Statuses 1 and 4 start listening, 8 stops recognition and shows the user's
            // satisfaction message, and 3 and every other value log the user out, each with its
            // own message.
            switch (currentUser.getPanStatus()) {
                case 1:
                case 4:
                    userIdView.setText(getString(R.string.userID, currentUser.getUsername()));
                    // serviceBound prevents a second binding when onStart runs again while a cycle
                    // is already live.
                    if (!serviceBound) {
                        if (checkPermissions()) {
                            bindService(new Intent(MainActivity.this, AudioRecognitionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                        else {
                            statusView.setText(R.string.status_permission);
                        }
                    }
                    break;
                case 8:
                    userIdView.setText(getString(R.string.userID, currentUser.getUsername()));
                    unbindRecognition(serviceConnection);
                    showViewState(satisfactionMessageView, currentUser.getMessageSatis());
                    break;
                case 3:
                    disconnectUser(getString(R.string.incompleteSubscription));
                    break;
                default:
                    disconnectUser(getString(R.string.unauthorized));
            }
        }
    }

    /**
     * Rechecks the account before the note button appears. For a negative notification frequency
     * it also fetches the end of the program now playing on the held channel.
     */
    private class ValidateTask extends AsyncTask<Void, Void, AuthResult> {

        /** Read on the main thread when the task is made, as a reset may clear currentChannel later. */
        private final Choice channel = currentChannel;
        /** The program end fetched in the background; onPostExecute hands it to nextNotifTime. */
        private Long programEnd;

        @Override
        protected AuthResult doInBackground(Void... params) {
            AuthResult result = AuthService.fetchUserInfo(MainActivity.this, currentUser, true);
            if (result.loggedIn
                    && (currentUser.getPanStatus() == 1 || currentUser.getPanStatus() == 4)
                    && currentUser.getNotificationFrequency() < 0) {
                // This runs on a background thread, so it reads the channel kept when the task was
                // made.
                Track currentProgram = ApiClient.fetchCurrentProgram(channel.getCode());
                // A missing program yields Long.MAX_VALUE, which leaves no flash pending.
                programEnd = currentProgram != null ? currentProgram.getEnd() : Long.MAX_VALUE;
            }
            return result;
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            // All state views are hidden first; on a network failure they stay hidden and only a
            // snackbar is shown.
            showViewState(null);
            if (!result.loggedIn) {
                Snackbar.make(findViewById(R.id.coordinator), R.string.confirmit_network, Snackbar.LENGTH_LONG).show();
                return;
            }
            // programEnd stays null when no fetch ran, and nextNotifTime then keeps its earlier
            // value.
            if (programEnd != null) {
                nextNotifTime = programEnd;
            }
            currentUser = result.user;
            saveUser();
            switch (currentUser.getPanStatus()) {
                case 1:
                case 4:
                    showViewState(noteButton);
                    // The notification goes out only on the first validation of a channel. Later
                    // revalidations from the negative-frequency branch keep the button shown
                    // without notifying again.
                    if (!notationReady) {
                        notationReady = true;
                        sendNotification(2);
                    }
                    break;
                case 8:
                    unbindRecognition(serviceConnection);
                    showViewState(satisfactionMessageView, currentUser.getMessageSatis());
                    break;
                default:
                    disconnectUser(getString(R.string.unauthorized));
            }
        }
    }

    /**
     * Fetches the program on the held channel, builds the rating URL from it and from the user and
     * channel, stops recognition and opens that URL in WebActivity.
     */
    private class NoteTask extends AsyncTask<Void, Void, Track> {

        @Override
        protected Track doInBackground(Void... params) {
            Track currentProgram = null;
            // currentChannel can be null if recognition was reset after the button became visible.
            // A null program then shows the guide error and resets, as does a reset during the
            // fetch.
            if (currentChannel != null) {
                currentProgram = ApiClient.fetchCurrentProgram(currentChannel.getCode());
            }
            return currentProgram;
        }

        @Override
        protected void onPostExecute(Track currentProgram) {
            if (currentProgram == null || currentChannel == null) {
                Snackbar.make(findViewById(R.id.coordinator), R.string.epg_error, Snackbar.LENGTH_LONG).show();
                resetRecognition();
                return;
            }
            // The program's detection time serves as the rating time, both in the URL and in the
            // stored last rating.
            long noteTime = currentProgram.getDetection();
            // Every free-text or date value goes through encodeUrlParam; the numeric ids are
            // appended as they are.
            StringBuilder sb = new StringBuilder("https://panel-survey.example/NoteProg")
                    .append("?paneliste=").append(currentUser.getPanelistId())
                    .append("&chaine_id=").append(currentChannel.getCode())
                    .append("&chaine_nom=").append(encodeUrlParam(currentChannel.getLabel()))
                    .append("&chaine_dateHeure=").append(encodeUrlParam(DateFormatter.formatTimestamp(channelStartTime)))
                    .append("&note_dateHeure=").append(encodeUrlParam(DateFormatter.formatTimestamp(noteTime)))
                    .append("&note_plateforme=").append(encodeUrlParam(DeviceName.getDeviceName()))
                    .append("&emission_id=").append(currentProgram.getId())
                    .append("&emission_nom=").append(encodeUrlParam(currentProgram.getTitle()))
                    .append("&emission_dateHeure=").append(encodeUrlParam(DateFormatter.formatTimestamp(currentProgram.getStart())));
            String url = sb.toString();
            Log.d(TAG, "notation URL: " + url);
            // The URL has to be built before this call, because unbindRecognition runs
            // resetRecognition, which clears currentChannel.
            unbindRecognition(serviceConnection);
            startActivity(new Intent(MainActivity.this,WebActivity.class).setData(Uri.parse(url)));

            // Stored per panelist under last_notation followed by the id. lastNotationTime itself
            // is not updated here; loadUser reads the stored value again on the next onStart.
            SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            preferences.edit().putLong(getString(R.string.last_notation) + currentUser.getPanelistId(), noteTime).apply();
        }

        @Override
        protected void onPreExecute() {
            // Showing the wheel sets the note button to GONE, so it cannot be pressed again while
            // the fetch runs.
            showViewState(waitingWheel);
        }
    }

    /**
     * Static, so the handler holds no implicit reference to the activity and reaches it only
     * through activityRef.
     */
    private static class ServiceHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        private ServiceHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Handle responses from service.
            switch (msg.what) {
                // Reply 0 carries the recognition JSON string in obj; it is dropped if the
                // activity has already been collected.
                case 0:
                    MainActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.handleRecognition((String) msg.obj);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen and finishes this activity, in place of the default back
        // behaviour.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageView logo = findViewById(R.id.csa);
        logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.csa));

        userIdView = findViewById(R.id.id);
        statusView = findViewById(R.id.etat);
        channelView = findViewById(R.id.channel);
        channelView.setVisibility(View.GONE);

        satisfactionMessageView = findViewById(R.id.messageSatis);
        listeningMessageView = findViewById(R.id.messageListening);
        markMessageView = findViewById(R.id.messageMark);
        waitingWheel = findViewById(R.id.waitingWheel);
        noteButton = findViewById(R.id.buttonNote);
        // Each press starts a fresh NoteTask, since an AsyncTask can be executed only once.
        noteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new NoteTask().execute();
            }
        });
        // Starts with every state view hidden until a user is revalidated and the service reports
        // in.
        showViewState(null);

        Button powered = findViewById(R.id.buttonPowered);
        powered.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/labs"));
                startActivity(browserIntent);
            }
        });

        // The asset font is applied to every TextView in the tree, buttons included, since Button
        // extends TextView.
        View root = findViewById(android.R.id.content).getRootView();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/canal.otf");
        applyFont(root, font);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Pending notifications are cleared when the activity goes, and the bound service and any
        // queued rebind are released.
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        unbindRecognition(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.disconnect) {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        // Codes 0 to 2 are the ones checkPermissions uses. Each request asks for one permission,
        // so only grantResults[0] is read. Rerunning checkPermissions moves on to the next missing
        // permission: once audio is granted under code 0, storage is requested under code 1.
        // Binding happens only once all three have passed, and a denial leaves recognition
        // stopped.
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()) {
                        bindService(new Intent(MainActivity.this, AudioRecognitionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 0 marks the activity as started, so handleRecognition keeps scheduling new cycles.
        stopTime = 0;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Removes a flash left from before the stop; if its animation is still running, the update
        // listener then finds flashOverlay null.
        removeFlashOverlay();
        // Checks the app version in the background. loadUser runs only when the app is up to date;
        // otherwise a dialog that cannot be cancelled blocks the screen and offers the store page.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ApiClient.isVersionUpToDate();
            }

            @Override
            protected void onPostExecute(Boolean isUpToDate) {
                if (!isUpToDate) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.update_available);
                    builder.setPositiveButton(R.string.open_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            // Prefers the Play Store app if it resolves the market link; if no
                            // resolved activity belongs to it, the store web page is opened
                            // instead.
                            for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(updateIntent, 0)) {
                                if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                                    ActivityInfo activity = resolveInfo.activityInfo;
                                    updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    updateIntent.setComponent(new ComponentName(activity.applicationInfo.packageName, activity.name));
                                    startActivity(updateIntent);
                                    return;
                                }
                            }
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    });
                    builder.create().show();
                } else {
                    loadUser();
                }
            }
        }.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Read by handleRecognition to stop background cycles 30 minutes after the activity left
        // the screen.
        stopTime = System.currentTimeMillis();
    }

    /**
     * Walks the view tree depth first. Groups are only recursed into, and leaf TextViews get the
     * font.
     */
    private void applyFont(final View view, Typeface font) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                applyFont(child, font);
            }
        } else if (view instanceof TextView) {
            ((TextView)view).setTypeface(font);
        }
    }

    /**
     * Forgets the stored user, stops notifications and recognition, and opens ConnectActivity.
     * FROM is always set; USER is added when a user was loaded and ERROR only for a non-null
     * message.
     */
    private void disconnectUser(String errorMessage) {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        sharedPref.edit().remove(getString(R.string.csa_user)).apply();

        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        unbindRecognition(serviceConnection);
        Intent accountIntent = new Intent(this, ConnectActivity.class).putExtra("FROM", TAG);
        if (currentUser != null) {
            accountIntent.putExtra("USER", currentUser.getUsername());
            currentUser = null;
        }
        if (errorMessage != null) {
            accountIntent.putExtra("ERROR", errorMessage);
        }
        startActivity(accountIntent);
    }

    /**
     * UTF-8 support is required on every Java platform, so the catch only supplies an empty value
     * to satisfy the checked exception.
     */
    private String encodeUrlParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The && short-circuits, so only the first missing permission is requested;
     * onRequestPermissionsResult then calls this again to reach the next one.
     */
    private boolean checkPermissions() {
        return requestPermission(Manifest.permission.RECORD_AUDIO, 0, R.string.recordPermission) &&
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, R.string.writePermission) &&
                requestPermission(Manifest.permission.READ_PHONE_STATE, 2, R.string.phoneStatePermission);
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts a request under
     * requestCode and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean requestPermission(final String permission, final int requestCode, int message) {
        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // Recognition is stopped while any permission is missing.
            unbindRecognition(serviceConnection);
            // When a rationale is due, the request waits for the user to press OK on an indefinite
            // snackbar.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                snackbar = Snackbar.make(findViewById(R.id.coordinator), message,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
                            }
                        });
                snackbar.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Restores the Session saved as JSON by saveUser. A missing entry opens ConnectActivity. A
     * null parse result or any exception logs the user out. Otherwise the stored last rating time
     * is loaded and UserInfoTask revalidates the user.
     */
    private void loadUser() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String userStr = null;
        try {
            userStr = sharedPref.getString(getString(R.string.csa_user), null);
            if (userStr == null) {
                startActivity(new Intent(this, ConnectActivity.class).putExtra("FROM", TAG));
            }
            else {
                Session user = Session.fromJson(new JSONObject(userStr));
                if (user == null) {
                    logout();
                }
                else {
                    currentUser = user;
                    lastNotationTime = sharedPref.getLong(getString(R.string.last_notation) + currentUser.getPanelistId(), 0);
                    new UserInfoTask().execute();
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "------------- %s" + e.toString());
            logout();
        }
    }

    private void logout() {
        disconnectUser(null);
    }

    /**
     * Saves the user as JSON under the same key that loadUser reads and disconnectUser removes.
     */
    private void saveUser() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        sharedPref.edit()
                .putString(getString(R.string.csa_user), currentUser.toJson().toString())
                .apply();
    }

    /**
     * Forgets the held channel and its counters and cancels all notifications. notationReady is
     * cleared last, after the note button has already been hidden.
     */
    private void resetRecognition() {
        Log.d(TAG, "reset");
        currentChannel = null;
        successCount = 0;
        failureCount = 0;
        channelStartTime = -1;
        channelView.setText("");
        channelView.setVisibility(View.GONE);
        // The status text decides: while listening the waiting message comes back, and while
        // stopped every state view is hidden.
        showViewState(statusView.getText().equals(getString(R.string.status_listening)) ? listeningMessageView : null);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        notationReady = false;
    }

    /**
     * Picks the delay before the next binding: 15 seconds while no channel is held or a rating is
     * already offered, 2 seconds while a new channel is still being confirmed.
     */
    private void scheduleRecognition() {
        handler.removeCallbacks(recognitionTask);
        if (currentChannel == null || notationReady) {
            Log.d(TAG, "Scheduling new recognition in 15 seconds");
            handler.postDelayed(recognitionTask, 15000);
        } else {
            Log.d(TAG, "Scheduling new recognition in 2 seconds");
            handler.postDelayed(recognitionTask, 2000);
        }
    }

    /**
     * Processes one recognition result: it checks the 30 minute background limit, then acts on the
     * status code, updating the channel, counters, flash and validation, and either schedules the
     * next cycle or stops.
     */
    private void handleRecognition(String result) {
        // The service is unbound on each result. A new cycle starts only through
        // scheduleRecognition. A result that comes after unbindRecognition stopped recognition is
        // dropped.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceMessenger = null;
            serviceBound = false;
        } else {
            return;
        }

        // 30 * 60000 is 1,800,000 ms, so once the activity has been stopped for over 30 minutes a
        // result ends the cycle and nothing is rescheduled.
        if (stopTime != 0 && stopTime + 30 * 60000 < System.currentTimeMillis()) {
            Log.d(TAG, "Stop background recognition");
        }
        else {
            boolean needStop = true;
            try {
                JSONObject json = new JSONObject(result);
                JSONObject status = json.getJSONObject("status");
                // Code 1001 counts as a failure, code 0 carries match metadata, and codes 3000,
                // 2005, 2000 and any other code show an error snackbar and stop.
                switch (status.getInt("code")) {
                    case 1001:
                        Log.d(TAG, "AudioRecognitionService message content: " + status);
                        // For example, after one match successCount is 1: a first failure fails
                        // both tests and no reset happens, and a second makes failureCount 2 and
                        // resets. With no match yet, a single failure already resets, since 1 > 0.
                        failureCount++;
                        // Reset after two failures in a row, or when failures outnumber successes
                        if (failureCount >= 2 || failureCount > successCount) {
                            resetRecognition();
                        }
                        break;
                    case 0:
                        JSONObject metadata = json.getJSONObject("metadata");
                        // A result with no custom_streams, or an empty array, resets but still
                        // schedules the next cycle through needStop.
                        if (!metadata.has("custom_streams")) {
                            Log.d(TAG, "No data");
                            resetRecognition();
                        }
                        else {
                            JSONArray streams = metadata.getJSONArray("custom_streams");
                            if (streams.length() == 0) {
                                Log.w(TAG, "Empty custom_streams: " + streams);
                                resetRecognition();
                            }
                            else {
                                JSONObject csa = null;
                                // With several streams, the first one holding a mediametrie_id key
                                // is taken; if none has it, recognition resets.
                                if (streams.length() > 1) {
                                    for (int i = 0; i < streams.length(); i++) {
                                        JSONObject stream = streams.getJSONObject(i);
                                        if (stream.has("mediametrie_id")) {
                                            csa = stream;
                                            scheduleRecognition();
                                            break;
                                        }
                                    }
                                    if (csa == null) {
                                        Log.w(TAG, "Too many custom_streams: " +  streams);
                                        resetRecognition();
                                    }
                                }
                                else {
                                    JSONObject stream = streams.getJSONObject(0);
                                    if (stream.has("mediametrie_id")) {
                                        csa = stream;
                                    }
                                    else {
                                        Log.w(TAG, "Unknown CSA channel: " +  stream);
                                        resetRecognition();
                                    }
                                }
                                // Only a stream with a mediametrie_id is accepted, and every
                                // accepted match sets failureCount to 0.
                                if (csa != null) {
                                    failureCount = 0;
                                    long timestamp = csa.getLong("timestamp_ms");
                                    int code = csa.getInt("mediametrie_id");
                                    String title = csa.getString("title");

                                    Choice channel = new Choice(code, title);
                                    // A first match, or a different code than the held channel,
                                    // starts a new channel; the same code counts as a further
                                    // success on it.
                                    if (currentChannel == null || currentChannel.getCode() != channel.getCode()) {
                                        successCount = 1;
                                        currentChannel = channel;
                                        channelStartTime = timestamp;
                                        channelView.setText(getString(R.string.channel, channel.getLabel()));
                                        channelView.setVisibility(View.VISIBLE);
                                        // Notifications with ids 1 and 2 left from the previous
                                        // channel are cancelled; id 2 is the one sendNotification
                                        // posts.
                                        sendNotification(0);
                                        if (notificationManager != null) {
                                            notificationManager.cancel(1);
                                            notificationManager.cancel(2);
                                        }
                                        notationReady = false;
                                        lastSyncTime = timestamp;
                                        nextNotifTime = Long.MAX_VALUE;
                                    } else {
                                        successCount++;
                                        Log.d(TAG, "Seconds since last channel sync : " + (timestamp - channelStartTime) / 1000);
                                        // Adds the gap since the previous match, e.g. matches at
                                        // 100,000 and 115,000 ms add 15,000 ms.
                                        syncedDuration += timestamp - lastSyncTime;
                                        lastSyncTime = timestamp;
                                        Log.d(TAG, "Synced since : " + syncedDuration / 1000);

                                        // Both gates must hold. For example, with a notation
                                        // interval of 30 the match must be at least 1,800,000 ms
                                        // past the last rating, and the channel must have been
                                        // held for over 30,000 ms.
                                        if (timestamp - lastNotationTime >= currentUser.getNotationInterval() * 60 * 1000 && timestamp - channelStartTime > 30000) {
                                            if (!notationReady) {
                                                new ValidateTask().execute();
                                            } else {
                                                int freq = currentUser.getNotificationFrequency();
                                                if (freq > 0) {
                                                    // With a frequency of 10 the flash fires once more
                                                    // than 600,000 ms of synced time has built up, and
                                                    // the sum restarts at 0.
                                                    if (syncedDuration > freq * 60 * 1000) {
                                                        syncedDuration = 0;
                                                        showFlashAnimation();
                                                    }
                                                } else if (freq < 0) {
                                                    Log.d(TAG, "nextNotif: " + nextNotifTime + " / lastSyncTime: " + lastSyncTime);
                                                    // Once a match falls after the fetched program end,
                                                    // the flash fires and ValidateTask fetches the next
                                                    // program's end.
                                                    if (nextNotifTime < lastSyncTime) {
                                                        nextNotifTime = Long.MAX_VALUE;
                                                        showFlashAnimation();
                                                        new ValidateTask().execute();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3000:
                    case 2005:
                        Log.d(TAG, "AudioRecognitionService message content: " + status);
                        failureCount++;
                        // These codes show an indefinite network snackbar and stop recognition;
                        // onStart dismisses the snackbar and the next UserInfoTask can bind again.
                        snackbar = Snackbar.make(findViewById(R.id.coordinator), R.string.networkError, Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                        unbindRecognition(serviceConnection);
                        // no new recognition after an error
                        needStop = false;
                        break;
                    case 2000:
                        Log.d(TAG, "AudioRecognitionService message content: " + status);
                        failureCount++;
                        snackbar = Snackbar.make(findViewById(R.id.coordinator), R.string.recordError, Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                        unbindRecognition(serviceConnection);
                        needStop = false;
                        break;
                    default:
                        Log.d(TAG, "AudioRecognitionService message content: " + status);
                        failureCount++;
                        snackbar = Snackbar.make(findViewById(R.id.coordinator), R.string.error, Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                        unbindRecognition(serviceConnection);
                        needStop = false;
                }

                // needStop stays true for codes 1001 and 0, and only then is the next cycle
                // scheduled.
                if (needStop) {
                    scheduleRecognition();
                }

            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON: " + result, e);
                // A result that cannot be parsed still schedules the next cycle.
                scheduleRecognition();
            }
            Log.d(TAG, "Audio recognition successes/fails : " + successCount + "/" + failureCount);
        }
    }

    /**
     * Stops recognition completely: it removes the queued rebind, unbinds if bound, marks the
     * status as stopped and resets channel and sync state.
     */
    private void unbindRecognition(ServiceConnection connection) {
        Log.d(TAG, "unbind");
        handler.removeCallbacks(recognitionTask);
        if (serviceBound) {
            unbindService(connection);
            serviceMessenger = null;
            serviceBound = false;
        }
        // The status is set to stopped before resetRecognition runs, so the reset hides every
        // state view rather than showing the listening message.
        statusView.setText(R.string.status_stopped);
        resetRecognition();
        syncedDuration = 0;
        nextNotifTime = Long.MAX_VALUE;
    }

    /**
     * Code 2 builds a tappable, auto-cancelling, high-priority notification that brings this
     * activity to the front when tapped.
     */
    private void sendNotification(int code) {

        Intent launchNotifyIntent;
        NotificationCompat.Builder notificationBuilder;
        switch (code) {
            case 2:
                Log.d(TAG, "sendNotification program ready to be mark");
                notificationBuilder = new NotificationCompat.Builder(this);
                // icon, auto cancel, vibration, light, title and priority
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_default);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setVibrate(new long[]{1000, 500, 500});
                notificationBuilder.setLights(Color.GREEN, 250, 250);
                notificationBuilder.setContentTitle(getResources().getString(R.string.notifProgramReadyTitle));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                launchNotifyIntent = new Intent(this, MainActivity.class)
                        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // opens this activity when tapped
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, launchNotifyIntent, 0));
                if (notificationManager != null) {
                    // Posted under id 2, the same id a channel change cancels; nothing is posted
                    // while notificationManager is null.
                    notificationManager.notify(code, notificationBuilder.build());
                }
                break;
        }
    }

    /**
     * Shows exactly one of the note button with its message, the satisfaction message, the
     * listening message or the waiting wheel, and hides and clears the others. Any other view, or
     * null, hides them all.
     */
    private void showViewState(View view,String... params) {
        if (view == noteButton) {
            waitingWheel.setVisibility(View.GONE);
            satisfactionMessageView.setVisibility(View.GONE);
            satisfactionMessageView.setText("");
            listeningMessageView.setVisibility(View.GONE);
            listeningMessageView.setText("");
            noteButton.setVisibility(View.VISIBLE);
            markMessageView.setVisibility(View.VISIBLE);
            markMessageView.setText(R.string.button_note_message);
        } else if (view == satisfactionMessageView) {
            waitingWheel.setVisibility(View.GONE);
            listeningMessageView.setVisibility(View.GONE);
            listeningMessageView.setText("");
            noteButton.setVisibility(View.GONE);
            markMessageView.setVisibility(View.GONE);
            markMessageView.setText("");
            // The satisfaction state needs its text as params[0]; both callers pass the user's
            // satisfaction message.
            satisfactionMessageView.setText(params[0]);
            satisfactionMessageView.setVisibility(View.VISIBLE);
        } else if (view == listeningMessageView) {
            waitingWheel.setVisibility(View.GONE);
            satisfactionMessageView.setVisibility(View.GONE);
            satisfactionMessageView.setText("");
            noteButton.setVisibility(View.GONE);
            markMessageView.setVisibility(View.GONE);
            markMessageView.setText("");
            listeningMessageView.setText(R.string.notationWait);
            listeningMessageView.setVisibility(View.VISIBLE);
        } else if (view == waitingWheel) {
            satisfactionMessageView.setVisibility(View.GONE);
            satisfactionMessageView.setText("");
            listeningMessageView.setVisibility(View.GONE);
            listeningMessageView.setText("");
            noteButton.setVisibility(View.GONE);
            markMessageView.setVisibility(View.GONE);
            markMessageView.setText("");
            waitingWheel.setVisibility(View.VISIBLE);
        } else {
            satisfactionMessageView.setVisibility(View.GONE);
            satisfactionMessageView.setText("");
            listeningMessageView.setVisibility(View.GONE);
            listeningMessageView.setText("");
            noteButton.setVisibility(View.GONE);
            markMessageView.setVisibility(View.GONE);
            markMessageView.setText("");
            // The wheel is made INVISIBLE rather than GONE here, so it keeps its place in the
            // layout.
            waitingWheel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades a full-screen white overlay in and out once. Any earlier overlay is removed first, so
     * at most one is ever attached.
     */
    private void showFlashAnimation() {
        removeFlashOverlay();
        int colorStart = Color.parseColor("#00ffffff");
        int colorEnd = Color.parseColor("#ffffffff");

        flashOverlay = new View(this);
        flashOverlay.setBackgroundColor(colorStart);
        flashOverlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content).getRootView();
        vg.addView(flashOverlay);

        // Animates from transparent white to opaque white and back to transparent over 1500 ms,
        // about 750 ms each way.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd, colorStart);
        colorAnimation.setDuration(1500);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // onStart may have removed the overlay while the animation runs.
                if (flashOverlay != null) {
                    flashOverlay.setBackgroundColor((int)animator.getAnimatedValue());
                }
            }

        });
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeFlashOverlay();
            }
        });
        colorAnimation.start();
    }

    /**
     * Safe to call when no flash is showing; clearing flashOverlay also stops the update listener
     * from recolouring a view that has been detached.
     */
    private void removeFlashOverlay() {
        if (flashOverlay != null) {
            ViewGroup vg = (ViewGroup) findViewById(android.R.id.content).getRootView();
            vg.removeView(flashOverlay);
            flashOverlay = null;
        }

    }
}
