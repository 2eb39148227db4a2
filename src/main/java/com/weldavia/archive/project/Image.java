package com.weldavia.archive.project;

import androidx.annotation.Keep;

import app.log.Log2;
import app.util2.BundleUtils;

@Keep
public class Image extends Media {

    protected String origin;
    protected String rect;
    private Integer intensity;
    private Integer movement;
    private Integer zoom;

    public Image(String path) {
        this(path, TYPE_IMAGE);
    }

    public int getIntensity() {
        return BundleUtils.unboxInt(intensity, 1);
    }

    public int getMovement() {
        return BundleUtils.unboxInt(movement, 0);
    }

    public String getOrigin() {
        return origin;
    }

    public String getRect() {
        return rect;
    }

    public int getZoom() {
        return BundleUtils.unboxInt(zoom, 0);
    }

    public void setIntensity(int intensity) {
        this.intensity = BundleUtils.valueIfDifferent(intensity, 1);
    }

    public void setMovement(int movement) {
        this.movement = BundleUtils.valueIfDifferent(movement, 0);
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setRect(String rect) {
        this.rect = rect;
    }

    public void setZoom(Integer zoom) {
        this.zoom = BundleUtils.valueIfDifferent(zoom, 0);
    }

    @Override
    public Media splitRelative(long at) {
        Log2.debug("splitRelative", at + "");

        Media media = duplicate();

        media.duration = duration - at;
        duration = at;

        return media;
    }

    Image(String path, int type) {
        super(path, type);
    }
}
