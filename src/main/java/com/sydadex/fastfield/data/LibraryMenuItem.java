package com.sydadex.fastfield.data;

/**
 * One row of the main menu. id picks the menu action (custom menu rows start at 10); the counts
 * are shown as badges where the row uses them.
 */
public class LibraryMenuItem {

    public int id;
    public String content;
    public String description;
    public long primaryCount;
    public long secondaryCount;

    public LibraryMenuItem(int id, String content, String description, long primaryCount, long secondaryCount) {
        this.id = id;
        this.content = content;
        this.description = description;
        this.primaryCount = primaryCount;
        this.secondaryCount = secondaryCount;
    }
}
