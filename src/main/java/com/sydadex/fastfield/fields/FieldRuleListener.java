/*
 * Lets form rules enable or disable a field view and clear it.
 */
package com.sydadex.fastfield.fields;

public interface FieldRuleListener {
    void setEnabled(Boolean b);
    void clearValue();
}
