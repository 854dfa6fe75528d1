/*
 * Drives the single photo, annotated photo, multi-photo and signature screens from the "Work
 * Evidence" form and checks the file names they store. Each test opens a field's capture activity
 * and answers any camera or picker intent it started with results built by the stubs. It then
 * waits for the activity to finish and passes its result back to the opener; nested screens hand
 * results back one parent at a time. Strokes are synthesized touch events, and library photos are
 * small single-colour JPEGs made in memory.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import com.sydadex.fastfield.fieldmodels.MultiPhoto;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;

import stubs.device.CameraAppStub;
import stubs.device.DocumentPickerStub;

/** Photo (single, annotated), photos (multi), drawing and signature fields. */
public class PhotoCaptureTest extends CaptureTestBase {

    /** Answers the camera intent the activity started with the camera app stand-in. */
    private static void takePicture(Activity activity) throws Exception {
        // The intent the activity launched is answered with a picture built for that same request,
        // so the result matches what the activity asked for.
        Intent camera = started();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, CameraAppStub.takePicture(activity, camera));
    }

    /** A finger stroke across the view. */
    private static void stroke(View view) {
        // Every event shares the down time t, so the view sees one gesture. Each of the five moves
        // is 20 ms later, 30 px right and 25 px down, going from (20,20) to (20+5·30, 20+5·25) =
        // (170,145).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 30, 20 + i * 25, 0));
        }
        // The up event lands on the last move's point, 20 ms after it, so the stroke ends where it
        // was drawn.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 145, 0));
    }

    @Test
    public void singlePhotoFromTheCameraIsStoredOnTheField() throws Exception {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "photo").findViewById(R.id.photoPicker).performClick();
        PhotoCaptureViewOnlyActivity viewer = startNext(PhotoCaptureViewOnlyActivity.class);

        takePicture(viewer);
        // The viewer processes the picture and finishes itself. The field is only set once that
        // result reaches the form.
        waitFor("photo processed", viewer::isFinishing);
        returnResult(form, viewer);

        String photo = (String) field("photo").getValue();
        assertTrue(photo, photo.endsWith(".jpg") && media(photo).isFile());
    }

    @Test
    public void annotatedPhotoKeepsTheDrawingOverlay() throws Exception {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "marked_photo").findViewById(R.id.photoPicker).performClick();
        PhotoSingleCaptureActivity capture = startNext(PhotoSingleCaptureActivity.class);

        takePicture(capture);
        // The drawing screen follows the picture without any tap, so it is awaited rather than
        // started by the test.
        DrawingActivity drawing = awaitNext(DrawingActivity.class);
        stroke(drawing.findViewById(R.id.draw_view));
        shadowOf(drawing).clickMenuItem(R.id.menu_drawing_action_done);
        waitFor("drawing saved", drawing::isFinishing);
        // Results are passed back innermost first: the drawing to the capture screen, then the
        // capture screen to the form.
        returnResult(capture, drawing);
        returnResult(form, capture);

        String photo = (String) field("marked_photo").getValue();
        assertTrue(photo, media(photo).isFile());
        // The overlay sits beside the photo as a PNG named overlay_ plus the photo name with .jpg
        // swapped for .png, so p.jpg gives overlay_p.png.
        assertTrue(media("overlay_" + photo.replace(".jpg", ".png")).isFile());
        assertTrue(media("thumb_" + photo).isFile());
    }

    @SuppressWarnings("unchecked")
    private static List<MultiPhoto> photos() {
        // The field value is returned untyped, so reading it as a list of photos needs an
        // unchecked cast.
        return (List<MultiPhoto>) field("photos").getValue();
    }

    @Test
    public void photosPickedFromTheLibraryAreAddedAndANoteIsKept() throws Exception {
        FormActivity form = openForm("Work Evidence");
        // Both documents are registered before the picker opens, so the picker can hand them back
        // as the user's choice.
        Uri first = DocumentPickerStub.addDocument(form, "crack.jpg", jpeg(Color.GRAY));
        Uri second = DocumentPickerStub.addDocument(form, "leak.jpg", jpeg(Color.BLUE));
        fieldView(form, "photos").findViewById(R.id.photoAdd).performClick();
        PhotoMultiCaptureActivity capture = startNext(PhotoMultiCaptureActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        PhotoGalleryPickerActivity gallery = startNext(PhotoGalleryPickerActivity.class);
        Intent picker = started();
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, DocumentPickerStub.pick(picker, first, second));
        // OK is tapped only after the grid lists both picked images; tapping earlier would return
        // fewer photos.
        waitFor("picked photos shown", () -> gallery.<GridView>findViewById(R.id.gridGallery).getAdapter().getCount() == 2);
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        returnResult(capture, gallery);
        waitFor("photos processed", capture::isFinishing);
        returnResult(form, capture);
        assertEquals(2, photos().size());
        for (MultiPhoto photo : photos()) {
            assertTrue(photo.getPhoto(), media(photo.getPhoto()).isFile() && media("thumb_" + photo.getPhoto()).isFile());
        }

        fieldView(form, "photos").findViewById(R.id.photoEdit).performClick();
        PhotoMultiListingActivity listing = startNext(PhotoMultiListingActivity.class);
        ListView rows = listing.findViewById(R.id.listPhotoMultiItems);
        // The row view for position 1 is built through the adapter, so the click carries a real
        // view. It selects the second photo, which is the one that gets the note.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        PhotoCaptureViewOnlyActivity preview = startNext(PhotoCaptureViewOnlyActivity.class);
        shadowOf(preview).clickMenuItem(R.id.menu_photo_capture_notes);
        Dialog notes = waitForDialog(preview, "notesDialog");
        ((TextInputLayout) notes.findViewById(R.id.drawing_notes)).getEditText().setText("Leak under the sink");
        // Saving the note and then leaving the preview hands the note back to the listing, which
        // stores it on the field.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        tapUp(preview);
        returnResult(listing, preview);
        // Only the tapped photo gets the note; the other keeps an empty comment rather than null.
        assertEquals("", photos().get(0).getComment());
        assertEquals("Leak under the sink", photos().get(1).getComment());
    }

    @Test
    public void signatureIsSavedAsAnImageAndDeleted() {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "signature").findViewById(R.id.imgBtnSignaturePicker).performClick();
        SignatureCaptureViewActivity pad = startNext(SignatureCaptureViewActivity.class);
        stroke(pad.findViewById(R.id.signaturePad));
        shadowOf(pad).clickMenuItem(R.id.menu_signature_action_done);
        returnResult(form, pad);
        String signature = (String) field("signature").getValue();
        // A signature is stored as an image file with a thumb_ copy, the same way photos are.
        assertTrue(signature, media(signature).isFile() && media("thumb_" + signature).isFile());

        fieldView(form, "signature").findViewById(R.id.imgBtnSignaturePicker).performClick();
        SignatureCaptureViewActivity signed = startNext(SignatureCaptureViewActivity.class);
        // Deleting from the reopened pad and confirming clears the field to null, not to an empty
        // name.
        shadowOf(signed).clickMenuItem(R.id.menu_signature_action_delete);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(form, signed);
        assertNull(field("signature").getValue());
    }

    private static byte[] jpeg(int color) {
        // Fills a 320×240 bitmap with one colour and encodes it as JPEG at quality 90. A different
        // colour gives a different document.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
