/*
 * Describes a lookup list read from JSON: its name, version, path, account, list id and database
 * column names. Column names are normalized so each one carries a "col_" prefix.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

public class LookupData {

    private String name;
    private int version;
    private String path;
    private String dbColumnNames;
    private int accountId;
    private String listId;

    public LookupData(JSONObject json) {
        // A null JSON leaves every field at its Java default.
        if (json != null) {
            this.setAccountId(json.optInt("accountId"));
            this.setListId(json.optString("listId"));
            this.setName(json.optString("name"));
            this.setVersion(json.optInt("version"));
            this.setPath(json.optString("path"));
            this.setDbColumnNames(json.optString("columnNames"));
            // Prefixes each comma-separated name unless the whole string already starts with
            // "col_". For example, "city,zip" becomes "col_city,col_zip", and an empty value
            // becomes "col_". Only the start is checked, so "col_a,b" is kept as is.
            if (!getDbColumnNames().startsWith("col_")) {
                dbColumnNames = "col_" + dbColumnNames.replaceAll(",", ",col_");
            }
        }
    }

    /**
     * Used for setter-based construction. No prefixing happens here or in setDbColumnNames.
     */
    public LookupData() {

    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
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

    public String getDbColumnNames() {
        return dbColumnNames;
    }
    public void setDbColumnNames(String dbColumnNames) {
        this.dbColumnNames = dbColumnNames;
    }

    public int getAccountId() {
        return accountId;
    }
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getListId() {
        return listId;
    }
    public void setListId(String listId) {
        this.listId = listId;
    }
}
