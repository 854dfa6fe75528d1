/*
 * Drives single sign-on end to end in Robolectric. From the login dialog the test opens the
 * organisation-code dialog, enters a code and lands in SSOActivity. It then plays the user's part:
 * it posts the credentials straight to the URL the WebView loaded, copies the returned cookie into
 * CookieManager and hands the redirect to the WebView client. SSOActivity's result is then fed
 * back to StartActivity by hand, and the test checks which user is logged in.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Single sign-on through the organisation's sign-in page. */
public class SingleSignOnTest extends AppTestBase {

    @Test
    public void signInOnTheOrganisationsPageLogsIn() throws Exception {
        StartActivity start = launchToLogin();
        loginDialog(start).findViewById(R.id.configureSSO).performClick();
        Dialog org = ShadowDialog.getLatestDialog();
        ((EditText) org.findViewById(R.id.ssoCode)).setText("demo");
        org.findViewById(R.id.sso_ok).performClick();
        SSOActivity sso = awaitNext(SSOActivity.class);

        // The user signs in on the page the WebView shows; it sets the cookie and redirects.
        WebView web = sso.findViewById(R.id.ssoViewer);
        // Robolectric's WebView loads no pages, so the sign-in URL is posted to directly.
        // Redirects are not followed so that the Location header, the URL the client is given
        // below, can be read.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        signIn.setDoOutput(true);
        signIn.getOutputStream().write("username=demo&password=demo123".getBytes(StandardCharsets.UTF_8));
        String redirect = signIn.getHeaderField("Location");
        // The cookie is stored under the redirect URL before the client sees that URL, as a real
        // WebView would have done by then.
        CookieManager.getInstance().setCookie(redirect, signIn.getHeaderField("Set-Cookie"));
        // True means the client took over the redirect instead of letting the WebView load it, and
        // the activity is then finishing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertTrue(sso.isFinishing());

        // Robolectric does not pass results between activities, so SSOActivity's result code and
        // intent go to StartActivity by hand, under the intent StartActivity started it with.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent,
                shadowOf(sso).getResultCode(), shadowOf(sso).getResultIntent());
        waitFor("login to finish", start::isFinishing);
        startNext(LibraryListActivity.class);
        assertEquals(1001, GlobalState.getInstance().getCurrentUserId());
        assertEquals("demo", GlobalState.getInstance().getCurrentUserName());
    }
}
