package com.sydadex.fastfield.model;

/**
 * One map pin: a location and the text shown under its title.
 */
public class MapDetail {

    private Location location;
    private String snippet;

    public MapDetail() {
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
