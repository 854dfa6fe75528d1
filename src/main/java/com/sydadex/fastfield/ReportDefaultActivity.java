/*
 * Displays a PDF whose path arrives as the "pdfFilePath" intent extra, and lets the user share
 * that same file through a FileProvider content URI. onCreate stores the path in pdfFilePath, and
 * the share menu action reads it from there. A blank path or a missing file shows a non-cancelable
 * error dialog instead of the document. Any pause releases the viewer and finishes the activity,
 * so the screen is never resumed.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class ReportDefaultActivity extends AppCompatActivity implements
        OnPageChangeListener, OnLoadCompleteListener {
    public static final int MIN_PDF_SIZE = 2000;
    private static final String TAG = "ReportDefaultActivity";
    private PDFView mPdfView;
    /**
     * Stays empty when the intent has no extras. It is read again by the share action, so both
     * features depend on the value set in onCreate.
     */
    private String pdfFilePath = "";

    @Override
    protected void onPause() {
        super.onPause();

        Utilities.logInfo(TAG, "onPause");

        // Frees the viewer's loaded pages. This is only safe because finish follows, so the
        // recycled view is never shown again.
        mPdfView.recycle();

        // Any pause closes the report. That includes starting the share intent below, so the
        // viewer does not remain behind the share target.
        finish();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    /**
     * Called because onCreate registers this activity with onLoad(this). It only logs.
     */
    @Override
    public void loadComplete(int pageCount) {
        Utilities.logInfo(TAG, "PDFViewer loadComplete");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_default);


        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.form_report);
        }

        mPdfView = findViewById(R.id.pdfView_default_report);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pdfFilePath = extras.getString("pdfFilePath");
        }

        try {
            if (!Utilities.stringIsBlank(pdfFilePath)) {
                File pdfFile = new File(pdfFilePath);

                Utilities.logRemote(TAG, String.format("Request to use internal PDF viewer; File: %s", pdfFilePath));

                if (pdfFile.exists()) {
                    // Opens on page 1 with the minimap hidden, and registers this activity for
                    // both the load and the page-change callbacks.
                    mPdfView.fromFile(pdfFile).defaultPage(1).showMinimap(false).onLoad(this).onPageChange(this).load();
                } else {
                    // The path was given but no file exists there. OK only dismisses the dialog
                    // and leaves an empty viewer on screen.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.pdf_report_error);
                    dialog.setMessage(R.string.pdf_report_open_error_msg);
                    dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {});
                    dialog.show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.pdf_report_error);
                dialog.setMessage(R.string.pdf_report_open_error_msg);
                dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {});
                dialog.show();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("onCreate: %s", e.getMessage()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_default, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_report_action_share) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                File pdfFileToOpen = new File(pdfFilePath);

                // FileProvider resolves the authority "<package>.provider". getUriForFile throws
                // if the file is not under that provider's configured paths, and that exception is
                // caught below.
                Uri uriForFile = FileProvider.getUriForFile(this, getApplicationContext().
                        getPackageName() + ".provider", pdfFileToOpen);

                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                // Started without a chooser. Launching it pauses this activity, which finishes it
                // through onPause.
                startActivity(shareIntent);
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("onOptionsItemSelected: %s", e.getMessage()));
            }
        }

        // The share item also falls through to here, so it does not report the event as consumed.
        return super.onOptionsItemSelected(item);
    }
}
