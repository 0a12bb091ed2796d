/*
 * Shows the text and an optional action button in a bar added to a view group; the bar is removed
 * when the action is clicked, or after a delay unless the duration is indefinite.
 */
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the design library's Snackbar. It shows its text, and its action button, in a bar
 * at the bottom of the given view group; a long one goes away by itself.
 */
public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_LONG = 0;

    private static final int LONG_DURATION_MS = 2750;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final int duration;
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        bar = new LinearLayout(parent.getContext());
        bar.setBackgroundColor(Color.DKGRAY);
        TextView textView = new TextView(parent.getContext());
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        bar.addView(textView);
        bar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Unlike the design library, which walks up from the view to a CoordinatorLayout or the
     * content frame, this stub adds the bar to the given view itself, which must be a ViewGroup.
     */
    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar((ViewGroup) view, view.getResources().getText(resId), duration);
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Button action = new Button(parent.getContext());
        action.setText(resId);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
                dismiss();
            }
        });
        bar.addView(action);
        return this;
    }

    public void show() {
        if (bar.getParent() == null) {
            parent.addView(bar);
        }
        if (duration != LENGTH_INDEFINITE) {
            bar.postDelayed(dismissTask, LONG_DURATION_MS);
        }
    }

    public void dismiss() {
        bar.removeCallbacks(dismissTask);
        parent.removeView(bar);
    }
}
