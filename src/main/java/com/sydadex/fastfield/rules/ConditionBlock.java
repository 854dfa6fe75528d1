/*
 * Parses one rule block from JSON: a match type string, the conditions to test and the actions
 * that go with them, building each Condition and Action from its own JSON object. The Condition
 * and Action constructors catch and log their own parse errors, so a bad entry can still end up in
 * its list with only some fields filled.
 */
package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionBlock {

    private String matchType;
    private ArrayList<Condition> conditions;
    private ArrayList<Action> actions;

    /**
     * Each list is created only when its JSON key holds an array, so getConditions or getActions
     * return null when the key is missing.
     */
    public ConditionBlock(JSONObject conditionBlockJson) {
        try {
            this.matchType = conditionBlockJson.optString("matchType");
            JSONArray conditionsJson = conditionBlockJson.optJSONArray("conditions");
            if (conditionsJson != null) {
                this.conditions = new ArrayList<>();
                int arraySize = conditionsJson.length();
                for (int i = 0; i < arraySize; i++) {
                    // Entries that are not JSON objects are skipped, so positions in the list may
                    // not match indexes in the JSON array.
                    JSONObject conditionJson = conditionsJson.optJSONObject(i);
                    if (conditionJson != null) {
                        Condition condition = new Condition(conditionJson);
                        this.conditions.add(condition);
                    }
                }
            }
            JSONArray actionsJson = conditionBlockJson.optJSONArray("actions");
            if (actionsJson != null) {
                this.actions = new ArrayList<>();
                int arraySize = actionsJson.length();
                for (int i = 0; i < arraySize; i++) {
                    JSONObject actionJson = actionsJson.optJSONObject(i);
                    if (actionJson != null) {
                        Action action = new Action(actionJson);
                        this.actions.add(action);
                    }
                }
            }
        } catch (Exception e) {
            // Errors inside the Condition and Action constructors are caught there and do not
            // reach this handler; a failure here leaves the block with whatever was parsed before
            // it.
            Utilities.logException(e);
            String errorMsg = "Constructor - Error loading json for ConditionBlock : JSON = " + conditionBlockJson + ", Exception = " + e.getMessage();
            Utilities.logError("ConditionBlock", errorMsg);
        }
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(ArrayList<Condition> conditions) {
        this.conditions = conditions;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    public void setActions(ArrayList<Action> actions) {
        this.actions = actions;
    }

}
