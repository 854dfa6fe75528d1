/*
 * Form field view that shows a web page or image inline in a WebView. initialize sizes the WebView
 * from a percentage of screen height, then render picks the URL from the Field's value or default
 * value, applies label and colours, and loads one of four things: an error page when the URL is
 * blank, another when no network is available, an HTML img page when the URL is an image, or the
 * page itself with JavaScript enabled. The filtered render overload stores the refreshed value on
 * the field before rendering.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import org.owasp.encoder.Encode;

public class WebLinkEmbedded extends ConstraintLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener, FieldLayoutCommon {

    private Context mContext;
    private Field mField;

    private TextView mTxtName;
    private TextView mTxtWebLinkValue;
    private WebView mWebView;

    public WebLinkEmbedded(Context context) {
        super(context);
    }

    public WebLinkEmbedded(Activity activity, Field field) {
        super(activity);

        mContext = activity;
        mField = field;

        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_web_link_embedded, this);

        mTxtName = findViewById(R.id.txt_field_description);

        mTxtWebLinkValue = findViewById(R.id.txt_webLinkEmbeddedValue);
        mTxtWebLinkValue.setId(ViewCompat.generateViewId());

        mWebView = findViewById(R.id.webview_web_link_embedded);

        // Height is derived from screen height divided by density: 1920 pixels at density 3.0
        // gives 640, so a maxHeight of 50 sets 320, and no maxHeight sets 211 from the 0.33
        // fallback.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float scaledDensity = displayMetrics.density;
        int screenHeightPixels = displayMetrics.heightPixels;
        float screenHeightDp = (float) screenHeightPixels / scaledDensity;

        // maxHeight is treated as a percentage of that screen height; zero or less selects the
        // one-third fallback.
        if (mField.getMaxHeight() > 0) {
            mWebView.getLayoutParams().height = (int) (screenHeightDp * (mField.getMaxHeight() / 100.0));
        } else {
            mWebView.getLayoutParams().height = (int) (screenHeightDp * .33);
        }
        // Needed so the changed layout height takes effect on the next layout pass.
        mWebView.requestLayout();
    }

    @Override
    public void render(Field field, String filtertedFieldRefreshValue) {
        field.setValue(filtertedFieldRefreshValue);
        render(field);
    }

    @Override
    public void render(Field field) {
        mField = field;

        String mUrlValue = "";

        if (!Utilities.stringIsBlank((String) mField.getValue())) {
            mUrlValue = (String) mField.getValue();
        } else if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
            // Set default value
            mUrlValue = mField.getDefaultValue();
            // The default is copied into the field value so later reads of the field see it as the
            // value.
            mField.setValue(mField.getDefaultValue());
        } else {
            mUrlValue = "";
        }

        if (!Utilities.stringIsBlank(mField.getFieldName())) {
            mTxtName.setText(mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtWebLinkValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtWebLinkValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(GONE);
            } else {
                mTxtName.setVisibility(INVISIBLE);
            }
        }

        // Both error pages are loaded into the WebView itself, so the message appears where the
        // content would.
        if (Utilities.stringIsBlank(mUrlValue)) {
            String errorDocument = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body>(Error: A Web Link is Missing or Invalid)</body>";
            mWebView.loadData(errorDocument,"text/html", "utf-8");
        } else if (!Utilities.isNetworkAvailable()) {
            String errorDocument = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body>(Error Displaying Web Link: Not Connected)</body>";
            mWebView.loadData(errorDocument,"text/html", "utf-8");
        } else {
            mWebView.setVisibility(View.VISIBLE);
            mTxtWebLinkValue.setText(mField.getPlaceholderText());

            if (!mUrlValue.toLowerCase().startsWith("http://") && !mUrlValue.toLowerCase().startsWith("https://")) {
                mUrlValue = "http://" + mUrlValue;
            }

            if (Utilities.isImage(mUrlValue)) {
                String imgStyleWidth = "100%";
                // Encode.forHtmlAttribute escapes the URL so quotes in it cannot end the src
                // attribute; width 100% scales the image to the WebView width.
                String html = "<html><body><img src=\"" + Encode.forHtmlAttribute(mUrlValue) + "\" " + "width=\"" + imgStyleWidth + "\"" + "/></body></html>";
                mWebView.loadData(html,"text/html", null);
            } else {
                mWebView.setWebChromeClient(new WebChromeClient() {});
                // Returning true after loading the URL keeps followed links inside this WebView.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading (WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                // JavaScript is switched on before loadUrl, so it applies to this page load.
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.loadUrl(mUrlValue);
            }
        }
    }

    @Override
    public void setEnabled(Boolean isEnabled) {
        // Only the WebView and label are toggled; the value text view keeps its state.
        mWebView.setEnabled(isEnabled);
        mTxtName.setEnabled(isEnabled);
    }

    @Override
    public String getFieldKey() {
        // Returns null for an instance built with the Context-only constructor.
        return mField != null ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {

    }

}
