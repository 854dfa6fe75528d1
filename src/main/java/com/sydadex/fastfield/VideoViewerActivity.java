/*
 * Shows a video in a VideoView with a MediaController attached; the path comes from the launching
 * intent and playback starts at once. The current position is saved under POSITION_KEY when state
 * is saved, and onCreate seeks to it before starting; the action bar's up arrow closes the screen.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.databinding.ActivityVideoViewerBinding;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Plays the video file given under "videoPath" with the standard media controls.
 */
public class VideoViewerActivity extends AppCompatActivity {
    private static final String TAG = "VideoViewerActivity";
    /**
     * onSaveInstanceState writes this key and onCreate reads it, so both must use the same key.
     */
    private static final String POSITION_KEY = "videoPosition";

    /**
     * Set in onCreate, which has run before onSaveInstanceState reads it.
     */
    private ActivityVideoViewerBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = ActivityVideoViewerBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // An intent without this extra gives null, which String.format logs as "Playing null".
        String videoPath = getIntent().getStringExtra("videoPath");
        Utilities.logInfo(TAG, String.format("Playing %s", videoPath));

        MediaController mediaController = new MediaController(this);
        // Anchoring to the video view makes the controls appear over the video.
        mediaController.setAnchorView(mBinding.videoViewer);
        mBinding.videoViewer.setMediaController(mediaController);
        mBinding.videoViewer.setVideoPath(videoPath);
        // After recreation playback resumes where it was.
        if (savedInstanceState != null) {
            // The value is in milliseconds, so a saved 12500 resumes at 12.5 s; getInt gives 0
            // when the key is absent.
            mBinding.videoViewer.seekTo(savedInstanceState.getInt(POSITION_KEY));
        }
        // Runs whether or not state was restored, so playback always starts on creation.
        mBinding.videoViewer.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before the super call, together with the state the superclass saves.
        outState.putInt(POSITION_KEY, mBinding.videoViewer.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home is the up arrow enabled in onCreate; finish returns to the previous screen, and any
        // other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
