/*
 * Records a field's key, name, type and value when a summary item is built. It also holds the view
 * that shows the value, which is not persisted.
 */
package com.sydadex.fastfield.fieldmodels;

import android.view.View;

import com.sydadex.fastfield.enums.FieldType;

/**
 * A field included in a summary item, copied from the field when the summary is built.
 */
public class SummaryIncludeItem {

    private String fieldKey;
    private String fieldName;
    private FieldType fieldType;
    private Object fieldValue;

    // non-persisted data model references
    private View fieldValueView;

    /**
     * Stores the field's key, name, type and value as they are at this moment. If the field later
     * has any of these reassigned, this item keeps the old one.
     */
    public SummaryIncludeItem(Field field) {
        this.fieldKey = field.getFieldKey();
        this.fieldName = field.getFieldName();
        this.fieldType = field.getFieldType();
        this.fieldValue = field.getValue();
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public View getFieldValueView() {
        return fieldValueView;
    }

    /**
     * Only the view can change after construction.
     */
    public void setFieldValueView(View fieldValueView) {
        this.fieldValueView = fieldValueView;
    }
}
