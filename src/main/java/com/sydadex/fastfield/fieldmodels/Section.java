/*
 * Models one form section: a list of fields plus header, key, visibility and repeat settings,
 * built either empty or from a JSON object. JSON parsing drops variable fields that carry a filter
 * key, skips malformed fields, then reads section properties and per-field metadata keyed by field
 * key. Repeatable sections produce numbered copies through copySection, which suffixes keys with
 * an underscore and the counter. The original keeps those copies and their keys in two parallel
 * lists via addChild, while each copy points back through parent. Helpers also add variable and
 * form-rule fields and recolor rendered field views.
 */
package com.sydadex.fastfield.fieldmodels;

import android.util.Log;
import android.view.View;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.utility.AlertColor;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Section {

    private static final String TAG = "Section";

    public static final int MAX_SECTION_FIELDS = 6;
    public static final int TOO_MANY = 1000;
    public static final int UNLIMITED = 100;

    private ArrayList<Field> field;
    private String sectionDescription;
    private String sectionHeader;
    private String sectionKey;
    /**
     * Transient, like parent and repeatingSections, so serializers that honour the modifier leave
     * it out; copySection sets it to the source section's key.
     */
    private transient String parentSectionKey;
    private Boolean isRepeatable = false;
    private Boolean includeHiddenData;
    /**
     * Keys of the sections in repeatingSections, kept at the same indexes by addChild; null until
     * the first child is added.
     */
    private ArrayList<String> subSectionKeys;
    /**
     * Number that copySection uses to suffix copies and number their headers; callers advance it
     * with incrementSectionCount.
     */
    private int sectionCounter = 0;
    /**
     * Defaults to UNLIMITED only for sections built with the no-arg constructor; sharedJson
     * overwrites it with optInt, which gives 0 when the key is absent.
     */
    private int maxSections = UNLIMITED;
    /**
     * Suffix such as "_2" that copySection adds to a copy's key; fieldInSection appends it to the
     * name it looks for.
     */
    private String appended = "";
    private Boolean parentCopy = false;
    private boolean hidden;
    /**
     * Per-field metadata keyed by field key, created lazily by addFieldMetadata, so it stays null
     * when nothing is added.
     */
    private Map<String, FieldMetaData> fieldsMetaData;

    /**
     * The no-arg constructor assigns a random UUID; sharedJson keeps the JSON's guid when present
     * and otherwise makes a new one.
     */
    private String guid;

    private transient ArrayList<Section> repeatingSections; //Section is not repeatable but repeatingSections will hold repeated versions of this top level Section
    private transient Section parent;

    /**
     * Starts with an empty field list and a fresh guid; every other property keeps its declared
     * default.
     */
    public Section(){
        field = new ArrayList<>();
        guid = UUID.randomUUID().toString();
    }
    /**
     * sharedJson catches its own errors, so a bad object yields a partly filled section rather
     * than an exception.
     */
    public Section(JSONObject json) {
        try {
           sharedJson(json);
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG,"Section, Error parsing JSON ");
        }
    }

    /**
     * Same parsing as the one-argument constructor, then links the given parent section.
     */
    public Section(JSONObject json, Section p) {
        sharedJson(json);
        parent = p;
    }

    /**
     * Fills the section in order: field list, scalar properties, guid, metadata. An exception
     * after the field list leaves the later properties at their defaults, because the outer catch
     * only logs.
     */
    private void sharedJson(JSONObject json) {
        try {

            // Created before parsing so the list exists even when the JSON has no field array.
            field = new ArrayList<>();
            JSONArray fa = json.optJSONArray("field");
            if (fa != null) {
                int len = fa.length();
                for (int i = 0; i < len; i++) {
                    JSONObject fo = fa.optJSONObject(i);
                    if (fo != null) {
                        try {
                            Field field1 = new Field(fo);
                            // The condition reduces to: a VARIABLE field whose filter key is not
                            // blank is logged and dropped, while VARIABLE fields with a blank
                            // filter key and all other types are kept. Fields added by
                            // setVariableField or setFormRuleField carry the filter key "Variable"
                            // or "FormRule", so they would be dropped if read back this way.
                            if(field1.getFieldType().equals(FieldType.VARIABLE) &&
                                    (!field1.getFieldType().equals(FieldType.VARIABLE) ||
                                     !com.sydadex.fastfield.utility.Utilities.stringIsBlank(field1.getFieldFilterKey())))
                                Log.i(TAG, String.format("sharedJson() - Not adding Variable from Form : %s", field1.getFieldKey()));
                            else
                                field.add(field1);

                        } catch (Exception ex) {
                            // malformed field. Continue building form without this piece
                            Utilities.logException(ex, "Error creating field. Continuing with remaining fields.");
                            Utilities.logError(TAG, String.format("sharedJson(), Error creating field from JSON: %s\nContinuing with remaining fields.", ex.getMessage()));
                        }
                    }
                }
            }
            // The opt getters give "", false or 0 for missing keys, so maxSections becomes 0
            // rather than UNLIMITED when absent.
            sectionDescription = json.optString("sectionDescription");
            sectionHeader = json.optString("sectionHeader");
            sectionKey = json.optString("sectionKey");
            isRepeatable = json.optBoolean("isRepeatable");
            includeHiddenData = json.optBoolean("includeHiddenData");
            sectionCounter = json.optInt("sectionCounter");
            maxSections = json.optInt("maxSections");
            appended = json.optString("appended");
            hidden = json.optBoolean("hidden");

            // Generate a new guid when the JSON has none
            if (json.has("guid")) {
                guid = json.optString("guid");
            } else {
                guid = UUID.randomUUID().toString();
            }

            // Each metadata entry must be a JSON object; a value of another type makes the cast
            // throw, which ends metadata reading at that entry through the outer catch.
            if(json.has("fieldsMetaData")){
                JSONObject meta = json.optJSONObject("fieldsMetaData");
                if (meta != null) {

                    Iterator<String> fieldKeys = meta.keys();
                    while(fieldKeys.hasNext()) {
                        String key = fieldKeys.next();
                        FieldMetaData fieldMetaData = new FieldMetaData((JSONObject)meta.get(key));
                        addFieldMetadata(key, fieldMetaData);
                    }
                }
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "Section - sharedJson(), Error parsing JSON ");
        }
    }

    /**
     * Compares field keys exactly against the given name plus this section's suffix; for example
     * "temp" on a copy with appended "_2" matches only "temp_2". Returns false when the field list
     * is null or has no match.
     */
    public boolean fieldInSection(String FieldName) {
        boolean fieldInSection = false;
        if (this.getField() != null) {
            for (Field field : this.getField()) {
                if (field.getFieldKey().equals(FieldName+this.getAppended())) {
                    fieldInSection = true;
                    break;
                }
            }
        }
        return fieldInSection;
    }

    //region Accessors
    public void addField(Field f) {
        field.add(f);
    }
    public ArrayList<Field> getField() {
        return field;
    }
    /**
     * Returns the stored list itself when it holds no VARIABLE fields, otherwise a new list
     * without them; changes to the result reach the section only in the first case.
     */
    public ArrayList<Field> getVisualFields() {
        boolean containsVariables = false;
        for(Field f: field){
            if(f.getFieldType().equals(FieldType.VARIABLE)){
                containsVariables = true;
                break;
            }
        }
        if(containsVariables) {
            ArrayList<Field> visualFields = new ArrayList<>();
            for (Field f : field) {
                if (!f.getFieldType().equals(FieldType.VARIABLE))
                    visualFields.add(f);
            }
            return visualFields;
        }

        return field;
    }

    public void setField(ArrayList<Field> field) {
        this.field = field;
    }

    public String getSectionDescription() {
        return sectionDescription;
    }

    public void setSectionDescription(String sectionDescription) {
        this.sectionDescription = sectionDescription;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    /**
     * Applies the alert colors to each non-null field, then re-renders it through its view; every
     * field key must map in fieldViews to a view that implements FieldRefreshListener.
     */
    public void setColor(AlertColor a, LinkedHashMap<String, View> fieldViews) {
        for (Field field : field) {
            if (field != null){
                field.setBgColor(a.getBgColor());
                field.setFontColor(a.getFontColor());
                FieldRefreshListener fieldRefreshListener = (FieldRefreshListener) fieldViews.get(field.getFieldKey());
                fieldRefreshListener.render(field);
            }

        }
    }

    /**
     * A null flag reads as false.
     */
    public Boolean isRepeatable() {
        return this.isRepeatable != null ? isRepeatable.booleanValue() : false;
    }

    public void setRepeatable(Boolean repeatable) {
        this.isRepeatable = repeatable;
    }

    /**
     * A null flag reads as false.
     */
    public Boolean includeHiddenData() {
        return this.includeHiddenData != null ? includeHiddenData.booleanValue() : false;
    }

    public void setIncludeHiddenData(Boolean includeHiddenData) {
        this.includeHiddenData = includeHiddenData;
    }

    public String getParentSectionKey() {
        return parentSectionKey;
    }

    public void setParentSectionKey(String parentSectionKey) {
        this.parentSectionKey = parentSectionKey;
    }

    public void incrementSectionCount() {sectionCounter++;}

    /**
     * Builds the next repeated instance of s from its current sectionCounter without changing s or
     * adding the copy to it. Fields keyed CURRENT_USER_VAR or stage_var in any case are left out;
     * the rest are renamed by Field.copyAndRenameField. Example: key "insp", header "Items",
     * description "Checks" and counter 2 give appended "_2", key "insp_2", header "Items (3)"
     * (one-based) and description "Checks(2)"; a blank description becomes null.
     */
    public static Section copySection(Section s, boolean setForNewContainer, boolean isParentCopy){
        Section newSection = new Section();
        newSection.setParentCopy(isParentCopy);
        newSection.setField(new ArrayList<Field>());
        for(Field f : s.getField()) {
            if (f != null && (!f.getFieldKey().equalsIgnoreCase("CURRENT_USER_VAR")) && (!f.getFieldKey().equalsIgnoreCase("stage_var")))
                newSection.getField().add(Field.copyAndRenameField(f, s.sectionCounter, s.field, setForNewContainer));
        }
        newSection.sectionDescription = Utilities.stringIsBlank(s.sectionDescription) ? null : String.format("%s(%s)", s.sectionDescription, s.sectionCounter );
        newSection.appended = '_' + "" + s.sectionCounter;
        newSection.sectionCounter = s.sectionCounter;
        newSection.sectionHeader = String.format("%s (%s)", s.sectionHeader, s.sectionCounter + 1);
        newSection.sectionKey = s.sectionKey + newSection.appended;
        newSection.parentSectionKey = s.sectionKey;
        newSection.isRepeatable = s.isRepeatable;
        newSection.parent = s;

        return newSection;
    }

    /**
     * Appends the child and its key to the two lists, so index i of repeatingSections matches
     * index i of subSectionKeys.
     */
    public void addChild(Section s){
        if(repeatingSections == null)
            repeatingSections = new ArrayList<Section>();
        repeatingSections.add(s);
        if(subSectionKeys == null)
            subSectionKeys = new ArrayList<String>();
        subSectionKeys.add(s.getSectionKey());
    }

    /**
     * Inserts at position in both lists; position must lie between 0 and the current size or the
     * list throws.
     */
    public void addChild(Section s, int position){
        if(repeatingSections == null)
            repeatingSections = new ArrayList<Section>();
        repeatingSections.add(position,s);
        if(subSectionKeys == null)
            subSectionKeys = new ArrayList<String>();
        subSectionKeys.add(position,s.getSectionKey());
    }

    public ArrayList<Section> getRepeatingSections() {
        return repeatingSections;
    }

    public void setRepeatingSections(ArrayList<Section> repeatingSections) {
        this.repeatingSections = repeatingSections;
    }

    public Section getParent() {
        return parent;
    }

    public void setParent(Section parent) {
        this.parent = parent;
    }

    /**
     * Returns the zero-based index of the child whose key matches ignoring case; a section that is
     * not repeatable, has no children or has no match returns 0, the same as the first child.
     */
    public int getPosition(String sectionKey) {
        int pos = 0;
        if(isRepeatable && getRepeatingSections() != null){
            for(Section s : getRepeatingSections()){
                if(s.getSectionKey().equalsIgnoreCase(sectionKey))
                    return pos;
                else
                    pos++;
            }
        }
        return 0;
    }

    public int getSectionCounter() {
        return sectionCounter;
    }

    public void setSectionCounter(int sectionCounter) {
        this.sectionCounter = sectionCounter;
    }
    public int getMaxSections() {
        return maxSections;
    }

    public void setMaxSections(int maxSections) {
        this.maxSections = maxSections;
    }

    /**
     * Null is read as an empty suffix so callers can concatenate it directly.
     */
    public String getAppended(){
        return appended == null ? "" : appended;
    }

    public void setAppended(String appended) {
        this.appended = appended;
    }

    public ArrayList<String> getSubSectionKeys() {
        return subSectionKeys;
    }

    public void setSubSectionKeys(ArrayList<String> subSectionKeys) {
        this.subSectionKeys = subSectionKeys;
    }

    /**
     * Adds a VARIABLE field named and keyed formFieldName, marked with filter key "FormRule" and
     * starting at false.
     */
    public void setFormRuleField(String formFieldName){
        Field f = new Field();
        f.setFieldKey(formFieldName);
        f.setFieldName(formFieldName);
        f.setFieldType(FieldType.VARIABLE);
        f.setFieldFilterKey("FormRule");
        f.setValue(false);
        addField(f);
    }

    /**
     * Adds a VARIABLE field whose filter key column records the data type; unknown types fall back
     * to "TEXT" and are logged.
     */
    public void setVariableField(String formFieldName, String variableType){
        Field f = new Field();
        f.setFieldKey(formFieldName);
        f.setFieldName(formFieldName);
        f.setFieldType(FieldType.VARIABLE);
        f.setFieldFilterKey("Variable");

        switch (variableType){
            case "alphanumeric":
                f.setFilterKeyColumn("TEXT");
                break;
            case "numeric":
                f.setFilterKeyColumn("SingleLineEntryNumeric");
                break;
            case "boolean":
                f.setFilterKeyColumn("Boolean");
                break;
            case "date":
                f.setFilterKeyColumn("DatePicker");
                break;
            default:
                f.setFilterKeyColumn("TEXT");
                Utilities.logError("Page", "setVariableField() : Unknown DataType Type :" + variableType);
                break;
        }

        f.setValue(false);
        addField(f);
    }

    public Boolean isParentCopy() {
        return parentCopy;
    }

    public void setParentCopy(Boolean parentCopy) {
        this.parentCopy = parentCopy;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Map<String, FieldMetaData> getFieldsMetaData() {
        return fieldsMetaData;
    }

    public void setFieldsMetaData(Map<String, FieldMetaData> fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier metadata.
     */
    public void addFieldMetadata(String fieldKey, FieldMetaData fieldMetaData) {
        if (fieldsMetaData == null) {
            fieldsMetaData = new HashMap<>();
        }
        fieldsMetaData.put(fieldKey, fieldMetaData);
    }

    /**
     * Returns null both when no metadata exists and when the key is not present.
     */
    public FieldMetaData getFieldMetaData(String fieldKey){
        if (fieldsMetaData != null) {
            return fieldsMetaData.get(fieldKey);
        }
        else return null;
    }
    //endregion
}
