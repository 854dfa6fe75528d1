/*
 * Pairs a form field key with a lookup-list column name, with equality and hashing defined on both
 * values.
 */
package com.sydadex.fastfield.fieldmodels;

public class LookupFieldData {

    private String fieldKey;
    private String columnName;
    public LookupFieldData(String fieldKey, String columnName)
    {
        this.fieldKey = fieldKey;
        this.columnName = columnName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumn(String column) {
        this.columnName = column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a plain
        // LookupFieldData.
        if (o == null || getClass() != o.getClass()) return false;

        LookupFieldData that = (LookupFieldData) o;

        // Null-safe: two null keys count as equal, while null against non-null does not.
        if (fieldKey != null ? !fieldKey.equals(that.fieldKey) : that.fieldKey != null)
            return false;
        return !(columnName != null ? !columnName.equals(that.columnName) : that.columnName != null);

    }

    @Override
    public int hashCode() {
        // Combines both fields the usual way, hash(fieldKey) * 31 + hash(columnName), with null
        // counting as 0, matching equals.
        int result = fieldKey != null ? fieldKey.hashCode() : 0;
        result = 31 * result + (columnName != null ? columnName.hashCode() : 0);
        return result;
    }
}
