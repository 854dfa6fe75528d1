/*
 * Holds per-field metadata and converts it to and from JSON: a location object, a hidden flag, a
 * hide-on-report string, a timestamp and optional timer data. The JSON constructor fills the
 * fields from a field object. toJson writes them back, dropping null values and a blank timestamp,
 * and isEmpty tells whether anything worth keeping is set.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores field meta data, like location, hidden flags, timestamp, and timerMeta
 */
public class FieldMetaData {

    /**
     * Key of the field this metadata belongs to. It is fixed at construction and written by toJson
     * even when empty.
     */
    private final String fieldKey;
    private JSONObject location;
    private Boolean hidden;
    private String hideOnReport;
    private String timestamp;
    private TimerMeta timer;

    public FieldMetaData(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * optString and optBoolean return "" and false for absent keys, so a parsed object never has a
     * null hidden or timestamp. hideOnReport stays null unless the key exists, which keeps it out
     * of toJson output.
     */
    public FieldMetaData(JSONObject jsonObject) throws JSONException {
        this.fieldKey = jsonObject.optString("fieldKey");

        this.location = jsonObject.optJSONObject("location");
        this.hidden = jsonObject.optBoolean("hidden");
        if(jsonObject.has("hideOnReport")) this.hideOnReport = jsonObject.optString("hideOnReport");
        this.timestamp = jsonObject.optString("timestamp");

        // getJSONObject throws JSONException if "timer" is present but is not an object, and this
        // constructor passes that exception on.
        if(jsonObject.has("timer")) {
            this.timer = new TimerMeta(jsonObject.getJSONObject("timer"));
        }

    }

    /**
     * putOpt skips null values, so an unset location, hideOnReport or timer is omitted. A blank
     * timestamp is mapped to null, so the "" read back from absent JSON is not written out again.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("fieldKey",fieldKey)
                .putOpt("location",location)
                .putOpt("hidden",hidden)
                .putOpt("hideOnReport",(hideOnReport == null ? null : hideOnReport))
                .putOpt("timestamp",
                        (Utilities.stringIsBlank(this.timestamp) ?
                                null :
                                this.timestamp
                        )
                )
                .putOpt("timer",
                    (this.timer != null ? this.timer.toJson() : null)
                );
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public JSONObject getLocation() {
        return this.location;
    }
    public void setLocation(JSONObject locationObj) {
        this.location = locationObj;
    }

    public String getTimestamp() {
        return this.timestamp;
    }
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public TimerMeta getTimerMeta() {
        return timer;
    }
    public void setTimerMeta(TimerMeta timerMeta) {
        this.timer = timerMeta;
    }

    public String getHideOnReport() {
        return hideOnReport;
    }
    public void setHideOnReport(String hideOnReport) {
        this.hideOnReport = hideOnReport;
    }

    public Boolean getHidden() {
        return hidden;
    }
    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return true when no meta data value is set
     */
    public boolean isEmpty() {
        // A false hidden counts as unset, matching the false the JSON constructor yields when the
        // key is absent. A timer counts as unset when its time span list is empty.
        return null == location
                && (null == hidden || !hidden)
                && null == hideOnReport
                && Utilities.stringIsBlank(timestamp)
                && (null == timer || Utilities.stringOrListIsEmpty(timer.getTimeSpans()));
    }
}
