/*
 * Describes a user account entry read from a JSON object and passed between Android components as
 * a Parcelable. The JSON constructor and the Parcel constructor fill the same seven fields, and
 * only the selected flag can change after construction. writeToParcel and the Parcel constructor
 * must keep exactly the same field order.
 */
package com.sydadex.fastfield.fieldmodels;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FloatingUserAccount implements Parcelable {

    private final int userId;
    private final int accountId;
    private final String accountName;
    private final boolean homeAccount;
    /**
     * The only mutable field, changed through setSelected.
     */
    private boolean selected;
    private final boolean hasDataPostUrlOverride;
    private final boolean hasMediaPostUrlOverride;

    /**
     * Missing keys fall back to 0, "" and false. The JSON keys "isHomeAccount" and "isSelected"
     * differ from the field names.
     */
    public FloatingUserAccount(JSONObject jsonObject) {
        this.userId = jsonObject.optInt("userId");
        this.accountId = jsonObject.optInt("accountId");
        this.accountName = jsonObject.optString("accountName");
        this.homeAccount = jsonObject.optBoolean("isHomeAccount");
        this.selected = jsonObject.optBoolean("isSelected");
        this.hasDataPostUrlOverride = jsonObject.optBoolean("hasDataPostUrlOverride");
        this.hasMediaPostUrlOverride = jsonObject.optBoolean("hasMediaPostUrlOverride");
    }

    public int getUserId() {
        return userId;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isHomeAccount() {
        return homeAccount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHasDataPostUrlOverride() {
        return hasDataPostUrlOverride;
    }

    public boolean isHasMediaPostUrlOverride() {
        return hasMediaPostUrlOverride;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one,
        // so adding or reordering a field here needs the same change there. Each boolean takes one
        // byte, 1 for true and 0 for false.
        dest.writeInt(this.userId);
        dest.writeInt(this.accountId);
        dest.writeString(this.accountName);
        dest.writeByte(this.homeAccount ? (byte) 1 : (byte) 0);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasDataPostUrlOverride ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasMediaPostUrlOverride ? (byte) 1 : (byte) 0);
    }

    protected FloatingUserAccount(Parcel in) {
        this.userId = in.readInt();
        this.accountId = in.readInt();
        this.accountName = in.readString();
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        this.homeAccount = in.readByte() != 0;
        this.selected = in.readByte() != 0;
        this.hasDataPostUrlOverride = in.readByte() != 0;
        this.hasMediaPostUrlOverride = in.readByte() != 0;
    }

    /**
     * Needed by the Parcelable contract so the platform can rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<FloatingUserAccount> CREATOR = new Creator<FloatingUserAccount>() {
        @Override
        public FloatingUserAccount createFromParcel(Parcel source) {
            return new FloatingUserAccount(source);
        }

        @Override
        public FloatingUserAccount[] newArray(int size) {
            return new FloatingUserAccount[size];
        }
    };
}
