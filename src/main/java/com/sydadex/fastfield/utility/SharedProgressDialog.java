/*
 * Process-wide holder for one ProgressDialog shared by several tasks. getInstance creates the
 * single instance on first use. showProgress opens the dialog or retitles a visible one.
 * updateProgressMessage changes text only while it is showing, and hideProgress dismisses and
 * forgets it. Nothing is synchronized.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ProgressDialog;

public class SharedProgressDialog {
    private static SharedProgressDialog sharedProgressDialog;
    private ProgressDialog mProgress;

    public static SharedProgressDialog getInstance() {
        if (sharedProgressDialog == null) {
            sharedProgressDialog = new SharedProgressDialog();
        }
        return sharedProgressDialog;
    }

    public void showProgress(Activity mStartActivity, String message) {
        // A dialog that is already showing only gets its message updated; a hidden one is
        // replaced by a new dialog.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.setMessage(message);
        } else if (mStartActivity != null && !mStartActivity.isFinishing() && !mStartActivity.isDestroyed()){
            // No title, indeterminate spinner, not cancelable.
            mProgress = ProgressDialog.show(mStartActivity, null, message, true, false);
        }
    }

    public void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
                // Cleared only after a successful dismiss; if dismiss throws, the reference is
                // kept and the error logged.
                mProgress = null;
            } catch (Exception e) {
                Utilities.logError("SharedProgressDialog", "Error in hideProgress(); OriginContext: " +
                        (mProgress!=null ? mProgress.getContext().getClass().getName()
                                : "Unavailable")
                        + "; Exception : " + e.getMessage());
            }
        }
    }

    public void updateProgressMessage(String message) {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.setMessage(message);
        }
    }
}
