/*
 * Callback that receives the saved file name when image result processing finishes.
 */
package com.sydadex.fastfield;

public interface ImageResultProcessingListener {
    void onImageResultProcessingTaskDone(String savedFileName);
}
