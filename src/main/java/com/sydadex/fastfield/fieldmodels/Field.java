/*
 * Models one form field: its JSON definition is parsed into typed settings and a value, and the
 * field can be copied for a repeated section, validated, and stripped of default settings. Parsing
 * starts in the JSON constructor. There fieldType is resolved first, because it decides which keys
 * are read and what shape the untyped value takes: a DataSource list for list pickers, a String
 * list for photo pickers, a MultiPhoto list, a FastFieldLocation, or section lists for sub-forms.
 * The GlobalState singleton is shared state throughout. Parsing reads and sets it (location need,
 * list preloading, deep-link values, sub-form mode), and copying and validation read the current
 * form's id and media directory from it. Most settings are wrapper types so that null can mean
 * "not set". Their getters turn null into false or 0, and NullEmptyStrings turns default values
 * back into null.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field of a form: its settings, its current value, and the rules attached to it. Instances
 * come from JSON through the public constructor, or from copyAndRenameField, which starts from the
 * no-arg constructor and fills it from another Field.
 */
public class Field {


    /**
     * Public string constants kept for other classes. The methods of this class read JSON keys as
     * literals and do not read these constants.
     */
    public static final String NUMERIC = "SingleLineEntryNumeric";

    public static final String FIELD = "field";
    public static final String CONSTANT = "constant";
    public static final String EQUALS = "equals";
    public static final String NOT_EQUALS = "notequals";
    public static final String CONTAINS_ALL = "containsall";
    public static final String CONTAINS_ANY = "containsany";
    public static final String NOT_CONTAINS = "notcontains";


    public static final String SHOW_ACTION_BUTTONS = "showActionButtons";

    public static final String FORMRULE = "FormRule";
    public static final String VARIABLE = "Variable";
    public static final String USER_VARIABLE = "UserVariable";
    public static final String STAGE_VARIABLE = "StageVariable";
    public static final String COMPUTED = "ComputedLabel";
    public static final String ACKNOWLEDGEMENT = "RequiredAcknowledgment";
    public static final String VAR_BOOLEAN = "Boolean";

    public static final String ACTION = "Action";
    public static final String TARGET_FORM_STATUSES = "targetFormStatuses";
    public static final String TARGET_KEYS = "targetKeys";

    public static final String FUNCTION = "Function";

    public static final String CONDITION_BLOCK = "Block";
    public static final String CONDITION = "Condition";

    public static final String UPPER = "UPPER";
    public static final String LOWER = "LOWER";
    public static final String SENTENCE = "SENTENCE";
    public static final String UPPERCASE = "UPPERCASE";
    public static final String LOWERCASE = "LOWERCASE";

    public static final String TRIGGER_VALUES = "values";
    public static final String TRIGGER_ACTION = "action";
    public static final String TRIGGER_CONDITION = "condition";

    public static final String TRIGGER_ACTION_ALERTS = "actionAlerts";
    public static final String TRIGGER_ACTION_BUTTONS = "actionButtonsTrigger";
    public static final String TRIGGER_ELSE_ACTION = "elseAction";

    public static final String DATE_PICKER = "DatePicker";

    /**
     * Log tag passed to every Utilities.logError and logInfo call in this class.
     */
    private static final String TAG = "Field";

    /**
     * Public padding constant for callers. Nothing in this class reads it.
     */
    public static final String SPACE = "     ";

    /**
     * Decides which JSON keys are read, how value is shaped and which branch of valueIsValid runs.
     * It stays null when the JSON names an unknown type, because parsing stops at that point.
     */
    private FieldType fieldType;

    /**
     * Set only by the copy path, to the source field's key before the copy gets its suffix, so a
     * renamed copy still records which key it came from.
     */
    private String parentFieldKey;

    private String fieldName;
    private String fieldKey;
    /**
     * Untyped on purpose: the runtime class follows fieldType as set up by valueFieldFix,
     * processSubform, the memory-field restore or a deep link. Casts elsewhere in this class rely
     * on that shape.
     */
    private Object value;
    /**
     * Starts false rather than null, so getHideOnReport returns false until NullEmptyStrings turns
     * a false value into null.
     */
    private Boolean hideOnReport = false;
    private String placeholderText;
    private Boolean externalPickerEnabled;
    private Boolean labelHidden;
    private String listId;
    /**
     * For LIST_PICKER fields this refers to the same list object as dataSource, so adding to one
     * shows in the other.
     */
    private ArrayList<DataSource> listDataSource;
    /**
     * Transient, so Java serialization and any serializer that honours the modifier skip it. For
     * global and lookup list pickers it is filled only while a value is being matched and is then
     * set back to null.
     */
    private transient ArrayList<DataSource> dataSource;

    private String calculationFormula;
    private Boolean hidden;
    private String photoQuality;
    private String photoFileExt;
    private Boolean photoUpload;
    private String lookupListId;
    private String nameColumn;
    private String valueColumn;
    private String filterKeyColumn;
    private String scoreColumn;

    /**
     * Defaults to false. The JSON constructor and the copy path both overwrite it, and
     * NullEmptyStrings turns false back into null.
     */
    private Boolean modified = false;
    private String lookupValue;
    private String acknowledgmentText;
    private String acknowledgmentButtonText;
    private String acknowledgmentButtonClickedText;
    private String bgColor;
    private String hideReportTypes;
    private String fontColor;
    private String alertType;
    private Boolean enableMinMaxValues;
    private Double imageScale;
    private Boolean allowAnnotation;
    private Boolean photoLibraryEnabled;
    private Boolean valueAsGmt;
    private Integer maxHeight;
    private Boolean readonly;
    private Boolean allowTime;
    private Boolean allowUserDefinedLocation;
    private String defaultValue;
    private Integer ratingRangeMax;
    private ArrayList<String> ratingLabels;
    private Boolean previousOnlyDate;
    private Boolean allowCrop;
    private Boolean allowMulti;
    private Boolean allowMultiSelect;
    private Boolean futureOnlyDate;
    private Boolean cameraEnabled;
    private Boolean timestampPhotoEnabled;
    private String photoOverlayFieldKey;
    private Integer decimalPositions;
    private Boolean required;
    private Boolean forceToString;
    private Boolean secure;
    private String displayMask;
    private String format;
    private String fieldSuffix;
    private String fieldPrefix;
    private Integer maxCount;
    private Integer minCount;
    private Integer minLength;
    private Integer maxLength;
    private Double maxValue;
    private Double minValue;
    private String audioQuality;
    private Boolean enabled;
    private Boolean showHelpers;
    private Boolean includeReset;
    private String fieldFilterKey;
    private ArrayList<Trigger> fieldRules;
    /**
     * Parsed in its own try block during construction, so a bad summaryTrigger object is logged
     * and does not abort the rest of the parse.
     */
    private SummaryTrigger summaryTrigger;
    private Boolean showActionButtons;
    private ActionButtonsTrigger actionButtonsTrigger;
    private ActionButtonsSettings actionButtonsSettings;
    /**
     * Written by valueIsValid: reset to null at the start of each call and filled with a message
     * only on the paths that return false.
     */
    private String validationErrorText;
    private Boolean showLargeImageInline;
    private String ruleScript;
    private Boolean excludeOnSync;
    private Boolean isMemoryField;
    private Boolean use24HourClock;
    private Boolean captureTimeStamp;
    private FastFieldLocation location;
    private String timeStamp;
    private Boolean captureGeoLocation;
    private Boolean gpsRequired;
    private Boolean sectionHidden;
    /**
     * Starts false. The JSON constructor overwrites it from displayInline, and NullEmptyStrings
     * turns false into null.
     */
    private Boolean displayInline = false;
    private Boolean noCapitalize;
    private Boolean noSpellCheck;
    private Boolean allowDeviceUpload;
    /**
     * Zero means no column count was set. The getters return 0 for null as well, and
     * NullEmptyStrings turns 0 into null.
     */
    private Integer columnsForPhones = 0;
    private Integer columnsForTablets = 0;
    private Integer version;
    //subform  fields
    private SubForm subForm;
    /**
     * The raw template JSON, kept so that setupCurrentFieldValues and the copy path can build
     * fresh SubForm instances from it.
     */
    private transient JSONObject subFormJson;
    /**
     * One SubForm per entered page. It is filled by processSubform in the new mode or by
     * addSubformPage, and the copy path does not copy it.
     */
    private transient ArrayList<SubForm> subFormPages;
    // end subform fields

    // fields for remote query field
    private Boolean remoteData = false;
    private String remoteURL = "https://lists-dev.example/Content/sample-list-data.css";
    private String remoteSearchText = "test";
    private String remoteSearchId = "test id";

    /**
     * Transient usage flags set from outside. isEnableEvents reads all three; the copy path copies
     * usedInRule and usedInCalc but not usedInFormRule.
     */
    private transient boolean usedInRule = false;
    private transient boolean usedInCalc = false;
    private transient boolean usedInFormRule = false;
    private transient String script = null;

    //for timer
    private Boolean useCountDown;
    /**
     * Read with optLong, so it is 0 when the key is missing. The copy path copies it unchanged.
     */
    private Long countDownTimeInSeconds;
    private Boolean useCounter;

    /**
     * Used by copyAndRenameField. Unlike the JSON constructor, it gives dataSource an empty list,
     * so addDataSource and addNonDuplicate can append to it right away.
     */
    public Field() {
        dataSource = new ArrayList<>();
    }

    /**
     * Never throws for bad JSON: fillFields catches every exception and logs it, so the caller
     * gets a partly filled Field. On a JSON-built field, dataSource stays null unless the type is
     * a list picker.
     */
    public Field(JSONObject json) {
        fillFields(json);
    }

    /**
     * The order of steps matters. fieldType is resolved first because later branches test it.
     * processSubform runs before the value step, and valueFieldFix is skipped for sub-forms so it
     * cannot overwrite the pages. The deep-link override runs after valueFieldFix so it wins. The
     * org.json opt methods return "" for a missing string, false for a boolean, 0 for an int or
     * long, and NaN for a double.
     */
    private void fillFields(JSONObject json) {
        try {
            fieldType = FieldType.get(json.optString("fieldType"));
            // The exception is caught by this method's own outer handler, so construction ends
            // here with every later setting at its default and the field name still null.
            if (fieldType == null) {
                throw new IllegalArgumentException(String.format("FieldType '%s' unknown or missing", json.optString("fieldType")));
            }

            fieldName = json.optString("fieldName");
            placeholderText = json.optString("placeholderText");
            externalPickerEnabled = json.optBoolean("externalPickerEnabled");
            labelHidden = json.optBoolean("labelHidden");
            listId = json.optString("listId");
            version = json.optInt("version");

            // A dataSource array wins whenever the key exists, even when the array is empty;
            // listDataSource is read only when dataSource is absent. Either way, null entries are
            // skipped and listDataSource ends up as the same list object as dataSource.
            if (fieldType.equals(FieldType.LIST_PICKER)) {
                dataSource = new ArrayList<>();

                JSONArray dataSourceArray = json.optJSONArray("dataSource");
                if (dataSourceArray != null) {
                    for (int x = 0, xcnt = dataSourceArray.length(); x < xcnt; x++) {
                        JSONObject jsonObj = dataSourceArray.optJSONObject(x);
                        if (jsonObj != null) {
                            dataSource.add(new DataSource(jsonObj));
                        }
                    }
                    listDataSource = dataSource;
                } else {
                    JSONArray listDataSourceArray = json.optJSONArray("listDataSource");
                    if (listDataSourceArray != null) {
                        for (int x = 0, xcnt = listDataSourceArray.length(); x < xcnt; x++) {
                            JSONObject jsonObj = listDataSourceArray.optJSONObject(x);
                            if (jsonObj != null) {
                                dataSource.add(new DataSource(jsonObj));
                            }
                        }
                    }
                    listDataSource = dataSource;
                }
            }

            calculationFormula = json.optString("calculationFormula");
            // optInt gives 0 when the key is missing, and the getters and NullEmptyStrings all
            // treat 0 as "no limit set".
            minCount = json.optInt("minCount");
            fieldKey = json.optString("fieldKey");
            decimalPositions = json.optInt("decimalPositions");
            hidden = json.optBoolean("hidden");
            minLength = json.optInt("minLength");
            // optDouble gives NaN for a missing or non-numeric value. For example,
            // "minValue":"abc" becomes NaN and then 0, so the limit counts as unset instead of
            // carrying a NaN into comparisons.
            double extractedMinValue = json.optDouble("minValue");
            if (Double.isNaN(extractedMinValue)) {
                extractedMinValue = 0;
            }
            minValue = extractedMinValue;
            modified = json.optBoolean("modified");
            use24HourClock = json.optBoolean("use24HourClock");

            photoQuality = json.optString("photoQuality");
            // A blank quality falls back to jpglow. The extension is .png only for the exact word
            // png in any case: "PNG" gives .png, while "jpghigh" or the default gives .jpg.
            if (photoQuality.trim().length() == 0) {
                photoQuality = "jpglow";
            }

            //added to support png images as captures
            if (photoQuality.equalsIgnoreCase("png")) {
                photoFileExt = ".png";
            } else {
                photoFileExt = ".jpg";
            }

            photoUpload = json.optBoolean("photoUpload");
            enableMinMaxValues = json.optBoolean("enableMinMaxValues");
            double extractedImgScale = json.optDouble("imageScale");
            if (Double.isNaN(extractedImgScale)) {
                extractedImgScale = 0;
            }
            imageScale = extractedImgScale;
            allowAnnotation = json.optBoolean("allowAnnotation");
            photoLibraryEnabled = json.optBoolean("photoLibraryEnabled");
            valueAsGmt = json.optBoolean("valueAsGmt");
            maxLength = json.optInt("maxLength");
            maxHeight = json.optInt("maxHeight");
            readonly = json.optBoolean("readonly");
            allowTime = json.optBoolean("allowTime");
            defaultValue = json.optString("defaultValue");
            // Runs only for SUB_FORM_PICKER fields with a subForm object, and may set value
            // itself. That is why the later valueFieldFix call leaves sub-forms out.
            processSubform(json);

            // The lookup column names are read only for lookup list pickers, so on other types
            // they stay null.
            if (fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                lookupListId = json.optString("lookupListId");
                nameColumn = json.optString("nameColumn");
                valueColumn = json.optString("valueColumn");
                filterKeyColumn = json.optString("filterKeyColumn");
                scoreColumn = json.optString("scoreColumn");

            }
            ratingRangeMax = json.optInt("ratingRangeMax");
            previousOnlyDate = json.optBoolean("previousOnlyDate");
            allowUserDefinedLocation = json.optBoolean("allowUserDefinedLocation");
            allowCrop = json.optBoolean("allowCrop");
            allowMulti = json.optBoolean("allowMulti");
            futureOnlyDate = json.optBoolean("futureOnlyDate");
            required = json.optBoolean("required");
            forceToString = json.optBoolean("forceToString");
            secure = json.optBoolean("secure");
            displayMask = json.optString("displayMask");
            format = json.optString("format");
            fieldSuffix = json.optString("fieldSuffix");
            fieldPrefix = json.optString("fieldPrefix");
            maxCount = json.optInt("maxCount");
            cameraEnabled = json.optBoolean("cameraEnabled");
            timestampPhotoEnabled = json.optBoolean("timestampPhotoEnabled");
            photoOverlayFieldKey = json.optString("photoOverlayFieldKey");
            // Keeps only the part after the last slash, trimmed; for example "section1/photoKey "
            // becomes "photoKey". A key with no slash is kept exactly as it is, without trimming.
            if (photoOverlayFieldKey.lastIndexOf("/") != -1) {
                int indexOfKey = photoOverlayFieldKey.lastIndexOf("/") + 1;
                photoOverlayFieldKey = photoOverlayFieldKey.substring(indexOfKey).trim();
            }

            allowMultiSelect = json.optBoolean("allowMultiSelect");
            double extractedMaxValue = json.optDouble("maxValue");
            if (Double.isNaN(extractedMaxValue)) {
                extractedMaxValue = 0;
            }
            maxValue = extractedMaxValue;

            audioQuality = json.optString("audioQuality");
            enabled = json.optBoolean("enabled");
            showHelpers = json.optBoolean("showHelpers");
            includeReset = json.optBoolean("includeReset");
            fieldFilterKey = json.optString("fieldFilterKey");
            showLargeImageInline = json.optBoolean("showLargeImageInline");
            ruleScript = json.optString("ruleScript");
            remoteData = json.optBoolean("remoteData");
            // Passing the current remoteURL as the fallback keeps the starting value when the key
            // is missing, instead of the "" that plain optString would give.
            remoteURL = json.optString("remoteURL", remoteURL);
            excludeOnSync = json.optBoolean("excludeOnSync");
            isMemoryField = json.optBoolean("isMemoryField");
            captureGeoLocation = json.optBoolean("captureGeoLocation");
            gpsRequired = json.optBoolean("gpsRequired");
            // Any single field that asks for geolocation, requires GPS or is a location picker
            // sets the global flag. Nothing here sets it back to false.
            if (captureGeoLocation || gpsRequired || fieldType.equals(FieldType.LOCATION_PICKER)) {
                GlobalState.getInstance().setNeedsLocation(true);
            }
            captureTimeStamp = json.optBoolean("captureTimeStamp");
            JSONObject locationJson = json.optJSONObject("location");
            if (locationJson != null) {
                location = new FastFieldLocation(locationJson);
            }
            // The lowercase key is checked first, and the camel-case key is read only when that
            // one is blank.
            timeStamp = json.optString("timestamp");
            if (Utilities.stringIsBlank(timeStamp)) {
                timeStamp = json.optString("timeStamp");
            }
            acknowledgmentText = json.optString("acknowledgmentText");
            acknowledgmentButtonText = json.optString("acknowledgmentButtonText");
            acknowledgmentButtonClickedText = json.optString("acknowledgmentButtonClickedText");
            // Defaults to "NONE" rather than "". NullEmptyStrings treats "NONE", in any case, the
            // same as blank.
            alertType = json.optString("alertType", "NONE");
            bgColor = json.optString("bgColor");
            fontColor = json.optString("fontColor");
            hideOnReport = json.optBoolean("hideOnReport");
            hideReportTypes = json.optString("hideReportTypes");
            displayInline = json.optBoolean("displayInline");
            noCapitalize = json.optBoolean("noCapitalize");
            noSpellCheck = json.optBoolean("noSpellCheck");
            allowDeviceUpload = json.optBoolean("allowDeviceUpload");
            columnsForPhones = json.optInt("columnsForPhones");
            columnsForTablets = json.optInt("columnsForTablets");
            useCountDown = json.optBoolean("useCountDown");
            countDownTimeInSeconds = json.optLong("countDownTimeInSeconds");
            useCounter = json.optBoolean("useCounter");
            try {
                JSONObject summaryTrigger = json.optJSONObject("summaryTrigger");
                if (summaryTrigger != null) {
                    this.summaryTrigger = new SummaryTrigger(summaryTrigger);
                }
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("Error initializing new SummaryTrigger: %s", e.getMessage()));
            }

        // For anonymous dispatch launches, the list a picker uses is preloaded now: lookup lists
        // by lookupListId through an instance tied to the application context, global lists by
        // listId through a static call. A failure is logged and parsing continues.
        if (GlobalState.getInstance().isAnonDispatchLaunch()) {
            if (fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                try {
                    new LoadLookupGlobalLists(GlobalState.getInstance().applicationContext).loadLookupListById(lookupListId);
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
            } else if (fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {
                try {
                    LoadLookupGlobalLists.loadGlobalListById(getListId());
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
            }
        }

            // Turns the raw JSON value into the typed shape for this fieldType. Sub-form pickers
            // are skipped because processSubform has already set their value.
            if (!fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                valueFieldFix(json.opt("value"));
            }
            // A deep-link value replaces the parsed value only while an open-form load is in
            // progress and the deep-link map exists. The map entry is removed once it is used, so
            // each key is applied to at most one field.
            if (GlobalState.getInstance().getDeepLinkOpenFormFields() != null && GlobalState.getInstance().isOpenFormLoading()) {

                String fieldValueFromString = GlobalState.getInstance().getDeepLinkOpenFormFields().get(fieldKey);
                if (!Utilities.stringIsBlank(fieldValueFromString)) {

                    // List pickers need a DataSource list, so the deep-link string is wrapped in a
                    // single DataSource; other types store the string itself.
                    if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                        value = new ArrayList<DataSource>();
                        ((ArrayList) value).add(new DataSource(fieldValueFromString));
                    } else {
                        value = fieldValueFromString;
                    }
                    GlobalState.getInstance().getDeepLinkOpenFormFields().remove(fieldKey);
                }

            }

            // Only rating selectors get a label list, and for them it is never null: it is empty
            // when the key is missing. NullEmptyStrings clears it for every other type.
            if (fieldType.equals(FieldType.RATING_SELECTOR)) {
                ratingLabels = new ArrayList<>();
                JSONArray ratingLabelArray = json.optJSONArray("ratingLabels");
                if (ratingLabelArray != null) {
                    for (int x = 0, xcnt = ratingLabelArray.length(); x < xcnt; x++) {
                        String s = ratingLabelArray.optString(x);
                        if (s != null) {
                            ratingLabels.add(s);
                        }
                    }
                }
            }

            // The trigger list is created only when the array has at least one entry, so
            // fieldRules stays null otherwise and callers should check with hasTriggers.
            JSONArray fieldRulesArray = json.optJSONArray("fieldRules");
            if (fieldRulesArray != null && fieldRulesArray.length() > 0) {
                fieldRules = new ArrayList<>();
                for (int i = 0, icnt = fieldRulesArray.length(); i < icnt; i++) {
                    JSONObject trigger = fieldRulesArray.optJSONObject(i);
                    if (trigger != null) {
                        fieldRules.add(new Trigger(trigger));
                    }
                }
            }

            //Action Buttons
            showActionButtons = json.optBoolean("showActionButtons");

            JSONObject actionButtonsTrigger = json.optJSONObject("actionButtonsTrigger");
            if (actionButtonsTrigger != null) {
                this.actionButtonsTrigger = new ActionButtonsTrigger(actionButtonsTrigger);
            }

            JSONObject actionButtonsSettings = json.optJSONObject("actionButtonsSettings");
            if (actionButtonsSettings != null) {
                this.actionButtonsSettings = new ActionButtonsSettings(actionButtonsSettings);
            }


        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("fillFields - Error, FieldName: %s; Exception: %s", ((getFieldName() != null) ? getFieldName() : "null"), ex.getMessage()));

        }
    }

    /**
     * Copies one field's definition into a newly created field. The value is carried over only for
     * text labels or when withValue is true, but a memory field's stored value replaces it either
     * way. fieldKey is copied unchanged here, and renameAndFixRules adds the suffix afterwards.
     * Several settings are not copied and keep their defaults, among them photoUpload,
     * sectionHidden, location, lookupValue, subFormPages, the remote query settings and
     * usedInFormRule.
     */
    private static void fillFields(Field sourceField, Field field, boolean withValue) {
        try {
            if (sourceField.fieldType.equals(FieldType.TEXT_LABEL) || withValue) {
                field.value = sourceField.value;
            }

            // For memory fields the value is reloaded from storage, keyed by the current form's id
            // and the source field's key. List types get a DataSource list, the alpha-style inputs
            // a string and numeric entry a numeric value; other types keep whatever was copied
            // above.
            if (sourceField.getIsMemoryField()) {
                if (sourceField.fieldType.equals(FieldType.LIST_PICKER) || sourceField.fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || sourceField.fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    try {
                        ArrayList<DataSource> dataSourceArrayList = Utilities.retrieveMemoryFieldListPicker(GlobalState.getInstance().applicationContext, GlobalState.getInstance().currentForm.getFormId(), sourceField.getFieldKey(), sourceField);
                        field.setValue(dataSourceArrayList);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("fillFields() memory field error: %s", ex.getMessage()));
                    }
                } else if (sourceField.fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) ||
                        sourceField.fieldType.equals(FieldType.BARCODE_READER) ||
                        sourceField.fieldType.equals(FieldType.NFC_READER) ||
                        sourceField.fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    field.setValue(Utilities.retrieveMemoryFieldAlpha(GlobalState.getInstance().applicationContext, GlobalState.getInstance().currentForm.getFormId(), sourceField.getFieldKey()));
                } else if (sourceField.fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    field.setValue(Utilities.retrieveMemoryFieldNumeric(GlobalState.getInstance().applicationContext, GlobalState.getInstance().currentForm.getFormId(), sourceField.getFieldKey()));
                }
            }

            field.fieldName = sourceField.fieldName;
            field.placeholderText = sourceField.placeholderText;
            field.externalPickerEnabled = sourceField.externalPickerEnabled;
            field.labelHidden = sourceField.labelHidden;
            FieldType sourceFieldType = sourceField.fieldType;
            field.fieldType = sourceFieldType;
            field.parentFieldKey = sourceField.fieldKey;
            field.listId = sourceField.listId;
            field.version = sourceField.version;
            // The copy gets its own list holding the same DataSource objects, so adding or
            // removing options on the copy leaves the source's list unchanged. listDataSource
            // again refers to that same list.
            if (sourceFieldType.equals(FieldType.LIST_PICKER)) {
                field.dataSource = new ArrayList<>();
                if (sourceField.getDataSource() != null) {
                    field.dataSource.addAll(sourceField.getDataSource());
                }
                field.listDataSource = field.dataSource;
            }


            field.calculationFormula = sourceField.calculationFormula;
            field.minCount = sourceField.minCount;
            field.fieldKey = sourceField.fieldKey;
            field.decimalPositions = sourceField.decimalPositions;
            field.hidden = sourceField.hidden;
            field.minLength = sourceField.minLength;
            field.minValue = sourceField.minValue;
            field.use24HourClock = sourceField.use24HourClock;
            field.photoQuality = sourceField.photoQuality;
            field.photoFileExt = sourceField.photoFileExt;
            field.enableMinMaxValues = sourceField.enableMinMaxValues;
            field.imageScale = sourceField.imageScale;
            field.allowAnnotation = sourceField.allowAnnotation;
            field.photoLibraryEnabled = sourceField.photoLibraryEnabled;
            field.valueAsGmt = sourceField.valueAsGmt;
            field.maxLength = sourceField.maxLength;
            field.maxHeight = sourceField.maxHeight;
            field.readonly = sourceField.readonly;
            field.allowTime = sourceField.allowTime;
            field.defaultValue = sourceField.defaultValue;
            field.usedInCalc = sourceField.usedInCalc;
            field.usedInRule = sourceField.usedInRule;
            // A new SubForm is parsed from the source's stored template JSON, so the copy does not
            // share the source's SubForm object, though both keep a reference to the same
            // JSONObject.
            if (sourceField.subFormJson != null && sourceField.fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                field.setSubForm(new SubForm(sourceField.subFormJson));
                field.subFormJson = sourceField.subFormJson;
            }

            // This tests the copy's fieldType, which was set from the source above, so it matches
            // the source's type.
            if (field.fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                field.lookupListId = sourceField.lookupListId;
                field.nameColumn = sourceField.nameColumn;
                field.valueColumn = sourceField.valueColumn;
                field.filterKeyColumn = sourceField.filterKeyColumn;
                field.scoreColumn = sourceField.scoreColumn;
            }
            field.ratingRangeMax = sourceField.ratingRangeMax;
            field.previousOnlyDate = sourceField.previousOnlyDate;
            field.allowUserDefinedLocation = sourceField.allowUserDefinedLocation;
            field.allowCrop = sourceField.allowCrop;
            field.allowMulti = sourceField.allowMulti;
            field.futureOnlyDate = sourceField.futureOnlyDate;
            field.required = sourceField.required;
            field.forceToString = sourceField.forceToString;
            field.secure = sourceField.secure;
            field.displayMask = sourceField.displayMask;
            field.format = sourceField.format;
            field.fieldSuffix = sourceField.fieldSuffix;
            field.fieldPrefix = sourceField.fieldPrefix;
            field.maxCount = sourceField.maxCount;
            field.cameraEnabled = sourceField.cameraEnabled;
            field.timestampPhotoEnabled = sourceField.timestampPhotoEnabled;
            field.photoOverlayFieldKey = sourceField.photoOverlayFieldKey;
            field.allowMultiSelect = sourceField.allowMultiSelect;
            field.maxValue = sourceField.maxValue;
            field.audioQuality = sourceField.audioQuality;
            field.enabled = sourceField.enabled;
            field.showHelpers = sourceField.showHelpers;
            field.includeReset = sourceField.includeReset;
            field.fieldFilterKey = sourceField.fieldFilterKey;
            field.showLargeImageInline = sourceField.showLargeImageInline;
            field.ruleScript = sourceField.ruleScript;
            field.excludeOnSync = sourceField.excludeOnSync;
            field.isMemoryField = sourceField.isMemoryField;
            field.captureGeoLocation = sourceField.captureGeoLocation;
            field.captureTimeStamp = sourceField.captureTimeStamp;
            field.timeStamp = sourceField.timeStamp;
            field.acknowledgmentText = sourceField.acknowledgmentText;
            field.acknowledgmentButtonText = sourceField.acknowledgmentButtonText;
            field.acknowledgmentButtonClickedText = sourceField.acknowledgmentButtonClickedText;
            field.alertType = sourceField.alertType;
            field.bgColor = sourceField.bgColor;
            field.fontColor = sourceField.fontColor;
            field.hideOnReport = sourceField.hideOnReport;
            field.hideReportTypes = sourceField.hideReportTypes;
            field.displayInline = sourceField.displayInline;
            field.noCapitalize = sourceField.noCapitalize;
            field.noSpellCheck = sourceField.noSpellCheck;
            field.modified = sourceField.modified;
            field.allowDeviceUpload = sourceField.allowDeviceUpload;
            field.columnsForPhones = sourceField.columnsForPhones;
            field.columnsForTablets = sourceField.columnsForTablets;
            field.useCountDown = sourceField.useCountDown;
            field.countDownTimeInSeconds = sourceField.countDownTimeInSeconds;
            field.useCounter = sourceField.useCounter;
            // A photo that was copied gets its own file: capture_ plus the old value is copied in
            // the media directory to a new unique name. For example, value "a1.jpg" with quality
            // "jpglow" copies capture_a1.jpg to "<id>.jpg", and the copy's value becomes that new
            // name. getPhotoQuality must not be null here.
            if (field.fieldType.equals(FieldType.INLINE_PHOTO) && !Utilities.stringIsBlank(sourceField.value)) {

                String imageName = Utilities.createUniqueIdentifier();
                String fileExt = ".png";
                // Here any quality without "jpg" gives .png. The JSON path is different: there
                // only an exact "png" gives .png.
                if (sourceField.getPhotoQuality().toLowerCase().contains("jpg")) {
                    fileExt = ".jpg";
                }
                File currentFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "capture_" + sourceField.value);
                // If the capture file is missing, nothing is copied and the copy keeps the value
                // set earlier, which is null unless withValue was true.
                if (currentFile.exists()) {
                    File destinationFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), imageName + fileExt);
                    if (!destinationFile.exists()) {
                        destinationFile.createNewFile();
                    }

                    Utilities.copyFile(currentFile, destinationFile);

                    field.setValue(imageName + fileExt);
                }
            }
            if (field.fieldType.equals(FieldType.RATING_SELECTOR)) {
                field.ratingLabels = new ArrayList<>();
                if (sourceField.ratingLabels != null) {
                    field.ratingLabels.addAll(sourceField.ratingLabels);
                }
            }
            field.gpsRequired = sourceField.gpsRequired;


            // Each trigger goes through Trigger.copy, so renameAndFixRules later calls
            // setTargetKeys on the copy's triggers and not on the entries of the source's list.
            if (sourceField.fieldRules != null && sourceField.fieldRules.size() > 0) {
                field.fieldRules = new ArrayList<>();
                for (Trigger trigger : sourceField.fieldRules) {
                    field.fieldRules.add(Trigger.copy(trigger));
                }
            }

            if (sourceField.summaryTrigger != null) {
                field.summaryTrigger = sourceField.summaryTrigger.copy();
            }

            //Action Buttons

            field.showActionButtons = sourceField.showActionButtons;

            if (sourceField.actionButtonsTrigger != null) {
                field.actionButtonsTrigger = sourceField.actionButtonsTrigger.copy();
            }

            if (sourceField.actionButtonsSettings != null) {
                field.actionButtonsSettings = sourceField.actionButtonsSettings.copy();
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("fillFields(Field source, Field target), Error parsing JSON : FieldName = %s", ((sourceField.getFieldName() != null) ? sourceField.getFieldName() : "null")));
        }
    }

    /**
     * Adds dataSourceItem to this field's dataSource list unless listToValidate already holds an
     * item with the same value, compared with case-sensitive equals. If either value is blank,
     * that pair is not compared, so an item with a blank value is always added. Example: with
     * listToValidate holding values "A" and "B", adding "B" is refused and adding "C" is kept.
     */
    public void addNonDuplicate(ArrayList<DataSource> listToValidate, DataSource dataSourceItem) {
        boolean add = true;
        for (DataSource dataSourceItem1 : listToValidate) {
            if (Utilities.stringIsBlank(dataSourceItem.getValue()) || Utilities.stringIsBlank(dataSourceItem1.getValue())) {
                continue;
            }
            if (dataSourceItem.getValue().equals(dataSourceItem1.getValue())) {
                add = false;
            }
        }
        if (add) {
            this.dataSource.add(dataSourceItem);
        }
    }

    /**
     * Rewrites default settings as null in place: blank strings, false booleans, zero numbers,
     * "NONE" alert types, photo settings on non-photo types, labels on non-rating types and a
     * non-finite computed value. The null-safe getters still return "", false or 0 afterwards.
     * getPhotoQuality, getHideOnReport and the other raw getters return null instead. fieldType
     * must be set before this is called.
     */
    public void NullEmptyStrings() {
        if (Utilities.stringIsBlank(placeholderText)) {
            placeholderText = null;
        }
        if (Utilities.stringIsBlank(calculationFormula)) {
            calculationFormula = null;
        }
        if (Utilities.stringIsBlank(photoQuality)) {
            photoQuality = null;
        }
        if (Utilities.stringIsBlank(photoFileExt)) {
            photoFileExt = null;
        }
        if (Utilities.stringIsBlank(defaultValue)) {
            defaultValue = null;
        }
        if (Utilities.stringIsBlank(displayMask)) {
            displayMask = null;
        }
        if (Utilities.stringIsBlank(format)) {
            format = null;
        }
        if (Utilities.stringIsBlank(fieldSuffix)) {
            fieldSuffix = null;
        }
        if (Utilities.stringIsBlank(fieldPrefix)) {
            fieldPrefix = null;
        }
        if (Utilities.stringIsBlank(audioQuality)) {
            audioQuality = null;
        }
        if (Utilities.stringIsBlank(fieldFilterKey)) {
            fieldFilterKey = null;
        }
        if (Utilities.stringIsBlank(validationErrorText)) {
            validationErrorText = null;
        }
        if (Utilities.stringIsBlank(ruleScript)) {
            ruleScript = null;
        }
        if (Utilities.stringIsBlank(timeStamp)) {
            timeStamp = null;
        }
        if (Utilities.stringIsBlank(lookupListId)) {
            lookupListId = null;
        }
        if (Utilities.stringIsBlank(nameColumn)) {
            nameColumn = null;
        }
        if (Utilities.stringIsBlank(valueColumn)) {
            valueColumn = null;
        }
        if (Utilities.stringIsBlank(filterKeyColumn)) {
            filterKeyColumn = null;
        }
        if (Utilities.stringIsBlank(scoreColumn)) {
            scoreColumn = null;
        }
        if (Utilities.stringIsBlank(listId)) {
            listId = null;
        }
        if (Utilities.stringIsBlank(acknowledgmentText)) {
            acknowledgmentText = null;
        }
        if (Utilities.stringIsBlank(acknowledgmentButtonText)) {
            acknowledgmentButtonText = null;
        }
        if (Utilities.stringIsBlank(acknowledgmentButtonClickedText)) {
            acknowledgmentButtonClickedText = null;
        }
        // "NONE" in any case counts as no alert, matching the default the JSON constructor gives
        // when alertType is missing.
        if (Utilities.stringIsBlank(alertType) || alertType.equalsIgnoreCase("NONE")) {
            alertType = null;
        }
        if (Utilities.stringIsBlank(bgColor)) {
            bgColor = null;
        }
        if (Utilities.stringIsBlank(hideReportTypes)) {
            hideReportTypes = null;
        }
        if (Utilities.stringIsBlank(fontColor)) {
            fontColor = null;
        }
        // The remote query strings are cleared only when blank. Their starting values are not
        // blank, so they survive unless a setter changed them.
        if (Utilities.stringIsBlank(remoteURL)) {
            remoteURL = null;
        }
        if (Utilities.stringIsBlank(photoOverlayFieldKey)) {
            photoOverlayFieldKey = null;
        }
        if (Utilities.stringIsBlank(remoteSearchText)) {
            remoteSearchText = null;
        }
        if (Utilities.stringIsBlank(remoteSearchId)) {
            remoteSearchId = null;
        }

        // Each Boolean is cleared only when it is false. Setting that are null stay null and true
        // values are kept.
        if (hideOnReport != null && !hideOnReport) {
            hideOnReport = null;
        }
        if (externalPickerEnabled != null && !externalPickerEnabled) {
            externalPickerEnabled = null;
        }
        if (labelHidden != null && !labelHidden) {
            labelHidden = null;
        }
        if (hidden != null && !hidden) {
            hidden = null;
        }
        if (photoUpload != null && !photoUpload) {
            photoUpload = null;
        }
        if (enableMinMaxValues != null && !enableMinMaxValues) {
            enableMinMaxValues = null;
        }
        if (allowAnnotation != null && !allowAnnotation) {
            allowAnnotation = null;
        }
        if (photoLibraryEnabled != null && !photoLibraryEnabled) {
            photoLibraryEnabled = null;
        }
        if (valueAsGmt != null && !valueAsGmt) {
            valueAsGmt = null;
        }
        if (readonly != null && !readonly) {
            readonly = null;
        }
        if (allowTime != null && !allowTime) {
            allowTime = null;
        }
        if (previousOnlyDate != null && !previousOnlyDate) {
            previousOnlyDate = null;
        }
        if (allowUserDefinedLocation != null && !allowUserDefinedLocation) {
            allowUserDefinedLocation = null;
        }
        if (allowCrop != null && !allowCrop) {
            allowCrop = null;
        }
        if (allowMulti != null && !allowMulti) {
            allowMulti = null;
        }
        if (futureOnlyDate != null && !futureOnlyDate) {
            futureOnlyDate = null;
        }
        if (required != null && !required) {
            required = null;
        }
        if (forceToString != null && !forceToString) {
            forceToString = null;
        }
        if (secure != null && !secure) {
            secure = null;
        }
        if (cameraEnabled != null && !cameraEnabled) {
            cameraEnabled = null;
        }
        if (timestampPhotoEnabled != null && !timestampPhotoEnabled) {
            timestampPhotoEnabled = null;
        }
        if (allowMultiSelect != null && !allowMultiSelect) {
            allowMultiSelect = null;
        }
        if (enabled != null && !enabled) {
            enabled = null;
        }
        if (showHelpers != null && !showHelpers) {
            showHelpers = null;
        }
        if (includeReset != null && !includeReset) {
            includeReset = null;
        }
        if (showLargeImageInline != null && !showLargeImageInline) {
            showLargeImageInline = null;
        }
        if (excludeOnSync != null && !excludeOnSync) {
            excludeOnSync = null;
        }
        if (isMemoryField != null && !isMemoryField) {
            isMemoryField = null;
        }
        if (gpsRequired != null && !gpsRequired) {
            gpsRequired = null;
        }
        if (sectionHidden != null && !sectionHidden) {
            sectionHidden = null;
        }
        if (use24HourClock != null && !use24HourClock) {
            use24HourClock = null;
        }
        if (captureTimeStamp != null && !captureTimeStamp) {
            captureTimeStamp = null;
        }
        if (captureGeoLocation != null && !captureGeoLocation) {
            captureGeoLocation = null;
        }
        if (displayInline != null && !displayInline) {
            displayInline = null;
        }
        if (noCapitalize != null && !noCapitalize) {
            noCapitalize = null;
        }
        if (noSpellCheck != null && !noSpellCheck) {
            noSpellCheck = null;
        }
        if (modified != null && !modified) {
            modified = null;
        }
        if (allowDeviceUpload != null && !allowDeviceUpload) {
            allowDeviceUpload = null;
        }

        if (remoteData != null && !remoteData) {
            remoteData = null;
        }

        // Each number is cleared only when it is exactly 0, so a real minimum of 0 and "no
        // minimum" end up the same. getMinValue returns 0 for both.
        if (minCount != null && minCount == 0) {
            minCount = null;
        }
        if (decimalPositions != null && decimalPositions == 0) {
            decimalPositions = null;
        }

        if (columnsForPhones != null && columnsForPhones == 0) {
            columnsForPhones = null;
        }
        if (columnsForTablets != null && columnsForTablets == 0) {
            columnsForTablets = null;
        }

        if (minLength != null && minLength == 0) {
            minLength = null;
        }
        if (minValue != null && minValue == 0) {
            minValue = null;
        }
        if (imageScale != null && imageScale == 0) {
            imageScale = null;
        }

        if (maxLength != null && maxLength == 0) {
            maxLength = null;
        }
        if (maxHeight != null && maxHeight == 0) {
            maxHeight = null;
        }
        if (ratingRangeMax != null && ratingRangeMax == 0) {
            ratingRangeMax = null;
        }
        if (maxCount != null && maxCount == 0) {
            maxCount = null;
        }
        if (maxValue != null && maxValue == 0) {
            maxValue = null;
        }
        if (version != null && version == 0) {
            version = null;
        }

        // Photo quality and extension matter only for the four photo and signature types, so they
        // are cleared for every other type, even when the JSON set them.
        if (!fieldType.equals(FieldType.MULTI_PHOTO_PICKER) && !fieldType.equals(FieldType.PHOTO_PICKER)
                && !fieldType.equals(FieldType.INLINE_PHOTO) && !fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
            photoQuality = null;
            photoFileExt = null;
        }
        if (!fieldType.equals(FieldType.RATING_SELECTOR)) {
            ratingLabels = null;
        }
        // A computed label whose value is an infinite or NaN Double, such as the result of
        // dividing by zero, is cleared to null. The instanceof test means values of other types
        // are left alone.
        if (fieldType.equals(FieldType.COMPUTED_LABEL)) {
            try {
                if (value instanceof Double && (Double.isInfinite((double) value) || Double.isNaN((double) value))) {
                    value = null;
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Sets up a sub-form picker from its subForm template and its value. The global isNewSubForms
     * flag picks the value format: an array of section arrays, one per page, or an array of
     * objects that map field keys to values. If the value cannot be parsed, the raw JSON value is
     * stored as it is and the problem is logged at info level.
     */
    private void processSubform(JSONObject json) {
        JSONObject sub = json.optJSONObject("subForm");
        if (sub != null && fieldType.equals(FieldType.SUB_FORM_PICKER)) {
            setSubForm(new SubForm(sub));
            setSubFormJson(sub);
            if (GlobalState.getInstance().isNewSubForms()) {
                // In the new mode, each page is built from its section list and given the
                // template's rules, alert results and variables. Value then becomes the list of
                // each page's sections, in page order, with null pages skipped.
                subFormPages = new ArrayList<>();
                try {
                    JSONArray jsonArray = json.optJSONArray("value");
                    // optJSONArray gives null when value is missing or is not an array, for
                    // example a string. Then no pages are added and value stays null.
                    if (jsonArray != null) {
                        for (int x = 0, xcnt = jsonArray.length(); x < xcnt; x++) {
                            SubForm sform = SubForm.subFormFromSectionList(jsonArray.getJSONArray(x), getSubForm().getRules(), getSubForm().getVariables());
                            sform.setRules(getSubForm().getRules());
                            sform.setAlertResults(getSubForm().getAlertResults());
                            sform.setVariables(getSubForm().getVariables());
                            subFormPages.add(sform);
                        }
                        ArrayList<ArrayList<Section>> sections = new ArrayList<>();
                        for (SubForm s : getSubformPages()) {
                            if (s != null) {
                                sections.add(s.getSection());
                            }
                        }
                        setValue(sections);
                    }
                } catch (JSONException sx) {
                    setValue(json.opt("value"));
                    Utilities.logInfo(TAG, String.format("SubFormPickervalueFieldFix: %s", sx.getMessage()));
                }
            } else {
                try {
                    // optString turns an array value into its JSON text, which is parsed again
                    // here. A missing value gives "", which fails to parse and lands in the catch,
                    // which then stores the raw opt value, null.
                    JSONArray cacheResults = new JSONArray(json.optString("value"));
                    setupCurrentFieldValues(cacheResults);
                } catch (Exception ex) {
                    setValue(json.opt("value"));
                    Utilities.logInfo(TAG, String.format("SubFormPickervalueFieldFix: %s", ex.getMessage()));
                }
            }
        }
    }

    /**
     * Builds one SubForm page per cached result object. Each page starts as a fresh copy of the
     * template, and each key in the object sets that field's value. A page is added even when
     * parsing its object fails partway, so the page count always equals the array length.
     */
    private void setupCurrentFieldValues(JSONArray cacheResults) {
        int loop = cacheResults.length();
        if (loop > 0) {
            for (int i = 0; i < loop; i++) {
                SubForm sform = new SubForm(getSubFormJson());
                try {
                    JSONObject subObj = cacheResults.getJSONObject(i);
                    Iterator<String> it = subObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        Object currentResult = subObj.get(key);
                        if (currentResult != null) {
                            Field field = sform.getField(key);
                            // Array values are reshaped. If any element is an object, the value
                            // becomes a JSONArray of only the object elements; otherwise every
                            // element becomes a string. For example, ["a", 1] becomes the list
                            // "a", "1", and [{"x":1}, "b"] becomes a JSONArray holding only
                            // {"x":1}.
                            if (currentResult instanceof JSONArray) {
                                JSONArray workAroundArray = new JSONArray();
                                ArrayList<String> workAroundList = new ArrayList<>();
                                JSONArray temp = (JSONArray) currentResult;
                                boolean haveObject = false;
                                for (int x = 0; x < temp.length(); x++) {
                                    if (temp.get(x) instanceof JSONObject) {
                                        workAroundArray.put(temp.getJSONObject(x));
                                        haveObject = true;
                                    } else {
                                        try {
                                            workAroundList.add(temp.get(x).toString());
                                        } catch (JSONException m) {
                                            // ignored
                                        }
                                    }
                                }
                                if (haveObject) {
                                    field.setValue(workAroundArray);
                                } else {
                                    field.setValue(workAroundList);
                                }
                            } else {
                                field.setValue(currentResult);
                            }
                        }
                    }

                } catch (JSONException ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("setupCurrentFieldValues(): Error parsing JSON: %s", cacheResults.toString()));
                }
                addSubformPage(sform);
            }
        }
    }

    /**
     * Checks the current value against this field's type and required flag, and returns false with
     * validationErrorText set when the value fails. Null values are handled first: a null value
     * fails only when the field is required, and passes otherwise. Any unexpected exception, for
     * example a cast on an unexpected value shape, is logged, and the method then returns true.
     */
    public Boolean valueIsValid() {
        boolean hasValue = false;
        try {
            validationErrorText = null;
            FieldType testFieldType = getFieldType();
            // If allow annotation if off, skip it
            if (testFieldType.equals(FieldType.INLINE_PHOTO) && !getAllowAnnotation()) {
                return true;
            }

            if (getValue() == null && getRequired()) {
                validationErrorText= String.format("%s is required", getFieldName());
                return false;
            }

            if (getValue() == null) {
                return true;
            }

            if (testFieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                hasValue = !Utilities.stringIsBlank(getValue());
                if (!hasValue && getRequired()) {
                    validationErrorText= String.format("%s is required", getFieldName());
                    return false;
                }
                return true;
            } else if (testFieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                if (getValue() == null) {
                    validationErrorText= "Selecting the Acknowledge Field is required";
                    return false;
                } else if (getValue() instanceof String) {
                    try {
                        Boolean b = Boolean.parseBoolean((String) getValue());
                        if (!b) {
                            validationErrorText= "Selecting the Acknowledge Field is required";
                            return false;
                        }
                    } catch (Exception ignored) {
                        // ignored
                    }
                } else if (getValue() instanceof Boolean) {
                    if (!((Boolean) getValue())) {
                        validationErrorText= String.format("%s is required", getFieldName());
                        return false;
                    }
                }
                return true;
            } else if (testFieldType.equals(FieldType.BARCODE_READER)) {
                hasValue = !Utilities.stringIsBlank(getValue());
                if (!hasValue && getRequired()) {
                    validationErrorText= String.format("%s is required", getFieldName());
                    return false;
                }
                return true;
            } else if (testFieldType.equals(FieldType.NFC_READER)) {
                hasValue = !Utilities.stringIsBlank(getValue());
                if (!hasValue && getRequired()) {
                    validationErrorText= String.format("%s is required", getFieldName());
                    return false;
                }
                return true;
            } else if (testFieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                // hasValue starts from the blank check, and a Double or Integer value counts as
                // present in any case. The range and decimal check is then left to
                // SingleLineEntryNumeric.validate, whose null result means the value passes.
                hasValue = !Utilities.stringIsBlank(getValue());
                if (getValue() instanceof Double) {
                    try {
                        Double val = (Double) getValue();
                        if (val != null) {
                            hasValue = true;
                        } else {
                            hasValue = false;
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("valueIsValid(): Error parsing SingleLineEntryNumeric value -  %s", getValue()));
                    }
                } else if (getValue() instanceof Integer )   {
                    try {
                        Integer val = (Integer) getValue();
                        if (val != null) {
                            hasValue = true;
                        } else {
                            hasValue = false;
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("valueIsValid(): Error parsing SingleLineEntryNumeric value -  %s", getValue()));
                    }
                } else if (getValue() instanceof String){
                    hasValue = !Utilities.stringIsBlank(getValue());
                }
                if (!hasValue && getRequired()) {
                    validationErrorText= String.format("%s is required", getFieldName());
                    return false;
                }
                validationErrorText = SingleLineEntryNumeric.validate(getValue(),getMinValue(), getMaxValue(), getDecimalPositions(), getEnableMinMaxValues());

                if (validationErrorText == null) {
                    return true;
                } else {
                    return false;
                }


            } else if (testFieldType.equals(FieldType.MULTI_LINE_ENTRY)) {
                if (Utilities.stringIsBlank(getValue()) && getRequired()) {
                    validationErrorText= String.format("%s is required", getFieldName());
                    return false;
                }
                return true;
            } else if (testFieldType.equals(FieldType.FORMATTED_INPUT)) {
                // A blank value fails only when required. A non-blank value is checked against
                // displayMask only when the field is also required and has a mask, so optional
                // fields accept any text.
                if (Utilities.stringIsBlank(getValue())) {
                    if (getRequired()) {
                        validationErrorText= String.format("%s is required", getFieldName());
                        return false;
                    }
                    return true;
                } else {
                    String wellFormedValue;
                    if (displayMask != null && displayMask.length() > 0 && getRequired()) {
                        try {
                            // every '#' in the mask stands for one digit
                            int counter = 0;
                            // The '#' count is the mask length minus its length with every '#'
                            // removed. For example, the mask "(###) ###-####" gives 14 - 4 = 10.
                            // "(555) 123-4567" has 10 digits and passes, while "555-1234" has 7
                            // and fails. Other characters in the value are not checked.
                            int poundTest = displayMask.length() - displayMask.replace("#", "").length();
                            wellFormedValue = (String) getValue();
                            for (int i = 0; i < wellFormedValue.length(); i++) {
                                if (Character.isDigit(wellFormedValue.charAt(i))) {
                                    counter++;
                                }
                            }
                            if (counter != poundTest) {
                                validationErrorText= String.format("%s must contain proper format of: %s", getFieldName(), displayMask);
                                return false;
                            }
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                        }
                    }

                    return true;

                }
            } else if (testFieldType.equals(FieldType.VIDEO_PICKER)) {
                // A required video needs both a non-blank file name and that file in the current
                // form's media directory. An optional video passes without either check.
                if (getRequired()) {
                    if (Utilities.stringIsBlank(getValue())) {
                        validationErrorText= String.format("%s is required", getFieldName());
                        return false;
                    }
                    if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String) getValue())) {
                        validationErrorText= String.format("%s, video file is missing from the device", getFieldName());
                        return false;
                    }
                }
                return true;
            } else if (testFieldType.equals(FieldType.LIST_PICKER) || testFieldType.equals(FieldType.GLOBAL_LIST_PICKER) || testFieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                // When required, the value is cast to a DataSource list and must have at least one
                // item. A value of some other shape throws here, and the outer handler makes the
                // result true.
                if (getRequired()) {
                    ArrayList<DataSource> listValue = (ArrayList<DataSource>) getValue();
                    if (listValue.size() > 0) {
                        return true;
                    }
                    validationErrorText= String.format("%s is required", getFieldName());
                    return false;
                }
                return true;
            } else if (testFieldType.equals(FieldType.DATE_PICKER)) {
                hasValue = !Utilities.stringIsBlank(getValue());
                if (!hasValue && getRequired()) {
                    validationErrorText= String.format("%s is required", getFieldName());
                    return false;
                }
                return true;
            } else if (testFieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                // A required multi-photo value must be a non-empty list, and every photo file in
                // it must exist in the media directory; the first missing file fails. A non-list
                // value skips these checks and passes.
                if (getRequired()) {
                    if (getValue() != null) {
                        if (getValue() instanceof ArrayList) {
                            ArrayList<MultiPhoto> x = (ArrayList<MultiPhoto>) getValue();

                            if (x.size() > 0) {
                                for (MultiPhoto y : x) {
                                    if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), y.getPhoto())) {
                                        validationErrorText= String.format("%s, photo missing from the device", getFieldName());
                                        return false;
                                    }
                                }
                            } else {
                                validationErrorText= String.format("%s is required", getFieldName());
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            } else if (testFieldType.equals(FieldType.PHOTO_PICKER)) {
                // A required photo value may be a list of file names or one file name. Either way,
                // each named file must exist in the media directory, and an empty list or a blank
                // name fails as missing.
                if (getRequired()) {
                    if (getValue() != null) {
                        if (getValue() instanceof ArrayList) {
                            ArrayList<String> photoFileName = (ArrayList<String>) getValue();
                            if (photoFileName.size() > 0) {
                                for (String y : photoFileName) {
                                    if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), y)) {
                                        validationErrorText= String.format("%s photo missing from the device", getFieldName());
                                        return false;
                                    }
                                }
                            } else {
                                validationErrorText= String.format("%s is required", getFieldName());
                                return false;
                            }
                        } else if (getValue() instanceof String) {
                            String file = (String) getValue();
                            if (Utilities.stringIsBlank(file)) {
                                validationErrorText= String.format("%s is required", getFieldName());
                                return false;
                            } else {
                                if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), file)) {
                                    validationErrorText= String.format("%s, photo missing from the device", getFieldName());
                                    return false;
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            } else if (testFieldType.equals(FieldType.LOCATION_PICKER)) {
                return true;
            } else if (testFieldType.equals(FieldType.COMPUTED_LABEL) || testFieldType.equals(FieldType.VARIABLE)) {
                return true;
            } else if (testFieldType.equals(FieldType.AUDIO_PICKER)) {
                if (getRequired()) {
                    hasValue = !Utilities.stringIsBlank(getValue());
                    if (!hasValue) {
                        validationErrorText= String.format("%s is required", getFieldName());
                        return false;
                    }
                    if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String) getValue())) {
                        validationErrorText= String.format("%s, audio file is missing from the device", getFieldName());
                        return false;
                    }
                }
                return true;
            } else if (testFieldType.equals(FieldType.SUB_FORM_PICKER)) {

                // A required sub-form passes when the text form of its value parses as a JSON
                // array with at least one entry. If the text does not parse, the method returns
                // false and validationErrorText stays null.
                if (getRequired()) {
                    try {
                        JSONArray val = new JSONArray(String.valueOf(getValue()));
                        if (val.length() <= 0) {
                            validationErrorText= String.format("%s is required", getFieldName());
                            return false;
                        }
                    } catch (JSONException ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("valueIsValid(), SubFormPicker: %s", ex.getMessage()), true);
                        return false;
                    }
                }
                return true;
            } else if (testFieldType.equals(FieldType.DOCUMENT_VIEWER)) {
                return true;
            } else if (testFieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                if (getRequired()) {
                    hasValue = !Utilities.stringIsBlank(getValue());
                    if (!hasValue) {
                        validationErrorText= String.format("%s is required", getFieldName());
                        return false;
                    }
                    if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String) getValue())) {
                        validationErrorText= String.format("%s, Signature is missing from the device", getFieldName());
                        return false;
                    }
                }
                return true;
            } else if (testFieldType.equals(FieldType.RATING_SELECTOR)) {
                return true;
            } else if (testFieldType.equals(FieldType.TIMER)) {
                return true;
            } else {
                // Types with no branch here are logged at info level and always pass.
                Utilities.logInfo(TAG, String.format("valueIsValid unknown fieldType: %s", testFieldType));
                return true;
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("valueIsValid error: %s", ex.getMessage()));
        }

        return true;
    }

    /**
     * Turns the raw JSON value into the typed value for this field. A JSON null literal arrives
     * from org.json as JSONObject.NULL, which is not Java null, so it goes through the type
     * branches; only a missing key reaches the null branch. Parse failures are logged, and
     * whatever was collected up to that point is kept.
     */
    private void valueFieldFix(Object value) {
        if (value != null) {
            if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                ArrayList<MultiPhoto> multiPhotos = new ArrayList<>();
                // Two stored shapes are accepted: an object whose "values" array holds objects
                // wrapped in "nameValuePairs", or a plain array of photo objects. Any other shape,
                // or a failure partway through, leaves an empty or partial MultiPhoto list.
                if (value instanceof JSONObject) {
                    try {
                        JSONArray arr = ((JSONObject) value).getJSONArray("values");
                        for (int x = 0; x < arr.length(); x++) {
                            JSONObject temp = arr.getJSONObject(x);
                            JSONObject pairs = temp.getJSONObject("nameValuePairs");
                            MultiPhoto mu = new MultiPhoto(pairs);
                            multiPhotos.add(mu);
                        }
                    } catch (JSONException ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("PhotoPickerMulti:valueFieldFix/old version%s", ex.getMessage()));
                    }
                } else if (value instanceof JSONArray) {
                    try {
                        JSONArray arr1 = (JSONArray) value;
                        for (int x = 0; x < arr1.length(); x++) {
                            JSONObject temp = arr1.getJSONObject(x);
                            MultiPhoto mu = new MultiPhoto(temp);
                            multiPhotos.add(mu);
                        }
                    } catch (JSONException ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("PhotoPickerMulti:valueFieldFix/ new version%s", ex.getMessage()));
                    }
                }
                this.value = multiPhotos;
            } else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                ArrayList<String> out = new ArrayList<>();
                // The result is always a list, possibly empty. Array elements become strings
                // through toString, a single string becomes a one-item list, an existing list is
                // copied, and anything else is logged and gives an empty list.
                if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    for (int x = 0, xcnt = jsonArray.length(); x < xcnt; x++) {
                        try {
                            String s = jsonArray.get(x).toString();
                            out.add(s);
                        } catch (JSONException ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("valueFieldFix() : PhotoPicker %s", ex.getMessage()), true);
                        }
                    }
                } else if (value instanceof String) {
                    out.add((String) value);
                } else if (value instanceof ArrayList) {
                    try {
                        out.addAll((ArrayList<String>) value);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("valueFieldFix() : PhotoPicker ArrayList<String>: %s", ex.getMessage()), true);
                    }
                } else {
                    Utilities.logError(TAG, String.format("valueFieldFix() : PhotoPicker - not valid type - String or ArrayList : %s", value.toString()));
                }
                this.value = out;
            } else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                // Array elements that are objects become DataSource items directly. Scalar
                // elements are matched case-insensitively against the field's options, and only
                // the first match is taken. For example, "red" with options "Red" and "Blue" picks
                // "Red", and a value that matches nothing is dropped. Values that are not arrays
                // give an empty list.
                ArrayList<DataSource> dataSourceArrayList = new ArrayList<>();
                if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    for (int x = 0, xcnt = jsonArray.length(); x < xcnt; x++) {
                        try {
                            if (jsonArray.get(x) instanceof JSONObject) {
                                dataSourceArrayList.add(new DataSource((JSONObject) jsonArray.get(x)));
                            } else {
                                // Global and lookup pickers have no options in memory after
                                // parsing, so the list is loaded through LibraryUtils the first
                                // time a scalar needs matching. Later elements reuse the loaded
                                // list.
                                if ((getDataSource() == null || getDataSource().size() == 0) && fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {
                                    setDataSource(new LibraryUtils(GlobalState.getInstance().applicationContext).getDataSources(getListId()));
                                }
                                if ((getDataSource() == null || getDataSource().size() == 0) && fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                                    setDataSource(new LibraryUtils(GlobalState.getInstance().applicationContext).getLookupListDataSources(this));
                                }

                                String s = jsonArray.get(x).toString();

                                if (getDataSource() != null) {
                                    for (DataSource d : getDataSource()) {
                                        if (d.getValue() != null && d.getValue().equalsIgnoreCase(s)) {
                                            dataSourceArrayList.add(d);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("valueFieldFix() : ListPicker %s", ex.getMessage()), true);
                        }
                    }
                    // After matching, the loaded options are set back to null, so the field holds
                    // only the selected items and later lookups load the list again.
                    if (fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                        setDataSource(null);
                    }
                }
                this.value = dataSourceArrayList;
            } else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                FastFieldLocation newLocation = null;
                // Accepts a location wrapped in "nameValuePairs" or given as a plain object. When
                // the wrapper key is missing, getJSONObject throws and the object is parsed
                // directly. Any other value type gives a null location.
                if (value instanceof JSONObject) {
                    try {
                        JSONObject x = ((JSONObject) value).getJSONObject("nameValuePairs");
                        newLocation = new FastFieldLocation(x);
                    } catch (JSONException ex) {
                        newLocation = new FastFieldLocation((JSONObject) value);
                    }
                } else if (value instanceof FastFieldLocation) {
                    newLocation = (FastFieldLocation) value;
                }

                this.value = newLocation;

            } else {
                // Every other type keeps the raw value as org.json returned it, so it may be a
                // String, a Number, a Boolean, a JSONObject or a JSONArray.
                this.setValue(value);
            }
        } else {
            //value is null
            if (fieldType.equals(FieldType.SWITCH_PICKER)) {
                this.setValue(false);
            } else {
                this.setValue(null);
            }
        }
    }

    /**
     * dataSource must already exist: the no-arg constructor and LIST_PICKER parsing create it, but
     * other JSON-built fields leave it null.
     */
    public void addDataSource(DataSource a) {
        dataSource.add(a);
    }

    public String getPlaceholderText() {
        // Null becomes "", so callers can use the result without a null check even after
        // NullEmptyStrings has cleared the setting.
        return (placeholderText == null) ? "" : placeholderText;
    }

    public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
    }

    public boolean getExternalPickerEnabled() {
        // Like the other boolean getters, this is null-safe: a setting that was never set, or was
        // cleared by NullEmptyStrings, reads as false.
        return externalPickerEnabled != null && externalPickerEnabled;
    }

    public void setExternalPickerEnabled(boolean externalPickerEnabled) {
        this.externalPickerEnabled = externalPickerEnabled;
    }

    public boolean getLabelHidden() {
        return labelHidden != null && labelHidden;
    }

    public void setLabelHidden(boolean labelHidden) {
        this.labelHidden = labelHidden;
    }

    public boolean isPhotoUpload() {
        return photoUpload != null && photoUpload;
    }

    public void setPhotoUpload(boolean value) {
        photoUpload = value;
    }

    public ArrayList<DataSource> getDataSource() {
        // Returns the live list, not a copy. For global and lookup pickers it is usually null,
        // because valueFieldFix and convertListValueToDataSource set it back to null after use.
        return dataSource;
    }

    public void setDataSource(ArrayList<DataSource> dataSourceArray) {
        dataSource = dataSourceArray;
    }

    public String getCalculationFormula() {
        return calculationFormula;
    }

    public void setCalculationFormula(String calculationFormula) {
        this.calculationFormula = calculationFormula;
    }

    public int getMinCount() {
        // Like the other numeric getters, this maps null to 0, which is also the value
        // NullEmptyStrings turns into null.
        return ((minCount == null) ? 0 : minCount);
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getParentFieldKey() {
        return parentFieldKey;
    }

    public void setParentFieldKey(String parentFieldKey) {
        this.parentFieldKey = parentFieldKey;
    }

    public int getDecimalPositions() {
        return ((decimalPositions == null) ? 0 : decimalPositions);
    }

    public void setDecimalPositions(int decimalPositions) {
        this.decimalPositions = decimalPositions;
    }

    public boolean getHidden() {
        return hidden != null && hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getMinLength() {
        return ((minLength == null) ? 0 : minLength);
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public double getMinValue() {
        // A missing or non-numeric JSON minimum was already stored as 0, so this returns 0 for "no
        // limit", for a limit of 0 and after NullEmptyStrings.
        return ((minValue == null) ? 0 : minValue);
    }

    public int getMinValueInt() {
        // intValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        return ((minValue == null) ? 0 : minValue.intValue());
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public String getPhotoQuality() {
        // Returns the raw setting, so the result is null after NullEmptyStrings for non-photo
        // types. The copy path calls toLowerCase on it for inline photos.
        return photoQuality;
    }

    public void setPhotoQuality(String photoQuality) {
        this.photoQuality = photoQuality;
    }

    public boolean getEnableMinMaxValues() {
        return enableMinMaxValues != null && enableMinMaxValues;
    }

    public void setEnableMinMaxValues(boolean enableMinMaxValues) {
        this.enableMinMaxValues = enableMinMaxValues;
    }

    public double getImageScale() {
        return ((imageScale == null) ? 0 : imageScale);
    }

    public void setImageScale(double imageScale) {
        this.imageScale = imageScale;
    }

    public boolean getAllowAnnotation() {
        return allowAnnotation != null && allowAnnotation;
    }

    public void setAllowAnnotation(boolean allowAnnotation) {
        this.allowAnnotation = allowAnnotation;
    }

    public boolean getPhotoLibraryEnabled() {
        return photoLibraryEnabled != null && photoLibraryEnabled;
    }

    public void setPhotoLibraryEnabled(boolean photoLibraryEnabled) {
        this.photoLibraryEnabled = photoLibraryEnabled;
    }

    public boolean getValueAsGmt() {
        return valueAsGmt != null && valueAsGmt;
    }

    public void setValueAsGmt(boolean valueAsGmt) {
        this.valueAsGmt = valueAsGmt;
    }

    public SubForm getSubForm() {
        return subForm;
    }

    public void setSubForm(SubForm subForm) {
        this.subForm = subForm;
    }

    public int getMaxLength() {
        return ((maxLength == null) ? 0 : maxLength);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxHeight() {
        return ((maxHeight == null) ? 0 : maxHeight);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public boolean getReadonly() {
        return readonly != null && readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean getAllowTime() {
        return allowTime != null && allowTime;
    }

    public void setAllowTime(boolean allowTime) {
        this.allowTime = allowTime;
    }

    public Object getValue() {
        // The runtime class depends on fieldType; see the value field for the shapes that
        // valueFieldFix and processSubform produce.
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getRatingRangeMax() {
        return ((ratingRangeMax == null) ? 0 : ratingRangeMax);
    }

    public void setRatingRangeMax(int ratingRangeMax) {
        this.ratingRangeMax = ratingRangeMax;
    }

    public boolean getPreviousOnlyDate() {
        return previousOnlyDate != null && previousOnlyDate;
    }

    public void setPreviousOnlyDate(boolean previousOnlyDate) {
        this.previousOnlyDate = previousOnlyDate;
    }

    public boolean getAllowUserDefinedLocation() {
        return allowUserDefinedLocation != null && allowUserDefinedLocation;
    }

    public void setAllowUserDefinedLocation(boolean allowUserDefinedLocation) {
        this.allowUserDefinedLocation = allowUserDefinedLocation;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean getAllowCrop() {
        return (allowCrop != null && allowCrop);
    }

    public void setAllowCrop(boolean allowCrop) {
        this.allowCrop = allowCrop;
    }

    public boolean getAllowMulti() {
        return (allowMulti != null && allowMulti);
    }

    public void setAllowMulti(boolean allowMulti) {
        this.allowMulti = allowMulti;
    }

    public boolean getFutureOnlyDate() {
        return (futureOnlyDate != null && futureOnlyDate);
    }

    public void setFutureOnlyDate(boolean futureOnlyDate) {
        this.futureOnlyDate = futureOnlyDate;
    }

    public boolean getRequired() {
        // valueIsValid calls this on nearly every path, so a null required flag counts as
        // optional.
        return (required != null && required);
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getSecure() {
        return (secure != null && secure);
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public void setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
    }

    public String getFieldSuffix() {
        return fieldSuffix;
    }

    public void setFieldSuffix(String fieldSuffix) {
        this.fieldSuffix = fieldSuffix;
    }

    public int getMaxCount() {
        return ((maxCount == null) ? 0 : maxCount);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public boolean getCameraEnabled() {
        return (cameraEnabled != null && cameraEnabled);
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public boolean getAllowMultiSelect() {
        return (allowMultiSelect != null && allowMultiSelect);
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public double getMaxValue() {
        // Same convention as getMinValue: 0 stands for missing, non-numeric or cleared.
        return ((maxValue == null) ? 0 : maxValue);
    }

    public int getMaxValueInt() {
        return ((maxValue == null) ? 0 : maxValue.intValue());
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    public boolean getEnabled() {
        return (enabled != null && enabled);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getShowHelpers() {
        return (showHelpers != null && showHelpers);
    }

    public void setShowHelpers(boolean showHelpers) {
        this.showHelpers = showHelpers;
    }

    public boolean getIncludeReset() {
        return (includeReset != null && includeReset);
    }

    public void setIncludeReset(boolean includeReset) {
        this.includeReset = includeReset;
    }

    public String getFieldFilterKey() {
        return fieldFilterKey;
    }

    public void setFieldFilterKey(String fieldFilterKey) {
        this.fieldFilterKey = fieldFilterKey;
    }

    public String getValidationErrorText() {
        return validationErrorText;
    }

    public void setValidationErrorText(String validationErrorText) {
        this.validationErrorText = validationErrorText;
    }

    public boolean getShowLargeImageInline() {
        return (showLargeImageInline != null && showLargeImageInline);
    }

    public void setShowLargeImageInline(boolean showLargeImageInline) {
        this.showLargeImageInline = showLargeImageInline;
    }

    public String getRuleScript() {
        return ruleScript;
    }

    public void setRuleScript(String ruleScript) {
        this.ruleScript = ruleScript;
    }

    public boolean getExcludeOnSync() {
        return excludeOnSync != null && excludeOnSync;
    }

    public void setExcludeOnSync(boolean excludeOnSync) {
        this.excludeOnSync = excludeOnSync;
    }

    /**
     * The copy path tests this on the source to decide whether the value is reloaded from stored
     * memory.
     */
    public boolean getIsMemoryField() {
        return isMemoryField != null && isMemoryField;
    }

    public void setIsMemoryField(boolean isMemoryField) {
        this.isMemoryField = isMemoryField;
    }

    public ArrayList<String> getRatingLabels() {
        return ratingLabels;
    }

    public void setRatingLabelsd(ArrayList<String> ratingLabels) {
        this.ratingLabels = ratingLabels;
    }

    public boolean getGpsRequired() {
        return gpsRequired != null && gpsRequired;
    }

    public void setGpsRequired(boolean gpsRequired) {
        this.gpsRequired = gpsRequired;
    }

    public boolean getTimestampPhotoEnabled() {
        return timestampPhotoEnabled != null && timestampPhotoEnabled;
    }

    public void setTimestampPhotoEnabled(boolean timestampPhotoEnabled) {
        this.timestampPhotoEnabled = timestampPhotoEnabled;
    }

    public String getPhotoOverlayFieldKey() {
        return photoOverlayFieldKey;
    }

    /**
     * Private; renameAndFixRules uses it to add the repeat suffix when the overlay key names a
     * field in the same repeated section.
     */
    private void setPhotoOverlayFieldKey(String photoOverlayFieldKey) {
        this.photoOverlayFieldKey = photoOverlayFieldKey;
    }

    public boolean isSectionHidden() {
        return sectionHidden != null && sectionHidden;
    }

    public void setSectionHidden(boolean hidden) {
        this.sectionHidden = hidden;
    }

    public int getVersion() {
        return ((version == null) ? 0 : version);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public ArrayList<Trigger> getTriggers() {
        // May return null: the JSON parse and the copy path create the list only when there is at
        // least one rule. hasTriggers covers the null check.
        return fieldRules;
    }

    public void setTriggers(ArrayList<Trigger> fieldRules) {
        this.fieldRules = fieldRules;
    }

    public boolean hasTriggers() {
        return (fieldRules != null && fieldRules.size() > 0);
    }

    public boolean isUse24HourClock() {
        return use24HourClock != null && use24HourClock;
    }

    public void setUse24HourClock(boolean use24HourClock) {
        this.use24HourClock = use24HourClock;
    }

    public String getPhotoFileExt() {
        return photoFileExt;
    }

    public void setPhotoFileExt(String photoFileExt) {
        this.photoFileExt = photoFileExt;
    }

    public boolean isCaptureTimeStamp() {
        return captureTimeStamp != null && captureTimeStamp;
    }

    public void setCaptureTimeStamp(boolean captureTimeStamp) {
        this.captureTimeStamp = captureTimeStamp;
    }

    public boolean isCaptureGeoLocation() {
        return captureGeoLocation != null && captureGeoLocation;
    }

    public void setCaptureGeoLocation(boolean captureGeoLocation) {
        this.captureGeoLocation = captureGeoLocation;
    }

    public FastFieldLocation getLocation() {
        return location;
    }

    public void setLocation(FastFieldLocation location) {
        this.location = location;
    }

    public String getTimestamp() {
        // Holds whichever of the JSON keys "timestamp" and "timeStamp" was non-blank, checked in
        // that order.
        return timeStamp;
    }

    public void setTimestamp(String timestamp) {
        this.timeStamp = timestamp;
    }

    public ArrayList<SubForm> getSubformPages() {
        // Null until processSubform runs in the new sub-form mode or addSubformPage creates the
        // list; copies never carry it over.
        return subFormPages;
    }

    public void setSubformPages(ArrayList<SubForm> subFormPagesArrayList) {
        subFormPages = subFormPagesArrayList;
    }

    public JSONObject getSubFormJson() {
        return subFormJson;
    }

    public void setSubFormJson(JSONObject subFormJson) {
        this.subFormJson = subFormJson;
    }

    public String getLookupListId() {
        return lookupListId;
    }

    public void setLookupListId(String lookupListId) {
        this.lookupListId = lookupListId;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public void setValueColumn(String valueColumn) {
        this.valueColumn = valueColumn;
    }

    public String getFilterKeyColumn() {
        return filterKeyColumn;
    }

    public void setFilterKeyColumn(String filterKeyColumn) {
        this.filterKeyColumn = filterKeyColumn;
    }

    public String getScoreColumn() {
        return scoreColumn;
    }

    public void setScoreColumn(String scoreColumn) {
        this.scoreColumn = scoreColumn;
    }

    public String getAcknowledgmentText() {
        return acknowledgmentText;
    }

    public void setAcknowledgmentText(String acknowledgmentText) {
        this.acknowledgmentText = acknowledgmentText;
    }

    public String getAcknowledgmentButtonText() {
        return acknowledgmentButtonText;
    }

    public void setAcknowledgmentButtonText(String acknowledgmentButtonText) {
        this.acknowledgmentButtonText = acknowledgmentButtonText;
    }

    public String getAcknowledgmentButtonClickedText() {
        return acknowledgmentButtonClickedText;
    }

    public void setAcknowledgmentButtonClickedText(String acknowledgmentButtonClickedText) {
        this.acknowledgmentButtonClickedText = acknowledgmentButtonClickedText;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public Boolean getHideOnReport() {
        // Returns the raw Boolean, so it is null after NullEmptyStrings has cleared a false value.
        return hideOnReport;
    }

    public void setHideOnReport(Boolean hideOnReport) {
        this.hideOnReport = hideOnReport;
    }

    public String getHideReportTypes() {
        return hideReportTypes;
    }

    public void setHideReportTypes(String hideReportTypes) {
        this.hideReportTypes = hideReportTypes;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getAlertType() {
        // Holds "NONE" when the JSON had no alert type, until NullEmptyStrings turns that into
        // null.
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public boolean getDisplayInline() {
        return displayInline != null && displayInline;
    }

    public void setDisplayInline(Boolean displayInline) {
        this.displayInline = displayInline;
    }

    public int getColumnsForPhones() {
        return ((columnsForPhones == null) ? 0 : columnsForPhones);
    }

    public void setColumnsForPhones(Integer columnsForPhones) {
        this.columnsForPhones = columnsForPhones;
    }

    public int getColumnsForTablets() {
        return ((columnsForTablets == null) ? 0 : columnsForTablets);
    }

    public void setColumnsForTablets(Integer columnsForTablets) {
        this.columnsForTablets = columnsForTablets;
    }

    public boolean getNoCapitalize() {
        return noCapitalize != null && noCapitalize;
    }

    public void setNoCapitalize(Boolean noCapitalize) {
        this.noCapitalize = noCapitalize;
    }

    public boolean isRemoteData() {
        return remoteData != null && remoteData;
    }

    public void setRemoteURL(String remote) {
        remoteURL = remote;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteData(Boolean remote) {
        remoteData = remote;
    }

    public String getRemoteSearchText() {
        return remoteSearchText;
    }

    public String getRemoteSearchId() {
        return remoteSearchId;
    }

    public void setRemoteSearchText(String s) {
        remoteSearchText = s;
    }

    public void setRemoteSearchId(String s) {
        remoteSearchId = s;
    }

    public Boolean getModified() {
        // Null-safe despite the Boolean return type: a null setting reads as false, never as null.
        return modified != null && modified;
    }

    public void setModified(Boolean b) {
        modified = b;
    }

    public Boolean getNoSpellCheck() {
        return noSpellCheck != null && noSpellCheck;
    }

    public void setNoSpellCheck(Boolean spellCheck) {
        noSpellCheck = spellCheck;
    }

    public Boolean getAllowDeviceUpload() {
        return allowDeviceUpload != null && allowDeviceUpload;
    }

    public void setAllowDeviceUpload(Boolean allowDeviceUpload) {
        this.allowDeviceUpload = allowDeviceUpload;
    }

    public String getLookupValue() {
        return lookupValue;
    }

    public Boolean getForceToString() {
        return forceToString != null && forceToString;
    }

    public void setForceToString(Boolean forceToString) {
        this.forceToString = forceToString;
    }

    public void setLookupValue(String lookupValue) {
        this.lookupValue = lookupValue;
    }

    public SubForm getSubformPage(int page) {

        // Callers must pass -1 or a non-negative index. -1, a missing list, or an index at or past
        // the end all give null.
        if (subFormPages != null && subFormPages.size() > page && page != -1) {
            return subFormPages.get(page);
        }

        return null;
    }

    public void addSubformPage(SubForm subForm) {
        // Creates the list the first time it is needed, so the old-format sub-form path can add
        // pages without processSubform having made the list.
        if (subFormPages == null) {
            subFormPages = new ArrayList<>();
        }
        subFormPages.add(subForm);

    }

    /**
     * Produces one display string: the value, or the default value when the value is null, or ""
     * when both are null. Lists give their first item only, except MultiPhoto lists, which join
     * every photo name with a trailing comma, for example "a.jpg,b.jpg,". Doubles are formatted
     * with "#.#", so 3.14 gives "3.1" and 2.0 gives "2". Types not handled, such as a location,
     * give "".
     */
    public String getFilteredValue() {
        Object rawValue = ((getValue() != null) ? getValue() : ((getDefaultValue() != null) ? getDefaultValue() : null));
        if (rawValue == null) {
            return "";
        }
        Object out = "";
        try {
            if (rawValue instanceof ArrayList) {
                if (((ArrayList) rawValue).size() > 0) {
                    if (((ArrayList) rawValue).get(0) instanceof DataSource) {
                        ArrayList<DataSource> x = (ArrayList<DataSource>) rawValue;
                        out = x.get(0).getValue();
                    } else if (((ArrayList) rawValue).get(0) instanceof String) {
                        out = ((ArrayList) rawValue).get(0);
                    } else if (((ArrayList) rawValue).get(0) instanceof MultiPhoto) {
                        ArrayList<MultiPhoto> x = (ArrayList<MultiPhoto>) rawValue;
                        StringBuilder sb = new StringBuilder();
                        for (MultiPhoto mu : x) {
                            sb.append(mu.getPhoto());
                            sb.append(",");
                        }
                        out = sb.toString();
                    } else {
                        out = "";
                    }
                }
            } else if (rawValue instanceof String) {
                out = rawValue;
            } else if (rawValue instanceof Double) {
                DecimalFormat dc = new DecimalFormat("#.#");
                out = dc.format((Double) rawValue);
            } else if (rawValue instanceof Integer) {
                out = rawValue.toString();
            } else if (rawValue instanceof Boolean) {
                out = rawValue.toString();
            }
            rawValue = out;
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("getFilteredValue() %s", ex.getMessage()));
        }
        return (String) rawValue;
    }

    /**
     * Returns every option whose value equals selectedValue, ignoring case, so duplicate option
     * values all come back. A null selectedValue matches nothing. Global and lookup options are
     * loaded on demand and then set back to null, like in valueFieldFix.
     */
    public static ArrayList<DataSource> convertListValueToDataSource(Field field, String selectedValue, String selectedValueName) {
        ArrayList<DataSource> value = new ArrayList<>();
        FieldType fieldType = field.getFieldType();

        if ((field.getDataSource() == null || field.getDataSource().size() == 0) && fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {
            LibraryUtils utils = new LibraryUtils(GlobalState.getInstance().applicationContext);
            field.setDataSource(utils.getDataSources(field.getListId()));
        }

        if ((field.getDataSource() == null || field.getDataSource().size() == 0) && fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
            LibraryUtils utils = new LibraryUtils(GlobalState.getInstance().applicationContext);
            field.setDataSource(utils.getLookupListDataSources(field));
        }

        if (field.getDataSource() != null) {
            for (DataSource a : field.getDataSource()) {
                if (a != null && a.getValue() != null && a.getValue().equalsIgnoreCase(selectedValue)) {
                    value.add(a);
                }
            }
        }

        if (fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
            field.setDataSource(null);
        }

        return value;
    }

    /**
     * When selectedValue is non-blank and the list has items, keeps only the first item whose
     * filter value matches it, trimmed and ignoring case; the result may be empty. For example,
     * filter values " North" and "South" with selectedValue "north " keep the first item.
     * Otherwise the input list itself is returned, which may be null.
     */
    public static ArrayList<DataSource> fixValues(ArrayList<DataSource> checked, String selectedValue) {
        if (!Utilities.stringIsBlank(selectedValue) && checked != null && checked.size() > 0) {
            ArrayList<DataSource> fixed = new ArrayList<>();
            for (DataSource x : checked) {
                if (!Utilities.stringIsBlank(x.getFilterValue()) && x.getFilterValue().trim().equalsIgnoreCase(selectedValue.trim())) {
                    fixed.add(x);
                    break;
                }
            }
            return fixed;
        }
        return checked;
    }

    /**
     * Builds the copy of a field for repeat number c. The key gets the suffix "_c", for example
     * "qty" with c = 2 becomes "qty_2", and references to other fields in the same section are
     * renamed the same way. A null source gives a blank Field with a null fieldType.
     */
    public static Field copyAndRenameField(Field sourceField, int c, List<Field> sectionFields, boolean useValues) {
        Field temp = new Field();
        if (sourceField != null) {
            fillFields(sourceField, temp, useValues);
            renameAndFixRules(temp, String.format("_%s", c), sectionFields);
        }
        return temp;
    }

    /**
     * Key lookup ignoring case. Every field in sectionFields must have a non-null key.
     */
    private static boolean inRepeatingSection(String ff, List<Field> sectionFields) {
        for (Field s : sectionFields) {
            if (s.getFieldKey().equalsIgnoreCase(ff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the suffix to the field's own key, and to each reference that points at a field of the
     * same repeated section: the photo overlay key, the filter key, trigger target keys, and keys
     * inside the rule script and the formula. References to fields outside the section keep their
     * names, so copies still read shared fields.
     */
    private static void renameAndFixRules(Field field, String sc, List<Field> sectionFields) {

        field.fieldKey = String.format("%s%s", field.fieldKey, sc);
        if (!Utilities.stringIsBlank(field.getPhotoOverlayFieldKey()) && inRepeatingSection(field.getPhotoOverlayFieldKey(), sectionFields)) {
            field.setPhotoOverlayFieldKey(String.format("%s%s", field.getPhotoOverlayFieldKey(), sc));
        }
        if (!Utilities.stringIsBlank(field.fieldFilterKey) && inRepeatingSection(field.fieldFilterKey, sectionFields)) {
            field.fieldFilterKey = String.format("%s%s", field.fieldFilterKey, sc);
        }

        if (field.getTriggers() != null && field.getTriggers().size() > 0) {
            for (Trigger trigger : field.getTriggers()) {
                if (trigger != null && trigger.getTargetKeys() != null && trigger.getTargetKeys().size() > 0) {
                    ArrayList<String> newTargets = new ArrayList<>();

                    // Target keys are matched ignoring case, but the renamed key keeps the
                    // target's own spelling. For example, target "QTY" with section field "qty"
                    // becomes "QTY_2".
                    for (String targetField : trigger.getTargetKeys()) {
                        boolean found = false;
                        for (Field f : sectionFields) {
                            if (targetField.equalsIgnoreCase(f.getFieldKey())) {
                                newTargets.add(String.format("%s%s", targetField, sc));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            newTargets.add(targetField);
                        }
                    }
                    trigger.setTargetKeys(newTargets);
                }
            }
        }

        if (!Utilities.stringIsBlank(field.ruleScript)) {
            for (Field f : sectionFields) {
                //References $field$
                if (field.ruleScript.contains(String.format("$%s$", f.getFieldKey()))) {
                    // The search and replacement escape $, because $ is a regex anchor in the
                    // pattern and a group reference in the replacement. Only exact delimited keys
                    // match: with fields qty and price and suffix "_2", "$qty$ * $price$" becomes
                    // "$qty_2$ * $price_2$", and "$qty_total$" is left alone. Here, unlike target
                    // keys, matching is case-sensitive.
                    field.ruleScript = field.ruleScript.replaceAll(String.format("\\$%s\\$", f.getFieldKey()), String.format("\\$%s%s\\$", f.getFieldKey(), sc));
                }
                //References 'field'
                if (field.ruleScript.contains(String.format("\'%s\'", f.getFieldKey()))) {
                    field.ruleScript = field.ruleScript.replaceAll(String.format("\'%s\'", f.getFieldKey()), String.format("\'%s%s\'", f.getFieldKey(), sc));
                }

            }
        }
        if (!Utilities.stringIsBlank(field.calculationFormula)) {
            for (Field f : sectionFields) {

                //References $field$
                if (field.calculationFormula.contains(String.format("$%s$", f.getFieldKey()))) {
                    // The formula is rewritten with the same two reference forms and escaping as
                    // the rule script, so a formula inside a copy reads the copy's own fields.
                    field.calculationFormula = field.calculationFormula.replaceAll(String.format("\\$%s\\$", f.getFieldKey()), String.format("\\$%s%s\\$", f.getFieldKey(), sc));
                }
                //References 'field'
                if (field.calculationFormula.contains(String.format("\'%s\'", f.getFieldKey()))) {
                    field.calculationFormula = field.calculationFormula.replaceAll(String.format("\'%s\'", f.getFieldKey()), String.format("\'%s%s\'", f.getFieldKey(), sc));
                }

            }
        }
    }

    public boolean isUsedInRule() {
        return usedInRule;
    }

    public void setUsedInRule(boolean usedInRule) {
        this.usedInRule = usedInRule;
    }

    public boolean isUsedInCalc() {
        return usedInCalc;
    }

    public void setUsedInCalc(boolean usedInCalc) {
        this.usedInCalc = usedInCalc;
    }

    public boolean isUsedInFormRule() {
        return usedInFormRule;
    }

    public void setUsedInFormRule(boolean usedInFormRule) {
        this.usedInFormRule = usedInFormRule;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * True when any one of seven conditions holds: one of the three usage flags, a memory field,
     * geolocation capture, timestamp capture, or action buttons.
     */
    public Boolean isEnableEvents() {
        return this.isUsedInRule()
                || this.isUsedInCalc()
                || this.isUsedInFormRule()
                || this.getIsMemoryField()
                || this.isCaptureGeoLocation()
                || this.isCaptureTimeStamp()
                || this.isShowActionButtons();
    }

    public Boolean isHidden() {
        // Text labels, computed labels and variables never count as hidden, even when hidden or
        // sectionHidden is set. For every other type, either flag is enough.
        return (this.getHidden() || this.isSectionHidden()) && !fieldType.equals(FieldType.TEXT_LABEL)
                && !fieldType.equals(FieldType.COMPUTED_LABEL)
                && !fieldType.equals(FieldType.VARIABLE);
    }

    public SummaryTrigger getSummaryTrigger() {
        return summaryTrigger;
    }

    public Boolean getShowActionButtons() {
        // Raw value: false after JSON parsing when the key is missing, but null on a field built
        // with the no-arg constructor and never filled. isShowActionButtons is the null-safe form.
        return showActionButtons;
    }

    public boolean isShowActionButtons() {
        return showActionButtons != null && showActionButtons;
    }

    public ActionButtonsTrigger getActionButtonsTrigger() {
        return actionButtonsTrigger;
    }

    public ActionButtonsSettings getActionButtonsSettings() {
        return actionButtonsSettings;
    }

    public Boolean getUseCountDown() {
        // Raw wrapper, unlike most getters here: null is possible for a field built with the
        // no-arg constructor and never filled, so callers must check before unboxing.
        return useCountDown;
    }

    public void setUseCountDown(Boolean useCountDown) {
        this.useCountDown = useCountDown;
    }

    public Long getCountDownTimeInSeconds() {
        return countDownTimeInSeconds;
    }

    public void setCountDownTimeInSeconds(Long countDownTimeInSeconds) {
        this.countDownTimeInSeconds = countDownTimeInSeconds;
    }

    public Boolean getUseCounter() {
        return useCounter;
    }

    public void setUseCounter(Boolean useCounter) {
        this.useCounter = useCounter;
    }
}
