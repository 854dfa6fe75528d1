/*
 * Runs a sign-on web page in a WebView and reports the outcome through the activity result. The
 * result is RESULT_OK when a watched URL is reached with a non-blank "__ff" cookie value,
 * RESULT_OFFLINE when the user confirms working offline, and RESULT_CANCELED otherwise. The
 * signed-in user name, the one-shot cookie-clearing flag and the offline flag are shared through
 * the GlobalState singleton. The start URL comes from the stored "ssoUrl" preference, falls back
 * to the app-configured sign-on URL, and is replaced by a bundled no-connection page when the
 * device is offline.
 */
package com.sydadex.fastfield;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Handles SSO login in a WebView.
 */
public class SSOActivity extends AppCompatActivity {
    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
     * tell the offline choice apart from a cancel.
     */
    public static final int RESULT_OFFLINE = 22222;
    private static final String TAG = "SSOActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // RESULT_CANCELED is the default, so leaving without logging in is a cancel. The
        // cookie-success path sets RESULT_OK and the offline path sets its own result.
        setResult(RESULT_CANCELED, null);

        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sso);

        // A one-shot request: cookies are wiped once, then the flag is reset so later launches
        // keep their session.
        if (GlobalState.getInstance().isClearCookies()) {
            clearCookies();
            GlobalState.getInstance().setClearCookies(false);
        }

        //Format cancel button
        Button cancelButton = findViewById(R.id.cancelSSO);
        cancelButton.setOnClickListener(this::onCancelSSOClick);
        cancelButton.setTextColor(android.graphics.Color.WHITE);

        //Format reset button
        Button resetButton = findViewById(R.id.resetSSO);
        resetButton.setOnClickListener(this::onResetSSOClick);
        resetButton.setTextColor(android.graphics.Color.WHITE);

        //Initialize preferences
        SharedPreferences settings = GlobalState.getInstance().getSharedPreferences();
        // Seeds the user from the last stored login. This decides whether working offline is
        // offered, and it is overwritten once a watched URL is checked.
        GlobalState.getInstance().setCurrentUserName(settings.getString("loginUser", null));

        //Format work offline button
        Button workofflineButton = findViewById(R.id.workofflineSSO);
        workofflineButton.setOnClickListener(this::onWorkofflineSSOClick);

        // Offline work is offered only when a previous user name is known.
        if (!Utilities.stringIsBlank(GlobalState.getInstance().getCurrentUserName())) {
            workofflineButton.setTextColor(android.graphics.Color.WHITE);
            workofflineButton.setVisibility(View.VISIBLE);
        } else {
            workofflineButton.setVisibility(View.GONE);
        }

        // Login is complete once a known return URL is reached and the user cookie is set
        final WebView webView = findViewById(R.id.ssoViewer);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    String returnUrl = GlobalState.getInstance().getSsoReturnUrl();
                    Utilities.logInfo(TAG, String.format("shouldOverrideUrlLoading - starting matching for url (truncated): %s...; returnURL(blank unless defined in strings.xml): %s", Utilities.subStringIfExists(url, "?", 50), returnUrl));

                    // A URL is watched when it exactly equals the API base URL or the return URL,
                    // or when it contains one of the fixed site prefixes. A blank return URL
                    // matches only an empty URL.
                    if ((url.equals(GatekeeperApiClient.getBaseUrl())
                            || url.contains("https://manage.formsvendor.example/")
                            || url.contains("https://portal.formsvendor.example/")
                            || url.contains("https://dev-app.formsvendor.example/")
                            || url.contains("https://dev-portal.formsvendor.example/")
                            || url.equals(returnUrl))) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        // Third-party cookies are accepted for this view before the cookie header
                        // is read.
                        cookieManager.setAcceptThirdPartyCookies(view, true);
                        // getCookie returns null when the URL has no cookies. No user is read
                        // then, and the page loads normally.
                        String cookieStr = cookieManager.getCookie(url);

                        String currentUser = cookieStr == null ? null : getCookieValue("__ff", cookieStr);
                        // The user is overwritten on every watched URL, even with null when "__ff"
                        // is absent. For example, "x=1" gives null, the page keeps loading, and
                        // the stored login name is discarded.
                        GlobalState.getInstance().setCurrentUserName(currentUser);

                        if (!Utilities.stringIsBlank(GlobalState.getInstance().getCurrentUserName())) {
                            Utilities.logInfo(TAG, "shouldOverrideUrlLoading - currentUserName populated. Finishing SSOActivity, Returning true/success.");
                            setResult(RESULT_OK, null);
                            finish();

                            return true;
                        }
                    }
                } catch (Exception e) {
                    // Any failure clears the user and password held in GlobalState, then finishes
                    // as a cancel.
                    String msg = String.format("onCreate(), shouldOverrideUrlLoading() Error: %s", e.getMessage());
                    Utilities.logException(e, msg);
                    Utilities.logError(TAG, msg);

                    GlobalState.getInstance().setCurrentUserName("");
                    GlobalState.getInstance().setCurrentPassword("");

                    setResult(RESULT_CANCELED, null);

                    finish();
                }

                Utilities.logInfo(TAG, "shouldOverrideUrlLoading - Complete, returning false.");
                return false;
            }
        });

        //grab url from settings
        String urlStr = settings.getString("ssoUrl", null);
        String singleSignOnUrl = GlobalState.getInstance().getSingleSignOnUrl();

        Utilities.logInfo(TAG, String.format("onCreate - prefsSsoUrl: %s; app-configuredSsoUrl: %s", urlStr, singleSignOnUrl));

        // No connectivity wins even over a stored URL. With "ssoUrl" set and the device offline,
        // the asset page is loaded.
        if (!Utilities.deviceHasConnectivity()) {
            Utilities.logInfo(TAG, "onCreate - No Connectivity. Showing No-Connection Error.");
            urlStr = "file:///android_asset/no_connection.html";
        } else if (Utilities.stringIsBlank(urlStr)) {
            Utilities.logInfo(TAG, "onCreate - prefsSsoUrl empty. Using app-configured SingleSignOnUrl.");
            urlStr = singleSignOnUrl;
        }

        try {
            Utilities.logInfo(TAG, String.format("ssoUrl (truncated) at webView.loadUrl: %s...", Utilities.subStringIfExists(urlStr, "?", 50)));
            webView.loadUrl(urlStr);
        } catch (Exception e) {
            String msg = String.format("onCreate(), webView.loadUrl(ssoUrl) Error: %s", e.getMessage());
            Utilities.logException(e, msg);
            Utilities.logError(TAG, msg);
        }
    }

    /**
     * Returns the text after the first '=' of the first pair named key, or null. Example: key
     * "__ff", cookie "a=1; __ff=bob" gives "bob". "__ff=a=b" gives "a=b", and an empty value
     * gives "".
     */
    private String getCookieValue(String key, String cookieStr) {
        String value = null;

        // Each pair is trimmed and must start with key plus "=". With key "__ff", " __ffx=1"
        // becomes "__ffx=1" and does not match.
        for (String kv : cookieStr.split(";")) {
            String pair = kv.trim();
            if (pair.startsWith(key + "=")) {
                value = pair.substring(key.length() + 1);
                break;
            }
        }

        return value;
    }

    private void clearCookies() {
        try {
            // CookieManager is a process-wide singleton, so this removes every WebView cookie in
            // the app, not just the sign-on ones.
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            String msg = String.format("clearCookies - Error: %s", e.getMessage());
            Utilities.logException(e, msg);
            Utilities.logError(TAG, msg);
        }
    }

    private void onCancelSSOClick(View v) {
        Utilities.logInfo(TAG, "onCancelSSOClick - Cancel SSO click");
        setResult(RESULT_CANCELED, null);
        finish();
    }

    private void onResetSSOClick(View v) {
        Utilities.logInfo(TAG, "onResetSSOClick - Reset SSO click");
        // The result is set before the preference edits, so the caller sees a cancel. The stored
        // "ssoUrl" and "loginUser" are removed, which means the next launch uses the
        // app-configured URL and hides the offline option.
        setResult(RESULT_CANCELED, null);
        clearCookies();

        SharedPreferences settings = GlobalState.getInstance().getSharedPreferences();
        String ssoPref = settings.getString("ssoUrl", null);
        String loginPref = settings.getString("loginUser", null);

        if (!Utilities.stringIsBlank(ssoPref)) {
            // apply() writes asynchronously; the in-memory preferences change immediately.
            settings.edit().remove("ssoUrl").apply();
        }

        if (!Utilities.stringIsBlank(loginPref)) {
            settings.edit().remove("loginUser").apply();
        }

        finish();
    }

    public void onWorkofflineSSOClick(View v) {
        Utilities.logInfo(TAG, "onWorkofflineSSOClick - Work Offline SSO click");
        // The result and offline flag are set only when OK is pressed, which also finishes the
        // activity.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.working_offline);
        dialog.setMessage(R.string.work_offline_message);
        // Dismissing the dialog any other way leaves the result as RESULT_CANCELED and keeps the
        // activity open.
        dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
            setResult(RESULT_OFFLINE, null);
            GlobalState.getInstance().setWorkOffline(true);
            finish();
        });
        dialog.show();
    }
}
