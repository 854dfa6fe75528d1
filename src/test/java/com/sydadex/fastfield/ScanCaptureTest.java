/*
 * Covers the barcode, NFC, location and document fields of the "Work Evidence" form. Scans answer
 * the camera intent with an image built by the camera stub, and manual values go through each
 * field's entry dialog. The location test feeds one fix to Robolectric's LocationManager. The
 * document tests follow the viewer activities down to the PDF view. Each capture returns the
 * finished activity's result to the form before the field's value is read.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.joanzapata.pdfview.PDFView;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.device.CameraAppStub;
import stubs.device.DocumentPickerStub;

/** Barcode (scan, manual), NFC (manual), location and document viewer fields. */
public class ScanCaptureTest extends CaptureTestBase {

    /** Taps the field's value text, types into the manual entry dialog it opens and taps OK. */
    private static void enterManually(FormActivity form, String key, String tag, int entryId, String text) {
        // The tappable value text is found as a TextView that has a click listener. The tag then
        // selects which entry dialog to wait for, and entryId selects its input.
        find(fieldView(form, key), v -> v instanceof TextView && v.hasOnClickListeners()).performClick();
        ((TextInputLayout) waitForDialog(form, tag).findViewById(entryId)).getEditText().setText(text);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void scannedBarcodeIsStoredOnTheField() throws Exception {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "asset_tag").findViewById(R.id.barcodeReader).performClick();
        BarCodeScanActivity scan = startNext(BarCodeScanActivity.class);

        Intent camera = started();
        // The picture encodes AT-10042, so after decoding the field must hold exactly that text.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, CameraAppStub.takePictureOfBarcode(scan, camera, "AT-10042"));
        waitFor("barcode decoded", scan::isFinishing);
        returnResult(form, scan);

        assertEquals("AT-10042", field("asset_tag").getValue());
    }

    @Test
    public void photoWithoutABarcodeLeavesTheFieldEmpty() throws Exception {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "asset_tag").findViewById(R.id.barcodeReader).performClick();
        BarCodeScanActivity scan = startNext(BarCodeScanActivity.class);

        Intent camera = started();
        // A plain picture carries no barcode, so the activity shows a prompt instead of finishing.
        // The negative button leaves without a value.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, CameraAppStub.takePicture(scan, camera));
        waitFor("not-found prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        returnResult(form, scan);

        // A failed scan leaves the field null, not an empty string.
        assertNull(field("asset_tag").getValue());
    }

    @Test
    public void manuallyEnteredBarcodeAndNfcTagAreStored() {
        FormActivity form = openForm("Work Evidence");
        enterManually(form, "asset_tag", "barCodeDialog", R.id.barcode_manual_entry, "AT-20077");
        // The NFC value is stored exactly as typed, colons included.
        enterManually(form, "nfc_tag", "nfcDialog", R.id.nfc_manual_entry, "04:A2:19:B1");

        assertEquals("AT-20077", field("asset_tag").getValue());
        assertEquals("04:A2:19:B1", field("nfc_tag").getValue());
    }

    @Test
    public void deviceLocationIsStoredOnTheField() {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "site_location").findViewById(R.id.locationPicker).performClick();
        LocationCaptureViewActivity capture = startNext(LocationCaptureViewActivity.class);

        // The fix has an accuracy of 5 m. Latitude, longitude and accuracy are each compared
        // within 1e-9 once the value is saved.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6062);
        here.setLongitude(-122.3321);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        // The fix is delivered through the LocationManager of the app-wide context before the save
        // tap, so the screen has a location to store.
        shadowOf((LocationManager) GlobalState.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        capture.findViewById(R.id.fab_location_save).performClick();
        waitFor("location saved", capture::isFinishing);
        returnResult(form, capture);

        FastFieldLocation location = (FastFieldLocation) field("site_location").getValue();
        assertEquals(47.6062, location.getLatitude(), 1e-9);
        assertEquals(-122.3321, location.getLongitude(), 1e-9);
        assertEquals(5.0, location.getHorizontal_accuracy(), 1e-9);
    }

    @Test
    public void withoutAnyLocationNothingIsStored() {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "site_location").findViewById(R.id.locationPicker).performClick();
        LocationCaptureViewActivity capture = startNext(LocationCaptureViewActivity.class);

        // Saving with no fix shows a dialog and keeps the activity open, so nothing reaches the
        // field.
        capture.findViewById(R.id.fab_location_save).performClick();
        shadowIdle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(capture.isFinishing());
        assertNull(field("site_location").getValue());
    }

    @Test
    public void documentIsDownloadedAndShown() {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "manual").findViewById(R.id.documentPicker).performClick();
        // The report activity is awaited after the viewer and is already finishing. It has started
        // the screen that shows the document.
        startNext(DocumentViewerActivity.class);
        PDFReportActivity report = awaitNext(PDFReportActivity.class);
        assertTrue(report.isFinishing());

        ReportDefaultActivity shown = startNext(ReportDefaultActivity.class);
        PDFView pdf = shown.findViewById(R.id.pdfView_default_report);
        // The downloaded file keeps the name site-manual.pdf, and a count of one page shows it was
        // parsed.
        assertTrue(pdf.getFile().getPath(), pdf.getFile().getPath().endsWith("site-manual.pdf"));
        assertEquals(1, pdf.getPageCount());
    }

    @Test
    public void documentPickedOnTheDeviceIsStoredAndShown() throws Exception {
        FormActivity form = openForm("Work Evidence");
        // The picked bytes are read from the sample PDF on disk, so the viewer later has a real
        // one-page document to parse.
        Uri permit = DocumentPickerStub.addDocument(form, "permit.pdf", Files.readAllBytes(Paths.get("stubs/gatekeeper-data/media/site-manual.pdf")));
        fieldView(form, "permit").findViewById(R.id.chooseDocument).performClick();
        Intent picker = started();
        // The picker was started by the form itself, so the result goes straight to the form with
        // no capture activity in between.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, DocumentPickerStub.pick(picker, permit));

        String stored = (String) field("permit").getValue();
        // The stored name ends in _permit.pdf: the picked file name is kept after an underscore.
        assertTrue(stored, stored.endsWith("_permit.pdf"));
        // Once a document is stored, the field's viewer button becomes visible.
        View view = fieldView(form, "permit").findViewById(R.id.documentPicker);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        startNext(DocumentViewerActivity.class);
        startNext(PDFReportActivity.class);
        // The chain runs from the viewer to the report screen to the default report screen. Its
        // PDF view must open a file with exactly the stored name.
        PDFView pdf = startNext(ReportDefaultActivity.class).findViewById(R.id.pdfView_default_report);
        assertEquals(stored, pdf.getFile().getName());
        assertEquals(1, pdf.getPageCount());
    }
}
