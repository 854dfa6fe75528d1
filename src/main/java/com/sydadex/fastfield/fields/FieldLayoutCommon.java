/*
 * Gives each field view a key that names its form field.
 */
package com.sydadex.fastfield.fields;

public interface FieldLayoutCommon {
    String getFieldKey();
}
