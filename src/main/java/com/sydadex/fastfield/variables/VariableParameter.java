/*
 * Holds one parameter of a VariableFunction, read from JSON in the constructor: a type and a value
 * for every parameter, plus yesScore, noScore and naScore only when the type is field, ignoring
 * case. A read error is logged and leaves the remaining fields unset rather than failing the
 * caller.
 */
package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

/**
 * Class for holding VariableFunction parameters
 */

public class VariableParameter {

    private String type;
    private String value;
    /**
     * These three score fields stay null for any parameter whose type is not field, so callers
     * must check for null before using them.
     */
    private String yesScore;
    private String noScore;
    private String naScore;

    public VariableParameter(JSONObject jsonObject){
        try {

            type = jsonObject.optString("type");
            value = jsonObject.optString("value");
            // optString returns a non-null default when the key is absent, so this comparison
            // cannot fail on a missing type; a missing type simply does not match field.
            if (type.equalsIgnoreCase("field")) {
                yesScore = jsonObject.optString("yesScore");
                noScore = jsonObject.optString("noScore");
                naScore = jsonObject.optString("naScore");
            }

        } catch (Exception e){
            Utilities.logException(e);
            Utilities.logError("VariableParameter","Constructor - Error loading json for VariableParameter : JSON = " + jsonObject + ", Exception = " + e.getMessage());
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getYesScore() {
        return yesScore;
    }

    public void setYesScore(String yesScore) {
        this.yesScore = yesScore;
    }

    public String getNoScore() {
        return noScore;
    }

    public void setNoScore(String noScore) {
        this.noScore = noScore;
    }

    public String getNaScore() {
        return naScore;
    }

    public void setNaScore(String naScore) {
        this.naScore = naScore;
    }
}
