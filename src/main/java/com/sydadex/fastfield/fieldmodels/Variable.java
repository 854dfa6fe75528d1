/*
 * Reads a named, typed variable from JSON, with an optional initial function and a list of
 * condition blocks. It also carries an executed flag that callers set and read while evaluating
 * it.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Variable {
    private String name;
    private String dataType;
    private VariableFunction initialFunction;
    private ArrayList<VariableConditionBlock> conditionBlocks;
    /**
     * Marked transient so serializers that honour the modifier leave it out; every new instance
     * starts as not executed.
     */
    private transient boolean executed = false;

    /**
     * Objects of this class are built only from JSON. On failure the error is logged with the
     * whole JSON text, and fields not yet reached stay null.
     */
    public Variable(JSONObject json) {

        try {

            name = json.optString("name");
            dataType = json.optString("dataType");

            JSONObject initialFunctionJSON = json.optJSONObject("initialFunction");
            if(initialFunctionJSON !=null){
                initialFunction = new VariableFunction(initialFunctionJSON);
            }

            // conditionBlocks stays null when the array is missing, and non-object entries are
            // skipped.
            JSONArray blockJSONArray = json.optJSONArray("conditionBlocks");
            if(blockJSONArray != null) {
                conditionBlocks = new ArrayList<>();
                for (int i = 0; i < blockJSONArray.length(); i++) {
                    JSONObject blockJSON = blockJSONArray.optJSONObject(i);
                    if(blockJSON != null) {
                        VariableConditionBlock block = new VariableConditionBlock(blockJSON);
                        conditionBlocks.add(block);
                    }
                }
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Variable", "Constructor - Error loading json for Variable : JSON = " + json + ", Exception = " + e.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<VariableConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }

    public void setConditionBlocks (ArrayList<VariableConditionBlock> conditionBlocks) {
        this.conditionBlocks = conditionBlocks;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public VariableFunction getInitialFunction() {
        return initialFunction;
    }

    public void setInitialFunction(VariableFunction initialFunction) {
        this.initialFunction = initialFunction;
    }

}
