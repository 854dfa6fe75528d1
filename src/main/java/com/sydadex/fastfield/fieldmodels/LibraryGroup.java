package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A form library group: its id, name and form count. Its forms are loaded separately and stay null
 * until setForms is called.
 */
public class LibraryGroup {

    private int libraryId;
    private String libraryName;
    private int count;
    private ArrayList<FormSimple> forms;

    public LibraryGroup() {
    }

    /**
     * Missing keys read as 0 or "".
     */
    public LibraryGroup(JSONObject json) {
        this.libraryId = json.optInt("id");
        this.libraryName = json.optString("name");
        this.count = json.optInt("formCount");
    }

    /**
     * The form at the given position; throws when the forms are not loaded or the position is out
     * of range.
     */
    public FormSimple get(int position) {
        return forms.get(position);
    }

    public int getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(int libraryId) {
        this.libraryId = libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<FormSimple> getForms() {
        return forms;
    }

    public void setForms(ArrayList<FormSimple> forms) {
        this.forms = forms;
    }
}
