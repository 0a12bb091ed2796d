/*
 * Writes error-level Android log entries only while the static enabled flag is set, which is off
 * by default.
 */
package app.audio.fingerprint;

import android.util.Log;

public class Logger {
    public static boolean enabled = false;

    public static void log(String title, String message) {
        if (!enabled) {
            return;
        }

        try {
            Log.e(title, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
