/*
 * Parses one rule action from JSON: an action name, lists of target keys and target form statuses,
 * and a list of Alert objects. Each list is created only when its JSON key holds an array, so its
 * getter returns null for an absent key and an empty list for an empty array.
 */
package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Action {

    private static final String TAG = "Action";

    public static final String SET_NEXT_FORM_STATUS = "setavailablestatuses";

    private String action;
    private ArrayList<String> targetKeys;
    private List<String> targetFormStatuses;
    private ArrayList<Alert> alerts;

    /**
     * Any exception during parsing is logged together with the source JSON and stops parsing at
     * that point; fields set before the failure keep their values and the later ones stay null.
     */
    public Action(JSONObject actionJson) {
        try {
            this.action = actionJson.optString("action");
            JSONArray targetKeysJson = actionJson.optJSONArray("targetKeys");
            if (targetKeysJson != null) {
                this.targetKeys = new ArrayList<>();
                int arraySize = targetKeysJson.length();
                for (int i = 0; i < arraySize; i++) {
                    // optString converts non-string entries to text, so the array [5, "a"] yields
                    // the keys "5" and "a".
                    this.targetKeys.add(targetKeysJson.optString(i));
                }
            }
            JSONArray targetFormStatusesJson = actionJson.optJSONArray("targetFormStatuses");
            if (targetFormStatusesJson != null) {
                this.targetFormStatuses = new ArrayList<>();
                int arraySize = targetFormStatusesJson.length();
                for (int i = 0; i < arraySize; i++) {
                    this.targetFormStatuses.add(targetFormStatusesJson.optString(i));
                }
            }
            JSONArray alertsJson = actionJson.optJSONArray("alerts");
            if (alertsJson != null) {
                this.alerts = new ArrayList<>();
                int arraySize = alertsJson.length();
                for (int i = 0; i < arraySize; i++) {
                    // Entries that are not JSON objects are skipped, so alerts can be shorter than
                    // the JSON array; for example, an array holding one object and the number 3
                    // yields one Alert.
                    JSONObject alertJson = alertsJson.optJSONObject(i);
                    if (alertJson != null) {
                        Alert alert = new Alert(alertJson);
                        this.alerts.add(alert);
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            String errorMsg = String.format("Error loading json for Action : JSON: %s, Exception: %s", actionJson, e.getMessage());
            Utilities.logError(TAG, errorMsg);
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ArrayList<String> getTargetKeys() {
        return targetKeys;
    }

    /**
     * Returns the live list, so changes made by callers show up in this Action.
     */
    public List<String> getTargetFormStatuses() {
        return targetFormStatuses;
    }

    public void setTargetKeys(ArrayList<String> targetKeys) {
        this.targetKeys = targetKeys;
    }

    public ArrayList<Alert> getAlerts() {
        return alerts;
    }

    public void setAlerts(ArrayList<Alert> alerts) {
        this.alerts = alerts;
    }
}
