package com.sydadex.fastfield.data;

/**
 * One row of the validation error list. type is "page", "section" or "field"; fieldKey is the
 * invalid field the row leads to.
 */
public class ValidationItem {

    public String type;
    public String fieldKey;
    public String validationErrorText;
    public int pageIndex;

    public ValidationItem(String type, String fieldKey, String validationErrorText, int pageIndex) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.validationErrorText = validationErrorText;
        this.pageIndex = pageIndex;
    }
}
