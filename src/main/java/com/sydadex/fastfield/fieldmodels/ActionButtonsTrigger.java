/*
 * Describes when an action button fires: a condition string and a list of values, both read from
 * JSON. Parsing and copying catch any exception and log it, so bad input yields an object holding
 * whatever fields were set before the failure.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionButtonsTrigger {
    private static final String TAG = "ActionButtonsTrigger";

    // Note: all property names are case-sensitive
    private ArrayList<String> values;
    private String condition;

    /**
     * Public, though copy also uses it; values and condition start as null.
     */
    public ActionButtonsTrigger() {
        // For internal use by the copy function
    }

    public ActionButtonsTrigger(JSONObject data) {
        try {
            // optJSONArray returns null for a missing or non-array entry. values then stays null
            // rather than empty, so callers can tell an absent list from an empty one.
            JSONArray array = data.optJSONArray("values");
            if (array != null) {
                this.values = new ArrayList<>();
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    this.values.add(array.optString(i));
                }
            }

            // A missing condition becomes an empty string, not null.
            this.condition = data.optString("condition");
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("Constructor error: %s", e.getMessage()));
        }
    }

    public String getCondition() {
        return condition;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * Values go into a new ArrayList, so adding or removing values on the copy leaves the original
     * list unchanged; the String elements themselves are shared.
     */
    public ActionButtonsTrigger copy() {
        ActionButtonsTrigger copy = new ActionButtonsTrigger();

        try {
            if (this.values != null) {
                copy.values = new ArrayList<>();
                copy.values.addAll(this.values);
            }

            copy.condition = this.condition;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("copy error: %s", e.getMessage()));
        }

        return copy;
    }
}
