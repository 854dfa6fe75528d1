/*
 * Captures a signature for a form field, or shows and deletes an existing one. The outcome goes
 * back to the caller as "fieldKey" and "fieldValueString" extras. The field is looked up in
 * GlobalState's current form by "fieldKey", inside a subform when "parentFieldKey" is present. A
 * null field value means capture mode with the gesture pad; otherwise the saved image is loaded
 * from the form's media directory. The drawn gesture survives recreation through the instance
 * state, and the first stroke locks the screen orientation.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

public class SignatureCaptureViewActivity extends AppCompatActivity {
    private static final String TAG = "SignatureCaptureViewAct";
    /**
     * Bundle key under which the unsaved drawn gesture is kept across recreation.
     */
    private static final String GESTURE = "signatureGesture";
    private GestureOverlayView mSignaturePad;
    private Field mField;
    private String mFieldKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature_capture_view);

        // The form can be gone after the process restarts. The helper may finish this activity,
        // and returning stops setup from using the missing form.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if(this.isFinishing()) {
                return;
            }
        }

        String parentFieldKey = null;
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            this.mFieldKey = intentBundle.getString("fieldKey");
            parentFieldKey = intentBundle.getString("parentFieldKey");
        }

        // Checked again because the helper may leave the form null without finishing.
        if (GlobalState.getInstance().currentForm != null) {
            if (parentFieldKey != null)
                this.mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, this.mFieldKey);
            else
                this.mField = GlobalState.getInstance().currentForm.getField(this.mFieldKey);
        }

        final ActionBar actionBar = getSupportActionBar();

        this.mSignaturePad = findViewById(R.id.signaturePad);

        this.mSignaturePad.addOnGestureListener(new GestureListener(this));

        ImageView imageView = findViewById(R.id.imgSignatureCaptured);

        // With no field found, neither view's visibility is changed, so both keep their layout
        // defaults.
        if (actionBar != null && mField != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (this.mField.getValue() == null) {
                actionBar.setTitle(R.string.sign_below);
                imageView.setVisibility(View.GONE);
                this.mSignaturePad.setVisibility(View.VISIBLE);
            } else {
                actionBar.setTitle(R.string.signature_viewer);
                this.mSignaturePad.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // The field value is the stored image file name, such as "abc.jpg" from a previous
                // save.
                String fileName = String.valueOf(mField.getValue());
                Bitmap savedBitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), fileName);

                imageView.setImageBitmap(savedBitmap);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            // Stores the form's submission id so the form can be identified after recreation.
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }

        final Gesture gesture = this.mSignaturePad.getGesture();
        if (gesture != null)
            outState.putParcelable(SignatureCaptureViewActivity.GESTURE, gesture);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final Gesture gesture = savedInstanceState.getParcelable(SignatureCaptureViewActivity.GESTURE);
        if (gesture != null) {
            // Posted to the pad's message queue, so the gesture is set after work already queued
            // for the view.
            this.mSignaturePad.post(() -> mSignaturePad.setGesture(gesture));
        }
    }

    private void deleteSignature() {
        Utilities.logInfo(TAG, "deleteSignature");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signature_delete);
        builder.setMessage(R.string.signature_delete_confirm);

        builder.setNegativeButton(R.string.cancel_uc, null);

        // Returns RESULT_OK with only "fieldKey". Unlike the save path, it has no
        // "fieldValueString" extra.
        builder.setPositiveButton(R.string.delete_uc, (dialog, which) -> {
            Intent intent = new Intent();
            intent.putExtra("fieldKey", mFieldKey);
            intent.removeExtra("fieldValueString");
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        builder.show();
    }

    private void saveSignature() {
        try {
            // The cache background is white, so undrawn transparent areas become white rather than
            // black in the JPEG.
            this.mSignaturePad.setDrawingCacheEnabled(true);
            this.mSignaturePad.setDrawingCacheBackgroundColor(getResources().getColor(R.color.white));
            this.mSignaturePad.buildDrawingCache(true);

            String fileName = Utilities.createUniqueIdentifier();
            // The copy is taken before destroyDrawingCache releases the cache bitmap.
            Bitmap output = Bitmap.createBitmap(this.mSignaturePad.getDrawingCache());

            this.mSignaturePad.destroyDrawingCache();

            if (output != null) {
                // A full-size JPEG at quality 100 and a "thumb_" copy at size 600 and quality 80
                // are written. For identifier "abc", the result value is "abc.jpg".
                ImageUtils.saveImageJPEG(output, output.getWidth(), output.getHeight(), fileName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                ImageUtils.saveImageJPEG(output, 600, String.format("thumb_%s", fileName), GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                Intent intent = new Intent();
                intent.putExtra("fieldKey", mFieldKey);
                intent.putExtra("fieldValueString", String.format("%s.jpg", fileName));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Both actions fall through to super, so they do not report the event as consumed.
        if (id == R.id.menu_signature_action_done) {
            saveSignature();
        } else if (id == R.id.menu_signature_action_delete) {
            deleteSignature();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Capture mode hides Delete; view mode hides Done. A missing field also takes the second
        // branch.
        if (mField != null && mField.getValue() == null) {
            menu.findItem(R.id.menu_signature_action_delete).setVisible(false);
        } else {
            menu.findItem(R.id.menu_signature_action_done).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.signature_capture_view, menu);
        return true;
    }


    /**
     * Static, so it holds only the Activity passed in and not an implicit outer reference.
     */
    private static class GestureListener implements GestureOverlayView.OnGestureListener {

        private Activity mActivity;

        public GestureListener(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            // Nothing
        }

        @Override
        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
            // Lock the current orientation once signing has begun
            if(!this.mActivity.isFinishing() && !this.mActivity.isDestroyed()) {
                // Locks whatever orientation is current, so a rotation cannot recreate the
                // activity mid-stroke. The guard avoids requesting this on an activity that is
                // closing.
                this.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        @Override
        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            // Nothing
        }

        @Override
        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
            // Nothing
        }
    }

}
