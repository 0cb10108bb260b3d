/*
 * Shows a TextView message pinned to the bottom of an activity's content frame and removes it
 * after a delay. Builder collects the message, style, background colour resource, duration and
 * click listener. show() creates the SnackBar, styles and attaches its view, then schedules
 * hideRunnable on the main-thread handler. hide() detaches the view from whatever parent holds it.
 * clear() blanks the text and cancels the pending hide but leaves the view attached.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Description：盖在界面底部的消息条，到时自动消失，点击回调 OnMessageClickListener
 */
public class SnackBar {
    private final TextView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single field so that clear() can cancel exactly the callback that show() posted.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private SnackBar(Activity activity) {
        view = new TextView(activity);
    }

    public void clear() {
        view.setText("");
        handler.removeCallbacks(hideRunnable);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) view.getParent();
        // The parent is null once the view has been removed, so a second hide() call does nothing.
        if (parent != null) {
            parent.removeView(view);
        }
    }

    public enum Style {
        DEFAULT(Color.WHITE);

        private final int textColor;

        Style(int textColor) {
            this.textColor = textColor;
        }
    }

    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    public static class Builder {
        private final Activity activity;
        private OnMessageClickListener listener;
        private String message;
        private Style style = Style.DEFAULT;
        /**
         * This is a colour resource id, not a colour value; show() resolves it through the
         * activity's resources, so an id that does not exist makes getColor throw.
         */
        private int backgroundColorId;
        /**
         * Delay in milliseconds before the bar hides; if left at 0, the hide is posted with no
         * delay.
         */
        private short duration;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withOnClickListener(OnMessageClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder withBackgroundColorId(int backgroundColorId) {
            this.backgroundColorId = backgroundColorId;
            return this;
        }

        /**
         * The Short is unboxed into the primitive field, so passing null throws a
         * NullPointerException.
         */
        public Builder withDuration(Short duration) {
            this.duration = duration;
            return this;
        }

        public SnackBar show() {
            final SnackBar snackBar = new SnackBar(activity);
            TextView view = snackBar.view;
            view.setText(message);
            view.setTextColor(style.textColor);
            view.setBackgroundColor(activity.getResources().getColor(backgroundColorId));
            // Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding on every side.
            int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener always receives a null token.
                        listener.onMessageClick(null);
                    }
                }
            });
            // The content view is a FrameLayout, so adding the bar there with BOTTOM gravity and
            // MATCH_PARENT width lays it over the bottom edge of the screen's content.
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // Posted on this SnackBar's own handler, so calling clear() on the returned object can
            // cancel it.
            snackBar.handler.postDelayed(snackBar.hideRunnable, duration);
            return snackBar;
        }
    }
}
