package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's alert dialog, under the names the app's code uses. The
 * builder hands on to the framework's AlertDialog.Builder.
 */
public class b_2 {

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setCancelable */
        public a_2 d(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /** setMessage */
        public a_2 g(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        /** setPositiveButton */
        public a_2 i(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** create */
        public AlertDialog a() {
            return builder.create();
        }
    }
}
