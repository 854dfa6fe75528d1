/*
 * Models a conditional trigger: a condition, the values it compares, the target keys it affects,
 * an action, an else-action and alerts to raise. It is built from JSON or copied with the static
 * copy method.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trigger {


    /**
     * The list fields stay null when their JSON array is missing, and callers must handle that.
     */
    private ArrayList<String> values;
    private ArrayList<String> targetKeys;
    private String action;
    private String elseAction;
    private ArrayList<Alert> actionAlerts;
    private String condition;

    public Trigger() {
    }

    /**
     * Parsing runs in the order values, target keys, alerts, then the strings, inside one try. If
     * it fails partway, fields set before the failure are kept, later ones stay unset, and the
     * error is only logged.
     */
    public Trigger(JSONObject json) {

        try {
            JSONArray valuesArray = json.optJSONArray("values");
            if(valuesArray != null) {
                values = new ArrayList<>();
                int length = valuesArray.length();
                for(int i = 0; i < length; i++) {
                    String value = valuesArray.optString(i);
                    values.add(value);
                }
            }

            JSONArray targetKeysArray = json.optJSONArray("targetKeys");
            if(targetKeysArray != null) {
                targetKeys = new ArrayList<>();
                int length = targetKeysArray.length();
                for(int i = 0; i < length; i++) {
                    String targetKey = targetKeysArray.optString(i);
                    targetKeys.add(targetKey);
                }
            }

            JSONArray alertArray = json.optJSONArray("actionAlerts");
            if(alertArray != null) {
                actionAlerts = new ArrayList<>();
                int length = alertArray.length();
                for(int i = 0; i < length; i++) {

                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // list.
                    JSONObject triggerJSON = alertArray.optJSONObject(i);
                    if(triggerJSON != null) {
                        Alert alert = new Alert(triggerJSON);
                        actionAlerts.add(alert);
                    }
                }
            }


            // optString yields an empty string for a missing key, so these three strings are not
            // null after parsing succeeds.
            this.condition = json.optString("condition");
            this.action = json.optString("action");
            this.elseAction = json.optString("elseAction");

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Trigger", "Error Constructor for Trigger " + Arrays.toString(e.getStackTrace()));
        }
    }


    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }


    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public ArrayList<String> getTargetKeys() {
        return targetKeys;
    }

    public void setTargetKeys(ArrayList<String> targetKeys) {
        this.targetKeys = targetKeys;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getElseAction() {
        return elseAction;
    }

    public void setElseAction(String elseAction) {
        this.elseAction = elseAction;
    }



    public ArrayList<Alert> getActionAlerts() {
        return actionAlerts;
    }

    public void setActionAlerts(ArrayList<Alert> actionAlerts) {
        this.actionAlerts = actionAlerts;
    }



    /**
     * Gives the copy new lists, so adding to or removing from them does not touch the source; the
     * strings are shared. Each alert is copied through Alert's copy constructor. If any step
     * throws, including a null source, the error is logged and a partly filled target is returned.
     */
    public static Trigger copy(Trigger source){

        Trigger target = new Trigger();
        try {

            if(source.values != null ) {
                target.values = new ArrayList<>();
                target.values.addAll(source.values);
            }

            if(source.targetKeys != null ) {
                target.targetKeys = new ArrayList<>();
                target.targetKeys.addAll(source.targetKeys);
            }

            if(source.actionAlerts != null) {
                target.actionAlerts = new ArrayList<>();
                for(Alert alert: source.actionAlerts) {
                    Alert copiedAlert = new Alert(alert);
                    target.actionAlerts.add(copiedAlert);
                }
            }

            target.condition = source.condition;
            target.action = source.action;
            target.elseAction = source.elseAction;

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Trigger", "Error copy(Trigger source) in Trigger " + Arrays.toString(e.getStackTrace()));
        }
        return target;
    }


}
