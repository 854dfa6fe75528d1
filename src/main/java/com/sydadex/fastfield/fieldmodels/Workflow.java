package com.sydadex.fastfield.fieldmodels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A form's workflow data: the current stage name, where the form is forwarded, the stages recorded
 * so far, and the step position (current of total). The field names are the JSON keys, so a
 * serialized form reads back the same.
 */
public class Workflow {

    private String stage;
    private int forwardTo;
    private String forwardToEmail;
    private int current;
    private int total;
    private ArrayList<Stage> stages;

    /**
     * Missing keys read as "" or 0; stages stays null when the JSON has no "stages" array.
     */
    public Workflow(JSONObject json) {
        this.stage = json.optString("stage");
        this.forwardTo = json.optInt("forwardTo");
        this.forwardToEmail = json.optString("forwardToEmail");
        this.current = json.optInt("current");
        this.total = json.optInt("total");
        JSONArray stagesArray = json.optJSONArray("stages");
        if (stagesArray != null) {
            this.stages = new ArrayList<>();
            for (int i = 0; i < stagesArray.length(); i++) {
                JSONObject stageJson = stagesArray.optJSONObject(i);
                if (stageJson != null) {
                    this.stages.add(new Stage(stageJson));
                }
            }
        }
    }

    public String getStage() {
        return stage;
    }

    public int getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(int forwardTo) {
        this.forwardTo = forwardTo;
    }

    public String getForwardToEmail() {
        return forwardToEmail;
    }

    public void setForwardToEmail(String forwardToEmail) {
        this.forwardToEmail = forwardToEmail;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<Stage> getStages() {
        return stages;
    }

    public void setStages(ArrayList<Stage> stages) {
        this.stages = stages;
    }
}
