package com.sydadex.fastfield.model;

import org.json.JSONObject;

/**
 * The location of a form or dispatch: coordinates and an address. A coordinate is null when not
 * known.
 */
public class Location {

    private Double latitude;
    private Double longitude;
    private String address;

    public Location(Double latitude, Double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    /**
     * A missing or null coordinate stays null; a missing address reads as "".
     */
    public Location(JSONObject json) {
        this.latitude = json.isNull("latitude") ? null : json.optDouble("latitude");
        this.longitude = json.isNull("longitude") ? null : json.optDouble("longitude");
        this.address = json.optString("address");
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
