/*
 * Shows an acknowledgment field as a label, a description and a toggle button whose text and color
 * follow a Boolean value. The Activity constructor inflates the layout, wires the button in
 * initialize and then calls render. Each tap flips the stored value, reports it to the hosting
 * activity through FieldListener and re-renders. render also normalizes the stored value, turning
 * null or a String into a Boolean before any tap reads it.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

@SuppressWarnings("Priority")
public class RequiredAcknowledgment extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

	private Context mContext;
	private Field mField;
	private MaterialButton mBtnAck;
	private TextView mTxtDescription;
	private TextView mTxtName;
	private FieldListener mListener;

	public RequiredAcknowledgment(Activity context, Field field) {
		super(context);
		mContext = context;
		mField = field;
		initialize();
		render(mField);
	}

	/**
	 * Skips initialize and render, so mField stays null and getFieldKey returns null.
	 */
	public RequiredAcknowledgment(Context context) {
		super(context);
	}

	private void initialize() {

		// inflate the layout xml
		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.field_acknowledgement, this);

		Activity activity = (Activity) mContext;

		// The hosting activity must implement FieldListener; otherwise construction fails with the
		// activity's name in the message.
		try {
			mListener = (FieldListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FieldListener");
		}

		// find subviews
		mTxtName = findViewById(R.id.txt_field_description);
		mTxtDescription = findViewById(R.id.ack_description);
		mBtnAck = findViewById(R.id.ack_button);
		mBtnAck.setFocusable(true);

		// subview listeners
		mBtnAck.setOnClickListener(view -> {
			if (view.getId() == R.id.ack_button) {
				if (mField != null) {
					// Null or false becomes true, and true becomes false; the cast relies on
					// render having already stored a Boolean.
					if (mField.getValue() != null && (Boolean) mField.getValue()) {
						mField.setValue(false);
					} else {
						mField.setValue(true);
					}

					// The listener receives the new value first, and then render redraws the
					// button to match it.
					mListener.onValueChanged(mField.getFieldKey(), mField.getValue());

					// update UI
					render(mField);
				}
			}
		});
	}

	@Override
	public void render(Field field) {

		// add name
		if (mField.getFieldName().length() > 0) {
			setName(mField.getFieldName());
		}

		// add description
		if (mField.getAcknowledgmentText() != null) {
			setDescription(mField.getAcknowledgmentText());
		}

		// With tasks enabled, the hidden label keeps its space; otherwise it is removed from the
		// layout.
		if (mField.getLabelHidden()) {
			if (GlobalState.getInstance().isTasksEnabled() == false) {
				mTxtName.setVisibility(View.GONE);
			} else {
				mTxtName.setVisibility(View.INVISIBLE);
			}
		}

		// add button text
		// evaluate if true or false. If true load acknowledgment button clicked text and color.  If false, load pending acknowledgment button text and color
		if (mField.getValue() != null) {
			// A String counts as acknowledged only when it is "true" in any letter case, such as
			// "TRUE"; any other text means false, and either way the value is stored back as a
			// Boolean.
			if (mField.getValue().getClass().equals(String.class)) {
				if (((String) mField.getValue()).equalsIgnoreCase("true")) {
					mBtnAck.setText(mField.getAcknowledgmentButtonClickedText());
					mBtnAck.setBackgroundColor(Color.GRAY);
					mField.setValue(true);
				} else {
					mBtnAck.setText(mField.getAcknowledgmentButtonText());
					mBtnAck.setBackgroundColor(mContext.getResources().getColor(R.color.mediumGreen));
					mField.setValue(false);
				}
			} else {
				if ((Boolean) mField.getValue() == true) {
					mBtnAck.setText(mField.getAcknowledgmentButtonClickedText());
					mBtnAck.setBackgroundColor(Color.GRAY);
				} else {
					mBtnAck.setText(mField.getAcknowledgmentButtonText());
					mBtnAck.setBackgroundColor(mContext.getResources().getColor(R.color.mediumGreen));
				}
			}

		} else {
			// A missing value shows the pending text and is stored as false; this branch does not
			// set the button color.
			mBtnAck.setText(mField.getAcknowledgmentButtonText());
			mField.setValue(false);
		}

		// initialize the background color
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			int bgColor = Color.parseColor(mField.getBgColor());
			setBackgroundColor(bgColor);
		} else {
			setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}

		// initialize the font color
		if (!Utilities.stringIsBlank(mField.getFontColor())) {
			mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
			mTxtDescription.setTextColor(Color.parseColor(mField.getFontColor()));
		} else {
			mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
			mTxtDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
		}
	}

	private void setName(String name) {
		// handle potential required field asterisk
		mTxtName.setText( FieldUtils.createFieldLabelPrefixRequired( name ) );
		mTxtName.setVisibility(View.VISIBLE);
	}

	private void setDescription(String description) {
		mTxtDescription.setText(description);
		mTxtDescription.setVisibility(View.VISIBLE);
	}

	@Override
	public void setEnabled(Boolean enabled) {
		mTxtDescription.setEnabled(enabled);
		mTxtName.setEnabled(enabled);
		mBtnAck.setEnabled(enabled);
	}

	@Override
	public void clearValue() {
		// no-op
	}

	@Override
	public String getFieldKey() {
		if (mField != null) {
			return mField.getFieldKey();
		} else {
			return null;
		}
	}

}
