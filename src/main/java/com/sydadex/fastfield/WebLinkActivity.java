/*
 * Shows a URL in a full-screen WebView with a close button. When the URL is blank or no network is
 * available, it shows an inline message instead. onCreate reads the url extra and shows a progress
 * dialog. That dialog is dismissed at once for the inline and image cases, and otherwise when a
 * page finishes loading. Image URLs are wrapped in a small HTML page; other URLs load directly
 * with JavaScript, DOM storage and location prompts.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Utilities;

import org.owasp.encoder.Encode;

/**
 * Full screen weblink
 */


public class WebLinkActivity extends AppCompatActivity {
    private static final String TAG = "WebLinkActivity";

    private String mUrl;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // OK is the default result, so leaving by back returns OK; only the close button changes
        // it to cancelled.
        setResult(Activity.RESULT_OK, null);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUrl = extras.getString("url");
        }

        // Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView or Android throws, so the order here
        // is fixed.
        setContentView(R.layout.activity_weblink);

        Button closeWebLink = findViewById(R.id.closeWebLink);
        closeWebLink.setOnClickListener(this::onCloseWebLinkClick);
        closeWebLink.setTextColor(Color.WHITE);

        WebView myWebView = findViewById(R.id.weblinkViewer);

        progressDialog = new ProgressDialog(WebLinkActivity.this);
        progressDialog.setMessage(getString(R.string.loading_dot_dot_dot));
        // The dialog is shown before branching, and each branch is responsible for dismissing it.
        progressDialog.show();

        if (Utilities.stringIsBlank(mUrl)) {
            String missingUrl = "<head><style type='text/css'>" +
                    "body{margin:auto auto;text-align:center;vertical-align: middle;} </style></head>" +
                    "<body>" + getString(R.string.weblink_missing_error) + "</body>";
            myWebView.loadData(missingUrl, "text/html", "utf-8");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else if (!Utilities.isNetworkAvailable()) {
            String notConnectedUrl = "<head><style type='text/css'>" +
                    "body{margin:auto auto;text-align:center;vertical-align: middle;} </style></head>" +
                    "<body>" + getString(R.string.weblink_not_connected_error) + "</body>";
            myWebView.loadData(notConnectedUrl, "text/html", "utf-8");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            if (!mUrl.toLowerCase().startsWith("http://") && !mUrl.toLowerCase().startsWith("https://")) {
                mUrl = String.format("http://%s", mUrl);
            }

            // Is url an image
            if (Utilities.isImage(mUrl)) {
                // forHtmlAttribute escapes quotes so the URL cannot break out of the src
                // attribute. %% yields a literal percent sign for the width.
                String pic =String.format("<html><body><img src=\"%s\" width=\"100%%\"/></body></html>", Encode.forHtmlAttribute(mUrl));
                myWebView.loadData(pic, "text/html", null);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            // Not an image so display url request
            else {
                myWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        // The choice is passed back with retain false, so it is not remembered and
                        // later requests prompt again.
                        new AlertDialog.Builder(WebLinkActivity.this)
                                .setMessage("Allow " + origin + " to access your location?")
                                .setPositiveButton(android.R.string.ok, (d, w) -> callback.invoke(origin, true, false))
                                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.invoke(origin, false, false))
                                .setCancelable(false)
                                .show();
                    }
                });

                // WebResource Client
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Loading links in this same view keeps navigation inside the activity
                        // instead of handing it to another app.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The isShowing check makes repeated page-finished calls harmless.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

                // Javascript
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.getSettings().setDatabaseEnabled(true);
                myWebView.getSettings().setDomStorageEnabled(true);
                myWebView.loadUrl(mUrl);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving its window when the activity
        // is destroyed mid-load.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void onCloseWebLinkClick(View view) {
        Utilities.logInfo(TAG, "onCloseWebLinkClick - Close WebLink Full Screen");
        // Cancelled replaces the OK default set in onCreate.
        setResult(Activity.RESULT_CANCELED, null);
        // Back..default activity end behaviour
        finish();
    }
}
