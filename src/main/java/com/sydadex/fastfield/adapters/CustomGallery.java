/*
 * Plain holder that pairs a storage path with a selection flag, which starts unselected.
 */
package com.sydadex.fastfield.adapters;

public class CustomGallery {
    public String sdcardPath;
    public boolean isSeleted = false;
}
