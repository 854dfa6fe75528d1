/*
 * Holds a group name and a user's user name, first name and last name, and passes them through a
 * Parcel; every getter turns a null field into an empty string.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserGroupUser implements Parcelable {

    private String groupName;
    private String userName;
    private String firstName;
    private String lastName;

    /**
     * Leaves all four fields null; the getters still return empty strings until the setters run.
     */
    public UserGroupUser() {
    }

    public static final Creator<UserGroupUser> CREATOR = new Creator<UserGroupUser>() {
        @Override
        public UserGroupUser createFromParcel(Parcel in) {
            return new UserGroupUser(in);
        }

        @Override
        public UserGroupUser[] newArray(int size) {
            return new UserGroupUser[size];
        }
    };

    /**
     * Callers never get null from this getter, even though the setter may store null and the
     * parcel carries the raw null value.
     */
    public String getGroupName() {
        if (this.groupName == null) {
            return "";
        }
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUserName() {
        if (this.userName == null) {
            return "";
        }
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        if (this.firstName == null) {
            return "";
        }
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        if (this.lastName == null) {
            return "";
        }
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them; a null field survives
     * the round trip as null, which the getters again map to an empty string.
     */
    protected UserGroupUser(Parcel in) {
        groupName = in.readString();
        userName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupName);
        dest.writeString(userName);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }
}
