package com.sydadex.fastfield.fieldmodels;

import android.view.View;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single summary item, which consists of a single trigger Field and its included Fields.
 */
public class SummaryItem {

    // Data.
    private String triggerFieldKey;
    private String triggerFieldName;
    private FieldType triggerFieldType;
    private Object triggerFieldValue;
    private String containingSubFormFieldKey; // The field key of the *parent* if this SummaryItem's Field is contained within a SubForm, otherwise null or empty
    private int subFormInstanceNumber;
    private String    appended; // The repeating section appended value if this summary item lives in a repeating section
    private String    containingSubFormSectionAppended; // The repeating section appended value if my containing subform is within a repeating section
	 private List<SummaryIncludeItem> includeItems;

    // non-persisted data model references
    private View fieldValueView; // The View reference for this SummaryItem
    
    // Methods.
    public JSONObject toSubmissionJSON() throws JSONException {

        // Add the trigger Field key.
			JSONObject jsObj = new JSONObject().put("triggerFieldKey", triggerFieldKey);
        
        // Create the JSONArray to hold our summary Field keys.
			if (includeItems != null && !includeItems.isEmpty()) {
	        	// Include keys are sent in list order, and a null or empty list omits
	        	// includeFieldKeys entirely.
	        	JSONArray theArray = new JSONArray();
				for(SummaryIncludeItem item : includeItems) {
					theArray.put(item.getFieldKey());
				}

				jsObj.put("includeFieldKeys", theArray);
			}

			if (!Utilities.stringIsBlank(appended)) {
	     		jsObj.put("appended", appended);
	     	}

		// The instance number is sent only for items inside a SubForm. Name, type, value and the
		// containing keys themselves are never part of the submission.
		if ( !Utilities.stringIsBlank(containingSubFormFieldKey)) {
			jsObj.put( "subFormInstanceNumber", this.subFormInstanceNumber);
		}

        return jsObj;
    }
    
    // Accessors.
	public String getTriggerFieldKey() {
		return triggerFieldKey;
	}
	public void setTriggerFieldKey(String triggerFieldKey) {
		this.triggerFieldKey = triggerFieldKey;
	}

	public List<SummaryIncludeItem> getIncludeItems() { return includeItems; }
	/**
	 * Keeps the given list itself, so later adds through this item change the caller's list.
	 */
	public void setIncludeItems(List<SummaryIncludeItem> items) {this.includeItems = items; }
	/**
	 * The list is created lazily, so getIncludeItems returns null until the first add or set.
	 */
	public void addIncludeItem(SummaryIncludeItem item) {
		if (includeItems != null) {
			includeItems.add(item);
		} else {
			includeItems = new ArrayList<SummaryIncludeItem>();
			includeItems.add(item);
		}
	}
	public void addIncludeItem(Field field) {
		addIncludeItem(new SummaryIncludeItem(field));
	}

	public String getContainingSubFormFieldKey() {
		return containingSubFormFieldKey;
	}
	public void setContainingSubFormFieldKey(String containingSubFormFieldKey) {
		this.containingSubFormFieldKey = containingSubFormFieldKey;
	}

	public String getTriggerFieldName() {
		return triggerFieldName;
	}
	public void setTriggerFieldName(String triggerFieldName) {
		this.triggerFieldName = triggerFieldName;
	}

	public Object getTriggerFieldValue() {
		return triggerFieldValue;
	}

	public void setTriggerFieldValue(Object triggerFieldValue) {
		this.triggerFieldValue = triggerFieldValue;
	}

	public View getFieldValueView() {
		return fieldValueView;
	}

	public void setFieldValueView(View fieldValueView) {
		this.fieldValueView = fieldValueView;
	}

	public FieldType getTriggerFieldType() {
		return triggerFieldType;
	}

	public void setTriggerFieldType(FieldType triggerFieldType) {
		this.triggerFieldType = triggerFieldType;
	}

	public boolean isContainedInSubForm() {
		// Null and empty keys both mean the item is not inside a SubForm.
		return (containingSubFormFieldKey != null && containingSubFormFieldKey.length() > 0);
	}

	public int getSubFormInstanceNumber() {
		return subFormInstanceNumber;
	}

	public void setSubFormInstanceNumber(int subFormInstanceNumber) {
		this.subFormInstanceNumber = subFormInstanceNumber;
	}

	public String getAppended() {
		return appended;
	}

	public void setAppended(String appended) {
		this.appended = appended;
	}

	public String getContainingSubFormSectionAppended() {
		return containingSubFormSectionAppended;
	}

	public void setContainingSubFormSectionAppended(String containingSubFormSectionAppended) {
		this.containingSubFormSectionAppended = containingSubFormSectionAppended;
	}
	
}
