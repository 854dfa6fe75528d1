package com.sydadex.fastfield.fields;

/*
This callback is used to propagate field responses such as what has been selected
as an answer for a multiple choice or filled in as an answer for a text field.
 */
public interface FieldListener {
    /**
     * value is null when the field's answer has been cleared.
     */
    void onValueChanged(String fieldKey, Object value);
}
