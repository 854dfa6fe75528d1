/*
 * Models one task that is built from a JSON object, edited through setters, written back to JSON
 * by toJson and passed between Android components as a Parcel. The JSON constructor stores an
 * empty string for most missing keys, and toJson drops blank values, so a round trip turns both
 * absent and empty fields into absent keys. Coordinates are nullable Doubles that can hold NaN
 * after JSON parsing, and the coordinate getters, which toJson uses, report NaN as null. Attached
 * form field keys go into a list created on the first addAttachedFormFieldKey call.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Parcelable {

   public static final String PRIORITY_HIGH = "High";
   public static final String PRIORITY_MEDIUM = "Medium";
   public static final String PRIORITY_LOW = "Low";
   public static final String PRIORITY_NA = "N/A";

   private String id;
   private List<String> attachedFormFields;
   private String assignedTo;
   private String workFlowStatusColor;
   private String dueDate;
   private String description;
   /**
    * Boxed so the default constructor and the Parcel form can leave it null. getFormId unboxes it,
    * so it must be set before that getter is called.
    */
   private Integer formId;
   private String locationAddress;
   private String title;
   /**
    * Null when no coordinate is known. After JSON parsing it can also be NaN, because optDouble
    * returns NaN for a value it cannot read as a number.
    */
   private Double locationLat;
   private Double locationLng;
   private String workflowStatus;
   private String project;
   private String triggerFieldKey;
   private String triggerSubFormKey;
   private String triggerSubFormInstanceGuid;
   private String priority;

   public Task() {
   }

   /**
    * Missing string keys become "" through optString, and a missing formId becomes 0 through
    * optInt, so none of these fields is left null here.
    */
   public Task(JSONObject json) {
      this.id = json.optString("id");
      this.assignedTo = json.optString("assignedTo");
      this.workFlowStatusColor = json.optString("workFlowStatusColor");
      this.dueDate = json.optString("dueDate");
      this.locationAddress = json.optString("locationAddress");
      this.formId = json.optInt("formId");
      this.title = json.optString("title");
      this.workflowStatus = json.optString("workflowStatus");
      this.project = json.optString("project");
      this.triggerFieldKey = json.optString("triggerFieldKey");
      this.description = json.optString("description");
      this.priority = json.optString("priority");
      // Coordinates are kept only as a pair. If either key is missing, both fields stay null. For
      // example, "locationLat": "abc" with "locationLng": 2.0 stores NaN and 2.0, and
      // getLocationLat then returns null.
      if (json.has("locationLat") && json.has("locationLng")) {
         this.locationLat = json.optDouble("locationLat");
         this.locationLng = json.optDouble("locationLng");
      }
      // Unlike the fields above, these two stay null rather than "" when their key is absent.
      if (json.has("triggerSubFormKey")) {
         this.triggerSubFormKey = json.optString("triggerSubFormKey");
      }
      if (json.has("triggerSubFormInstanceGuid")) {
         this.triggerSubFormInstanceGuid = json.optString("triggerSubFormInstanceGuid");
      }
      // Each entry goes through addAttachedFormFieldKey, which drops entries that
      // Utilities.stringIsBlank rejects and trims the rest. For example, " key1 " is stored as
      // "key1".
      if (json.optJSONArray("attachedFormFields") != null) {
         JSONArray attachedFieldsJSON = json.optJSONArray("attachedFormFields");
         String fieldKeyName;
         for (int i = 0; i < attachedFieldsJSON.length(); i++) {
            fieldKeyName = attachedFieldsJSON.optString(i);
            if (fieldKeyName != null) {
               addAttachedFormFieldKey(fieldKeyName);
            }
         }
      }
   }

   /**
    * Convert Task object to JSON. Blank values are written as null.
    */
   public JSONObject toJson() throws JSONException {
      // Stays null when no keys were ever added. In that case the attachedFormFields key is left
      // out of the output.
      JSONArray attachedFormFieldsJson = null;
      if (attachedFormFields != null) {
         attachedFormFieldsJson = new JSONArray();
         for (String itemStr : attachedFormFields) {
            attachedFormFieldsJson.put(itemStr);
         }
      }
      // Putting null removes a key, so blank fields, a null formId and null coordinates are left
      // out of the output. id and title are written as they are. Coordinates come from the getters,
      // so a NaN left by the JSON constructor is left out as null.
      return new JSONObject()
         .put("id", this.id)
         .put("assignedTo", (Utilities.stringIsBlank(assignedTo) ? null : assignedTo))
         .put("workFlowStatusColor", (Utilities.stringIsBlank(workFlowStatusColor) ? null : workFlowStatusColor))
         .put("dueDate", (Utilities.stringIsBlank(dueDate) ? null : dueDate))
         .put("locationAddress", (Utilities.stringIsBlank(locationAddress) ? null : locationAddress))
         .put("formId", this.formId)
         .put("title", this.title)
         .put("locationLat", getLocationLat())
         .put("locationLng", getLocationLng())
         .put("workflowStatus", (Utilities.stringIsBlank(workflowStatus) ? null : workflowStatus))
         .put("project", (Utilities.stringIsBlank(project) ? null : project))
         .put("triggerFieldKey", (Utilities.stringIsBlank(triggerFieldKey) ? null : triggerFieldKey))
         .put("triggerSubFormKey", (Utilities.stringIsBlank(triggerSubFormKey) ? null : triggerSubFormKey))
         .put("triggerSubFormInstanceGuid", (Utilities.stringIsBlank(triggerSubFormInstanceGuid) ? null : triggerSubFormInstanceGuid))
         .put("description", (Utilities.stringIsBlank(description) ? null : description))
         .put("priority", (Utilities.stringIsBlank(priority) ? null : priority))
         .put("attachedFormFields", (Utilities.stringOrListIsEmpty(attachedFormFieldsJson) ? null : attachedFormFieldsJson));
   }

   public String getWorkFlowStatusColor() {
      return workFlowStatusColor;
   }

   public void setWorkFlowStatusColor(String workFlowStatusColor) {
      this.workFlowStatusColor = workFlowStatusColor;
   }

   public String getDueDate() {
      return dueDate;
   }

   public void setDueDate(String dueDate) {
      this.dueDate = dueDate;
   }

   public String getLocationAddress() {
      return locationAddress;
   }

   public void setLocationAddress(String locationAddress) {
      this.locationAddress = locationAddress;
   }

   /**
    * Unboxes formId. A Task from the JSON constructor always has a value here (0 if the key was
    * missing).
    */
   public int getFormId() {
      return formId;
   }

   public void setFormId(int formId) {
      this.formId = formId;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Turns a NaN left by JSON parsing into null, so callers only ever see a real number or null.
    */
   public Double getLocationLat() {
      return ((locationLat != null && Double.isNaN(locationLat)) ? null : locationLat);
   }

   public void setLocationLat(Double locationLat) {
      this.locationLat = locationLat;
   }

   /**
    * Same NaN-to-null rule as getLocationLat.
    */
   public Double getLocationLng() {
      return ((locationLng != null && Double.isNaN(locationLng)) ? null : locationLng);
   }

   public void setLocationLng(Double locationLng) {
      this.locationLng = locationLng;
   }

   public String getWorkflowStatus() {
      return workflowStatus;
   }

   public void setWorkflowStatus(String workflowStatus) {
      this.workflowStatus = workflowStatus;
   }

   public String getProject() {
      return project;
   }

   public void setProject(String project) {
      this.project = project;
   }

   public String getTriggerFieldKey() {
      return triggerFieldKey;
   }

   public void setTriggerFieldKey(String triggerFieldKey) {
      this.triggerFieldKey = triggerFieldKey;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getPriority() {
      return priority;
   }

   /**
    * Priority.get maps the stored string to a Priority. If the stored string is null or has no
    * match, the result is the localized not-applicable string taken from the GlobalState instance.
    */
   public String getPriorityLocalized() {
      String notApplicable = GlobalState.getInstance().getString(R.string.na);
      if (priority != null) {
         Priority priorityInfo = Priority.get(priority);
         if (priorityInfo != null) {
            return priorityInfo.priorityNameLocalized();
         }
      }
      return notApplicable;
   }

   public void setPriority(String priority) {
      this.priority = priority;
   }

   /**
    * Returns the stored list itself, which is null until a key is added or a list is set.
    */
   public List<String> getAttachedFormFields() {
      return attachedFormFields;
   }

   public void setAttachedFormFields(List<String> attachedFormFields) {
      this.attachedFormFields = attachedFormFields;
   }

   public String getTriggerSubFormKey() {
      return triggerSubFormKey;
   }

   public void setTriggerSubFormKey(String triggerSubFormKey) {
      this.triggerSubFormKey = triggerSubFormKey;
   }

   /**
    * Creates the list on first use, so attachedFormFields stays null for a task with no keys.
    * Duplicate keys are not filtered and are added again.
    */
   public void addAttachedFormFieldKey(String attachedFormFieldKey) {
      if (!Utilities.stringIsBlank(attachedFormFieldKey)) {
         if (attachedFormFields == null) {
            attachedFormFields = new ArrayList<>();
         }
         attachedFormFields.add(attachedFormFieldKey.trim());
      }
   }

   public String getAssignedTo() {
      return assignedTo;
   }

   public void setAssignedTo(String assignedTo) {
      this.assignedTo = assignedTo;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getTriggerSubFormInstanceGuid() {
      return triggerSubFormInstanceGuid;
   }

   public void setTriggerSubFormInstanceGuid(String triggerSubFormInstanceGuid) {
      this.triggerSubFormInstanceGuid = triggerSubFormInstanceGuid;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Fields are written in a fixed order that the Parcel constructor reads back exactly. Each
    * nullable number is preceded by a presence byte. For example, formId 5 writes byte 1 then int
    * 5, and a null formId writes only byte 0.
    */
   @Override
   public void writeToParcel(Parcel parcel, int i) {
      parcel.writeString(this.id);
      // A null list is recorded as null, so createStringArrayList gives null back on the reading
      // side.
      parcel.writeStringList(this.attachedFormFields);
      parcel.writeString(this.assignedTo);
      parcel.writeString(this.dueDate);
      parcel.writeString(this.description);
      if (this.formId == null) {
         parcel.writeByte((byte) 0);
      } else {
         parcel.writeByte((byte) 1);
         parcel.writeInt(this.formId);
      }
      parcel.writeString(this.locationAddress);
      // The raw field is written, not the getter, so a NaN latitude crosses the Parcel unchanged.
      if (this.locationLat == null) {
         parcel.writeByte((byte) 0);
      } else {
         parcel.writeByte((byte) 1);
         parcel.writeDouble(this.locationLat);
      }
      if (this.locationLng == null) {
         parcel.writeByte((byte) 0);
      } else {
         parcel.writeByte((byte) 1);
         parcel.writeDouble(this.locationLng);
      }
      parcel.writeString(this.priority);
      parcel.writeString(this.project);
      parcel.writeString(this.title);
      parcel.writeString(this.triggerFieldKey);
      parcel.writeString(this.triggerSubFormKey);
      parcel.writeString(this.triggerSubFormInstanceGuid);
      parcel.writeString(this.workflowStatus);
      parcel.writeString(this.workFlowStatusColor);
   }

   /**
    * Reads in the same order as writeToParcel. A presence byte of 0 means no value follows, and
    * the field is set to null.
    */
   protected Task(Parcel in) {
      this.id = in.readString();
      this.attachedFormFields = in.createStringArrayList();
      this.assignedTo = in.readString();
      this.dueDate = in.readString();
      this.description = in.readString();
      if (in.readByte() == 0) {
         this.formId = null;
      } else {
         this.formId = in.readInt();
      }
      this.locationAddress = in.readString();
      if (in.readByte() == 0) {
         this.locationLat = null;
      } else {
         this.locationLat = in.readDouble();
      }
      if (in.readByte() == 0) {
         this.locationLng = null;
      } else {
         this.locationLng = in.readDouble();
      }
      this.priority = in.readString();
      this.project = in.readString();
      this.title = in.readString();
      this.triggerFieldKey = in.readString();
      this.triggerSubFormKey = in.readString();
      this.triggerSubFormInstanceGuid = in.readString();
      this.workflowStatus = in.readString();
      this.workFlowStatusColor = in.readString();
   }

   /**
    * Android uses this factory to rebuild a Task, or an array of them, from a Parcel.
    */
   public static final Creator<Task> CREATOR = new Creator<Task>() {
      @Override
      public Task createFromParcel(Parcel source) {
         return new Task(source);
      }

      @Override
      public Task[] newArray(int size) {
        return new Task[size];
      }
   };
}
