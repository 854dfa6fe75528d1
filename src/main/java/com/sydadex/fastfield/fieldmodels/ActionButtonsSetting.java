/*
 * Holds one default value for an action-button setting, plus whether the user may edit it, built
 * either from JSON or directly.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

public class ActionButtonsSetting {
    private String value;
    private boolean allowEdit;

    public ActionButtonsSetting(String value, boolean allowEdit) {
        this.value = value;
        this.allowEdit = allowEdit;
    }

    public ActionButtonsSetting(JSONObject data) {
        this.value = data.optString("value");
        // A missing value reads as an empty string; a missing allowEdit reads as true.
        this.allowEdit = data.optBoolean("allowEdit", true);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    /**
     * Returns a separate instance; the String is immutable, so sharing its reference does not tie
     * the two together.
     */
    public ActionButtonsSetting copy() {
        return new ActionButtonsSetting(this.value, this.allowEdit);
    }
}
