package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * A user the form can be forwarded to at the next workflow stage. Missing keys read as 0 or "".
 */
public class WorkflowInfo {

    private final int userId;
    private final String email;
    private final String fullName;

    public WorkflowInfo(JSONObject json) {
        this.userId = json.optInt("userId");
        this.email = json.optString("email");
        this.fullName = json.optString("fullName");
    }

    public int getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }
}
