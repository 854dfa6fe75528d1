package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fields.FieldLayoutCommon;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Job 43: web links (WebLink field -> WebLinkActivity, WebLinkEmbedded) and the no-connection page. */
public class WebLinkTest extends AppTestBase {

    @Test
    public void formWebLinksOpenFullScreenAndInline() {
        LibraryDetailActivity allForms = openMenu(loginAs("direct", "direct123"), 2);
        ListFragment forms = (ListFragment) allForms.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitFor("form list", () -> forms.getListAdapter() != null && forms.getListAdapter().getCount() > 0);
        tapRow(forms.getListView(), item -> ((FormSimple) item).getFormName().equals("Site Links"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("form to open", () -> shadowOf(GlobalState.getInstance()).peekNextStartedActivity() != null);
        FormActivity form = startNext(FormActivity.class);

        field(form.getWindow().getDecorView(), "safety_manual").findViewById(R.id.img_webLink).performClick();
        WebLinkActivity web = startNext(WebLinkActivity.class);
        assertEquals("http://example.com/safety-manual", shadowOf((WebView) web.findViewById(R.id.weblinkViewer)).getLastLoadedUrl());
        web.findViewById(R.id.closeWebLink).performClick();
        assertTrue(web.isFinishing());

        WebView map = field(form.getWindow().getDecorView(), "site_map").findViewById(R.id.webview_web_link_embedded);
        assertTrue(shadowOf(map).getLastLoadData().data.contains("<img src=\"https://example.com/site-map.png\""));
    }

    @Test
    public void webLinkPageShowsImagesAndSaysWhyWhenItCannotLoad() {
        assertEquals("<img src=\"http://example.com/plan.png\" width=\"100%\"/>", shownFor("example.com/plan.png"));
        assertEquals(GlobalState.getInstance().getString(R.string.weblink_missing_error), shownFor(""));
        GlobalState.getInstance().setWorkOffline(true);
        assertEquals(GlobalState.getInstance().getString(R.string.weblink_not_connected_error), shownFor("example.com"));
    }

    @Test
    public void singleSignOnWithoutConnectionShowsTheNoConnectionPage() throws Exception {
        GlobalState.getInstance().getSharedPreferences().edit().putString("ssoUrl", backend.baseUrl() + "sso/demo").commit();
        shadowOf((ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        startNext(StartActivity.class);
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
        return page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>"));
    }

    private static View field(View view, String key) {
        if (view instanceof FieldLayoutCommon && key.equals(((FieldLayoutCommon) view).getFieldKey())) {
            return view;
        }
        for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
            View found = field(((ViewGroup) view).getChildAt(c), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
