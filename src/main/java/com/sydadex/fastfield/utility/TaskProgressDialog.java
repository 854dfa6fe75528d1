/*
 * Wraps an Android ProgressDialog so any thread can show, change and hide it by posting work to
 * the given Handler, which runs every change on the handler's thread in the order it was posted.
 * The single mProgress reference is shared by all the posted tasks. showProgress creates a
 * spinner, startCounting swaps it for a horizontal bar that incrementProgressBy advances, and
 * stopCounting swaps back to a spinner. Most tasks check first that the activity is not finishing
 * or destroyed. lastNonCountingMessage keeps the last message set while not counting, so a caller
 * can show it again after a count.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

public class TaskProgressDialog {
    private static final String TAG = "TaskProgressDialog";
    /**
     * Every dialog change goes through this handler, so the dialog is only touched on the
     * handler's thread.
     */
    private final Handler handler;
    private ProgressDialog mProgress;
    private final Activity mActivity;
    /**
     * Starts as "", so a read before any message is set returns an empty string.
     */
    private String lastNonCountingMessage = "";

    public TaskProgressDialog(Handler handler, Activity activity) {
        this.handler = handler;
        mActivity = activity;
    }

    public void showProgress(String message) {
        final String messageText = message;
        handler.post(() -> {
            try {
                // If a dialog exists but is no longer showing, this branch still matches and
                // nothing happens: no new dialog is created until hideProgress clears mProgress.
                if (mProgress != null && mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    if (mProgress.isShowing()) {
                        mProgress.setMessage(messageText);
                        lastNonCountingMessage = messageText;
                    }
                } else if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    // Arguments true and false make the new dialog indeterminate and not
                    // cancelable.
                    mProgress = ProgressDialog.show(mActivity, null, messageText, true, false);
                    lastNonCountingMessage = messageText;
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("Error in showProgress(); OriginContext: %s; Exception : %s", mActivity.getClass().getName(), e.getMessage()));
            }
        });
    }

    public void hideProgress() {
        handler.post(() -> {
            if (mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                    // The reference is cleared only after a successful dismiss, which lets a later
                    // showProgress create a new dialog.
                    mProgress = null;
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Error in hideProgress(); OriginContext: %s; Exception : %s", mActivity != null ? mActivity.getClass().getName() : "Unavailable", e.getMessage()));
                }
            }
        });
    }

    public void updateProgressMessage(String message) {
        final String messageText = message;
        handler.post(() -> {
            try {
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed() && mProgress != null && mProgress.isShowing()) {
                    mProgress.setMessage(messageText);
                    lastNonCountingMessage = messageText;
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("Error in updateProgressMessage(); OriginContext: %s; Exception : %s", mActivity.getClass().getName(), e.getMessage()));
            }
        });
    }

    /**
     * This only acts when a dialog is already showing; without one the call does nothing. The old
     * dialog is dismissed and replaced, and lastNonCountingMessage keeps the message from before.
     */
    public void startCounting(int maxCount, String message) {
        final String messageText = message;
        final int max = maxCount;
        handler.post(() -> {
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed() && mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                    mProgress = new ProgressDialog(mActivity);
                    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Determinate mode with max and 0 is what lets incrementProgressBy move the
                    // bar: with max 10, three calls of 3 reach 9/10.
                    mProgress.setIndeterminate(false);
                    mProgress.setCancelable(false);
                    mProgress.setMax(max);
                    mProgress.setProgress(0);
                    mProgress.setMessage(messageText);
                    mProgress.show();
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Error in startCounting(); OriginContext: %s; Exception : %s", mActivity.getClass().getName(), e.getMessage()));
                }
            }
        });
    }

    /**
     * Replaces a showing bar with a non-cancelable spinner. This message is not stored in
     * lastNonCountingMessage.
     */
    public void stopCounting(String message) {
        final String messageText = message;
        handler.post(() -> {
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed() && mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                    mProgress = new ProgressDialog(mActivity);
                    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgress.setCancelable(false);
                    mProgress.setMessage(messageText);
                    mProgress.show();
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Error in stopCounting(); OriginContext: %s; Exception : %s", mActivity.getClass().getName(), e.getMessage()));
                }
            }
        });
    }

    public void incrementProgressBy(int numberOfTimes) {
        final int times = numberOfTimes;
        handler.post(() -> {
            try {
                // Indeterminate dialogs are skipped, so only a bar set up by startCounting is
                // advanced.
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed() && mProgress != null && mProgress.isShowing() && !mProgress.isIndeterminate()) {
                    mProgress.incrementProgressBy(times);
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("Error in incrementProgressBy(); OriginContext: %s; Exception : %s", mActivity.getClass().getName(), e.getMessage()));
            }
        });
    }

    public String getLastNonCountingMessage() {
        return lastNonCountingMessage;
    }
}
