package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * One photo of a multi photo field: the photo file name and its comment. The field names are the
 * JSON keys, so a serialized form reads back the same.
 */
public class MultiPhoto {

    private String photo;
    private String comment;

    public MultiPhoto() {
    }

    public MultiPhoto(JSONObject json) {
        this.photo = json.optString("photo");
        this.comment = json.optString("comment");
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
