/*
 * Holds one task status built from a JSON object, with its name, color, flags and the user groups
 * and forms attached to it, and lets it travel between Android components as a Parcelable. The
 * JSON constructor reads the scalar fields and then fills the two lists through populateUserGroups
 * and populateForms, which append to the lists created at field declaration. The Parcel
 * constructor reads back the values writeToParcel writes, in the same order. The color getters
 * hide null or empty values behind a fixed fallback.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class handling task status object
 */
public class TaskStatus implements Parcelable {

    /**
     * Fallback returned by getColor and getOriginalColor when the stored value is null or empty.
     */
    public static final String TASK_STATUS_MISSING_COLOR_COLOR = "#555555";

    private int id;
    private String uniqueId;
    private String accountGuid;
    private String name;
    private String color;
    /**
     * Set from the same JSON key as color at construction, so it keeps the loaded value after
     * setColor changes color.
     */
    private String originalColor;
    private boolean global;
    private String updatedAt;
    /**
     * Created empty here so the populate methods can append and the getters return an empty list
     * rather than null when the JSON has no entries; the setter can still replace it with any
     * list, including null.
     */
    private List<UserGroup> userGroups = new ArrayList<>();
    private List<TaskStatusForm> forms = new ArrayList<>();
    private boolean selected;

    /**
     * Reads in the same order writeToParcel writes: int, three strings, string, byte, string,
     * byte; changing one side alone shifts every later value. Any nonzero byte reads back as true.
     */
    protected TaskStatus(Parcel in) {
        id = in.readInt();
        uniqueId = in.readString();
        accountGuid = in.readString();
        name = in.readString();
        color = in.readString();
        global = in.readByte() != 0;
        updatedAt = in.readString();
        selected = in.readByte() != 0;
    }

    /**
     * Used by the Android framework to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<TaskStatus> CREATOR = new Creator<TaskStatus>() {
        @Override
        public TaskStatus createFromParcel(Parcel in) {
            return new TaskStatus(in);
        }

        @Override
        public TaskStatus[] newArray(int size) {
            return new TaskStatus[size];
        }
    };

    /**
     * Constructor for the task status data object
     * @param json json containing task status object to be populated.
     */
    public TaskStatus(JSONObject json) {
        // Extract values from JSON object
        id = json.optInt("id");
        // Missing keys give defaults rather than exceptions: optInt gave 0 above, optString gives
        // an empty string and optBoolean gives false.
        uniqueId = json.optString("uniqueId");
        accountGuid = json.optString("accountGuid");
        name = json.optString("name");
        // Example: a JSON object with no color key, or with an empty one, stores an empty string
        // here, which getColor then turns into the fallback.
        color = json.optString("color");
        originalColor = json.optString("color");
        global = json.optBoolean("isGlobal");
        updatedAt = json.optString("updatedAt");
        selected = json.optBoolean("selected");
        // optJSONArray returns null when the key is missing or does not hold an array; the
        // populate methods accept that null and add nothing.
        JSONArray userGroupsJsonArray = json.optJSONArray("userGroups");
        populateUserGroups(userGroupsJsonArray);
        JSONArray formsJsonArray = json.optJSONArray("forms");
        populateForms(formsJsonArray);
    }

    /**
     * Populates user groups belonging to the task status
     * @param userGroupJsonArray array containing user group json
     */
    private void populateUserGroups(JSONArray userGroupJsonArray) {
        // A null or empty array leaves the list as it is; otherwise each array index, in order,
        // becomes one UserGroup appended to the existing list.
        if ((userGroupJsonArray != null) && (userGroupJsonArray.length() > 0)) {
            for (int i = 0; i < userGroupJsonArray.length(); i++) {
                JSONObject jsonObject = userGroupJsonArray.optJSONObject(i);
                UserGroup userGroup = new UserGroup(jsonObject);
                this.userGroups.add(userGroup);
            }
        }
    }

    /**
     * Populates forms belonging to the task status
     * @param formJsonArray array containing form json
     */
    private void populateForms(JSONArray formJsonArray) {
        // Same pattern as populateUserGroups: one TaskStatusForm per array index, appended in
        // array order.
        if ((formJsonArray != null) && (formJsonArray.length() > 0)) {
            for (int i = 0; i < formJsonArray.length(); i++) {
                JSONObject jsonObject = formJsonArray.optJSONObject(i);
                TaskStatusForm form = new TaskStatusForm(jsonObject);
                this.forms.add(form);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        // Treats null and empty alike as missing; for example, after setColor("") this returns the
        // fallback instead of the empty string.
        if ((this.color != null) && (!this.color.isEmpty())) {
            return this.color;
        }
        return TASK_STATUS_MISSING_COLOR_COLOR;
    }

    public String getOriginalColor() {
        if ((this.originalColor != null) && (!this.originalColor.isEmpty())) {
            return this.originalColor;
        }
        return TASK_STATUS_MISSING_COLOR_COLOR;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setOriginalColor(String originalColor) {
        this.originalColor = originalColor;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }

    public List<TaskStatusForm> getForms() {
        return forms;
    }

    public void setForms(List<TaskStatusForm> forms) {
        this.forms = forms;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Zero, because no special objects such as file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor; booleans are stored as a 1 or 0 byte.
        dest.writeInt(id);
        dest.writeString(uniqueId);
        dest.writeString(accountGuid);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeByte((byte) (global ? 1 : 0));
        dest.writeString(updatedAt);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
