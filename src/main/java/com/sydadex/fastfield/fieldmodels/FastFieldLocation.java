/*
 * Holds one location and its address parts, built either from a JSON object or from a Parcel when
 * it is passed between Android components. The JSON constructor gives every field a default, so it
 * never leaves a coordinate or string null. The Parcel path restores whatever writeToParcel wrote,
 * including null accuracies and null strings. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, and the platform rebuilds instances through CREATOR. After
 * construction the values are only read, through the getters.
 */
package com.sydadex.fastfield.fieldmodels;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A captured or picked location: coordinates, accuracy, map type, the formatted address and its
 * parts. The field names are the JSON keys the submission uses (e.g. "formatted_address",
 * "horizontal_accuracy"), so both a submitted value and a serialized form read back the same.
 */
public class FastFieldLocation implements Parcelable {

    /**
     * Boxed so that a Parcel can carry null; the JSON constructor always sets a number here.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Null means the source gave no accuracy; the JSON constructor explains how a present value is
     * read.
     */
    private Double horizontal_accuracy;
    private Double vertical_accuracy;
    /**
     * Carried in a Parcel as a single byte, 1 for true and 0 for false.
     */
    private boolean isUserDefinedLocation;
    private String selectedMapType;
    /**
     * The underscore name matches its JSON key; getFormattedAddress returns it.
     */
    private String formatted_address;
    private String address;
    private String subThoroughfare;
    private String thoroughfare;
    private String subLocality;
    private String locality;
    private String subAdminArea;
    private String adminArea;
    private String postalCode;
    private String countryName;
    private String countryCode;
    private String featureName;
    private String phone;
    private String premises;
    private String url;

    /**
     * Missing coordinates read as 0 and missing accuracies as null; missing text reads as "".
     */
    public FastFieldLocation(JSONObject json) {
        // Without coordinates the result is 0.0, 0.0, which cannot be told apart from a real
        // position at that point; for example, {} gives latitude 0.0 and longitude 0.0.
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
        // isNull is true both for a missing key and for an explicit JSON null, and either gives
        // null. {"horizontal_accuracy": 5} gives 5.0, while a present but non-numeric value such
        // as "abc" makes optDouble return NaN.
        this.horizontal_accuracy = json.isNull("horizontal_accuracy") ? null : json.optDouble("horizontal_accuracy");
        this.vertical_accuracy = json.isNull("vertical_accuracy") ? null : json.optDouble("vertical_accuracy");
        // False when the key is missing.
        this.isUserDefinedLocation = json.optBoolean("isUserDefinedLocation");
        this.selectedMapType = json.optString("selectedMapType");
        this.formatted_address = json.optString("formatted_address");
        this.address = json.optString("address");
        this.subThoroughfare = json.optString("subThoroughfare");
        this.thoroughfare = json.optString("thoroughfare");
        this.subLocality = json.optString("subLocality");
        this.locality = json.optString("locality");
        this.subAdminArea = json.optString("subAdminArea");
        this.adminArea = json.optString("adminArea");
        this.postalCode = json.optString("postalCode");
        this.countryName = json.optString("countryName");
        this.countryCode = json.optString("countryCode");
        this.featureName = json.optString("featureName");
        this.phone = json.optString("phone");
        this.premises = json.optString("premises");
        this.url = json.optString("url");
    }

    /**
     * Reads the values in the order writeToParcel writes them.
     */
    protected FastFieldLocation(Parcel in) {
        // readValue reads the type tag that writeValue wrote, so a Double written as null comes
        // back as null.
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.horizontal_accuracy = (Double) in.readValue(Double.class.getClassLoader());
        this.vertical_accuracy = (Double) in.readValue(Double.class.getClassLoader());
        // Any nonzero byte reads as true; writeToParcel writes 1 for true.
        this.isUserDefinedLocation = in.readByte() != 0;
        // The strings are read one after another. Adding, removing or reordering a read without
        // the matching write would shift every later value into the wrong field.
        this.selectedMapType = in.readString();
        this.formatted_address = in.readString();
        this.address = in.readString();
        this.subThoroughfare = in.readString();
        this.thoroughfare = in.readString();
        this.subLocality = in.readString();
        this.locality = in.readString();
        this.subAdminArea = in.readString();
        this.adminArea = in.readString();
        this.postalCode = in.readString();
        this.countryName = in.readString();
        this.countryCode = in.readString();
        this.featureName = in.readString();
        this.phone = in.readString();
        this.premises = in.readString();
        this.url = in.readString();
    }

    /**
     * writeValue is used instead of writeDouble because the accuracies may be null, and unboxing a
     * null for a primitive write would throw.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeValue(this.horizontal_accuracy);
        dest.writeValue(this.vertical_accuracy);
        dest.writeByte(this.isUserDefinedLocation ? (byte) 1 : (byte) 0);
        // writeString accepts null, so a Parcel can carry null strings, although the JSON
        // constructor never produces them.
        dest.writeString(this.selectedMapType);
        dest.writeString(this.formatted_address);
        dest.writeString(this.address);
        dest.writeString(this.subThoroughfare);
        dest.writeString(this.thoroughfare);
        dest.writeString(this.subLocality);
        dest.writeString(this.locality);
        dest.writeString(this.subAdminArea);
        dest.writeString(this.adminArea);
        dest.writeString(this.postalCode);
        dest.writeString(this.countryName);
        dest.writeString(this.countryCode);
        dest.writeString(this.featureName);
        dest.writeString(this.phone);
        dest.writeString(this.premises);
        dest.writeString(this.url);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this field, and the platform finds it by name to recreate instances, so
     * it must stay public, static and named CREATOR.
     */
    public static final Creator<FastFieldLocation> CREATOR = new Creator<FastFieldLocation>() {
        @Override
        public FastFieldLocation createFromParcel(Parcel source) {
            return new FastFieldLocation(source);
        }

        @Override
        public FastFieldLocation[] newArray(int size) {
            // Returns an array of nulls of the requested size for the platform to fill.
            return new FastFieldLocation[size];
        }
    };

    /**
     * Returns 0.0 when the JSON had no latitude.
     */
    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Returns null when no accuracy was given and NaN when the JSON held a non-numeric one.
     */
    public Double getHorizontal_accuracy() {
        return horizontal_accuracy;
    }

    public Double getVertical_accuracy() {
        return vertical_accuracy;
    }

    public boolean isUserDefinedLocation() {
        return isUserDefinedLocation;
    }

    public String getSelectedMapType() {
        return selectedMapType;
    }

    public String getFormattedAddress() {
        return formatted_address;
    }

    public String getAddress() {
        return address;
    }

    public String getSubThoroughfare() {
        return subThoroughfare;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public String getLocality() {
        return locality;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getPhone() {
        return phone;
    }

    public String getPremises() {
        return premises;
    }

    public String getUrl() {
        return url;
    }
}
