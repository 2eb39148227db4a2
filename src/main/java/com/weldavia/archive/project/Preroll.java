package com.weldavia.archive.project;

import androidx.annotation.Keep;

import app.util2.BundleUtils;

@Keep
public class Preroll extends Image {

    private String headline;
    private String subtitle;
    private String title;
    private Boolean postroll;

    public Preroll(String path) {
        super(path);
        type = TYPE_PREROLL;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPostroll() {
        return BundleUtils.unboxBoolean(postroll);
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setPostroll(boolean postroll) {
        this.postroll = BundleUtils.toBooleanOrNull(postroll);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
