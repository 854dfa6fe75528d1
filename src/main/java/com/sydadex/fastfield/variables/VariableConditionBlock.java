package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a match type with the conditions it applies to and the function that gives the
 * variable's value when the block passes.
 */
public class VariableConditionBlock {

    private String matchType;
    private ArrayList<Condition> conditions;
    private VariableFunction conditionFunction;

    /**
     * Reads "matchType", "conditions" and "conditionFunction". The list and the function stay null
     * when their key is absent, and entries that are not JSON objects are skipped.
     */
    public VariableConditionBlock(JSONObject conditionBlockJson) {
        try {
            this.matchType = conditionBlockJson.optString("matchType");
            JSONArray conditionsJson = conditionBlockJson.optJSONArray("conditions");
            if (conditionsJson != null) {
                this.conditions = new ArrayList<>();
                for (int i = 0; i < conditionsJson.length(); i++) {
                    JSONObject conditionJson = conditionsJson.optJSONObject(i);
                    if (conditionJson != null) {
                        this.conditions.add(new Condition(conditionJson));
                    }
                }
            }
            JSONObject functionJson = conditionBlockJson.optJSONObject("conditionFunction");
            if (functionJson != null) {
                this.conditionFunction = new VariableFunction(functionJson);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("VariableConditionBlock", "Constructor - Error loading json for VariableConditionBlock : JSON = " + conditionBlockJson + ", Exception = " + e.getMessage());
        }
    }

    public String getMatchType() {
        return matchType;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public VariableFunction getConditionFunction() {
        return conditionFunction;
    }
}
