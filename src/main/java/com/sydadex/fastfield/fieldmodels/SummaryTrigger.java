/*
 * Reads a summary trigger from JSON: the base Trigger fields plus an optional list of
 * include-field keys, and can copy itself. An instance copy keeps the condition, the values and
 * the include fields.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// trigger class for summary elements is different from standard conditional triggers because of Include Fields functionality

public class SummaryTrigger extends Trigger {

    /**
     * Stays null when the JSON has no include-fields array, which callers must tell apart from an
     * empty list.
     */
    private List<String> includeFields;

    public SummaryTrigger() {}


    public SummaryTrigger(JSONObject json) {

        // The base constructor parses and logs its own failures before this class reads the
        // include fields.
        super(json);

        try {

            JSONArray includeFieldsArray = json.optJSONArray(SummarySection.INCLUDE_FIELDS);
            if(includeFieldsArray != null) {
                includeFields = new ArrayList<>();
                for(int i = 0; i < includeFieldsArray.length(); i++) {
                    String fieldKey = includeFieldsArray.optString(i);
                    includeFields.add(fieldKey);
                }
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Trigger", "Error Constructor for Trigger " + Arrays.toString(e.getStackTrace()));
        }
    }


    public List<String> getIncludeFields() {
        return includeFields;
    }

    public void setIncludeFields(List<String> includeFields) {
        this.includeFields = includeFields;
    }


    /**
     * The static Trigger.copy, given a SummaryTrigger, returns a plain Trigger and loses the
     * include fields; this method keeps them. An empty list in the source leaves the field null in
     * the copy, not an empty list.
     */
    public SummaryTrigger copy() {

        // Only the condition, values and include fields are copied into the new trigger object.

        SummaryTrigger source = this;
        SummaryTrigger target = new SummaryTrigger();

        if(source.getValues() != null && !source.getValues().isEmpty()) {
            ArrayList<String> items = new ArrayList<>();
            for(String key: source.getValues()) {
                String newKey = String.valueOf(key);
                items.add(newKey);
            }
            target.setValues(items);
        }

        if(source.includeFields != null && !source.includeFields.isEmpty()) {
            List<String> items = new ArrayList<>();
            for(String includeFieldKey: source.includeFields) {
                String newKey = String.valueOf(includeFieldKey);
                items.add(newKey);
            }
            target.setIncludeFields(items);
        }

        target.setCondition(String.valueOf(source.getCondition()));

        return target;
    }
}
