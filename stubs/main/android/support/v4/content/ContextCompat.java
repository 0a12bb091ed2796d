package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat: it hands on to the framework's drawable and
 * permission calls.
 */
public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        // Needs API 21, unlike the library's fallback.
        return context.getDrawable(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
