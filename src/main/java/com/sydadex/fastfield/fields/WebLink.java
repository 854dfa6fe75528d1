/*
 * Form field view showing a button that opens a web address in WebLinkActivity. render picks the
 * URL from the Field's value, falling back to its default value and then to an empty string, and
 * writes the default back into the field value when it is used. The text beside the button shows
 * the field's placeholder text, not the URL. A tap sends the field key and the current URL to
 * WebLinkActivity for a result under FIELD_WEBLINK_REQUEST_CODE. The filtered render overload
 * stores the refreshed value on the field before the normal render.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.WebLinkActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;

public class WebLink extends ConstraintLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener, FieldLayoutCommon {

    private Context mContext;
    private Field mField;

    private TextView mName;
    private TextView mWebLinkValue;
    private ImageButton mWebLink;
    /**
     * Read when the button is tapped, so it carries whatever URL the latest render chose.
     */
    private String mUrl;

    public WebLink(Context context) {
        super(context);
    }

    public WebLink(Activity activity, Field field) {
        super(activity);

        mContext = activity;
        mField = field;

        // Priority for display: 1. Value, 2. Default Value, 3. Placeholder
        if (!Utilities.stringIsBlank((String) mField.getValue())) {
                mUrl = mField.getDefaultValue();
        } else if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
            mUrl = mField.getDefaultValue();
        } else {
            mUrl = "";
        }

        // render recomputes mUrl right after initialize, so the choice made above lasts only until
        // then.
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_web_link, this);

        mName = findViewById(R.id.txt_field_description);
        mWebLinkValue = findViewById(R.id.txt_webLinkValue);
        mWebLinkValue.setId(ViewCompat.generateViewId());

        mWebLink = findViewById(R.id.img_webLink);
        // Tints the link icon with the shared form icon colour.
        mWebLink.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mWebLink.setFocusable(true);
        mWebLink.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putString("url", mUrl);

            Intent webLinkIntent = new Intent(mContext, WebLinkActivity.class);
            webLinkIntent.putExtras(bundle);
            ((Activity) mContext).startActivityForResult(webLinkIntent, Constants.FIELD_WEBLINK_REQUEST_CODE);
        });
    }

    @Override
    public void render(Field field, String filtertedFieldRefreshValue) {
        // The filtered value overwrites the field's value, so the URL priority in render then
        // starts from it.
        field.setValue(filtertedFieldRefreshValue);
        render(field);
    }

    @Override
    public void render(Field field) {
        mField = field;

        // Priority for display: 1. Value, 2. Default Value, 3. Placeholder
        if (!Utilities.stringIsBlank((String) mField.getValue())) {
            mUrl = (String) mField.getValue();
        } else if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
            // Set default value
            mUrl = mField.getDefaultValue();
            // Writing the default into the field value makes later reads of the field, including
            // the next render, see it as the value.
            mField.setValue(mField.getDefaultValue());
        } else {
            mUrl = "";
        }

        if (!Utilities.stringIsBlank(mField.getFieldName())) {
            mName.setText(mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mWebLinkValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mWebLinkValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        // Unlike the other field views in this package, the label here is always GONE when hidden,
        // whatever the tasks setting.
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }

        mWebLink.setVisibility(View.VISIBLE);

        // The visible text is the placeholder, so the URL itself is never shown in this view.
        mWebLinkValue.setText(mField.getPlaceholderText());
    }

    @Override
    public void setEnabled(Boolean isEnabled) {
        // Disabling the image button stops taps from opening WebLinkActivity.
        mWebLink.setEnabled(isEnabled);
        mName.setEnabled(isEnabled);
    }

    @Override
    public String getFieldKey() {
        return mField != null ? mField.getFieldKey() : null;
    }

    @Override
    public void clearValue() {

    }

}
