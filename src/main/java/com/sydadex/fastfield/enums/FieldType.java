/*
 * Lists the form field kinds and maps each one to the exact name used in serialized data. Gson
 * reads and writes each constant through its SerializedName string. get finds a constant by the
 * same string through a map built once when the enum class initializes.
 */
package com.sydadex.fastfield.enums;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum FieldType {
    /**
     * Each SerializedName equals the constructor argument, so Gson and get agree on the spelling;
     * any change must be made in both places.
     */
    @SerializedName("AudioPicker")
    AUDIO_PICKER("AudioPicker"),

    @SerializedName("BarCodeReader")
    BARCODE_READER("BarCodeReader"),

    @SerializedName("ComputedLabel")
    COMPUTED_LABEL("ComputedLabel"),

    @SerializedName("DatePicker")
    DATE_PICKER("DatePicker"),

    @SerializedName("DocumentViewer")
    DOCUMENT_VIEWER("DocumentViewer"),

    @SerializedName("FormattedInput")
    FORMATTED_INPUT("FormattedInput"),

    @SerializedName("GlobalListPicker")
    GLOBAL_LIST_PICKER("GlobalListPicker"),

    @SerializedName("InlinePhoto")
    INLINE_PHOTO("InlinePhoto"),

    @SerializedName("ListPicker")
    LIST_PICKER("ListPicker"),

    @SerializedName("LocationPicker")
    LOCATION_PICKER("LocationPicker"),

    @SerializedName("LookupListPicker")
    LOOKUP_LIST_PICKER("LookupListPicker"),

    @SerializedName("MultiLineEntry")
    MULTI_LINE_ENTRY("MultiLineEntry"),

    @SerializedName("MultiPhotoPicker")
    MULTI_PHOTO_PICKER("MultiPhotoPicker"),

    @SerializedName("NFCReader")
    NFC_READER("NFCReader"),

    @SerializedName("PhotoPicker")
    PHOTO_PICKER("PhotoPicker"),

    @SerializedName("RatingSelector")
    RATING_SELECTOR("RatingSelector"),

    @SerializedName("RequiredAcknowledgment")
    REQUIRED_ACKNOWLEDGMENT("RequiredAcknowledgment"),

    @SerializedName("SignatureCapture")
    SIGNATURE_CAPTURE("SignatureCapture"),

    @SerializedName("SingleLineEntryAlpha")
    SINGLE_LINE_ENTRY_ALPHA("SingleLineEntryAlpha"),

    @SerializedName("SingleLineEntryNumeric")
    SINGLE_LINE_ENTRY_NUMERIC("SingleLineEntryNumeric"),

    @SerializedName("SubFormPicker")
    SUB_FORM_PICKER("SubFormPicker"),

    @SerializedName("SwitchPicker")
    SWITCH_PICKER("SwitchPicker"),

    @SerializedName("TextLabel")
    TEXT_LABEL("TextLabel"),

    @SerializedName("ThreeState")
    THREE_STATE("ThreeState"),

    @SerializedName("Timer")
    TIMER("Timer"),

    @SerializedName("Variable")
    VARIABLE("Variable"),

    @SerializedName("VideoPicker")
    VIDEO_PICKER("VideoPicker"),

    @SerializedName("WebLink")
    WEB_LINK("WebLink");

    private final String fieldTypeName;

    /**
     * Filled in the static block, which Java runs after every constant exists, so values() is
     * complete at that point.
     */
    private static final Map<String, FieldType> lookup = new HashMap<>();
    static {
        for(FieldType ft : FieldType.values()) {
            lookup.put(ft.fieldTypeName(), ft);
        }
    }

    FieldType(String name) {
        fieldTypeName = name;
    }

    public String fieldTypeName() {
        return fieldTypeName;
    }

    /**
     * Matches exactly and case-sensitively: get("NFCReader") returns NFC_READER, while "nfcreader"
     * or an unknown name returns null.
     */
    public static FieldType get(String name) {
        return lookup.get(name);
    }
}
