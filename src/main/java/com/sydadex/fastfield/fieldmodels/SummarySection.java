/*
 * Holds one summary section (a key, an optional containing sub-form key, an optional repeat-append
 * value, its summary items and nested sub-form sections) and turns it into submission JSON.
 * Callers fill it through the setters and the two add methods, then call toSubmissionJSON, which
 * walks the nested sections recursively. The string constants hold JSON key names;
 * toSubmissionJSON writes its keys as literals with the same text, so renaming a constant does not
 * change the output.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummarySection {
    public final static String SUMMARY_SECTIONS = "reserved_summarySections";
    public final static String SUMMARY_TRIGGER = "summaryTrigger";
    public final static String INCLUDE_FIELDS = "includeFields";
    public final static String APPENDED = "appended";
    public final static String CONTAINING_SUB_FORM_KEY = "containingSubFormKey";
    public final static String REPEAT_APPEND = "repeatAppend";
    public final static String SUB_FORM_SUMMARY_SECTIONS = "subFormSummarySections";
    public final static String SUMMARY_ITEMS = "summaryItems";
    public final static String SECTION_KEY = "sectionKey";
    public final static String INCLUDE_FIELD_KEYS = "includeFieldKeys";
    public final static String SUB_FORM_INSTANCE_NUMBER = "subFormInstanceNumber";
    public final static String TRIGGER_FIELD_KEY = "triggerFieldKey";
    private String sectionKey;
    private String containingSubFormKey;
    private String repeatAppend;
    private List<SummarySection> subFormSummarySections;
    /**
     * Starts as an empty list, but setSummaryItems may replace it with null, so every reader
     * checks for null as well as empty.
     */
    private List<SummaryItem> summaryItems = new ArrayList<>();


    /**
     * Returns null rather than an empty object when the section has neither items nor
     * sub-sections, so a parent can drop it. A nested section that returns null is skipped, but
     * the parent still writes its array: a section whose only sub-section is empty yields
     * {"sectionKey":…,"subFormSummarySections":[]}.
     */
    public JSONObject toSubmissionJSON() throws JSONException {

        boolean hasSummaryItems = summaryItems != null && !summaryItems.isEmpty();
        boolean hasSubformSummarySections = subFormSummarySections != null && !subFormSummarySections.isEmpty();

        JSONObject json = null;
        if (hasSummaryItems || hasSubformSummarySections) {

            // With org.json, putting a null value removes the key, so a null sectionKey leaves it
            // out of the object.
            json = new JSONObject().put("sectionKey", sectionKey);

            if(!Utilities.stringIsBlank(containingSubFormKey))
                json.put("containingSubFormKey", containingSubFormKey);

            if(!Utilities.stringIsBlank(repeatAppend))
                json.put("repeatAppend", repeatAppend);

            if (hasSummaryItems) {
                JSONArray summaryItemsArray = new JSONArray();

                for(SummaryItem summaryItem: summaryItems) {
                    JSONObject summaryItemJson = summaryItem.toSubmissionJSON();
                    summaryItemsArray.put(summaryItemJson);
                }
                json.put("summaryItems", summaryItemsArray);
            }

            if (hasSubformSummarySections) {
                JSONArray subFormSummarySectionsArray = new JSONArray();

                for(SummarySection summarySection: subFormSummarySections) {

                    JSONObject section = summarySection.toSubmissionJSON();

                    if(section != null)
                        subFormSummarySectionsArray.put(section);
                }
                json.put("subFormSummarySections", subFormSummarySectionsArray);
            }
        }

        return json;
    }


    public void addSummaryItem(SummaryItem summaryItem) {
        // The list can be null after setSummaryItems(null), so it is created again here.
        if(summaryItems == null) {
            summaryItems = new ArrayList<>();
        }
        summaryItems.add(summaryItem);
    }


    public void addSubformSummarySection(SummarySection summarySection) {

        // Sub-sections start as null and are created on first add; getSubFormSummarySections
        // returns null until then.
        if(subFormSummarySections == null) {
            subFormSummarySections = new ArrayList<>();
        }

        subFormSummarySections.add(summarySection);
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    public String getContainingSubFormKey() {
        return containingSubFormKey;
    }

    public void setContainingSubFormKey(String containingSubFormKey) {
        this.containingSubFormKey = containingSubFormKey;
    }

    public String getRepeatAppend() { return repeatAppend; }

    public void setRepeatAppend(String repeatAppend) { this.repeatAppend = repeatAppend; }

    public List<SummarySection> getSubFormSummarySections() {
        return subFormSummarySections;
    }


    public List<SummaryItem> getSummaryItems() {
        return summaryItems;
    }

    public void setSummaryItems(List<SummaryItem> summaryItems) {
        this.summaryItems = summaryItems;
    }
}
