package a.b.d.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

/**
 * Stand-in for the support library's context compat class, under the names the app's code uses:
 * it hands on to the framework's drawable and permission calls.
 */
public class a_2 {

    /** getDrawable */
    public static Drawable c(Context context, int id) {
        return context.getDrawable(id);
    }

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
