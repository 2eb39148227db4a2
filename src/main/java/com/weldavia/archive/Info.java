/*
 * Holds the user-entered details of an export: title, text, tags, thumbnail, category, privacy,
 * team, destination and display flags, stored in nullable boxed fields. Getters return primitives
 * with 0 as the default when a field is unset, which is what Export.getHeaders tests against.
 * Setters for numeric values store them through BundleUtils helpers compared against 0.
 */
package com.weldavia.archive;

import androidx.annotation.Keep;

import app.util2.BundleUtils;
import app.util2.FlagUtils;

public class Info {
    @Keep
    private String title;

    @Keep
    private Long thumb;

    @Keep
    private String text;

    @Keep
    private String tags;

    @Keep
    private Integer category;

    @Keep
    private Long destinationId;

    @Keep
    private Long teamId;

    @Keep
    private Integer privacy;

    @Keep
    private Integer flags;

    /**
     * Private no-argument constructor kept for reflective loading.
     */
    @Keep
    private Info() {

    }

    public Info(String title) {
        this.title = title;
    }

    public int getCategory() {
        return BundleUtils.unboxInt(category, 0);
    }

    public Long getDestinationId() {
        // Unset falls back to 0, which Export treats as no destination.
        return BundleUtils.unboxLong(destinationId, 0);
    }

    public Integer getFlags() {
        return BundleUtils.unboxInt(flags, 0);
    }

    public int getPrivacy() {
        return BundleUtils.unboxInt(privacy, 0);
    }

    public String getTags() {
        return tags;
    }

    public long getTeamId() {
        return BundleUtils.unboxLong(teamId, 0);
    }

    public String getText() {
        return text;
    }

    public long getThumb() {
        return BundleUtils.unboxLong(thumb, 0);
    }

    public String getTitle() {
        return title;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setDestinationId(long destinationId) {
        this.destinationId = destinationId;
    }

    public void setFlags(boolean drawVisible, boolean overlayVisible, boolean markersVisible) {
        int flags = getFlags();
        // Bits 0, 1 and 2 hold draw, overlay and marker visibility, starting from the current
        // value.
        flags = FlagUtils.setBit(flags, 0, drawVisible);
        flags = FlagUtils.setBit(flags, 1, overlayVisible);
        flags = FlagUtils.setBit(flags, 2, markersVisible);
        this.flags = BundleUtils.valueIfDifferent(flags, 0);
    }

    public void setDetails(String text, String tags, int category, int privacy) {
        this.text = text;
        this.tags = tags;
        // Category and privacy are stored through valueIfDifferent against 0, and getCategory and
        // getPrivacy read them back with 0 as the default.
        this.category = BundleUtils.valueIfDifferent(category, 0);
        this.privacy = BundleUtils.valueIfDifferent(privacy, 0);
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public void setThumb(long thumb) {
        // Uses the long variant of the same helper, matching the Long field.
        this.thumb = BundleUtils.longIfDifferent(thumb, 0);
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
