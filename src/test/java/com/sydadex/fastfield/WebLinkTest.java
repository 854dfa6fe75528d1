/*
 * Checks how web links are shown: a WebLink field opening WebLinkActivity full screen, an embedded
 * link rendering an image in its own WebView, and the page body WebLinkActivity builds for an
 * image URL, an empty URL and offline mode. It also checks the no-connection page SSOActivity
 * loads when there is no network. shownFor builds a fresh WebLinkActivity for each URL and returns
 * only the body of the HTML it loaded, so one test can compare several cases.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Web links (WebLink field -> WebLinkActivity, WebLinkEmbedded) and the no-connection page. */
public class WebLinkTest extends AppTestBase {

    @Test
    public void formWebLinksOpenFullScreenAndInline() {
        FormActivity form = openForm(loginAs("direct", "direct123"), "Site Links");

        fieldView(form, "safety_manual").findViewById(R.id.img_webLink).performClick();
        WebLinkActivity web = startNext(WebLinkActivity.class);
        assertEquals("http://example.com/safety-manual", shadowOf((WebView) web.findViewById(R.id.weblinkViewer)).getLastLoadedUrl());
        web.findViewById(R.id.closeWebLink).performClick();
        assertTrue(web.isFinishing());

        WebView map = fieldView(form, "site_map").findViewById(R.id.webview_web_link_embedded);
        // The embedded field loads HTML data rather than a URL, so the image tag is looked for in
        // that data.
        assertTrue(shadowOf(map).getLastLoadData().data.contains("<img src=\"https://example.com/site-map.png\""));
    }

    @Test
    public void webLinkPageShowsImagesAndSaysWhyWhenItCannotLoad() {
        assertEquals("<img src=\"http://example.com/plan.png\" width=\"100%\"/>", shownFor("example.com/plan.png"));
        assertEquals(GlobalState.getInstance().getString(R.string.weblink_missing_error), shownFor(""));
        // Set only after the first two cases, so those run with the app online.
        GlobalState.getInstance().setWorkOffline(true);
        assertEquals(GlobalState.getInstance().getString(R.string.weblink_not_connected_error), shownFor("example.com"));
    }

    @Test
    public void singleSignOnWithoutConnectionShowsTheNoConnectionPage() throws Exception {
        // A stored SSO URL makes launch go to SSOActivity instead of the login screen.
        GlobalState.getInstance().getSharedPreferences().edit().putString("ssoUrl", backend.baseUrl() + "sso/demo").commit();
        // With no active network the device reads as disconnected.
        shadowOf((ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(null);
        SSOActivity sso = startNext(SSOActivity.class);
        assertEquals("file:///android_asset/no_connection.html", shadowOf((WebView) sso.findViewById(R.id.ssoViewer)).getLastLoadedUrl());
        try (InputStream page = sso.getAssets().open("no_connection.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("No Internet Connection"));
        }
    }

    /** The body of the page WebLinkActivity shows for the url a WebLink field hands it. */
    private static String shownFor(String url) {
        WebLinkActivity web = Robolectric.buildActivity(WebLinkActivity.class, new Intent().putExtra("url", url)).setup().get();
        String page = shadowOf((WebView) web.findViewById(R.id.weblinkViewer)).getLastLoadData().data;
        // The 6 skips the characters of "<body>". If either tag is missing, indexOf gives -1 and
        // substring throws.
        return page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>"));
    }
}
