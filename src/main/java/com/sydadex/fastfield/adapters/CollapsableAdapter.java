/*
 * Declares a compact-view flag that an adapter exposes for reading and changing.
 */
package com.sydadex.fastfield.adapters;

public interface CollapsableAdapter {
    boolean isCompactView();
    void setCompactView(boolean compactView);
}
