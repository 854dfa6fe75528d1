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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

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

/** Jobs 39-42: barcode (scan, manual), NFC (manual), location and document viewer fields. */
public class ScanCaptureTest extends CaptureTestBase {

    private static Object value(String fieldKey) {
        return GlobalState.getInstance().currentForm.getField(fieldKey).getValue();
    }

    /** Taps the field's value text, types into the manual entry dialog it opens and taps OK. */
    private static void enterManually(FormActivity form, String label, String tag, int entryId, String text) {
        clickableText(field(form, label)).performClick();
        waitFor("manual entry dialog", () -> form.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag(tag);
        ((TextInputLayout) dialog.getDialog().findViewById(entryId)).getEditText().setText(text);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickableText(View view) {
        if (view instanceof TextView && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickableText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void scannedBarcodeIsStoredOnTheField() throws Exception {
        FormActivity form = openForm("Work Evidence");
        field(form, "Asset tag").findViewById(R.id.barcodeReader).performClick();
        BarCodeScanActivity scan = startNext(BarCodeScanActivity.class);

        Intent camera = started();
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, CameraAppStub.takePictureOfBarcode(scan, camera, "AT-10042"));
        waitFor("barcode decoded", scan::isFinishing);
        returnResult(form, scan);

        assertEquals("AT-10042", value("asset_tag"));
    }

    @Test
    public void photoWithoutABarcodeLeavesTheFieldEmpty() throws Exception {
        FormActivity form = openForm("Work Evidence");
        field(form, "Asset tag").findViewById(R.id.barcodeReader).performClick();
        BarCodeScanActivity scan = startNext(BarCodeScanActivity.class);

        Intent camera = started();
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, CameraAppStub.takePicture(scan, camera));
        waitFor("not-found prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        returnResult(form, scan);

        assertNull(value("asset_tag"));
    }

    @Test
    public void manuallyEnteredBarcodeAndNfcTagAreStored() {
        FormActivity form = openForm("Work Evidence");
        enterManually(form, "Asset tag", "barCodeDialog", R.id.barcode_manual_entry, "AT-20077");
        enterManually(form, "NFC tag", "nfcDialog", R.id.nfc_manual_entry, "04:A2:19:B1");

        assertEquals("AT-20077", value("asset_tag"));
        assertEquals("04:A2:19:B1", value("nfc_tag"));
    }

    @Test
    public void deviceLocationIsStoredOnTheField() {
        FormActivity form = openForm("Work Evidence");
        field(form, "Site location").findViewById(R.id.locationPicker).performClick();
        LocationCaptureViewActivity capture = startNext(LocationCaptureViewActivity.class);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6062);
        here.setLongitude(-122.3321);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) GlobalState.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        capture.findViewById(R.id.fab_location_save).performClick();
        waitFor("location saved", capture::isFinishing);
        returnResult(form, capture);

        FastFieldLocation location = (FastFieldLocation) value("site_location");
        assertEquals(47.6062, location.getLatitude(), 1e-9);
        assertEquals(-122.3321, location.getLongitude(), 1e-9);
        assertEquals(5.0, location.getHorizontal_accuracy(), 1e-9);
    }

    @Test
    public void withoutAnyLocationNothingIsStored() {
        FormActivity form = openForm("Work Evidence");
        field(form, "Site location").findViewById(R.id.locationPicker).performClick();
        LocationCaptureViewActivity capture = startNext(LocationCaptureViewActivity.class);

        capture.findViewById(R.id.fab_location_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(capture.isFinishing());
        assertNull(value("site_location"));
    }

    @Test
    public void documentIsDownloadedAndShown() {
        FormActivity form = openForm("Work Evidence");
        field(form, "Site manual").findViewById(R.id.documentPicker).performClick();
        DocumentViewerActivity viewer = startNext(DocumentViewerActivity.class);
        waitFor("document downloaded", () -> shadowOf(GlobalState.getInstance()).peekNextStartedActivity() != null);
        PDFReportActivity report = startNext(PDFReportActivity.class);
        assertTrue(report.isFinishing());

        ReportDefaultActivity shown = startNext(ReportDefaultActivity.class);
        PDFView pdf = shown.findViewById(R.id.pdfView_default_report);
        assertTrue(pdf.getFile().getPath(), pdf.getFile().getPath().endsWith("site-manual.pdf"));
        assertEquals(1, pdf.getPageCount());
    }

    @Test
    public void documentPickedOnTheDeviceIsStoredAndShown() throws Exception {
        FormActivity form = openForm("Work Evidence");
        Uri permit = DocumentPickerStub.addDocument(form, "permit.pdf", Files.readAllBytes(Paths.get("stubs/gatekeeper-data/media/site-manual.pdf")));
        field(form, "Work permit").findViewById(R.id.chooseDocument).performClick();
        Intent picker = started();
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, DocumentPickerStub.pick(picker, permit));

        String stored = (String) value("permit");
        assertTrue(stored, stored.endsWith("_permit.pdf"));
        View view = field(form, "Work permit").findViewById(R.id.documentPicker);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        startNext(DocumentViewerActivity.class);
        startNext(PDFReportActivity.class);
        PDFView pdf = startNext(ReportDefaultActivity.class).findViewById(R.id.pdfView_default_report);
        assertEquals(stored, pdf.getFile().getName());
        assertEquals(1, pdf.getPageCount());
    }
}
