/*
 * Drives the screen that anonymous dispatch links open, where the link's path carries a Base64
 * token. One test opens a valid token, fills and submits dispatch 5003, and sees the success text;
 * it then sees the same link refused as already submitted. The other test checks that an unknown
 * token and a bare link are refused, and that onNewIntent stores a newly arrived token.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A form dispatched by link is filled and submitted with no login. */
public class AnonymousDispatchTest extends AppTestBase {

    @Test
    public void linkOpensTheDispatchAndSubmitReachesTheSuccessScreen() {
        open("anon-order-5003");
        FormActivity form = awaitNext(FormActivity.class);
        assertEquals(5003, GlobalState.getInstance().currentForm.getDispatchId());
        type(form, "customer_name", "Pat Customer");
        submitForm(form, null);
        waitFor("the submission", form::isFinishing);

        // Submitting finishes the form, and the next activity the app started must be the
        // completion screen.
        AnonymousDispatchCompleteActivity done = startNext(AnonymousDispatchCompleteActivity.class);
        assertEquals(done.getString(R.string.your_form_submission_successful), status(done));

        // Opening the same link after submission must now show the already-completed status
        // instead of a form.
        AnonymousDispatchCompleteActivity again = open("anon-order-5003");
        waitFor("the link to be closed", () -> again.getString(R.string.form_already_completed_and_submitted).equals(status(again)));
    }

    @Test
    public void invalidOrMissingTokenIsRefusedAndANewLinkReplacesIt() {
        AnonymousDispatchCompleteActivity screen = open("no-such-token");
        waitFor("the refusal", () -> screen.getString(R.string.auth_failed_verify).equals(status(screen)));

        // A link with a host only and no path carries no token at all.
        AnonymousDispatchCompleteActivity bare = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://anondispatch")));
        waitFor("the refusal of a link without a token", () -> bare.getString(R.string.auth_failed_verify).equals(status(bare)));

        // A link reaching the open screen replaces the launch token.
        screen.onNewIntent(link("anon-order-5003"));
        assertEquals("anon-order-5003", GlobalState.getInstance().getLaunchToken());
    }

    private static AnonymousDispatchCompleteActivity open(String token) {
        return open(link(token));
    }

    private static Intent link(String token) {
        // Encodes the token's UTF-8 bytes in standard Base64 (e.g. "abc" gives "YWJj") and appends
        // the result as the link's path.
        String encoded = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://anondispatch/" + encoded));
    }

    private static AnonymousDispatchCompleteActivity open(Intent link) {
        // The link reaches the screen through the manifest's intent filter.
        assertEquals(AnonymousDispatchCompleteActivity.class.getName(),
                GlobalState.getInstance().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setup() takes the screen through create, start and resume, with the link as its launch
        // intent.
        return Robolectric.buildActivity(AnonymousDispatchCompleteActivity.class, link).setup().get();
    }

    private static String status(AnonymousDispatchCompleteActivity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }
}
