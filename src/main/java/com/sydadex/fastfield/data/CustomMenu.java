package com.sydadex.fastfield.data;

import org.json.JSONObject;

/**
 * One entry of the account's custom menu file: a form to start ("form") or a web page to open
 * ("url"). Missing keys read as "" or 0, so getMenuType never returns null.
 */
public class CustomMenu {

    private final String menuType;
    private final String menuName;
    private final int formId;
    private final String url;
    /**
     * The id of the menu row showing this entry, or -1 when it is not shown.
     */
    private int menuIndex = -1;

    public CustomMenu(JSONObject json) {
        this.menuType = json.optString("menuType");
        this.menuName = json.optString("menuName");
        this.formId = json.optInt("formId");
        this.url = json.optString("url");
    }

    public String getMenuType() {
        return menuType;
    }

    public String getMenuName() {
        return menuName;
    }

    public int getFormId() {
        return formId;
    }

    public String getUrl() {
        return url;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
    }
}
