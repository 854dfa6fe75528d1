/*
 * Describes one global list: its owning account, id, name, version, the storage path of its file,
 * and its timestamps. It is filled either from an authenticate-style JSON object or field by field
 * through the setters.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * A global list: its id, name and version, and the storage path of its CSV file.
 */
public class GlobalListData {

    private int accountId;
    private String id;
    private String listName;
    /**
     * Stays 0 when the JSON has no "version".
     */
    private int version;
    private String path;
    /**
     * Kept as the raw "updatedAt" text and never parsed here.
     */
    private String updateDate;
    private String createDate;

    /**
     * Leaves the strings null and the numbers 0, unlike the JSON constructor, which gives "" for
     * missing text.
     */
    public GlobalListData() {
    }

    /**
     * Reads the same keys as the global lists of an authenticate response; missing keys read as
     * "" or 0.
     */
    public GlobalListData(JSONObject json) {
        this.accountId = json.optInt("accountId");
        // The JSON key is "listId", not "id", and the name comes from "name".
        this.id = json.optString("listId");
        this.listName = json.optString("name");
        this.version = json.optInt("version");
        this.path = json.optString("path");
        this.updateDate = json.optString("updatedAt");
        this.createDate = json.optString("createdAt");
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
