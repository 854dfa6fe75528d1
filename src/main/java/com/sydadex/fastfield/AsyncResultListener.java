/*
 * Callback that reports an async result as an integer code and a message.
 */
package com.sydadex.fastfield;

public interface AsyncResultListener {
    void onAsyncTaskResult(int resultCode, String message);
}
