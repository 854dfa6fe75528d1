package com.sydadex.fastfield.fieldmodels;

/**
 * Outcome of switching to another account, with that account's post override data when it has
 * one.
 */
public class FloatingUserSwitchResult {

    private boolean success;
    private DataPostOverride dataPostOverride;

    public FloatingUserSwitchResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DataPostOverride getDataPostOverride() {
        return dataPostOverride;
    }

    public void setDataPostOverride(DataPostOverride dataPostOverride) {
        this.dataPostOverride = dataPostOverride;
    }
}
