/*
 * Models a form as an entry in a forms list, built either from a JSON object or through setters.
 * The JSON constructor maps server keys onto fields: "id" becomes the form id, "name" the form
 * name and "formThumbnailFileName" the thumbnail. The form definition is never read from JSON and
 * must be supplied through setFormDef. It shares the FormsListItem getters with FormDispatch but
 * keeps a creation time and returns null for the dispatch title.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSimple implements FormsListItem {

    /**
     * Log tag for location parse errors.
     */
    private static final String TAG = "FormSimple";

    private String instanceId;
    private int accountId;
    private int formId;
    private String createdAt;
    private String updatedAt;
    private int version;
    private String formName;
    /**
     * Integer status as sent in the JSON; its values are not interpreted here.
     */
    private int formStatus;
    private Form formDef;
    private String formThumbnail;
    private boolean preview;
    private String displayMask;
    private String dueDate;
    private String formGuid;
    private Location location;
    private Priority priority;
    private String project;
    private String workflowStatus;
    /**
     * 0 when the JSON has no "dispatchId" key.
     */
    private int dispatchId;

    /**
     * Leaves all fields at their Java defaults for setter-based construction.
     */
    public FormSimple() {

    }

    /**
     * The opt getters give 0, "" or false for absent keys, so every string field read here is
     * non-null afterwards. Only location, formDef, and possibly priority can be null.
     */
    public FormSimple(JSONObject jsonObject) {
        this.instanceId = jsonObject.optString("instanceId");
        this.accountId = jsonObject.optInt("accountId");
        // Unlike FormDispatch, the form id here comes from the "id" key, not "formId".
        this.formId = jsonObject.optInt("id");
        this.createdAt = jsonObject.optString("createdAt");
        this.updatedAt = jsonObject.optString("updatedAt");
        this.version = jsonObject.optInt("version");
        this.formName = jsonObject.optString("name");
        this.formStatus = jsonObject.optInt("formStatus");
        this.preview = jsonObject.optBoolean("preview");
        this.formThumbnail = jsonObject.optString("formThumbnailFileName");
        this.displayMask = jsonObject.optString("displayMask");
        this.dueDate = jsonObject.optString("dueDate");
        this.formGuid = jsonObject.optString("formGuid");
        // Priority.get is called even when there is no "priority" key, and then receives "". What
        // priority holds in that case depends on Priority.get.
        this.priority = Priority.get(jsonObject.optString("priority"));
        this.project = jsonObject.optString("project");
        this.workflowStatus = jsonObject.optString("workflowStatus");
        this.dispatchId = jsonObject.optInt("dispatchId");
        // A location that is present but not an object is logged and skipped, leaving location
        // null.
        if(jsonObject.has("location")) {
            try {
                this.location = new Location(jsonObject.getJSONObject("location"));
            } catch (JSONException jsonEx) {
                Utilities.logError(TAG, String.format("FormSimple - Error extracting location: %s", jsonEx.getMessage()));
            }
        }
    }

    public String getInstanceId() {
        return instanceId;
    }
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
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

    public int getFormStatus() {
        return formStatus;
    }
    public void setFormStatus(int formStatus) {
        this.formStatus = formStatus;
    }

    public Form getFormDef() {
        return formDef;
    }
    public void setFormDef(Form formDef) {
        this.formDef = formDef;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }
    public void setFormThumbnail(String formThumbnail) {
        this.formThumbnail = formThumbnail;
    }

    public boolean isPreview() {
        return preview;
    }
    public void setPreview(boolean preview) {
        this.preview = preview;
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

    public String getFormGuid() {
        return formGuid;
    }

    public void setFormGuid(String formGuid) {
        this.formGuid = formGuid;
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
     * Unlike FormDispatch, a creation time read from "createdAt" is kept and returned here.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    /**
     * Always returns null, because this type holds no dispatch title.
     */
    public String getDispatchTitle() {
        return null;
    }

}
