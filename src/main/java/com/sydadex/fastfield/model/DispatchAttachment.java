/*
 * Holds two strings, a media key and a string value. They are filled from a JSON object or a
 * Parcel and written back to a Parcel so the object can pass between Android components.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DispatchAttachment implements Parcelable {

    String mediaKey;
    String stringValue;

    public DispatchAttachment() {}

    /**
     * optString falls back to an empty string, so a missing key leaves its field as "" rather than
     * null.
     */
    public DispatchAttachment(JSONObject obj) {
        this.mediaKey = obj.optString("mediaKey");
        this.stringValue = obj.optString("stringValue");
    }

    /**
     * Reads the strings in the same order writeToParcel writes them. Changing the order on one
     * side only would swap mediaKey and stringValue.
     */
    protected DispatchAttachment(Parcel in) {
        mediaKey = in.readString();
        stringValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaKey);
        dest.writeString(stringValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this factory to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<DispatchAttachment> CREATOR = new Creator<DispatchAttachment>() {
        @Override
        public DispatchAttachment createFromParcel(Parcel in) {
            return new DispatchAttachment(in);
        }

        @Override
        public DispatchAttachment[] newArray(int size) {
            return new DispatchAttachment[size];
        }
    };

    public String getMediaKey() {
        return mediaKey;
    }

    public void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
