package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * An alert raised by a form rule. Alerts are told apart by code; missing keys read as "".
 */
public class Alert {

    private String code;
    private String description;
    private String alertType;

    public Alert(JSONObject json) {
        this.code = json.optString("code");
        this.description = json.optString("description");
        this.alertType = json.optString("alertType");
    }

    public Alert(Alert source) {
        this.code = source.code;
        this.description = source.description;
        this.alertType = source.alertType;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getAlertType() {
        return alertType;
    }
}
