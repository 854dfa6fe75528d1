package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;

import java.io.File;

import stubs.device.CameraAppStub;

/** Jobs 33-36: photo (single, annotated), photos (multi), drawing and signature fields. */
public class PhotoCaptureTest extends CaptureTestBase {

    private static File media(String name) {
        return new File(GlobalState.getInstance().currentForm.mediaDirectory(), name);
    }

    @Test
    public void singlePhotoFromTheCameraIsStoredOnTheField() throws Exception {
        FormActivity form = openForm("Work Evidence");
        field(form, "Photo").findViewById(R.id.photoPicker).performClick();
        PhotoCaptureViewOnlyActivity viewer = startNext(PhotoCaptureViewOnlyActivity.class);

        Intent camera = started();
        org.robolectric.Shadows.shadowOf(viewer).receiveResult(camera, Activity.RESULT_OK, CameraAppStub.takePicture(viewer, camera));
        waitFor("photo processed", viewer::isFinishing);
        returnResult(form, viewer);

        String photo = (String) GlobalState.getInstance().currentForm.getField("photo").getValue();
        assertTrue(photo, photo.endsWith(".jpg") && media(photo).isFile());
    }
}
