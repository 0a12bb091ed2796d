package a.b.d.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification compat class, under the names the app's code
 * uses. The builder hands on to the framework's Notification.Builder.
 */
public class a0 {

    public static class c {
        private final Notification.Builder builder;

        public c(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon */
        public c m(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setAutoCancel */
        public c e(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setVibrate */
        public c p(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** setLights */
        public c j(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        /** setContentTitle */
        public c h(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setPriority */
        public c l(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setContentIntent */
        public c f(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** build */
        public Notification b() {
            return builder.build();
        }
    }
}
