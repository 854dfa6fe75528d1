/*
 * Static helpers that read numbers out of form fields, total numeric fields across a section and
 * its repeated copies into a JSON array, pick list-picker fields out of a keyed map, replace
 * bracketed tags in text with field values, and filter task statuses by a form's override names.
 * The methods share no state beyond the TAG used for logging. sectionSumFields calls
 * getSingleLineValue to get the number for each field. The summing and tag-filling methods log
 * failures and return a partial array or the unchanged input string instead of throwing.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.model.TaskStatus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormUtils {
    private static final String TAG = "FormUtils";

    /**
     * getSingleLineValue
     *
     * Return a value if its an integer or decimal type
     *
     *
     */
    public static double getSingleLineValue(Field field) {
        // Zero is the result for blank values, for strings that fail to parse, and for any value
        // type other than String, Integer or Double.
        double value = 0;

        if (!Utilities.stringIsBlank(field.getValue())) {
            if (field.getValue() instanceof String) {
                try {
                    // A string such as "abc" makes the parse throw, and the catch turns it into 0,
                    // so it adds nothing to section totals.
                    value = Utilities.parseDouble((String) field.getValue());
                } catch (Exception ignored) {
                    value = 0;
                }
            } else if (field.getValue() instanceof Integer) {
                value = (Integer) field.getValue();
            } else if (field.getValue() instanceof Double) {
                value = (Double) field.getValue();
            }
        }

        return value;
    }

    /**
     * sectionSumFields
     *
     * Check section's fields that are singleline or repeating entries. Total up the values for each field (add single values to repeating sections)
     * and return the totals as a jsonarray
     *
     * Add up only fields that are singleline, computed labels or variables.
     *
     */
    public static JSONArray sectionSumFields(Section section) {
        JSONArray sumFieldArray = new JSONArray();

        try {
            List<Field> fields = section.getField();

            for (Field field : fields) {

                if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || field.getFieldType().equals(FieldType.COMPUTED_LABEL) || field.getFieldType().equals(FieldType.VARIABLE)) {
                    // A numeric entry field counts only when neither the field nor its section is
                    // hidden. Computed labels and variables count even when hidden. For example, a
                    // hidden numeric field holding "5" starts its total at 0.
                    double sectionTotal = (!field.isSectionHidden() && !field.getHidden()) || field.getFieldType().equals(FieldType.COMPUTED_LABEL) || field.getFieldType().equals(FieldType.VARIABLE) ? getSingleLineValue(field) : 0;

                    // if section is repeating get repeating section values and add to single entry value
                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section repeatingSection : section.getRepeatingSections()) {
                            for (Field repeatingField : repeatingSection.getField()) {
                                // Repeated copies are matched by the base key plus the copy's
                                // getAppended() suffix, ignoring case; if the suffix is "_1", key
                                // "qty" matches "QTY_1". The hidden check reads the copy's own
                                // flags, but the type exemption reads the base field's type.
                                // Example: base 2 plus copies 3 and 4.5 gives 9.5.
                                if (repeatingField.getFieldKey().equalsIgnoreCase(field.getFieldKey() + repeatingSection.getAppended())
                                        && ((!repeatingField.isSectionHidden() && !repeatingField.getHidden()) || field.getFieldType().equals(FieldType.COMPUTED_LABEL) || field.getFieldType().equals(FieldType.VARIABLE))) {
                                    double repeatingSectionValue = getSingleLineValue(repeatingField);
                                    sectionTotal += repeatingSectionValue;
                                }
                            }
                        }
                    }

                    JSONObject filteredValue = new JSONObject();
                    // Each qualifying field adds one single-key object, in the section's field
                    // order, with the total as a string; 9.5 becomes "9.5" and a whole total such
                    // as 7 becomes "7.0".
                    filteredValue.put(field.getFieldKey(), Double.toString(sectionTotal));
                    sumFieldArray.put(filteredValue);
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            // If section is null, getField() throws into this catch, so the message substitutes
            // "null" for the key instead of dereferencing section again.
            Utilities.logError(TAG, String.format("sectionSumFields(): sectionKey: %s; error: %s", section != null ? section.getSectionKey() : "null", ex.getMessage()));
        }

        return sumFieldArray;
    }

    /**
     * getListTypeFields
     *
     * Return all fields from the specified map that are of type {@link FieldType#LIST_PICKER}, {@link FieldType#GLOBAL_LIST_PICKER},
     * or {@link FieldType#LOOKUP_LIST_PICKER}.
     *
     */
    public static Map<String, Field> getListTypeFields(Map<String, Field> fields) {
        // A LinkedHashMap keeps the input map's iteration order. A null map gives an empty result,
        // and entries with a null field or null type are skipped.
        Map<String, Field> listTypeFields = new LinkedHashMap<>();

        if (fields != null) {
            Set<Map.Entry<String, Field>> fieldsEntries = fields.entrySet();

            for (Map.Entry<String, Field> fieldEntry : fieldsEntries) {
                if (fieldEntry != null && fieldEntry.getValue() != null && fieldEntry.getValue().getFieldType() != null &&
                        (fieldEntry.getValue().getFieldType().equals(FieldType.LIST_PICKER) ||
                                fieldEntry.getValue().getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                                fieldEntry.getValue().getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {

                    listTypeFields.put(fieldEntry.getKey(), fieldEntry.getValue());
                }
            }
        }

        return listTypeFields;
    }

    /**
     * populateFormFieldTagsString
     *
     * Populate a String containing field tags with values for fields from the specified Form.
     *
     */
    public static String populateFormFieldTagsString(Form form, String str) {
        if (form != null && !Utilities.stringIsBlank(str)) {
            // The lazy "+?" ends each tag at the first closing bracket, so "[a] and [b]" yields
            // two tags, "a" and "b", rather than one spanning both. "[]" never matches and stays
            // in the text.
            String regex = "\\[(.+?)\\]";
            Matcher matcher = Pattern.compile(regex).matcher(str);
            StringBuilder sb = new StringBuilder();

            int currentEnd = 0;

            try {
                while (matcher.find()) {
                    String fieldValueString = null;
                    // The text between the brackets is used as the field key for the form lookup.
                    Field field = form.getField(matcher.group(1));
                    if (field != null && field.getValue() != null) {
                        fieldValueString = FieldUtils.getDisplayStringFromFieldValue(field);
                    }

                    // build string
                    sb.append(str.substring(currentEnd, matcher.start()));

                    // An unknown field, a null value or blank display text leaves the original
                    // bracketed tag in place. With qty displaying "5", "Total: [qty]" becomes
                    // "Total: 5"; with no field qty it stays unchanged.
                    if (Utilities.stringIsBlank(fieldValueString)) {
                        sb.append(matcher.group(0));
                    } else {
                        sb.append(fieldValueString);
                    }

                    currentEnd = matcher.end();
                }

                // This copies the text after the last tag; when nothing matched, the whole string
                // is copied.
                sb.append(str.substring(currentEnd));

                return sb.toString();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("populateFormFieldTagsString - Error parsing: %s", e.getMessage()));
                // Any failure returns the untouched input, discarding substitutions already built.
                return str;
            }
        }

        return str;
    }

    /**
     * populateSubFormFieldTagsString
     *
     * Populate a String containing field tags with values for fields from the specified Form.
     *
     */
    public static String populateSubFormFieldTagsString(Form form, int sectionKeyIndex, String sectionKey, String fieldType, String str) {
        if (form != null && !Utilities.stringIsBlank(sectionKey) && !Utilities.stringIsBlank(fieldType) && !Utilities.stringIsBlank(str)) {
            String regex = "\\[(.+?)\\]";
            Matcher matcher = Pattern.compile(regex).matcher(str);
            StringBuilder sb = new StringBuilder();

            int currentEnd = 0;

            try {
                while (matcher.find()) {
                    String fieldValueString = null;
                    // The lookup depends only on sectionKeyIndex, sectionKey and fieldType, never
                    // on the tag text, so every tag in str gets the same field's value. The value
                    // is rendered with toString rather than the display-string helper used by
                    // populateFormFieldTagsString.
                    Field field = form.getSubFormField(sectionKeyIndex, sectionKey, fieldType);
                    if (field != null && field.getValue() != null) {
                        fieldValueString = field.getValue().toString();
                    }

                    // build string
                    sb.append(str.substring(currentEnd, matcher.start()));

                    if (Utilities.stringIsBlank(fieldValueString)) {
                        sb.append(matcher.group(0));
                    } else {
                        sb.append(fieldValueString);
                    }

                    currentEnd = matcher.end();
                }

                sb.append(str.substring(currentEnd));

                return sb.toString();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("populateSubFormFieldTagsString - Error parsing: %s", e.getMessage()));
                return str;
            }
        }

        return str;
    }

    /**
     * getApplicableFormStatuses
     *
     * Return a list of Form-applicable {@link TaskStatus}s which are statuses the specified User is allowed to apply to the specified Form.
     *
     * If the Form has status overrides, only the statuses whose names are listed there are returned.
     *
     */
    public static List<TaskStatus> getApplicableFormStatuses(Form form, Context context) {
        // With a null context this immutable empty list is returned, so callers must not add to
        // the result.
        List<TaskStatus> filteredStatuses = Collections.emptyList();

        if (context != null) {
            // Whatever this returns, including null, can flow straight to the caller through the
            // branches below.
            List<TaskStatus> availableTaskStatuses = TasksUtils.getTaskStatusListByUserForm(context);

            if (form != null && availableTaskStatuses != null && !availableTaskStatuses.isEmpty()) {
                if (form.getFormStatusOverrides() != null && !form.getFormStatusOverrides().isEmpty()) {
                    // Only statuses whose name is contained in the overrides collection are kept,
                    // in the order of the available list. For example, overrides ["Done"] keep
                    // just the status named "Done".
                    filteredStatuses = availableTaskStatuses.stream()
                            .filter(taskStatus -> form.getFormStatusOverrides().contains(taskStatus.getName()))
                            .collect(Collectors.toList());
                } else {
                    // When the form has no overrides, every status available to the user applies
                    // to it.
                    filteredStatuses = availableTaskStatuses;
                }
            } else {
                // With no form, or a null or empty status list, the list is returned as is, so the
                // result may be null or empty.
                filteredStatuses = availableTaskStatuses;
            }
        }

        return filteredStatuses;
    }
}
