/*
 * Shows the photos attached to one multi-photo form field as a list and lets the user view,
 * annotate, retake or delete each one. Tapping a row opens either DrawingActivity or a view-only
 * preview, and onActivityResult then either writes the returned comment and photo into mValues,
 * starts a camera or library retake, or deletes the item. Retaken images go through
 * ImageResultProcessingTask, whose callback either stores the new file name directly or passes it
 * on to the drawing screen. Each change writes the list back to the current form in GlobalState,
 * saves the form in the background and rebuilds the list adapter; mPosition and the two file-name
 * fields carry state across these activity round trips.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.adapters.PhotoMultiAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the processing listener so ImageResultProcessingTask can hand the finished photo file
 * name back through onImageResultProcessingTaskDone.
 */
public class PhotoMultiListingActivity extends AppCompatActivity implements ImageResultProcessingListener {
    private static final String TAG = "PhotoMultiListingActivi";

    /**
     * These local request codes are forwarded as the first argument to ImageResultProcessingTask;
     * pickFromLibrary only starts PICK_FROM_FILE_KITKAT, but onActivityResult accepts all three.
     */
    private static final int PICK_FROM_CAMERA = 1; //used for result code, do not change
    private static final int PICK_FROM_FILE = 2; //used for result code, do not change
    private static final int PICK_FROM_FILE_KITKAT = 3; //used for result code, do not change

    /**
     * Bundle keys under which onSaveInstanceState stores the fields that must survive recreation
     * while the camera or picker is in front.
     */
    private final String POSITION_KEY = "positionKey";
    private final String CAPTURE_FILE_KEY = "captureFileKey";
    private final String RETAKE_FILE_KEY = "retakeFileKey";

    private ListView mListItems;
    /**
     * Taken from the field's value in onCreate and replaced by a fresh list in deletePhoto; stays
     * null when the field has no value.
     */
    private ArrayList<MultiPhoto> mValues;
    private String mFieldKey;
    /**
     * When this key is non-blank, every write-back goes through setSubFormField with it as the
     * parent key instead of setFieldValue.
     */
    private String mSubFromPickerFieldKey;
    private Field mField;
    private boolean mIsEnabled;
    /**
     * Index of the row being acted on; set on tap, overwritten by the position a drawing result
     * returns, and used by the delete and retake paths.
     */
    private int mPosition;
    /**
     * A new unique identifier is generated here for each camera or library pick and handed to the
     * processing task.
     */
    private String mCaptureFileNameNoExt;
    private String mRetakeOldFileNameWithExt;  //this is set after user takes a photo which was already attached to form field when drawing activity was invoked
    /**
     * Singleton dialog passed to ImageResultProcessingTask.
     */
    private final SharedProgressDialog progressDialog;

    public PhotoMultiListingActivity() {
        super();
        this.progressDialog = SharedProgressDialog.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_multi_listing);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.photo_multi_listing);
        }

        // Only returns early when the helper has finished the activity; otherwise setup carries on
        // and the steps below read currentForm again.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (this.isFinishing()) {
                return;
            }
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            mSubFromPickerFieldKey = extras.getString("parentFieldKey");
            mIsEnabled = extras.getBoolean("isEnabled", true);
            if (mSubFromPickerFieldKey != null) {
                // A parent key means the photo field lives inside a sub-form, so it is looked up
                // under that parent.
                mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFromPickerFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        // Saved values are read after the extras, so on recreation they win for the parent key and
        // the enabled flag; mField has already been looked up with the extras values by then.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(POSITION_KEY);
            mCaptureFileNameNoExt = savedInstanceState.getString(CAPTURE_FILE_KEY);
            mRetakeOldFileNameWithExt = savedInstanceState.getString(RETAKE_FILE_KEY);
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey");
            mIsEnabled = savedInstanceState.getBoolean("isEnabled", true);
        }

        // Without a field there is nothing to list, so the caller is told the global state is
        // invalid and this screen closes.
        if (mField == null) {
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // If the field has no value, mValues stays null and loadPhotos leaves the list without an
        // adapter.
        if (mField.getValue() != null) {
            mValues = (ArrayList<MultiPhoto>) mField.getValue();
        }

        mListItems = findViewById(R.id.listPhotoMultiItems);
        // The bundle carries the tapped position so the returning result can say which row to
        // update.
        mListItems.setOnItemClickListener((parent, view, position, id) -> { //item tapped
            mPosition = position;
            Bundle drawArgs = new Bundle();
            drawArgs.putString("fieldKey", mField.getFieldKey());
            drawArgs.putString("parentFieldKey", mSubFromPickerFieldKey);
            drawArgs.putString("photoQuality", mField.getPhotoQuality());
            drawArgs.putString("photoFileExt", mField.getPhotoFileExt());
            drawArgs.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
            drawArgs.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
            drawArgs.putInt("position", position);
            MultiPhoto item = mValues.get(position);
            drawArgs.putString("photo", item.getPhoto());
            drawArgs.putString("comment", item.getComment());
            drawArgs.putBoolean("allowAnnotation", mField.getAllowAnnotation());
            drawArgs.putBoolean("inlinePhoto", false);
            drawArgs.putBoolean("isEnabled", mIsEnabled);

            // Editing is offered only when the screen is enabled and the field allows annotation;
            // the preview is started under a different request code, which onActivityResult also
            // handles for OK, retake and delete results.
            if (mIsEnabled && mField.getAllowAnnotation()) { //launch drawing activity (so user can activate edit mode on photo)
                Intent drawIntent = new Intent(getBaseContext(), DrawingActivity.class);
                drawIntent.putExtras(drawArgs);
                startActivityForResult(drawIntent, Constants.REQUEST_DRAWING_ACTIVITY);
            } else { //launch photo preview activity (no edit allowed)
                Intent previewIntent = new Intent(getBaseContext(), PhotoCaptureViewOnlyActivity.class);
                previewIntent.putExtras(drawArgs);
                startActivityForResult(previewIntent, Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE);
            }
        });
        mListItems.setLongClickable(true);
        // Returns true whether or not the screen is enabled, so the long press is always consumed;
        // when disabled, nothing else happens.
        mListItems.setOnItemLongClickListener((parent, view, position, id) -> { //item long-tapped
            if (mIsEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoMultiListingActivity.this);
                builder.setTitle(R.string.photo_delete);
                builder.setMessage(R.string.photo_delete_confirm);
                builder.setNegativeButton(R.string.cancel_uc, null);
                builder.setPositiveButton(R.string.delete_uc, (dialog, which) -> deletePhoto(position));
                builder.show();
            }
            return true;
        });

        loadPhotos();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState gs = GlobalState.getInstance();
        if (gs.currentForm != null) { //lets the form be restored if the app is destroyed in the background
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        // Kept so a camera or library round trip that recreates this activity still knows the
        // target row and file names.
        outState.putInt(POSITION_KEY, mPosition);
        outState.putString(CAPTURE_FILE_KEY, mCaptureFileNameNoExt);
        outState.putString(RETAKE_FILE_KEY, mRetakeOldFileNameWithExt);
        outState.putString("parentFieldKey", mSubFromPickerFieldKey);
        outState.putBoolean("isEnabled", mIsEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // An invalid-state result from a child screen is passed straight up to this screen's
        // caller.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        Bundle extras = null;
        if (data != null && data.getExtras() != null) {
            extras = data.getExtras();
        }

        // Read from every result that carries extras, so a result without this key resets it to
        // null.
        if (extras != null) {
            mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");
        }

        // OK from the drawing or preview screen; for example a returned position of 2 on a list of
        // three updates the third item, while the size check skips the update if the list no
        // longer has that index.
        if ((requestCode == Constants.REQUEST_DRAWING_ACTIVITY || requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) && resultCode == RESULT_OK) {
            if (extras != null) { //update item from drawing activity
                mPosition = extras.getInt("position");
                String comment = extras.getString("comment");
                if (mValues.size() > mPosition) {
                    mValues.get(mPosition).setComment(comment);
                    mValues.get(mPosition).setPhoto(extras.getString("photo"));
                }
            }
            // The form is updated and saved even when no extras came back, and the list is rebuilt
            // from mValues.
            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, mValues);
            } else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, mValues);
            }
            new SaveFormInstanceTask(this).execute();
            loadPhotos();
        } else if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY && resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
            pickFromCamera();
        } else if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY && resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
            pickFromLibrary();
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE && resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
            pickFromCamera();
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE && resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
            pickFromLibrary();
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE && resultCode == Constants.RESULT_DELETE_PHOTO) {
            deletePhoto(mPosition);
        } else if (resultCode == RESULT_OK && (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE || requestCode == PICK_FROM_FILE_KITKAT)) {
            if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) { //was result from retaking photo from drawing activity, so deleted old photo file
                ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                mRetakeOldFileNameWithExt = null;
            }
            // Processing runs in the background and reports back through
            // onImageResultProcessingTaskDone.
            new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, mSubFromPickerFieldKey, progressDialog, this)
                    .execute(requestCode, resultCode, data);
        } else { //user canceled/pressed back or no usable result
            Utilities.logInfo(TAG, "onActivityResult no data");
        }
    }

    @Override
    public void onImageResultProcessingTaskDone(String photoFileName) {
        // Without annotation the processed file simply replaces the photo at mPosition, and the
        // form is stored and saved as in the OK branch of onActivityResult.
        if (!mField.getAllowAnnotation()) { //no annotations needed, just save photo for field
            mValues.get(mPosition).setPhoto(photoFileName);
            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, mValues);
            } else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, mValues);
            }
            new SaveFormInstanceTask(this).execute();
            loadPhotos();
            return;
        }

        //launch drawing activity for annotations of photo
        Bundle drawArgs = new Bundle();
        // The drawing screen starts with an empty comment; its OK result comes back under
        // REQUEST_DRAWING_ACTIVITY and is stored by the first branch of onActivityResult.
        drawArgs.putString("fieldKey", mField.getFieldKey());
        drawArgs.putString("parentFieldKey", mSubFromPickerFieldKey);
        drawArgs.putString("photoQuality", mField.getPhotoQuality());
        drawArgs.putString("photoFileExt", mField.getPhotoFileExt());
        drawArgs.putString("photo", photoFileName);
        drawArgs.putInt("position", mPosition);
        drawArgs.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
        drawArgs.putBoolean("allowAnnotation", mField.getAllowAnnotation());
        drawArgs.putBoolean("inlinePhoto", false);
        drawArgs.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
        drawArgs.putString("comment", "");

        Intent intent = new Intent(PhotoMultiListingActivity.this, DrawingActivity.class);
        intent.putExtras(drawArgs);
        startActivityForResult(intent, Constants.REQUEST_DRAWING_ACTIVITY);
    }

    /**
     * Removes the photo file through ImageUtils, then builds a list without that index; for
     * example [A, B, C] with position 1 becomes [A, C].
     */
    private void deletePhoto(int position) {
        ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, position);
        ArrayList<MultiPhoto> newArrayList = new ArrayList<>();
        for (int i=0; i<mValues.size(); i++) {
            if (position != i) {
                newArrayList.add(mValues.get(i));
            }
        }
        // An emptied list is stored as a null field value rather than an empty list.
        if (newArrayList.size() == 0) {
            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, null);
            } else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, null);
            }
        } else {
            if (!Utilities.stringIsBlank(mSubFromPickerFieldKey)) {
                GlobalState.getInstance().currentForm.setSubFormField(mSubFromPickerFieldKey, mFieldKey, newArrayList);
            } else {
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, newArrayList);
            }
        }
        new SaveFormInstanceTask(this).execute();
        // The result intent names this field so the calling screen can identify which field view
        // changed.
        getIntent().putExtra("fieldKey", mFieldKey); //used to identify this form field view
        setResult(Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE, getIntent());
        // mValues is swapped only after the form is updated, and an empty list closes the screen
        // instead of showing nothing.
        mValues = newArrayList;

        if (mValues.isEmpty()) {
            this.finish();
        } else {
            loadPhotos();
        }
    }

    /**
     * The adapter gets its own copy of the list, so it is rebuilt from mValues after every change
     * rather than being updated in place.
     */
    private void loadPhotos() {
        if (mValues != null) {
            ArrayList<MultiPhoto> copy = new ArrayList<>(mValues);
            PhotoMultiAdapter adapter = new PhotoMultiAdapter(this, R.layout.row_photo_multi, copy);
            mListItems.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the context weakly so a save still running does not keep this activity alive; it
     * always saves the form with status IN_PROGRESS.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            Utilities.logInfo(TAG, "SaveFormInstanceTask");
        }

        @Override
        protected Boolean doInBackground(Object... objs) {
            // Reads currentForm when the background work runs, not when the task was created, and
            // passes whatever the weak reference returns at that moment.
            LibraryUtils.saveFormInstanceToLocalDb(context.get(), GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            Utilities.logInfo(TAG, "Form Instance Saved");
        }

        @Override
        protected void onCancelled() {
            // no-op
        }
    }

    /**
     * The camera writes straight into the form's media directory through a FileProvider URI whose
     * authority is the package name plus ".provider", and the same URI is granted to the receiving
     * packages; without a camera app, a non-cancelable dialog closes this screen.
     */
    private void pickFromCamera() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        String fileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoPath = new File(GlobalState.getInstance().currentForm.mediaDirectory(), fileNameWithExt);
        Uri capturedImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoPath);
        Utilities.setUriForPackages(getApplicationContext(), intent, capturedImageUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
        intent.putExtra("captureFileNameWithExt", fileNameWithExt);
        boolean isActivityAvailable = intent.resolveActivity(getPackageManager()) != null;
        if (isActivityAvailable) {
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } else {
            Utilities.logInfo(TAG, "No activity (camera capture) found for intent ACTION_IMAGE_CAPTURE. Unable to capture image.");
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.photo_capture_not_available);
            builder.setMessage(R.string.photo_capture_not_available_msg);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> PhotoMultiListingActivity.this.finish());
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void pickFromLibrary() {
        // The name is reserved before picking so the processing task can copy the chosen image
        // under it.
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        Intent intent = new Intent();
        // Opens the system document picker filtered to images, with its result arriving as
        // PICK_FROM_FILE_KITKAT; if no picker exists, a dialog closes this screen.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        boolean isActivityAvailable = intent.resolveActivity(getPackageManager()) != null;
        if (isActivityAvailable) {
            startActivityForResult(intent, PICK_FROM_FILE_KITKAT);
        } else {
            Utilities.logInfo(TAG, "No activity (image chooser/gallery) found for intent ACTION_PICK. Unable to select image file.");
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.no_image_picker_found);
            builder.setMessage(R.string.no_image_picker_found_msg);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> PhotoMultiListingActivity.this.finish());
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow just closes this screen, since every change has already been
        // written to the form.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
