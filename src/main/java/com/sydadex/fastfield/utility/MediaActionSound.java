package com.sydadex.fastfield.utility;

import android.content.Context;
import android.media.AudioManager;

/**
 * android.media.MediaActionSound that stays silent while the given audio stream is muted.
 */
public class MediaActionSound {

    private final android.media.MediaActionSound sound = new android.media.MediaActionSound();

    public void load(int soundName) {
        sound.load(soundName);
    }

    /**
     * Plays the sound only when the volume of streamType (an AudioManager.STREAM_* value) is above
     * 0.
     */
    public void playWithStreamVolume(int soundName, Context context, int streamType) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getStreamVolume(streamType) > 0) {
            sound.play(soundName);
        }
    }

    public void release() {
        sound.release();
    }
}
