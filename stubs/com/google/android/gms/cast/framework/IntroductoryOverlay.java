/* Stand-in for the Cast framework (needs Google Play services and a Cast device): only what the app calls. */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;

/** Shows its title in a plain dialog; dismissing it tells the listener. */
public class IntroductoryOverlay {

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final AlertDialog dialog;

    private IntroductoryOverlay(Activity activity, String titleText, OnOverlayDismissedListener listener) {
        dialog = new AlertDialog.Builder(activity).setTitle(titleText).setPositiveButton("OK", null).create();
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onOverlayDismissed();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void remove() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Activity activity;
        private String titleText;
        private OnOverlayDismissedListener listener;

        /**
         * Ignores the menu item, which the Cast SDK overlay highlights.
         */
        public Builder(Activity activity, MenuItem menuItem) {
            this.activity = activity;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        /**
         * A no-op here; the Cast SDK shows such an overlay only once.
         */
        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(activity, titleText, listener);
        }
    }
}
