/*
 * Holds per-form settings that override where and how form data and media are posted, read once
 * from JSON into final fields.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

public class DataPostOverride {

    private final String dataPostURLOverride;
    private final String mediaPostURLOverride;
    private final String dataPostSecurityMethod;
    private final String dataPostUserName;
    private final String dataPostPassword;
    private final String dataPostAPIKey;

    public DataPostOverride(JSONObject data) {
        // optString yields an empty string for an absent key, so no getter returns null.
        this.dataPostURLOverride = data.optString("dataPostURLOverride");
        // The JSON key is dataPostMediaURLOverride, while the field is named mediaPostURLOverride.
        this.mediaPostURLOverride = data.optString("dataPostMediaURLOverride");
        this.dataPostSecurityMethod = data.optString("dataPostSecurityMethod");
        this.dataPostUserName = data.optString("dataPostUserName");
        this.dataPostPassword = data.optString("dataPostPassword");
        this.dataPostAPIKey = data.optString("dataPostAPIKey");
    }

    public String getDataPostURLOverride() {
        return dataPostURLOverride;
    }

    public String getMediaPostURLOverride() {
        return mediaPostURLOverride;
    }

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }
}
