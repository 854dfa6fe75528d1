package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.sydadex.fastfield.SignatureCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

/**
 * Shows a thumbnail of the signature image stored in the current form's media directory; tapping
 * opens the capture screen.
 */
@SuppressWarnings("Priority")
public class SignaturePicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

	private Context mContext;
	private Field mField;
	private String mParentFieldKey;
	private ImageButton mImgBtnSignaturePicker;
	private TextView mTxtSignatureValue;
	private TextView mTxtName;

	/**
	 * The parent field key is passed along to the capture screen.
	 */
	public SignaturePicker(Activity context, Field field, String parentFieldKey) {
		super(context);
		this.mContext = context;
		this.mField = field;
		this.mParentFieldKey = parentFieldKey;
		initialize();
		render(this.mField);
	}

	public SignaturePicker(Context context) {
		super(context);	
	}

	private void initialize() {
		
		// inflate the layout xml
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.field_signature_picker, this);
		
		// find subviews
		mTxtName = findViewById(R.id.txt_field_description);
		
		setFocusable(true);
		mTxtSignatureValue = findViewById(R.id.signatureValue);
		// Gives each picker its own id so several pickers in one hierarchy do not share the layout
		// id.
		mTxtSignatureValue.setId(ViewCompat.generateViewId());
		
		mImgBtnSignaturePicker = findViewById(R.id.imgBtnSignaturePicker);
		mImgBtnSignaturePicker.setFocusable(true);
		
		// subview listeners
		mImgBtnSignaturePicker.setOnClickListener((View v) -> {
			// The result returns to the hosting activity's onActivityResult under
			// FIELD_SIGNATUREPICKER_REQUEST_CODE, not to this view.
			Bundle bundle = new Bundle();
			bundle.putString("fieldKey", mField.getFieldKey());
			bundle.putString("parentFieldKey", mParentFieldKey);
			Intent intent = new Intent(mContext, SignatureCaptureViewActivity.class);
			
			intent.putExtras(bundle);
			((Activity) mContext).startActivityForResult(intent, Constants.FIELD_SIGNATUREPICKER_REQUEST_CODE.intValue());
		});


	}
	
	@Override
	public void render(Field field) {
		
		// Unlike the constructor's field, the field passed in replaces the stored one.
		mField = field;
		
		// set label
		String label = mField.getFieldName();

		// An empty label leaves the text as inflated.
		if (label.length() > 0) {
			// handle potential required field asterisk
			if(mField.getRequired()) {
				mTxtName.setText( FieldUtils.createFieldLabelPrefixRequired( label ) );
			} else {
				mTxtName.setText( label );
			}
		}
		
		setDisplayValue();
		
		// initialize the background color
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			setBackgroundColor(Color.parseColor(mField.getBgColor()));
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

	/**
	 * An existing thumb_ file is used first. Failing that, a thumbnail is built from the stored
	 * image. With no image, the placeholder icon and hint are shown.
	 */
	private void setDisplayValue() {
		
		if (mField.getValue() != null) {
			String value = String.valueOf(mField.getValue());
						
			// thumbnails are always saved as .jpg, so map .jpeg and .png names to .jpg
			String extensionRegex = "(?i)\\.jpeg$|(?i)\\.png$";
			// "sig.PNG" and "sig.jpeg" both become "sig.jpg"; other names are unchanged.
			String jpgValue = value.replaceAll(extensionRegex, ".jpg");
			
			// For example "sig.png" is looked up as "thumb_sig.jpg".
			File fileThumb = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + jpgValue);
			// check if "thumb_" + image file exists.  If so, load it.  If not, check if the image file needs the "thumb_" prefix added to it.
			if (fileThumb.exists()) {
				
				Bitmap myBitmap = ImageUtils.loadImageByPath( GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + jpgValue);
				mImgBtnSignaturePicker.setImageBitmap(myBitmap);
				mImgBtnSignaturePicker.setColorFilter(null);
				mTxtSignatureValue.setHint("");

			} else {
				// The stored name is used unchanged to find the full image.
				File file = new File(GlobalState.getInstance().currentForm.mediaDirectory(), value);
				// see if the image file needs the prefix "thumb_" added to it
				if (file.exists()) {
					
					// check to see if the file loading is a png.  If so, replace the transparency and create a thumbnail for the new png with a white background.  If jpg or other image file format, just create the thumbnail and save the file with the prefix added.
					Bitmap myBitmap = ImageUtils.loadImageByPath( GlobalState.getInstance().currentForm.mediaDirectory(), value);
					// The pixel loop needs a mutable ARGB_8888 copy, since setPixel fails on an
					// immutable bitmap.
					if (value.endsWith(".png") || value.endsWith(".PNG")) {
						
						// convert the bit map to support changing pixels
						myBitmap = myBitmap.copy(Bitmap.Config.ARGB_8888, true);
						// add a white background
						for (int i1 = 0; i1 < myBitmap.getWidth(); i1++) {
							for (int i2 = 0; i2 < myBitmap.getHeight(); i2++) {
								// Only fully transparent black pixels (value 0) turn white, so
								// they do not show up black once saved as JPEG. Partly transparent
								// pixels keep their colour.
								if (myBitmap.getPixel(i1, i2) == 0) {
									myBitmap.setPixel(i1, i2, Color.WHITE);
								}
							}
						}
					}						
						

					// create thumbnail
					
					if (value.endsWith(".png") || value.endsWith(".PNG")) {
						// branch to create jpeg from transparent png
						ImageUtils.saveImageJPEG(myBitmap, "thumb_" + jpgValue.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ""), GlobalState.getInstance().currentForm.mediaDirectory(), 100 );
					} else {
						// The extension is stripped before saving. "sig.png" is saved under the
						// base "thumb_sig", and the reload below expects "thumb_" + jpgValue.
						ImageUtils.saveImageJPEG(myBitmap, 300, "thumb_" + jpgValue.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ""), GlobalState.getInstance().currentForm.mediaDirectory(), 100 );
					}
					Bitmap myBitmap2 = ImageUtils.loadImageByPath( GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + jpgValue);

					mImgBtnSignaturePicker.setImageBitmap(myBitmap2);
					mImgBtnSignaturePicker.setColorFilter(null);
					mTxtSignatureValue.setHint("");
					
				} else {
					// The stored image is missing, so the same placeholder is shown as when there
					// is no value.
					mImgBtnSignaturePicker.setImageResource(R.drawable.form_signature);
					mImgBtnSignaturePicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
					String placeholderText = mField.getPlaceholderText();
					if (!Utilities.stringIsBlank(placeholderText)) {
						mTxtSignatureValue.setHint(placeholderText);
						mTxtSignatureValue.setHintTextColor(Color.GRAY);
					}
				}				
			}

			
		} else {
			mImgBtnSignaturePicker.setImageResource(R.drawable.form_signature);
			mImgBtnSignaturePicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

			String placeholderText = mField.getPlaceholderText();
			if (!Utilities.stringIsBlank(placeholderText)) {
				mTxtSignatureValue.setHint(placeholderText);
				mTxtSignatureValue.setHintTextColor(Color.GRAY);
			}
		}
		
		// When tasks are enabled the hidden label keeps its space; otherwise it is removed from
		// the layout.
		if (mField.getLabelHidden()) {
			if (GlobalState.getInstance().isTasksEnabled() == false) {
				mTxtName.setVisibility(View.GONE);
			} else {
				mTxtName.setVisibility(View.INVISIBLE);
			}
		}
	}
		
	@Override
	public void setEnabled(Boolean enabled) {
		mImgBtnSignaturePicker.setEnabled(enabled);
		mTxtName.setEnabled(enabled);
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
