/*
 * Decides when to show the Google Play in-app review prompt and records when it was shown.
 * checkOrLaunchReviewRequest skips white-label builds, then reads the submission count and the
 * last request time from the shared preferences held by GlobalState. If both the time and count
 * thresholds pass, launch requests a ReviewInfo asynchronously, and its success callback calls
 * launchReviewRequest. The manager, reviewInfo and sharedPreferences fields carry state between
 * these steps, so launchReviewRequest relies on a successful requestReviewFlow having run first.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class InAppReview {

    private static final String TAG = "InAppReview";
    private int totalSubmissions;
    private long lastReviewRequest;
    private SharedPreferences sharedPreferences;

    private ReviewManager manager;
    private ReviewInfo reviewInfo;

    public InAppReview() { }

    public void checkOrLaunchReviewRequest(Activity activity) {
        if (!GlobalState.getInstance().isWhiteLabel()) {
            sharedPreferences = GlobalState.getInstance().getSharedPreferences();
            this.totalSubmissions = sharedPreferences.getInt("totalSubmissions", 0);
            this.lastReviewRequest = sharedPreferences.getLong("lastReviewRequest", 0);

            // Both checks must hold: 7 submissions with no earlier request (0) launches, while 6
            // submissions never does.
            boolean isReviewDue = isReviewRequestDueByDate(System.currentTimeMillis(), lastReviewRequest) && (this.totalSubmissions >= 7);
            if (isReviewDue) {
                launch(activity);
            }
        }
    }

    private void launch(Activity activity) {
        Utilities.logInfo(TAG, String.format("Launching an In-App review request. Total Submissions: %s, Last Review Request: %s", totalSubmissions, lastReviewRequest));

        manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
                launchReviewRequest(activity);
            } else {
                Utilities.logError(TAG, "InAppReview requestReviewFlow failed.");
            }
        });
    }

    private void launchReviewRequest(Activity activity) {
        Task<Void> reviewRequest = null;
        if (manager != null) {
            reviewRequest = manager.launchReviewFlow(activity, reviewInfo);
        }
        if (reviewRequest != null) {
            // The timestamp is stored when the flow completes, whether or not it succeeded.
            reviewRequest.addOnCompleteListener(task -> {
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = this.sharedPreferences.edit();
                    editor.putLong("lastReviewRequest", System.currentTimeMillis());
                    editor.apply();
                }
            });
        }
    }

    ///
    /// Test helper only. Resets the last review date and sets the submission count.
    ///
    public static void adjustSubmitCountAndResetLastReviewDate_forTesting(Context context) {
        try {
            GlobalState globalState = GlobalState.getInstance();
            SharedPreferences sharedPreferences = globalState.getSharedPreferences();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("lastReviewRequest", 0);
            // 5 is below the threshold of 7, so after this reset the date check passes but the
            // count check fails until the count rises.
            editor.putInt("totalSubmissions", 5);
            editor.apply();
        } catch (Exception e) {
            // Only the message survives; the original exception's stack trace is dropped.
            throw new RuntimeException(e.getMessage());
        }
    }

    protected boolean isReviewRequestDueByDate(long currentTimestamp, long lastReviewTimestamp) {
        long reviewIntervalMilliseconds = 10518972000L;
        // A stored time of zero or less means the prompt was never requested and is due. Otherwise
        // the current time must be strictly later than last plus the interval: exactly last +
        // interval is not due, and one millisecond later is.
        return (lastReviewTimestamp <= 0) || ((lastReviewTimestamp + reviewIntervalMilliseconds) < currentTimestamp);
    }
}
