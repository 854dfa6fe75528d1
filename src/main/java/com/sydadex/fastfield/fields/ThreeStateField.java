/*
 * Shows a three-choice selector: an optional reset button, then no and yes image buttons in a row
 * under a title, with the chosen one tinted on. initialize takes the Activity as a FieldListener
 * and builds the buttons with one shared click handler; render then tints them from the stored
 * Field value and applies colours. A click on an enabled field reports the button's integer tag
 * (-1, 0 or 1) through onValueChanged and retints locally. clearValue instead tints all buttons
 * off and reports null.
 */
package com.sydadex.fastfield.fields;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.databinding.FieldRatingBinding;
import com.sydadex.fastfield.databinding.FieldSharedHeaderBinding;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class ThreeStateField extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private static final String TAG = "ThreeStateField";


    private FieldListener mListener;
    private Activity mActivity;
    private Field mField;

    private View mFieldRatingView;
    private TextView mTxtName;
    private LinearLayout mRatingView;
    private LinkedHashMap<Integer, View> mRatingFields;

    final private int NULL_SELECTION = 999; // value larger than ratingViews count


    /**
     * Leaves the listener, views and mField null, so most methods would fail on an instance built
     * this way.
     */
    public ThreeStateField(Context context) {

        super(context);

    }

    public ThreeStateField(Activity activity, Field field) {

        super(activity);

        this.mActivity = activity;
        this.mField = field;

        this.initialize();
        this.render(field);

    }


    /**
     * Tints each button whose tag equals selection with rating_on and every other with rating_off;
     * with selection 1 only the yes button turns on, and NULL_SELECTION turns all off since no tag
     * matches it.
     */
    private void updateRatingButtonsForCurrentRating(int selection) {
        for (Map.Entry<Integer, View> entry : mRatingFields.entrySet()) {

            ImageButton btnDrawable = (ImageButton) entry.getValue();
            int rating = Integer.parseInt(btnDrawable.getTag().toString());

            if (rating == selection) {

                // selected
                btnDrawable.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_on));

            } else {

                // not selected
                btnDrawable.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_off));

            }

        }

    }

    private void initialize() {


        Activity activity = this.mActivity;

        try {
            // The cast fails when the Activity does not implement FieldListener; it is rethrown
            // with the activity's name to make the cause readable.
            this.mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        // get field binding
        FieldRatingBinding fieldBinding = FieldRatingBinding.inflate(this.mActivity.getLayoutInflater(), this, true);
        // get header include binding
        FieldSharedHeaderBinding headerBinding = FieldSharedHeaderBinding.bind(fieldBinding.getRoot());

        // The header binding above reads its title view from this same inflated root.
        mFieldRatingView = fieldBinding.getRoot();

        mRatingView = fieldBinding.ratingView;

        mTxtName = headerBinding.txtFieldDescription;

        // Name
        if (this.mField.getRequired()) {

            // Required fields get a prefixed label from FieldUtils; others show the bare name.
            this.mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(this.mField.getFieldName()));

        } else {

            this.mTxtName.setText(mField.getFieldName());

        }


        //<editor-fold desc="Rating Row">
        mRatingFields = new LinkedHashMap<Integer, View>();

        // Emptying the row first leaves it holding only the buttons added below.
        mRatingView.removeAllViews();

        // Rating click handler
        View.OnClickListener ratingOnTouchListener = v -> {

            // Gates on the model's enabled flag, not on setEnabled, so a field marked disabled
            // ignores clicks.
            if (mField.getEnabled()) {

                ImageButton btnDrawable = (ImageButton) v;
                // Tags are Integers set below; toString then parseInt turns them back into -1, 0
                // or 1.
                int selection = Integer.parseInt(btnDrawable.getTag().toString());

                // save current value to model
                mListener.onValueChanged(mField.getFieldKey(), selection);

                // update view
                updateRatingButtonsForCurrentRating(selection);

            }

        };


        mRatingView.setFocusable(true);


        // Rating Reset?
        ImageButton btnReset;

        // With reset included the row holds three buttons in the order reset, no, yes; otherwise
        // just no and yes. Clicking reset reports -1, not null.
        if (this.mField.getIncludeReset()) {
            btnReset = new ImageButton(this.mActivity);
            btnReset.setPadding(0, 15, 15, 15);
            btnReset.setTag(-1);
            btnReset.setImageResource(R.drawable.form_ratingna);
            btnReset.setFocusableInTouchMode(false);
            btnReset.setBackgroundColor(Color.WHITE);
            // Every button starts tinted off on a white background; render may replace that
            // background.
            btnReset.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_off));
            btnReset.setOnClickListener(ratingOnTouchListener);

            // The map key matches the button's tag, so lookups by key and tinting by tag agree.
            mRatingFields.put(-1, btnReset);
            mRatingView.addView(btnReset);
        }

        ImageButton btnNo;
        btnNo = new ImageButton(this.mActivity);
        btnNo.setPadding(0, 15, 15, 15);
        btnNo.setTag(0);
        btnNo.setImageResource(R.drawable.form_ratingno);
        btnNo.setFocusableInTouchMode(false);
        btnNo.setBackgroundColor(Color.WHITE);
        btnNo.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_off));
        btnNo.setOnClickListener(ratingOnTouchListener);

        mRatingFields.put(0, btnNo);
        mRatingView.addView(btnNo);


        ImageButton btnYes;
        btnYes = new ImageButton(this.mActivity);
        btnYes.setPadding(0, 15, 15, 15);
        btnYes.setTag(1);
        btnYes.setImageResource(R.drawable.form_ratingyes);
        btnYes.setFocusableInTouchMode(false);
        btnYes.setBackgroundColor(Color.WHITE);
        btnYes.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_off));
        btnYes.setOnClickListener(ratingOnTouchListener);

        mRatingFields.put(1, btnYes);
        mRatingView.addView(btnYes);

        //</editor-fold>

    }


    /**
     * A value of 0 tints the no button on; a value whose text is not an integer makes parseInt
     * throw NumberFormatException.
     */
    public void render(Field field) {

        // rating refresh
        if (this.mField.getValue() != null) {

            // Field has value
            updateRatingButtonsForCurrentRating(Integer.parseInt(mField.getValue().toString()));

        } else {

            // No Value
            updateRatingButtonsForCurrentRating(NULL_SELECTION);

        }

        // with tasks enabled a hidden label keeps its space
        if (this.mField.getLabelHidden()) {
            if(GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(View.INVISIBLE);
            } else {
                mTxtName.setVisibility(View.GONE);
            }
        }

        // colours
        if (!Utilities.stringIsBlank(mField.getBgColor())) {

            // A custom colour goes on the root and on each button, replacing their white; the
            // default branch colours only the root, so buttons keep white or a colour from an
            // earlier render.
            int color = Color.parseColor(mField.getBgColor());

            // rating view
            mFieldRatingView.setBackgroundColor(color);

            // Rating row
            int ratingCount = mRatingView.getChildCount();

            for (int i = 0; i < ratingCount; i++) {
                mRatingView.getChildAt(i).setBackgroundColor(color);
            }

        } else {

            mFieldRatingView.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));

        }

        // title
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            // Font colour applies only to the title, since the buttons carry images rather than
            // text.
            this.mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            this.mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

    }

    /**
     * Boxed Boolean overload that enables only the row container and the title; clicks still
     * follow mField.getEnabled().
     */
    public void setEnabled(Boolean enabled) {

        this.mRatingView.setEnabled(enabled);
        this.mTxtName.setEnabled(enabled);

    }


    /**
     * Tints all buttons off, then reports null so the model also holds no choice.
     */
    public void clearValue() {
        updateRatingButtonsForCurrentRating(NULL_SELECTION);
        mListener.onValueChanged(this.mField.getFieldKey(), null);
    }

    public String getFieldKey() {
        if (mField != null) {
            return mField.getFieldKey();
        }
        else {
            return null;
        }
    }



}// end of class
