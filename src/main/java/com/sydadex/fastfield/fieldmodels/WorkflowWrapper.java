/*
 * Holds workflow recipients, plus a flag and a field key that select whether the username is taken
 * from a form field.
 */
package com.sydadex.fastfield.fieldmodels;

import java.util.ArrayList;

public class WorkflowWrapper {
    /**
     * Null until setRecipients is called.
     */
    private ArrayList<WorkflowInfo> recipients;
    private boolean useFieldForUsername = false;
    private String fieldKey = "";

    public boolean isUseFieldForUsername() {
        return useFieldForUsername;
    }

    public void setUseFieldForUsername(boolean useFieldForUsername) {
        this.useFieldForUsername = useFieldForUsername;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public ArrayList<WorkflowInfo> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<WorkflowInfo> recipients) {
        this.recipients = recipients;
    }
}
