/*
 * Models a dispatch as a forms list item, carrying a form's id and name along with a title,
 * message, due date, priority, location, project and attachments. The JSON constructor maps the
 * server's keys onto fields, for example "id" to the dispatch id and "name" to the title. The form
 * definition, thumbnail file name and attachments are never read from JSON and are left for
 * callers to fill through setters. As a FormsListItem it answers getCreatedAt with null, since no
 * creation time is kept.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDispatch implements FormsListItem {

    /**
     * Log tag used when the location object cannot be parsed.
     */
    private static final String TAG = "FormDispatch";

    private int accountId;
    private int formId;
    private String updatedAt;
    private int version;
    private String formName;
    /**
     * Never read from JSON; set only through setFormDef.
     */
    private Form formDef;
    private String formThumbnailFileName;
    private int dispatchId;
    private String dispatchMessage;
    private String referenceId;
    private String displayMask;
    private String dueDate;
    private Location location;
    private Priority priority;
    private String project;
    private String dispatchTitle;
    /**
     * Null until setDispatchAttachments or addDispatchAttachment supplies a list.
     */
    private List<DispatchAttachment> dispatchAttachments;
    private boolean isGroupDispatch;
    private String userGroupUniqueId;
    private String workflowStatus;

    /**
     * Leaves every field at its Java default, for callers that fill the object through setters.
     */
    public FormDispatch() {

    }

    /**
     * The opt getters return 0, "" or false for absent keys, so every string field read here is
     * non-null afterwards. Location and priority can still be null, as can the fields not read
     * from JSON.
     */
    public FormDispatch(JSONObject jsonObject) {
        this.accountId = jsonObject.optInt("accountId");
        this.formId = jsonObject.optInt("formId");
        this.updatedAt = jsonObject.optString("updatedAt");
        this.version = jsonObject.optInt("version");
        this.formName = jsonObject.optString("formName");
        // The server's "id" is the dispatch id, while "formId" identifies the form. "message" and
        // "name" supply the message and the title.
        this.dispatchId = jsonObject.optInt("id");
        this.referenceId = jsonObject.optString("referenceId");
        this.dispatchMessage = jsonObject.optString("message");
        this.dispatchTitle = jsonObject.optString("name");
        this.displayMask = jsonObject.optString("displayMask");
        this.dueDate = jsonObject.optString("dueDate");

        // A location that is present but not an object is logged and skipped, leaving location
        // null instead of failing the whole dispatch.
        if(jsonObject.has("location")) {
            try {
                this.location = new Location(jsonObject.getJSONObject("location"));
            } catch (JSONException jsonEx) {
                Utilities.logError(TAG, String.format("FormDispatch Error parsing location: %s", jsonEx.getMessage()));
            }
        }

        // Priority stays null when the key is absent; otherwise Priority.get maps the string.
        if(jsonObject.has("priority")) this.priority = Priority.get(jsonObject.optString("priority"));
        this.project = jsonObject.optString("project");
        this.workflowStatus = jsonObject.optString("workflowStatus");

        this.isGroupDispatch = jsonObject.optBoolean("isGroupDispatch");
        this.userGroupUniqueId = jsonObject.optString("userGroupUniqueId");
    }

    /**
     * Returns the int account id widened to double.
     */
    public double getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
    
    public int getFormId() {
        return formId;
    }
    
    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }

    public String getFormName() {
        return formName;
    }
    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Form getFormDef() {
        return formDef;
    }
    public void setFormDef(Form formDef) {
        this.formDef = formDef;
    }

    public int getDispatchId() {
        return dispatchId;
    }
    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getDisplayMask() {
        return displayMask;
    }
    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    public String getDueDate() {
        return this.dueDate;
    }
    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public Location getLocation() {
        return this.location;
    }
    public void setLocation(Location location) {
        this.location = location;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public String getProject() {
        return this.project;
    }
    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Always returns null, because this type stores no creation time.
     */
    public String getCreatedAt() {
        return null;
    }
    public String getFormThumbnailFileName() {
        return formThumbnailFileName;
    }
    public void setFormThumbnailFileName(String formThumbnailFileName) {
        this.formThumbnailFileName = formThumbnailFileName;
    }

    public String getDispatchTitle() {
        return dispatchTitle;
    }

    public void setDispatchTitle(String dispatchTitle) {
        this.dispatchTitle = dispatchTitle;
    }

    public List<DispatchAttachment> getDispatchAttachments() {
        return dispatchAttachments;
    }

    public void setDispatchAttachments(List<DispatchAttachment> dispatchAttachments) {
        this.dispatchAttachments = dispatchAttachments;
    }

    /**
     * Creates the list on first use, so attachments can be added without calling
     * setDispatchAttachments first. A list supplied earlier through the setter is appended to
     * directly.
     */
    public void addDispatchAttachment(DispatchAttachment attachment) {
        if(dispatchAttachments == null) dispatchAttachments = new ArrayList<>();
        dispatchAttachments.add(attachment);
    }

    public boolean isGroupDispatch() {
        return isGroupDispatch;
    }

    public void setGroupDispatch(boolean groupDispatch) {
        isGroupDispatch = groupDispatch;
    }

    public String getUserGroupUniqueId() {
        return userGroupUniqueId;
    }

    public void setUserGroupUniqueId(String userGroupUniqueId) {
        this.userGroupUniqueId = userGroupUniqueId;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }
}
