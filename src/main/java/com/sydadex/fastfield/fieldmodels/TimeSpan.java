/*
 * Holds one timed interval: start time, end time, elapsed seconds as text and an auto-stopped
 * flag. It is read from JSON and written back by toJson, with optional keys left out when they
 * carry no value.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSpan {

    private String startTime;
    private String endTime = "";
    private String elapsedTime; // elapsed seconds
    private Boolean autoStopped;

    public TimeSpan() {
    }

    /**
     * optString yields an empty string when a key is missing, so startTime and endTime are never
     * null after this constructor.
     */
    public TimeSpan(JSONObject json) {

        this.startTime = json.optString("startTime");
        this.endTime = json.optString("endTime");

        if(json.has("elapsedTime")) {
            this.elapsedTime = json.optString("elapsedTime");
        }

        if(json.has("autoStopped")) {
            this.autoStopped = json.optBoolean("autoStopped");
        }
    }


    /**
     * Because org.json drops keys set to null, endTime is written only when it is non-blank or
     * autoStopped is true, and elapsedTime and autoStopped only when they are set.
     */
    public JSONObject toJson() throws JSONException {

        return new JSONObject()
                .put("startTime", startTime)
                .put("endTime", !Utilities.stringIsBlank(endTime) || (autoStopped != null && autoStopped) ? endTime : null)
                .put("elapsedTime", Utilities.stringIsBlank(elapsedTime) ? null : elapsedTime)
                .put("autoStopped", autoStopped);
    }


    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Any parse failure, including null or "1.5", gives 0; "90" gives 90.
     */
    public long getElapsedSeconds() {
        long elapsedSeconds = 0;
        try {
            elapsedSeconds = Long.parseLong(elapsedTime);
        }catch (Exception e) {}
        return elapsedSeconds;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Boolean getAutoStopped() {
        return autoStopped;
    }

    public void setAutoStopped(Boolean autoStopped) {
        this.autoStopped = autoStopped;
    }


}
