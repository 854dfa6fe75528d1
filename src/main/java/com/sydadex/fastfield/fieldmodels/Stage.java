/*
 * Holds one stage record: its name, comment, creation time stamp, the user who made it and the
 * forward target, filled from JSON or from explicit values and exposed through plain getters and
 * setters.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

public class Stage {
    private String name;
    private String comment;
    /**
     * Kept as the raw string from the source; no parsing or format check is done.
     */
    private String creationTimeStamp;
    private String userName;
    private int userId;
    private String fullName;
    /**
     * Numeric target id, held apart from forwardToEmail; 0 when the JSON lacks it.
     */
    private int forwardTo;
    private String forwardToEmail;

    /**
     * Reads each key with opt getters, so missing keys become "" for strings and 0 for numbers
     * rather than throwing; any failure is logged together with the whole JSON text.
     */
    public Stage(JSONObject json) {
        try {
            name = json.optString("name");
            comment = json.optString("comment");
            creationTimeStamp = json.optString("creationTimeStamp");
            userName = json.optString("userName");
            userId = json.optInt("userId");
            fullName = json.optString("fullName");
            forwardTo = json.optInt("forwardTo");
            forwardToEmail = json.optString("forwardToEmail");
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Stage", "Constructor - Error loading json for Stage : JSON = " + json + ", Exception = " + ex.getMessage() );
        }
    }
    /**
     * Assigns each argument to its matching field without checks, so null strings stay null.
     */
    public Stage(String name1, String comment1, String creationTimeStamp1, String userName1, int userId1, String fullName1, int forwardTo1, String forwardToEmail1) {
        try {
            name = name1;
            comment = comment1;
            creationTimeStamp = creationTimeStamp1;
            userName = userName1;
            userId = userId1;
            fullName = fullName1;
            forwardTo = forwardTo1;
            forwardToEmail = forwardToEmail1;
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Stage", "Field Constructor - Error creating Stage , Exception = " + ex.getMessage(), true);
        }
    }
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(int forwardTo) {
        this.forwardTo = forwardTo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getForwardToEmail() {
        return forwardToEmail;
    }

    public void setForwardToEmail(String forwardToEmail) {
        this.forwardToEmail = forwardToEmail;
    }
}
