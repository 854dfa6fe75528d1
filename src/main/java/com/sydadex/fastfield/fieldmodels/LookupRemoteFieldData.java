package com.sydadex.fastfield.fieldmodels;

/**
 * One remote lookup search mapping: the form field whose value is sent, and that value.
 */
public class LookupRemoteFieldData {

    private final String fieldKey;
    private String value;

    public LookupRemoteFieldData(String fieldKey, String value) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
