package com.sydadex.fastfield.enums;

/**
 * Constants are in alphabetical order; inserting one shifts ordinal() of every constant after it.
 */
public enum LibraryListSortChoice {
    CREATED_DATE,
    DUE_DATE,
    LOCATION,
    MODIFIED_DATE,
    NAME,
    PRIORITY,
    PROJECT,
    STATUS,
    TITLE
}
