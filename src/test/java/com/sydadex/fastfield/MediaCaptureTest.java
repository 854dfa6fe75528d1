/*
 * Drives the audio and video capture screens from the "Work Evidence" form and checks the file
 * name each one leaves on its field. The audio test presses the recorder's buttons in a fixed
 * order before handing its result back. The video test answers the camera intent and registers the
 * metadata that Robolectric's retriever reports for the clip's file. It then waits for processing,
 * returns the result to the form, and reopens the stored clip in the player.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.device.CameraAppStub;

/** Audio (microphone under Robolectric's MediaRecorder) and video (record and view). */
public class MediaCaptureTest extends CaptureTestBase {

    @Test
    public void recordedVoiceNoteIsStoredOnTheField() {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "voice_note").findViewById(R.id.audioPicker).performClick();
        AudioCaptureViewActivity recorder = startNext(AudioCaptureViewActivity.class);

        // The order record, stop, play, delete, decline and stop walks the recorder through each
        // button state. Declining the delete prompt keeps the file, so the field still ends up
        // with a .3gp name.
        recorder.findViewById(R.id.recordButton).performClick();
        recorder.findViewById(R.id.stopButton).performClick();
        assertTrue("recording stopped, ready to play", recorder.findViewById(R.id.playButton).isEnabled());
        recorder.findViewById(R.id.playButton).performClick();
        recorder.findViewById(R.id.deleteButton).performClick();
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE); // keeps the recording
        recorder.findViewById(R.id.stopButton).performClick(); // after the prompt released the player
        tapUp(recorder);
        returnResult(form, recorder);

        String audio = (String) field("voice_note").getValue();
        assertTrue(audio, audio.endsWith(".3gp"));
    }

    @Test
    public void recordedVideoIsStoredWithThumbnailAndPlays() throws Exception {
        FormActivity form = openForm("Work Evidence");
        fieldView(form, "walkthrough").findViewById(R.id.videoPicker).performClick();
        VideoCaptureViewActivity capture = startNext(VideoCaptureViewActivity.class);

        Intent camera = started();
        Intent clip = CameraAppStub.recordVideo(capture, camera);
        // What the platform's decoder reads from the clip: its size, length and middle frame.
        String path = media(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()).getPath();
        // The metadata is keyed by the path that the camera intent was told to write to. Under any
        // other key the retriever would find nothing for this clip.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame time is in microseconds: 1,000,000 µs is 1000 ms, half of the 2000 ms duration
        // set above.
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The result is delivered only after the metadata and frame are registered, so anything
        // that reads them on receipt sees these values.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, clip);
        // Waiting until the activity is finishing lets its processing complete before its result
        // is passed back to the form.
        waitFor("video processed", capture::isFinishing);
        returnResult(form, capture);

        String video = (String) field("walkthrough").getValue();
        // The stored value is a file name that media() resolves. The thumbnail's name is thumb_
        // plus the full video name plus .jpg, so clip.mp4 gives thumb_clip.mp4.jpg.
        assertTrue(video, video.endsWith(".mp4") && media(video).length() > 0 && media("thumb_" + video + ".jpg").isFile());

        // Reopening the same field shows the captured clip. Tapping its preview opens the player,
        // whose VideoView must point at the stored file's path.
        fieldView(form, "walkthrough").findViewById(R.id.videoPicker).performClick();
        VideoCaptureViewActivity view = startNext(VideoCaptureViewActivity.class);
        view.findViewById(R.id.imgVideoCaptured).performClick();
        VideoViewerActivity player = startNext(VideoViewerActivity.class);
        assertEquals(media(video).getPath(), shadowOf((VideoView) player.findViewById(R.id.videoViewer)).getVideoPath());
    }
}
