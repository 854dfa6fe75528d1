/*
 * Draws a rating field as a row of tappable image buttons, one per rating value plus an optional
 * reset button tagged 0. The Activity constructor builds the buttons in initialize and then calls
 * render, which colors them from the stored value and applies the label and colors. A tap reports
 * its tag to the hosting activity through FieldListener and recolors the row; the field's own
 * value is not written here. updateRatingButtonsForCurrentRating is the coloring path shared by
 * clicks, render and clearValue, with -1 meaning no rating.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("Priority")
public class RatingField extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

	private Context mContext;
	private Field mField;
	private LinearLayout mRatingView;
	private TextView mTxtName;
	private FieldListener mListener;
	private LinkedHashMap<Integer, View> mRatingFields;

	public RatingField(Activity context, Field field) {
		super(context);
		mContext = context;
		mField = field;
		initialize();
		render(mField);
	}

	/**
	 * Skips initialize and render, so mField and every view reference stay null and getFieldKey
	 * returns null.
	 */
	public RatingField(Context context) {
		super(context);
	}

	private void initialize() {

		// inflate the layout xml
		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		vi.inflate(R.layout.field_rating, this);

		Activity activity = (Activity) mContext;

		// The hosting activity must implement FieldListener; the failed cast is rethrown with the
		// activity's name in the message.
		try {
			mListener = (FieldListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format("%s must implement FieldListener", activity.toString()));
		}

		// find subviews
		mTxtName = findViewById(R.id.txt_field_description);

		// handle potential required field asterisk
		if (mField.getRequired()) {
			mTxtName.setText( FieldUtils.createFieldLabelPrefixRequired( mField.getFieldName()) );
		} else {
			mTxtName.setText( mField.getFieldName() );
		}
		
		mRatingView = findViewById(R.id.ratingView);
		
		mRatingFields = new LinkedHashMap<Integer, View>();
		
		mRatingView.removeAllViews();
		mRatingView.setFocusable(true);
		
		// generate rating images
		int maxRating = mField.getRatingRangeMax();
		int numberOfRatingObjects;
		
		if (mField.getIncludeReset()) {
			// A reset button adds one to the count: a maximum of 5 gives six buttons tagged 0 to
			// 5, while without a reset it gives five buttons tagged 1 to 5.
			numberOfRatingObjects = maxRating += 1;
		} else {
			numberOfRatingObjects = maxRating;
		}

		Drawable d;

		float desiredSizeForDrawable = 26;
		float densityOfDevice = mContext.getResources().getDisplayMetrics().density;

		// Converts 26 dp to pixels; for example, density 2.0 gives 52 px, the square size used
		// when icons are shrunk.
		int tabletSize = (int) (desiredSizeForDrawable * densityOfDevice);
		
		for (int i=0; i<numberOfRatingObjects; i++) {
			ImageButton rating = new ImageButton(mContext);
			if (GlobalState.getInstance().isTwoPane()) {
				rating.setPadding(0,15,15,15);
			} else {
				rating.setPadding(0,7,7,7);
			}
			
			int tag;

			if (!mField.getIncludeReset()) {
				tag = i+1;
			} else {
				tag = i;
			}
			
			rating.setTag(tag);

			if (mField.getIncludeReset() && tag == 0) {
				d = Utilities.getAndroidDrawable("form_ratingna", mContext);
				// Icons are shrunk only when the row has more than 8 buttons and the layout is not
				// two-pane, and the drawable must be a BitmapDrawable for the cast.
				if (numberOfRatingObjects > 8 && !GlobalState.getInstance().isTwoPane()) {
					Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
					d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, tabletSize, tabletSize, true));
				}
				rating.setImageDrawable(d);
			} else {
				// Image names follow the tag, as in form_rating3; if no drawable is found, the
				// button keeps no image.
				d = Utilities.getAndroidDrawable(String.format("form_rating%s", tag), mContext);
				if (d != null && numberOfRatingObjects > 8 && !GlobalState.getInstance().isTwoPane()) {
					Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
					d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, tabletSize, tabletSize, true));
				}
				if (d != null) {
					rating.setImageDrawable(d);
				}
			}

			// Every button starts white with the off tint; render later replaces the background
			// with the field color and sets the on tint for the current rating.
			rating.setBackgroundColor(Color.WHITE);
			rating.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
			rating.setOnClickListener((View view) -> {
				// Clicks are ignored while the field model is disabled; setEnabled on this view
				// does not gate them.
				if (mField.getEnabled()) {

					ImageButton ratingButton = (ImageButton) view;
					int value = Integer.parseInt(ratingButton.getTag().toString());
					mListener.onValueChanged(mField.getFieldKey(), value);
					updateRatingButtonsForCurrentRating(value, true);
				}
			});
			
			// Keyed by position, not by tag; the coloring loop reads each button's tag instead of
			// the key.
			mRatingFields.put(i, rating);
			mRatingView.addView(rating);
		}
	}
	
	@Override
	public void render(Field field) {

		Boolean shouldRunValidationListener = false;
		
		if (mField.getValue() != null) {
			// The stored value is parsed from its string form, so it must be integer text, and
			// null maps to -1, which leaves every button off. Passing false keeps render from
			// showing a toast.
			updateRatingButtonsForCurrentRating(Integer.parseInt(mField.getValue().toString()), shouldRunValidationListener);
		} else {
			updateRatingButtonsForCurrentRating(-1, shouldRunValidationListener);
		}

		if (mField.getLabelHidden()) {
			// With tasks enabled, the hidden label keeps its space (INVISIBLE); otherwise it is
			// removed from the layout (GONE).
			if (GlobalState.getInstance().isTasksEnabled() == false) {
				mTxtName.setVisibility(View.GONE);
			} else {
				mTxtName.setVisibility(View.INVISIBLE);
			}
		}

		// initialize the background color
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			int bgColor = Color.parseColor(mField.getBgColor());
			setBackgroundColor(bgColor);
			
			// Buttons were given a white background in initialize, so they take the field color as
			// well.
			for (int i=0; i< mRatingView.getChildCount(); i++) {
				View child = mRatingView.getChildAt(i);
				child.setBackgroundColor(bgColor);
			}
		} else {
			setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}
		
		// initialize the font color
		if (!Utilities.stringIsBlank(mField.getFontColor())) {
			mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
		} else {
			mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
		}
	}
	
	@Override
	public void setEnabled(Boolean enabled) {		
		// Only the container and the label change state; the button listener checks the field
		// model instead.
		mRatingView.setEnabled(enabled);
		mTxtName.setEnabled(enabled);
	}

	private void updateRatingButtonsForCurrentRating(int currentRating, Boolean shouldRunValidationListener) {
		// Toasts show only for taps: a positive rating shows its label, or the number when there
		// are no labels or the label is blank, and 0 or -1 shows the N/A string.
		if (mField.getShowHelpers()) {
			if (mField.getRatingLabels().size() > 0) {
				if (currentRating > 0) {
					// Labels are indexed from rating 1, so rating 3 reads entry 2, and the list
					// needs at least currentRating entries.
					String ratingText = mField.getRatingLabels().get(currentRating-1);
					if (shouldRunValidationListener) {
						if (!Utilities.stringIsBlank(ratingText)) {
							Boast.makeText(mContext, ratingText, Toast.LENGTH_SHORT).show();
						} else {
							Boast.makeText(mContext, String.valueOf(currentRating), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					if (shouldRunValidationListener) {
						Boast.makeText(mContext, mContext.getString(R.string.na), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (currentRating > 0) {
					if (shouldRunValidationListener) {
						Boast.makeText(mContext, String.valueOf(currentRating), Toast.LENGTH_SHORT).show();
					}
				} else {
					if (shouldRunValidationListener) {
						Boast.makeText(mContext, mContext.getString(R.string.na), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// With currentRating 3 and tags 0 to 5, multi-select lights 1, 2 and 3, and otherwise only
		// 3 is lit. A value of 0 lights only the reset button, and -1 matches no tag, so every
		// button stays off.
		for (Map.Entry<Integer, View> entry : mRatingFields.entrySet()) {

			int ratingTag;
			
			ImageButton thisRatingButton = (ImageButton) entry.getValue();
			ratingTag = Integer.parseInt(thisRatingButton.getTag().toString());
			
			// below the current rating
			if (ratingTag < currentRating) {
				
				// highlighted only when multi-select is allowed; the reset button never is
				if (ratingTag != 0 && mField.getAllowMultiSelect()) {
					thisRatingButton.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_on));
				} else {
					thisRatingButton.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
				}
				
			// the current rating = on, all others after = off
			} else if (ratingTag == currentRating) {
				thisRatingButton.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_on));
			} else if (currentRating == -1) {
				thisRatingButton.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
			} else {
				thisRatingButton.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
			}
		}
	}

	@Override
	public void clearValue() {
		// Only recolors the row to show no rating; the field's value and the listener are left
		// untouched.
		updateRatingButtonsForCurrentRating(-1, false);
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
