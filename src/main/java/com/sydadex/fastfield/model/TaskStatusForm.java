package com.sydadex.fastfield.model;

import org.json.JSONObject;

/**
 * A form a task status is limited to. A null json leaves the id 0.
 */
public class TaskStatusForm {

    private int id;

    public TaskStatusForm(JSONObject json) {
        if (json != null) {
            this.id = json.optInt("id");
        }
    }

    public int getId() {
        return id;
    }
}
