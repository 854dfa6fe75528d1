/*
 * Everything happens in onCreate. displayPDFReport reports whether a viewer was launched, and a
 * failure with a usable path starts ReportDefaultActivity. isErrorDialogShown decides whether the
 * activity finishes at once or leaves finishing to the dialog's dismiss listener.
 */
package com.sydadex.fastfield;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

/**
 * Opens the PDF at "pdfFilePath" in an external viewer and finishes at once, or when its error dialog
 * is dismissed. If the viewer
 * could not be started and the path is not blank, it falls back to ReportDefaultActivity.
 */
public class PDFReportActivity extends AppCompatActivity {

    private String mPdfFilePath = "";
    /**
     * isPdfDisplayed holds displayPDFReport's answer. isErrorDialogShown is set only for a blank
     * path, where finishing waits for the dialog.
     */
    private boolean isPdfDisplayed = false;
    private boolean isErrorDialogShown = false;

    private static final String TAG = "PDFReportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPdfFilePath = extras.getString("pdfFilePath");

            isPdfDisplayed = displayPDFReport(mPdfFilePath);
        }

        if (!isPdfDisplayed) {
            if (!Utilities.stringIsBlank(mPdfFilePath)) {
                Bundle bundle = new Bundle();
                bundle.putString("pdfFilePath", mPdfFilePath);

                Intent reportIntent = new Intent(this, ReportDefaultActivity.class);
                reportIntent.putExtras(bundle);
                startActivity(reportIntent);
            }
        }
        if (!isErrorDialogShown) {
            finish();
        }
    }

    /**
     * Returns true when startActivity accepted the ACTION_VIEW intent without
     * ActivityNotFoundException. Other errors from startActivity are logged but still return true,
     * so they skip the fallback.
     */
    public boolean displayPDFReport(String pdfFilePath) {
        boolean displayed = true;

        try {
            if (Utilities.stringIsBlank(pdfFilePath)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PDFReportActivity.this);
                alertDialogBuilder.setTitle(R.string.pdf_report_error);
                alertDialogBuilder.setMessage(R.string.pdf_report_open_error_msg);
                alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
                });
                alertDialogBuilder.setOnDismissListener(dialog -> finish());
                alertDialogBuilder.show();
                isErrorDialogShown = true;
                displayed = false;
                return displayed;
            }

            File pdfFile = new File(pdfFilePath);
            // A missing file shows the error dialog without a dismiss listener and leaves
            // isErrorDialogShown false, so onCreate starts the fallback activity and finishes.
            if (!pdfFile.exists()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PDFReportActivity.this);
                alertDialogBuilder.setTitle(R.string.pdf_report_error);
                alertDialogBuilder.setMessage(R.string.pdf_report_open_error_msg);
                alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
                });
                alertDialogBuilder.show();
                displayed = false;
                return displayed;
            }

            // The file is shared with the viewer through a content uri from the FileProvider
            Context context = getApplicationContext();
            // The authority must match a FileProvider the app declares. A file outside its
            // configured paths makes getUriForFile throw, and the outer catch turns that into
            // false.
            Uri uri = FileProvider.getUriForFile(this, context.getPackageName() + ".provider", pdfFile);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(uri, "application/pdf");
            // setFlags replaces all flags, so it has to come before addFlags or the read grant
            // would be lost. The grant lets the viewer open the content uri.
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(pdfIntent);
            }
            catch (ActivityNotFoundException e) {
                displayed = false;
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, ex.getMessage());
            }
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, ex.getMessage());
            displayed = false;
        }

        return displayed;
    }
}
