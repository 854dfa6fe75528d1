/*
 * Parses one form rule from JSON into a name, a list of pre-actions and a list of condition
 * blocks. Each element is built by its own Action or ConditionBlock constructor. The executed flag
 * is runtime state that callers set and read; it is not part of the parsed data.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormRule {

    private String name;
    private ArrayList<Action> preActions;
    private ArrayList<ConditionBlock> conditionBlocks;
    /**
     * transient keeps this flag out of Java serialization, and it starts false for every new rule.
     */
    private transient boolean executed = false;

    public FormRule(JSONObject json) {
        try {

            this.name = json.optString("name");

            // A missing array leaves the list null, while an empty array gives an empty list.
            // Entries that are not JSON objects are skipped.
            JSONArray actionsArray = json.optJSONArray("preActions");
            if(null != actionsArray) {
                this.preActions = new ArrayList<>();
                JSONObject jAction;
                for(int a = 0, actionCount = actionsArray.length(); a < actionCount; a++) {
                    jAction = actionsArray.optJSONObject(a);
                    if(jAction != null) {
                        this.preActions.add(new Action(jAction));
                    }
                }
            }

            // Condition blocks follow the same rules as pre-actions: a null list when the key is
            // absent, and non-object entries skipped.
            JSONArray conditionBlockArray = json.optJSONArray("conditionBlocks");
            if(conditionBlockArray != null) {
                this.conditionBlocks = new ArrayList<>();
                JSONObject jCondBlock;
                for(int cb = 0, condBlocksCount = conditionBlockArray.length(); cb < condBlocksCount; cb++) {
                    jCondBlock = conditionBlockArray.optJSONObject(cb);
                    if(jCondBlock != null) {
                        this.conditionBlocks.add(new ConditionBlock(jCondBlock));
                    }
                }
            }

        } catch(Exception ex) {
            // Any exception from an Action or ConditionBlock constructor stops parsing. The rule
            // keeps whatever was set before it, such as the name and a partly filled list, and the
            // error is logged together with the whole JSON.
            Utilities.logException(ex);
            String logErrorMsg = "Constructor - Error loading json for FormRule : JSON = " + json + ", Exception = " + ex.getMessage();
            Utilities.logError("FormRule",logErrorMsg);
        }
    }

    public String getName() {
        return this.name;
    }
    public void setName(String ruleName) {
        this.name = ruleName;
    }

    public ArrayList<Action> getPreactions(){
        return this.preActions;
    }
    public void setPreactions(ArrayList<Action> preactions) {
        this.preActions = preactions;
    }

    public ArrayList<ConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }
    public void setConditionBlocks(ArrayList<ConditionBlock> conditionBlocks) {
        this.conditionBlocks = conditionBlocks;
    }

    public boolean isExecuted() {
        return executed;
    }
    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}
