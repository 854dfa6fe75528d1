/*
 * Keeps a timer's list of TimeSpan intervals, reads it from a JSON "timeSpans" array and writes it
 * back. getTotalElapsedTime adds up the elapsed seconds of every span.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerMeta {

    private List<TimeSpan> timeSpans;

    public TimerMeta() {
    }

    public TimerMeta(List<TimeSpan> timeSpans) {
        this.timeSpans = timeSpans;
    }

    /**
     * Each array entry is built into a TimeSpan through addTimeSpan, so an empty or missing array
     * leaves timeSpans null. getJSONObject throws a JSONException for an entry that is not an
     * object, and that ends this constructor.
     */
    public TimerMeta(JSONObject json) throws JSONException {

        if(json.optJSONArray("timeSpans") != null) {
            JSONArray spansArray = json.optJSONArray("timeSpans");

            if(spansArray != null) {
                for (int i = 0; i < spansArray.length(); i++) {
                    JSONObject spanJson = spansArray.getJSONObject(i);
                    if (spanJson != null) {
                        TimeSpan timeSpan = new TimeSpan(spanJson);
                        addTimeSpan(timeSpan);
                    }
                }
            }
        }
    }


    /**
     * A null list leaves "timeSpans" out, because putting null removes the key; an empty list
     * writes an empty array.
     */
    public JSONObject toJson() throws JSONException {

        JSONArray spans = null;
        if(timeSpans != null) {
            spans = new JSONArray();
            for (TimeSpan span: timeSpans) {
                spans.put(span.toJson());
            }
        }

        JSONObject json = new JSONObject()
                .put("timeSpans", timeSpans != null ? spans : null);

        return json;
    }


    public List<TimeSpan> getTimeSpans() {
        return timeSpans;
    }

    public void setTimeSpans(List<TimeSpan> timeSpans) {
        this.timeSpans = timeSpans;
    }


    /**
     * Null spans are ignored, and the list is created only when the first span arrives.
     */
    public void addTimeSpan(TimeSpan timeSpan) {
        if(timeSpan != null) {
            if (this.timeSpans == null) {
                this.timeSpans = new ArrayList<>();
            }
            this.timeSpans.add(timeSpan);
        }
    }

    /**
     * Blank elapsed times count as 0, e.g. "30", "" and "45" sum to 75, but unlike
     * getElapsedSeconds a non-numeric value throws NumberFormatException here.
     */
    public long getTotalElapsedTime() {
        return timeSpans != null ?
               timeSpans.stream().mapToLong(s -> !Utilities.stringIsBlank(s.getElapsedTime()) ? Long.parseLong(s.getElapsedTime()) :0).sum() : 0;
    }
}
