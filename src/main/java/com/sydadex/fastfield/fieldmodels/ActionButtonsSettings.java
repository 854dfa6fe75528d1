/*
 * Parses and carries the defaults an action button applies: nine editable settings, three
 * input-type strings and an optional task form id. The JSON constructor reads each key and leaves
 * a field null when the key is absent or JSON null. copy builds a deep copy through the private
 * no-argument constructor, so a caller can change the copy's nested settings without affecting the
 * original.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionButtonsSettings {
    private static final String TAG = "ActionButtonsSettings";

    private ActionButtonsSetting defaultTitle;
    private ActionButtonsSetting defaultDescription;
    private ActionButtonsSetting defaultProjectName;
    private ActionButtonsSetting defaultTaskFormStatusName;
    private ActionButtonsSetting defaultTaskPriority;
    private ActionButtonsSetting defaultDueDate;
    private ActionButtonsSetting defaultRecipientType;
    private ActionButtonsSetting defaultUser;
    private ActionButtonsSetting defaultLocation;
    private String defaultInputType;
    private String userInputType;
    private String dueDateInputType;
    /**
     * Uses Integer rather than int so that null can mean no default form was given.
     */
    private Integer defaultTaskFormId;

    /**
     * Private, so only copy can create an instance whose fields all start as null.
     */
    private ActionButtonsSettings() {
        // For internal use by the copy function
    }

    public ActionButtonsSettings(JSONObject data) {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives a null field.
        try {
            // getJSONObject throws when the value exists but is not an object. The catch then
            // stops parsing, so fields after the failing key stay null while earlier ones keep
            // their parsed values.
            this.defaultTitle = data.isNull("defaultTitle") ? null : new ActionButtonsSetting(data.getJSONObject("defaultTitle"));
            this.defaultDescription = data.isNull("defaultDescription") ? null : new ActionButtonsSetting(data.getJSONObject("defaultDescription"));
            this.defaultProjectName = data.isNull("defaultProjectName") ? null : new ActionButtonsSetting(data.getJSONObject("defaultProjectName"));
            this.defaultTaskFormStatusName = data.isNull("defaultTaskFormStatusName") ? null : new ActionButtonsSetting(data.getJSONObject("defaultTaskFormStatusName"));
            this.defaultTaskPriority = data.isNull("defaultTaskPriority") ? null : new ActionButtonsSetting(data.getJSONObject("defaultTaskPriority"));
            this.defaultDueDate = data.isNull("defaultDueDate") ? null : new ActionButtonsSetting(data.getJSONObject("defaultDueDate"));
            this.defaultRecipientType = data.isNull("defaultRecipientType") ? null : new ActionButtonsSetting(data.getJSONObject("defaultRecipientType"));
            this.defaultUser = data.isNull("defaultUser") ? null : new ActionButtonsSetting(data.getJSONObject("defaultUser"));
            this.defaultLocation = data.isNull("defaultLocation") ? null : new ActionButtonsSetting(data.getJSONObject("defaultLocation"));
            // optString turns a non-string value such as 5 into "5".
            this.defaultInputType = data.isNull("defaultInputType") ? null : data.optString("defaultInputType");
            this.userInputType = data.isNull("userInputType") ? null : data.optString("userInputType");
            this.dueDateInputType = data.isNull("dueDateInputType") ? null : data.optString("dueDateInputType");
            // optInt yields 0 for a value it cannot read as a number, so "abc" becomes 0 rather
            // than null.
            this.defaultTaskFormId = data.isNull("defaultTaskFormId") ? null : Integer.valueOf(data.optInt("defaultTaskFormId"));

        } catch (JSONException e) {
            // The error is only logged, so the constructor still returns a partly filled object.
            Utilities.logError(TAG, String.format("ActionButtonsSettings - Error parsing json: %s", e.getMessage()));
        }
    }

    public ActionButtonsSetting getDefaultTitle() {
        return defaultTitle;
    }

    public ActionButtonsSetting getDefaultDescription() {
        return defaultDescription;
    }

    public ActionButtonsSetting getDefaultProjectName() {
        return defaultProjectName;
    }

    public ActionButtonsSetting getDefaultTaskFormStatusName() {
        return defaultTaskFormStatusName;
    }

    public ActionButtonsSetting getDefaultTaskPriority() {
        return defaultTaskPriority;
    }

    public ActionButtonsSetting getDefaultDueDate() {
        return defaultDueDate;
    }

    public ActionButtonsSetting getDefaultRecipientType() {
        return defaultRecipientType;
    }

    public ActionButtonsSetting getDefaultUser() {
        return defaultUser;
    }

    public ActionButtonsSetting getDefaultLocation() {
        return defaultLocation;
    }

    public String getDefaultInputType() {
        return defaultInputType;
    }

    public String getUserInputType() {
        return userInputType;
    }

    public String getDueDateInputType() {
        return dueDateInputType;
    }

    public Integer getDefaultTaskFormId() {
        return defaultTaskFormId;
    }

    /**
     * Each nested setting is copied through its own copy method, and null stays null.
     */
    public ActionButtonsSettings copy() {
        ActionButtonsSettings copy = new ActionButtonsSettings();

        copy.defaultTitle = this.defaultTitle == null ? null : this.defaultTitle.copy();
        copy.defaultDescription = this.defaultDescription == null ? null : this.defaultDescription.copy();
        copy.defaultProjectName = this.defaultProjectName == null ? null : this.defaultProjectName.copy();
        copy.defaultTaskFormStatusName = this.defaultTaskFormStatusName == null ? null : this.defaultTaskFormStatusName.copy();
        copy.defaultTaskPriority = this.defaultTaskPriority == null ? null : this.defaultTaskPriority.copy();
        copy.defaultDueDate = this.defaultDueDate == null ? null : this.defaultDueDate.copy();
        copy.defaultRecipientType = this.defaultRecipientType == null ? null : this.defaultRecipientType.copy();
        copy.defaultUser = this.defaultUser == null ? null : this.defaultUser.copy();
        copy.defaultLocation = this.defaultLocation == null ? null : this.defaultLocation.copy();
        // new String and new Integer create new objects with the same contents; both types are
        // immutable, so reading the copy gives the same values as the original.
        copy.defaultInputType = this.defaultInputType == null ? null : new String(this.defaultInputType);
        copy.userInputType = this.userInputType == null ? null : new String(this.userInputType);
        copy.dueDateInputType = this.dueDateInputType == null ? null : new String(this.dueDateInputType);
        copy.defaultTaskFormId = this.defaultTaskFormId == null ? null : new Integer(this.defaultTaskFormId);

        return copy;
    }
}
