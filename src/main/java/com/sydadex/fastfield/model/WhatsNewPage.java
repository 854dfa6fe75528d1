/*
 * Plain holder for one page's heading, styled bullet text and two Integer ids, filled either by
 * the four-argument constructor or by the setters.
 */
package com.sydadex.fastfield.model;

import android.text.SpannableStringBuilder;

public class WhatsNewPage {

    private SpannableStringBuilder bulletPointItems;
    private String pageHeading;
    /**
     * Integer rather than int, so an id that was never set reads as null rather than 0.
     */
    private Integer screenShotResourceId;
    private Integer pageBackgroundColorId;

    /**
     * Leaves every field null, so each getter returns null until its setter runs.
     */
    public WhatsNewPage() {
    }

    /**
     * The heading comes first here, before the bullet items, although the fields are declared in
     * the other order.
     */
    public WhatsNewPage(String pageHeading, SpannableStringBuilder bulletPointItems, Integer screenShotResourceId,
                        Integer pageBackgroundColorId) {
        this.bulletPointItems = bulletPointItems;
        this.pageHeading = pageHeading;
        this.screenShotResourceId = screenShotResourceId;
        this.pageBackgroundColorId = pageBackgroundColorId;
    }

    public SpannableStringBuilder getBulletPointItems() {
        return bulletPointItems;
    }

    public void setBulletPointItems(SpannableStringBuilder bulletPointItems) {
        this.bulletPointItems = bulletPointItems;
    }

    public String getPageHeading() {
        return pageHeading;
    }

    public void setPageHeading(String pageHeading) {
        this.pageHeading = pageHeading;
    }

    public Integer getScreenShotResourceId() {
        return screenShotResourceId;
    }

    public void setScreenShotResourceId(Integer screenShotResourceId) {
        this.screenShotResourceId = screenShotResourceId;
    }

    public Integer getPageBackgroundColorId() {
        return pageBackgroundColorId;
    }

    public void setPageBackgroundColorId(Integer pageBackgroundColorId) {
        this.pageBackgroundColorId = pageBackgroundColorId;
    }
}
