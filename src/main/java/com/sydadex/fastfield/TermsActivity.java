/*
 * Shows a terms page in a WebView and records the current user's acceptance before moving on to
 * the library list. The page address arrives as the "mTermsUrl" intent extra. Without it the
 * viewer stays blank, but the accept button still works.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class TermsActivity extends AppCompatActivity {
    private String mTermsUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mTermsUrl = extras.getString("mTermsUrl");
        }

        setContentView(R.layout.activity_terms);

        Button btnAccept = findViewById(R.id.btn_terms_accept);
        btnAccept.setOnClickListener(this::onTermsAcceptClick);
        btnAccept.setTextColor(Color.WHITE);

        WebView termsViewer = findViewById(R.id.termsViewer);
        termsViewer.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Denies every geolocation request from the page and does not retain the decision,
                // so each later request is refused the same way.
                callback.invoke(origin, false, false);
            }
        });

        termsViewer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each followed link in this same viewer. Returning true stops the system
                // from handing the link to another app.
                view.loadUrl(url);
                return true;
            }
        });

        termsViewer.getSettings().setJavaScriptEnabled(true);
        termsViewer.getSettings().setDatabaseEnabled(true);
        termsViewer.getSettings().setDomStorageEnabled(true);
        if (mTermsUrl != null) {
            termsViewer.loadUrl(mTermsUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu has no entries.
        return true;
    }

    private void onTermsAcceptClick(View view) {
        Utilities.logInfo("TermsActivity", "Terms click accepted");
        SharedPreferences sharedPreferences = GlobalState.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag key is the current user id followed by "_termsAccepted"; user 42 gets
        // "42_termsAccepted". apply() writes it in the background.
        editor.putBoolean(String.format("%s_termsAccepted", GlobalState.getInstance().getCurrentUserId()), true);
        editor.apply();

        Intent intent = new Intent();
        intent.setClass(getBaseContext(), LibraryListActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so Back from the library list does not return to the
        // terms.
        finish();
    }
}
