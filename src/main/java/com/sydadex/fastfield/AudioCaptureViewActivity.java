/*
 * Records and plays back one audio clip for a form field, kept as a 3gp file in the current form's
 * media directory. onCreate finds the field in GlobalState.currentForm, either directly or inside
 * a parent sub-form. It picks the file name from saved state, the field value or a new unique id,
 * and sets the button states. Record, stop, play and delete drive one static MediaRecorder and one
 * static MediaPlayer. isRecording tells stopClicked which of the two to stop, and setButtonState
 * switches between the playable and record-ready layouts. The file name goes back to the caller
 * only through the Up button, as the fieldValueString extra with result code 1.
 */
package com.sydadex.fastfield;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

@SuppressWarnings("unused")
public class AudioCaptureViewActivity extends AppCompatActivity {

    /**
     * The field's enabled flag gates record and delete and decides which delete and record images
     * are shown.
     */
    private Field mField;
    /**
     * mAudioFile is the bare file name returned to the caller, and mAudioFilePath adds the media
     * directory to it. Both become null after a failed recording or a confirmed delete, and
     * recordClicked then builds a fresh pair.
     */
    private String mAudioFile;
    private String mAudioFilePath;

    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton deleteButton;

    /**
     * Static, so these outlive a single activity instance. onDestroy releases them only when the
     * activity is finishing.
     */
    private static MediaRecorder mediaRecorder;
    private static MediaPlayer mediaPlayer;
    /**
     * True from recordClicked until stopClicked. It makes stop act on the recorder rather than the
     * player, and stops deleteClicked from releasing the player mid-recording.
     */
    private boolean isRecording = false;

    private static final String TAG = "AudioCaptureViewActivit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture_view);

        final Bundle extras = getIntent().getExtras();
        final GlobalState global = GlobalState.getInstance();

        // check for current form in case the activity was recreated
        if (global.currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing())
                return; // activity is finishing, bail out of onCreate
        }

        // Without extras there is no field key, so the caller receives
        // RESULT_GLOBAL_STATE_INVALID.
        if (extras == null) {
            Utilities.logError(TAG, "Intent Extras Null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        String fieldKey = extras.getString("fieldKey");
        String parentFieldKey = extras.getString("parentFieldKey");
        // A parent key means the field sits inside a sub-form and is found by both keys.
        if (parentFieldKey != null)
            mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, fieldKey);
        else
            mField = GlobalState.getInstance().currentForm.getField(fieldKey);

        // get UI elements
        recordButton = findViewById(R.id.recordButton);
        // Record and delete ignore taps while the field is disabled, but play and stop do not
        // check the flag.
        recordButton.setOnClickListener(v -> {
            if (mField.getEnabled())
                recordClicked(v);
        });
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(this::playClicked);
        stopButton = findViewById(R.id.stopButton);
        stopButton.setOnClickListener(this::stopClicked);
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(v -> {
            if (mField.getEnabled())
                deleteClicked(v);
        });

        // get file
        if (savedInstanceState != null && savedInstanceState.getString("fieldValueString") != null)
            mAudioFile = savedInstanceState.getString("fieldValueString");
        else if (mField.getValue() != null)
            mAudioFile = String.valueOf(mField.getValue());
        else
            mAudioFile = String.format("%s.3gp", Utilities.createUniqueIdentifier());

        // mAudioFile comes first from the saved fieldValueString, then from the field's value, and
        // otherwise from a new unique id with a .3gp suffix. The path may name a file that has not
        // been recorded yet.
        mAudioFilePath = String.format("%s/%s", global.currentForm.mediaDirectory(), mAudioFile);

        // Needs mField and mAudioFilePath already set, because the initial button state depends on
        // both.
        initUIElements();

    }

    /**
     * Saves the current file name so that onCreate restores it first after recreation, even when
     * the field value was never updated.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // save global state
        final GlobalState global = GlobalState.getInstance();
        if (global.currentForm != null)
            bundle.putString("currentFormInstanceId", global.currentForm.getSubmissionId());
        // save field data
        bundle.putString("fieldValueString", mAudioFile);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Releases any earlier player, then prepares synchronously and starts a new one on the file.
     * When playback ends, stop goes off, play goes on and delete turns on if the field is enabled.
     * A missing file or null path only gets logged.
     */
    public void playClicked(View v) {
        Utilities.logInfo(TAG, "playClicked");
        stopButton.setEnabled(true);
        Drawable on_resource = ContextCompat.getDrawable(this, R.drawable.stop_button_on);
        stopButton.setImageDrawable(on_resource);
        Drawable off_resource = ContextCompat.getDrawable(this, R.drawable.play_button_off);
        playButton.setImageDrawable(off_resource);
        off_resource = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
        deleteButton.setImageDrawable(off_resource);
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(mAudioFilePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                stopButton.setEnabled(false);
                Drawable s_resource = ContextCompat.getDrawable(AudioCaptureViewActivity.this, R.drawable.stop_button_off);
                stopButton.setImageDrawable(s_resource);
                Drawable p_resource = ContextCompat.getDrawable(AudioCaptureViewActivity.this, R.drawable.play_button_on);
                playButton.setImageDrawable(p_resource);
                if (mField.getEnabled()) {
                    Drawable d_resource = ContextCompat.getDrawable(AudioCaptureViewActivity.this, R.drawable.delete_button_on);
                    deleteButton.setImageDrawable(d_resource);
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("playClicked%s", e.getMessage()));
        }
    }

    /**
     * Rebuilds the name and path if a delete or failed stop cleared them. MediaRecorder needs the
     * source, then the format, then the output file and encoder, then prepare and start, in that
     * order. On failure the recorder is released, the buttons go back to record-ready and an error
     * dialog is shown if the window is still alive.
     */
    public void recordClicked(View v) {

        Utilities.logInfo(TAG, "recordClicked");

        isRecording = true;

        Drawable off_resource = ContextCompat.getDrawable(this, R.drawable.record_button_off);
        recordButton.setImageDrawable(off_resource);

        Drawable on_resource = ContextCompat.getDrawable(this, R.drawable.stop_button_on);
        stopButton.setImageDrawable(on_resource);

        stopButton.setEnabled(true);
        recordButton.setEnabled(false);

        if (mAudioFilePath == null) {
            mAudioFile = String.format("%s.3gp", Utilities.createUniqueIdentifier());
            mAudioFilePath = String.format("%s/%s", GlobalState.getInstance().currentForm.mediaDirectory(), mAudioFile);
        }

        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(mAudioFilePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();

            if (mediaRecorder != null)
                mediaRecorder.start();

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("recordClicked: %s", e.getMessage()));
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            setButtonState(false);
            if (!isFinishing() && !isDestroyed()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_picker_error_recording)
                        .setIcon(R.drawable.outline_warning)
                        .setMessage(R.string.audio_picker_error_recording_msg)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                            // do nothing
                        })
                        .show();
            }
        }

    }

    /**
     * Switches to the playable layout first. A failed recording stop then switches back to
     * record-ready.
     */
    public void stopClicked(View v) {

        Utilities.logInfo(TAG, "stopClicked");

        setButtonState(true);

        if (isRecording) {

            // recorder stuff
            Drawable d_resource = ContextCompat.getDrawable(this, R.drawable.record_button_off);
            recordButton.setImageDrawable(d_resource);
            recordButton.setEnabled(false);

            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example when stop follows start almost at once.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // No valid audio was captured, so the output file is unusable.
                Utilities.logException(e);
                new File(mAudioFilePath).delete();
                mAudioFile = null;
                mAudioFilePath = null;
                setButtonState(false);
            }
            // The recorder is released whether or not stop succeeded.
            mediaRecorder.release();
            mediaRecorder = null;

            isRecording = false;
        }
        else if (mediaPlayer != null) {
            // player stuff
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Stops any playback before asking. The file, the saved name and the field value are removed
     * only when the delete is confirmed, after which the Up button returns a null
     * fieldValueString.
     */
    public void deleteClicked(View v) {

        Utilities.logInfo(TAG, "deleteClicked");

        if (!isRecording && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.audio_delete);
        builder.setMessage(R.string.audio_delete_confirm);
        builder.setNegativeButton(R.string.cancel_uc, null);
        builder.setPositiveButton(R.string.delete_uc, (dialog, which) -> {
            // delete the file
            File audiofile = new File(mAudioFilePath);
            audiofile.delete();
            // get rid of any references to the filename
            getIntent().removeExtra("fieldValueString");
            mAudioFile = null;
            mAudioFilePath = null;
            mField.setValue(null);
            setButtonState(false);
        });

        if (!isFinishing() && !isDestroyed())
            builder.show();

    }

    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();
    }

    /**
     * Only a finishing activity releases the shared static recorder and player. stop is wrapped
     * because stopping a recorder with no captured audio throws.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    Utilities.logException(e);
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Returns true without inflating anything, so the menu has no items and the action bar shows
     * only the Up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * When playable is true, play is on, record and stop are off, and delete is enabled only for
     * an enabled field. When it is false, play, stop and delete are disabled, and record is
     * enabled only for an enabled field.
     */
    private void setButtonState(Boolean playable) {
        if (playable) {
            playButton.setEnabled(true);
            recordButton.setEnabled(false);
            stopButton.setEnabled(false);
            Drawable p_resource = ContextCompat.getDrawable(this, R.drawable.play_button_on);
            playButton.setImageDrawable(p_resource);
            Drawable s_resource = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
            stopButton.setImageDrawable(s_resource);
            Drawable r_resource = ContextCompat.getDrawable(this, R.drawable.record_button_off);
            recordButton.setImageDrawable(r_resource);
            if (mField.getEnabled()) {
                deleteButton.setEnabled(true);
                Drawable d_resource = ContextCompat.getDrawable(this, R.drawable.delete_button_on);
                deleteButton.setImageDrawable(d_resource);
            }
            else {
                Drawable d_resource = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
                deleteButton.setImageDrawable(d_resource);
            }
        }
        else {
            playButton.setEnabled(false);
            stopButton.setEnabled(false);
            deleteButton.setEnabled(false);
            Drawable p_resource = ContextCompat.getDrawable(this, R.drawable.play_button_off);
            playButton.setImageDrawable(p_resource);
            Drawable s_resource = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
            stopButton.setImageDrawable(s_resource);
            Drawable d_resource = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
            deleteButton.setImageDrawable(d_resource);
            if (mField.getEnabled()) {
                Drawable r_resource = ContextCompat.getDrawable(this, R.drawable.record_button_on);
                recordButton.setImageDrawable(r_resource);
                recordButton.setEnabled(true);
            }
            else {
                Drawable r_resource = ContextCompat.getDrawable(this, R.drawable.record_button_off);
                recordButton.setImageDrawable(r_resource);
            }
        }
    }

    private void initUIElements() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.audio_capture);
        }

        // The button state is based on the field value or an existing recorded file.
        if (mField.getValue() != null || (mAudioFilePath != null && new File(mAudioFilePath).exists()))
            setButtonState(true);
        else
            setButtonState(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this path sets a result carrying the file name, so the caller receives it in the
        // fieldValueString extra with code 1.
        if (item.getItemId() == android.R.id.home) {
            // respond to menu item
            getIntent().putExtra("fieldValueString", mAudioFile);
            setResult(1, getIntent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
