package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * After a submission the library asks Play for an in-app review once enough forms were
 * submitted and none was asked for within the interval. Play core's real ReviewManager is asked;
 * with no Play Store here no review is shown.
 */
public class InAppReviewTest extends AppTestBase {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void reviewIsAskedForOnlyAfterEnoughSubmissionsAndOutsideTheInterval() {
        LibraryDetailActivity allForms = openMenu(loginAs("demo", "demo123"), 2);
        Intent form = startForm(allForms, "Parts Order").getIntent();

        List<Boolean> asked = new ArrayList<>();
        long requests = reviewRequests();
        long now = System.currentTimeMillis();
        long[][] submittedAndLastAsked = {{6, 0}, {7, now - 10 * DAY}, {7, 0}, {7, now - 122 * DAY}};
        for (long[] state : submittedAndLastAsked) {
            GlobalState.getInstance().getSharedPreferences().edit()
                    .putInt(Constants.TOTAL_SUBMISSIONS_KEY, (int) state[0]).putLong("lastReviewRequest", state[1]).commit();
            shadowOf(allForms).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra(Constants.DO_APP_REVIEW_CHECK, true));
            shadowIdle();
            asked.add(reviewRequests() > requests);
            requests = reviewRequests();
        }
        shadowOf(allForms).receiveResult(form, Activity.RESULT_CANCELED, null);
        asked.add(reviewRequests() > requests);

        assertEquals(List.of(false, false, true, true, false), asked);
    }

    /** How many review flows were requested from Play's ReviewManager so far (it logs each request). */
    private static long reviewRequests() {
        return ShadowLog.getLogsForTag("PlayCore").stream().filter(log -> log.msg.contains("requestInAppReview")).count();
    }
}
