package a.b.d.a;

import android.app.Activity;

/**
 * Stand-in for the support library's activity compat class, under the names the app's code uses:
 * it hands on to the framework's permission calls.
 */
public class a_2 {

    /** shouldShowRequestPermissionRationale */
    public static boolean h(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions */
    public static void g(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
