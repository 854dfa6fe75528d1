/*
 * Shows one form field that holds an attached document: a label, the file's display name, and
 * buttons to choose, delete or open the file. Choosing starts the system document picker from the
 * hosting Activity. The Activity's result must then be handed to processFileChooserResult, which
 * copies the file into the current form's media directory. The field value holds the stored file
 * name, and the placeholder text holds the original name shown to the user. Which buttons are
 * visible depends on whether device upload is allowed and whether a value is set, and each action
 * keeps that state in step.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.DocumentViewerActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class DocumentViewer extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    private static final String TAG = "DocumentViewer";
    private Field mField;
    private ImageButton mBtnDocumentLauncher;
    private TextView mTxtDocumentValue;
    private TextView mTxtName;
    private Activity mActivity;
    private Button mBtnDeleteDocument;
    private Button mBtnChooseFile;
    /**
     * Preference key under which the choose button records the field key before the picker opens.
     */
    public static final String DOCUMENT_VIEWER_ACTIVE_FIELD_KEY = "documentViewerActiveFieldKey";

    public DocumentViewer(Context context) {
        super(context);
    }

    /**
     * initialize ends by calling render, so the view is fully drawn when construction finishes.
     */
    public DocumentViewer(Activity context, Field field) {

        super(context);
        mActivity = context;
        mField = field;
        initialize();

    }

    private void initialize() {

        LayoutInflater mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mInflater.inflate(R.layout.field_document_viewer, this);


        mTxtName = findViewById(R.id.txt_field_description);

        if (mField.getRequired()) {
            mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mTxtName.setText(mField.getFieldName());
        }

        mTxtDocumentValue = findViewById(R.id.documentValue);
        mTxtDocumentValue.setId(ViewCompat.generateViewId());
        mTxtDocumentValue.setFocusable(true);

        mBtnDeleteDocument = findViewById(R.id.deleteDocument);

        // Asks for confirmation first. On OK the stored copy is deleted and the view returns to
        // the empty, choose-file state.
        mBtnDeleteDocument.setOnClickListener(v -> {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

            alertDialogBuilder
                    .setCancelable(false)
                    .setTitle(R.string.document_viewer_deleting_uploaded_document)
                    .setCancelable(false)
                    .setMessage(R.string.document_viewer_deleting_uploaded_document_confirm)
                    .setPositiveButton(R.string.ok, (dialog, id) -> {

                        // Rebuilds the copy's location from the media directory and the stored
                        // file name that processFileChooserResult saved as the value.
                        String absPath = String.format("%s%s%s",
                                GlobalState.getInstance().currentForm.mediaDirectory(),
                                File.separator,
                                mField.getValue());

                        Utilities.deleteFile(absPath);

                        // Clears the display name as well as the value, because the placeholder
                        // text was replaced with the original file name.
                        mField.setPlaceholderText(null);
                        mField.setValue(null);
                        mTxtDocumentValue.setText(null);
                        mBtnDeleteDocument.setVisibility(View.GONE);
                        mBtnChooseFile.setVisibility(View.VISIBLE);
                        mBtnDocumentLauncher.setVisibility(View.GONE);

                    }).setNegativeButton(R.string.cancel_uc, (dialog, id) -> {

                // Dialogs are dismissed or shown only while the Activity is neither finishing nor
                // destroyed, so nothing touches the window of a closing screen.
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    dialog.dismiss();
                }

            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                alertDialog.show();
            }

        });

        mBtnChooseFile = findViewById(R.id.chooseDocument);

        mBtnChooseFile.setOnClickListener(v -> {

                    Intent intent = new Intent();
                    // ACTION_OPEN_DOCUMENT with any MIME type and CATEGORY_OPENABLE limits results
                    // to files that can be opened as streams, which processFileChooserResult
                    // relies on.
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    // Remember which field started the picker so the result can be routed back to it
                    GlobalState.getInstance().addPreferenceString(DOCUMENT_VIEWER_ACTIVE_FIELD_KEY, mField.getFieldKey());
                    // The result comes back to the Activity under this request code, not to this
                    // view.
                    mActivity.startActivityForResult(intent, Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE);

                }

        );

        mBtnDocumentLauncher = findViewById(R.id.documentPicker);
        mBtnDocumentLauncher.setFocusable(true);

        mBtnDocumentLauncher.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));

        // Opens DocumentViewerActivity with the stored file name, else the default value, else an
        // empty string, and passes the upload flag as the text true or false.
        mBtnDocumentLauncher.setOnClickListener(v -> {

            Bundle b = new Bundle();

            b.putString("mediaKey", mField.getValue() != null ?
                    String.valueOf(mField.getValue()) : mField.getDefaultValue() != null ?
                    mField.getDefaultValue() : "");

            b.putString("allowDeviceUpload", mField.getAllowDeviceUpload().toString());

            Intent intent = new Intent(mActivity, DocumentViewerActivity.class);
            intent.putExtras(b);
            mActivity.startActivity(intent);

        });

        // There are three states. With upload allowed and a document set, delete and open are
        // shown; with upload allowed and no document, only choose is shown; with upload not
        // allowed, only open is shown.
        if (mField.getAllowDeviceUpload()) {

            if (mField.getValue() != null) { //Document uploaded and field value is set

                mBtnDeleteDocument.setVisibility(View.VISIBLE);
                mBtnChooseFile.setVisibility(View.GONE);
                mBtnDocumentLauncher.setVisibility(View.VISIBLE);

            } else { //No document uploaded yet

                mBtnDeleteDocument.setVisibility(View.GONE);
                mBtnChooseFile.setVisibility(View.VISIBLE);
                mBtnDocumentLauncher.setVisibility(View.GONE);

            }

        } else { //Device upload NOT allowed

            mBtnDeleteDocument.setVisibility(View.GONE);
            mBtnChooseFile.setVisibility(View.GONE);
            mBtnDocumentLauncher.setVisibility(View.VISIBLE);
        }

        if (mField.getLabelHidden()) {

            /*
             * With tasks enabled the hidden label keeps its space (INVISIBLE);
             * otherwise it is removed from the layout (GONE).
             */

            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(View.GONE);
            } else {
                mTxtName.setVisibility(View.INVISIBLE);
            }
        }

        // Shows the original file name again when the view is rebuilt after an earlier pick.
        if (!Utilities.stringIsBlank(mField.getPlaceholderText())) {
            mTxtDocumentValue.setText(mField.getPlaceholderText());
        }

        render(mField);
    }

    /**
     * Takes the picker's result Intent, copies the chosen file into the form's media directory,
     * and updates the field and the buttons. A null URI, a missing cursor or descriptor, or any
     * exception shows the invalid-file dialog. A file over 25 MB shows the size dialog and changes
     * nothing.
     */
    public void processFileChooserResult(Intent selectedFileIntent) {

        try {

            Uri selectedFileUri = selectedFileIntent.getData();
            final ContentResolver contentResolver = mActivity.getContentResolver();

            if (selectedFileUri != null) {

                // Converts file: URIs to a content URI through this app's FileProvider, whose
                // authority is the package name plus .provider, so the content resolver can open
                // them like picker results.
                if ("file".equalsIgnoreCase(selectedFileUri.getScheme()) && selectedFileUri.getPath() != null) {

                    File file = new File(selectedFileUri.getPath());

                    selectedFileUri = FileProvider.getUriForFile(mActivity
                            , String.format("%s.provider", mActivity.getApplicationContext().getPackageName())
                            , file);

                }

                // Opened in try-with-resources, so both are closed when the block ends, including
                // on error.
                try (AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(selectedFileUri, "r");
                     Cursor contentCursor = contentResolver.query(selectedFileUri, null, null, null, null)) {

                if (contentCursor != null && assetFileDescriptor != null) {

                    int nameIndex = contentCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = contentCursor.getColumnIndex(OpenableColumns.SIZE);
                    // Name and size are read from the cursor's first row.
                    contentCursor.moveToFirst();
                    String originalFileName = contentCursor.getString(nameIndex);
                    if (originalFileName != null) {
                        // Keep only the last path segment so the copy stays inside the media directory
                        originalFileName = new File(originalFileName).getName();
                    }
                    long fileSize = contentCursor.getLong(sizeIndex);
                    contentCursor.close();
                    // Converts bytes to megabytes: 26,214,400 bytes is exactly 25.0 and is
                    // accepted, while one byte more is rejected.
                    double fileSizeInMB = fileSize / 1024.0 / 1024.0;

                    if (fileSizeInMB > 25) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

                        alertDialogBuilder
                                .setCancelable(false)
                                .setTitle(R.string.file_too_large)
                                .setCancelable(false)
                                .setMessage(R.string.document_viewer_file_too_large_msg)
                                .setPositiveButton(R.string.ok, (dialog, id) -> {

                                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                        dialog.dismiss();
                                    }

                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            alertDialog.show();
                        }

                    } else {

                        // Prefixes the account and submission ids; for example, account 7,
                        // submission 42 and report.pdf give 7_42_report.pdf.
                        String newFileName = String.format("%s_%s_%s",
                                GlobalState.getInstance().getCurrentAccountId(),
                                GlobalState.getInstance().currentForm.getSubmissionId(),
                                originalFileName);

                        File destinationFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), newFileName);

                        // Copies through the descriptor's input stream; any exception thrown here
                        // reaches the outer catch and shows the invalid-file dialog.
                        Utilities.copyFile(assetFileDescriptor.createInputStream(), destinationFile);

                        // The value keeps the stored name that delete and open use, and the
                        // placeholder keeps the original name shown to the user.
                        mField.setPlaceholderText(originalFileName);
                        mField.setValue(newFileName);

                        mBtnDeleteDocument.setVisibility(View.VISIBLE);
                        mBtnChooseFile.setVisibility(View.GONE);
                        mBtnDocumentLauncher.setVisibility(View.VISIBLE);

                        mTxtDocumentValue.setText(mField.getPlaceholderText());

                    }

                } else {
                    Utilities.logError(TAG, String.format("processFileChooserResult Null detected: contentCursor null?: %s; assetFileDescriptor null?: %s", contentCursor == null, assetFileDescriptor == null));

                    showInvalidFileDialog();

                }
                }

            } else {
                Utilities.logError(TAG, "processFileChooserResult selectedFileUri is null");

                showInvalidFileDialog();

            }

        } catch (Exception ex) {
            Utilities.logError(TAG, String.format("File Processing Error: %s", ex.getMessage()));
            showInvalidFileDialog();
        }

    }

    /**
     * The shared error dialog for the failure paths of processFileChooserResult.
     */
    private void showInvalidFileDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

        alertDialogBuilder
                .setCancelable(false)
                .setTitle(R.string.unexpected_file_error)
                .setCancelable(false)
                .setMessage(R.string.unexpected_file_error_msg)
                .setPositiveButton(R.string.ok, (dialog, id) -> {

                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        dialog.dismiss();
                    }

                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            alertDialog.show();
        }

    }

    /**
     * Switches only the open button and the label.
     */
    @Override
    public void setEnabled(Boolean b) {
        mBtnDocumentLauncher.setEnabled(b);
        mTxtName.setEnabled(b);
    }

    /**
     * Applies the background and text colours from the stored field, using the utility defaults
     * when a colour string is blank.
     */
    @Override
    public void render(Field field) {

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtDocumentValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtDocumentValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

    }


    /**
     * Returns null when no field was set, as with the one-argument constructor.
     */
    @Override
    public String getFieldKey() {

        if (mField != null) {
            return mField.getFieldKey();
        } else {
            return null;
        }

    }

    @Override
    public void clearValue() {

    }
}
