/*
 * Represents one selectable entry with a name, a value, an optional filter value and a numeric
 * value. Equality and hashing use only value and filterValue, and treat all blank filter values
 * alike. Two entries that differ only in name or number therefore compare equal. numberValue is
 * kept finite, with 0 as the fallback.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONObject;

public class DataSource {
    private String name;
    private String value;
    private String filterValue;
    /**
     * Boxed and null until set. Once set through the JSON constructor or setNumberValue, it is
     * never NaN or infinite.
     */
    private Double numberValue;

    public DataSource() { }

    /**
     * The name defaults to the value, so getName returns the same text.
     */
    public DataSource(String value) {
        this.value = value;
        this.name = value;
    }

    public DataSource(JSONObject jsonObject) {
        this.name = jsonObject.optString("name");
        this.value = jsonObject.optString("value");
        this.filterValue = jsonObject.optString("filterValue");

        try {
            // optDouble returns NaN for a missing or non-numeric key, so an absent numberValue
            // ends up as 0.0.
            double numberValue = jsonObject.optDouble("numberValue");
            if (Double.isNaN(numberValue) || Double.isInfinite(numberValue)) {
                this.numberValue = 0.0;
            } else {
                this.numberValue = numberValue;
            }
        } catch (Exception e) {
            this.numberValue = 0D;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        // Comparing with getClass means an instance of a subclass never equals a plain DataSource.
        if (o != null && getClass() == o.getClass()) {
            DataSource dataSource = (DataSource) o;

            // Only value and filterValue take part in the comparison
            equal = ((value == null) ? dataSource.value == null: value.equals(dataSource.value)) &&
                ((Utilities.stringIsBlank(filterValue)) ? Utilities.stringIsBlank(dataSource.filterValue) : filterValue.equals(dataSource.filterValue));
        }
        return equal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + ((value == null) ? 0 : value.hashCode());
        // Blank filter values add 0 here, matching equals, which treats any two blank filter
        // values as equal. For example, null and "" produce the same hash.
        result = 31 * result + ((Utilities.stringIsBlank(filterValue)) ? 0 : filterValue.hashCode());

        return result;
    }

    /**
     * null, NaN and both infinities are all stored as 0; for example, 1.0/0 stores 0.0.
     */
    public void setNumberValue(Double numberValue) {
        if (numberValue == null || numberValue.isNaN() || numberValue.isInfinite()) {
            this.numberValue = 0D;
        }
        else {
            this.numberValue = numberValue;
        }
    }

    /**
     * Keeps the list order and passes null values through unchanged.
     */
    public static ArrayList<String> getValuesAsList(ArrayList<DataSource> dataSourceArrayList) {
        ArrayList<String> list = new ArrayList<>();

        for (DataSource dataSource : dataSourceArrayList) {
            list.add(dataSource.getValue());
        }

        return list;
    }
}
