/*
 * Callback that receives the new offline state once an offline toggle completes.
 */
package com.sydadex.fastfield;

public interface OfflineToggleListener {
    void onOfflineToggleComplete(boolean isOffline);
}
