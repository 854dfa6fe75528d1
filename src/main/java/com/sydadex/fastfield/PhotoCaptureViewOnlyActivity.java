/*
 * Shows the photo stored in one form field and lets the user replace it from the camera or the
 * system document picker, delete it, or edit a note, then returns the outcome to the launching
 * screen through setResult. For MULTI_PHOTO_PICKER fields, retake and delete are not done here:
 * the activity finishes with a dedicated result code and the caller does the work. For other
 * fields a new capture or pick comes back in onActivityResult and goes to
 * ImageResultProcessingTask. That task calls onImageResultProcessingTaskDone, which stores the
 * value and closes the screen. mRetakeOldFileNameWithExt carries the photo being replaced across
 * that round trip, so it can be restored on cancel or deleted on success.
 */
package com.sydadex.fastfield;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.dialog.DrawingPhotoNotesDialog;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own callback for the background image task and for the notes dialog, so both report
 * straight back into this activity's fields.
 */
public class PhotoCaptureViewOnlyActivity extends AppCompatActivity implements ImageResultProcessingListener, DrawingPhotoNotesDialog.NotesDialogListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the camera
     * uses 1 and the document picker uses 3.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    private Field mField;
    private int mPosition;
    private String mComment;
    private String mFieldKey;
    /**
     * Name of the photo a retake would replace, kept until the retake's result arrives; null means
     * no retake is pending.
     */
    private String mRetakeOldFileNameWithExt;
    /**
     * Set only when the field lives inside a subform; it selects the subform lookup and is passed
     * on to the processing task.
     */
    private String mSubFromPickerFieldKey;
    /**
     * Defaults to true when the extra is absent; false keeps the picker from opening and hides
     * every editing menu item.
     */
    private boolean mIsEnabled;
    List<String> pickerItems = null;
    /**
     * Unique base name made fresh before each single-photo capture or pick; the camera writes to
     * this name plus the field's extension, and the processing task receives it.
     */
    private String mCaptureFileNameNoExt = null;
    private String mCaptureFileNameWithExt = null;

    private ImageView mImageCaptured;
    /**
     * A process-wide singleton, so onDestroy must hide it or it would outlive this screen.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    private static final String TAG = "PhotoCaptureViewOnlyAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture_view);

        // With no current form, the handler may finish the activity; returning then keeps the code
        // below from using a null form.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        Bundle extras = getIntent().getExtras();
        // Extras are read only when a form exists, because the field lookup needs it.
        if (extras != null && GlobalState.getInstance().currentForm != null) {
            mFieldKey = extras.getString("fieldKey");
            mSubFromPickerFieldKey = extras.getString("parentFieldKey"); //signal from picker view that we're working inside a subform
            if(mSubFromPickerFieldKey != null){
                // For example, a parentFieldKey of "sub" and a fieldKey of "p1" looks up p1 inside
                // subform sub instead of among the form's top-level fields.
                mField = GlobalState.getInstance().currentForm.getSubFormField(mSubFromPickerFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
            mPosition = extras.getInt("position");
            mComment = extras.getString("comment");
            mCaptureFileNameWithExt = extras.getString("photo");
            mRetakeOldFileNameWithExt = extras.getString("retakeOldFileNameWithExt");
            mIsEnabled = extras.getBoolean("isEnabled", true);
        }

        // Saved state overrides the extras for everything except mField and mPosition, which are
        // not saved and are always re-derived from the intent.
        if (savedInstanceState != null) {
            mComment = savedInstanceState.getString("comment");
            mCaptureFileNameWithExt = savedInstanceState.getString("photo");
            mCaptureFileNameNoExt = savedInstanceState.getString("photoNoExt");
            mRetakeOldFileNameWithExt = savedInstanceState.getString("retakeOldFileNameWithExt");
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey");
            mIsEnabled = savedInstanceState.getBoolean("isEnabled", true);
        }

        initUIElemente();

        // Without a field there is nothing to show or edit, so the screen closes before any menu
        // or picker code can use it.
        if (mField == null) {
            Utilities.logError(TAG, "mField is null in onStart after onCreate. Finishing.");
            finish();
            return;
        }

        // Runs only on a fresh start; after recreation neither the picker nor the image load is
        // repeated.
        if (savedInstanceState == null) {
            // An empty field that is editable opens a photo source right away; an empty field that
            // is not editable just shows the blank view.
            if(mField.getValue() == null){
                if(mIsEnabled) {
                    showPickerOptions();
                }
            } else {
                loadAndDisplayFile();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            // Stored only when a form is loaded, so a missing form leaves this key absent.
            savedInstanceState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }
        savedInstanceState.putString("photo", mCaptureFileNameWithExt);
        savedInstanceState.putString("photoNoExt", mCaptureFileNameNoExt);
        savedInstanceState.putString("comment", mComment);
        savedInstanceState.putString("retakeOldFileNameWithExt", mRetakeOldFileNameWithExt);
        savedInstanceState.putString("parentFieldKey", mSubFromPickerFieldKey);
        savedInstanceState.putBoolean("isEnabled", mIsEnabled);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void initUIElemente() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.photo_viewer);
        }

        mImageCaptured = findViewById(R.id.imgPhotoCaptured);
    }

    private void loadAndDisplayFile() {
            // Rebuilds the file name from the field's value at mPosition, overwriting whatever
            // name was held before.
            mCaptureFileNameWithExt = ImageUtils.getPhotoFieldFileNameWithExt(mField, mPosition);
            Bitmap bitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(),mCaptureFileNameWithExt);
            mImageCaptured.setImageBitmap(bitmap);
    }

    private void showPickerOptions(){
        // The chooser appears only when both sources are allowed; otherwise the library is used if
        // it is on, and the camera is the fallback in every other case.
        boolean shouldShowPickerDialog = (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled());
        if(shouldShowPickerDialog){
            pickerItems = new ArrayList<>();
            pickerItems.add(getString(R.string.camera_uc));
            pickerItems.add(getString(R.string.photo_library_uc));

            CharSequence[] primitivePickerItems = pickerItems.toArray(new CharSequence[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_a_photo_source);
            // The index follows the order the items were added: 0 is the camera and 1 is the
            // library.
            builder.setItems(primitivePickerItems, (dialog, which) -> {
                if(which == 0){
                    pickFromCamera();
                } else if(which == 1){
                    pickFromLibrary();
                }
            });
            // Cancelling the source choice closes the screen, since there is no photo to show.
            builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> finish());

            AlertDialog dialog = builder.create();
            // Skips showing the dialog while the activity is finishing.
            if(!isFinishing()){
                dialog.show();
            }
        } else if(mField.getPhotoLibraryEnabled()) {
            pickFromLibrary();
        } else {
            pickFromCamera();
        }
    }




    private void pickFromCamera() {

        // For a multi-photo field, the original intent is returned with a retake code so the
        // caller captures the photo.
        if(mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
            finish();
        } else {
            try {
                // A fresh name keeps the current photo file intact until a successful result
                // deletes it.
                mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File photoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("%s%s", mCaptureFileNameNoExt, mField.getPhotoFileExt()));
                // The authority is the package name plus ".provider"; the content URI lets the
                // camera app write into the form's media directory.
                Uri photoUri = FileProvider.getUriForFile(this,
                        String.format("%s.provider", this.getApplicationContext().getPackageName()),
                        photoFile);

                Utilities.setUriForPackages(this.getApplicationContext(), takePictureIntent, photoUri);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoUri);

                takePictureIntent.putExtra("retakeOldFileNameWithExt", mCaptureFileNameWithExt);

                // If no camera app resolves, a non-cancellable dialog explains this and finishes
                // on OK.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, PICK_FROM_CAMERA);
                } else {
                    Utilities.logInfo(TAG, "No activity (camera capture) found for intent ACTION_IMAGE_CAPTURE. Unable to capture image.");
                    new android.app.AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.photo_capture_not_available)
                            .setMessage(R.string.photo_capture_not_available_msg)
                            .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                            .create()
                            .show();
                }
            } catch (ActivityNotFoundException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.photo_capture_not_available);
                builder.setMessage(R.string.photo_capture_not_available_msg);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {});
                builder.show();
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }



    private void pickFromLibrary() {


        if(mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            // The retake name goes on the returned intent so the caller knows which photo the new
            // one replaces.
            getIntent().putExtra("retakeOldFileNameWithExt", mRetakeOldFileNameWithExt);

            setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
            finish();
        } else {
            mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();

            Intent photoPickerIntent = new Intent();
            // Asks for openable image documents; the result comes back under
            // PICK_FROM_FILE_KITKAT.
            photoPickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.setType("image/*");

            if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(photoPickerIntent, PICK_FROM_FILE_KITKAT);
            } else {
                Utilities.logInfo(TAG, "No activity (image chooser/gallery) found for intent ACTION_PICK. Unable to select image file.");
                new android.app.AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.no_image_picker_found)
                        .setMessage(R.string.no_image_picker_found_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                        .create()
                        .show();
            }
        }
    }

    private void deletePhoto() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.photo_delete);
        builder.setMessage(R.string.photo_delete_confirm);
        builder.setNegativeButton(R.string.cancel_uc, null);
        // The photo is removed only after the user confirms.
        builder.setPositiveButton(R.string.delete_uc, (dialog, which) -> {

            if (mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                setResult(Constants.RESULT_DELETE_PHOTO, getIntent());
                finish();
            }  else {
                // For a single-photo field, the file at index 0 is deleted and the value cleared;
                // the result intent carries only the field key.
                ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, 0);
                mField.setValue(null);

                Intent intent = new Intent();
                intent.putExtra("fieldKey", mFieldKey);
                intent.removeExtra("fieldValueStringArray");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        builder.show();
    }


    @Override
    public void onImageResultProcessingTaskDone(String result) {
        // The processed value becomes the field value and is also placed on the launching intent
        // as fieldValueString for the caller.
        updateFormValues(result);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void updateFormValues(String result) {
        getIntent().putExtra("fieldValueString", result);
        mField.setValue(result);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utilities.logInfo(TAG, String.format("onActivityResult - requestCode: %s; resultCode: %s; intent null? %s", requestCode, resultCode, data == null));

        if(data != null) {
            if (data.getExtras() != null) {
                // A result that carries the retake key replaces the pending retake name; without
                // that key the pending name is kept.
                mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt", mRetakeOldFileNameWithExt);
            }
        }

        // A cancelled capture or pick during a retake restores the old photo; for example,
        // retaking "a.jpg" and then backing out of the camera redisplays a.jpg and clears the
        // pending retake.
        if (mRetakeOldFileNameWithExt != null && resultCode == RESULT_CANCELED && (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE || requestCode == PICK_FROM_FILE_KITKAT)) {
            mCaptureFileNameWithExt = mRetakeOldFileNameWithExt;
            mRetakeOldFileNameWithExt = null;
            loadAndDisplayFile();
        } else if (resultCode != RESULT_OK) {
            Utilities.logInfo(TAG, "Invalid result from capture");
        } else {
            // On success the replaced photo is deleted first, and the pending name is cleared so a
            // later cancel cannot restore a file that is gone.
            if(!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                mRetakeOldFileNameWithExt = null;
            }

            // Process the data in another thread.
            new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, mSubFromPickerFieldKey, progressDialog, this).execute(requestCode, resultCode, data);
        }
    }



    @Override
    public void onNotesDialogTextUpdate(String newText) {
        // The note is held in memory until the up button returns it to the caller.
        mComment = newText;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through up always reports RESULT_OK with the current note on the
                // launching intent.
                getIntent().putExtra("comment", mComment);
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.item_photo_capture_camera:
                // The shown photo is recorded as the retake target before a new capture starts, so
                // onActivityResult can restore or delete it.
                mRetakeOldFileNameWithExt = mCaptureFileNameWithExt;
                pickFromCamera();
                break;
            case R.id.item_photo_capture_library:
                mRetakeOldFileNameWithExt = mCaptureFileNameWithExt;
                pickFromLibrary();
                break;
            case R.id.item_photo_capture_delete:
                deletePhoto();
                break;
            case R.id.menu_photo_capture_notes:
                DrawingPhotoNotesDialog notesDialog = new DrawingPhotoNotesDialog(mComment);
                notesDialog.show(getSupportFragmentManager(), "notesDialog");
                break;
        }
        // Every case still falls through to the superclass and returns its result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is hidden when editing is off or the field holds no photo.
        if (!mIsEnabled || mField.getValue() == null) {
            menu.findItem(R.id.item_photo_capture_delete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_capture_view, menu);
        // Camera and library items appear only when editing is on and the field allows that
        // source; notes appear only for multi-photo fields.
        if (!mIsEnabled || mField == null || !mField.getCameraEnabled()) {
            MenuItem menuItem = menu.findItem(R.id.item_photo_capture_camera);
            menuItem.setVisible(false);
            menuItem.setEnabled(false);

        }
        if (!mIsEnabled || mField == null ||!mField.getPhotoLibraryEnabled()) {
            MenuItem menuItem = menu.findItem(R.id.item_photo_capture_library);
            menuItem.setVisible(false);
            menuItem.setEnabled(false);
        }
        if (!mIsEnabled || mField == null || !mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            MenuItem menuItem = menu.findItem(R.id.menu_photo_capture_notes);
            menuItem.setVisible(false);
            menuItem.setEnabled(false);
        }
        return true;
    }

    /**
     * The hardware back button is ignored; the screen is left through the up button.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onDestroy() {
        // Hide the shared progress dialog so it is not left showing after this activity goes away.
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
        super.onDestroy();
    }
}
