/*
 * Builds a function description from a JSON object: reads its type string and turns each object in
 * its parameters array into a VariableParameter. Any error while reading is logged rather than
 * thrown, so the constructor always returns an instance, though its fields may then be null.
 */
package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for holding Variable functions
 */

public class VariableFunction {

    private String functionType;
    /**
     * Stays null when the JSON has no parameters array; an empty array gives an empty list
     * instead.
     */
    private ArrayList<VariableParameter> parameters;

    public VariableFunction(JSONObject jsonObject){
        try {

            functionType = jsonObject.optString("functionType");
            JSONArray paramsArr = jsonObject.optJSONArray("parameters");
            if (paramsArr != null) {
                parameters = new ArrayList<>();
                int c = paramsArr.length();
                for (int i = 0; i < c; i++) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    JSONObject obj = paramsArr.optJSONObject(i);
                    if (obj != null) {
                        parameters.add(new VariableParameter(obj));
                    }
                }
            }

        } catch (Exception e){
            Utilities.logException(e);
            Utilities.logError("VariableFunction","Constructor - Error loading json for VariableFunction : JSON = " + jsonObject + ", Exception = " + e.getMessage());
        }
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public ArrayList<VariableParameter> getParameters() {
        return parameters;
    }

    public void setParameters(ArrayList<VariableParameter> parameters) {
        this.parameters = parameters;
    }
}
