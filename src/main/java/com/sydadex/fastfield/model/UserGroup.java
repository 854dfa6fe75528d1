package com.sydadex.fastfield.model;

import org.json.JSONObject;

/**
 * A user group a task status is limited to, matched by name. A null json leaves the name null.
 */
public class UserGroup {

    private String name;

    public UserGroup(JSONObject json) {
        if (json != null) {
            this.name = json.optString("name");
        }
    }

    public String getName() {
        return name;
    }
}
