package com.weldavia.archive.project;

import androidx.annotation.Keep;

import app.audio.DefaultSettings;
import app.util2.BundleUtils;

@Keep
public class Logo {

    private String path;
    private String origin;
    private String rect;
    private Integer alignment;
    private Integer dimension;
    private Integer shape;
    private Boolean prerolled;

    public Logo(String path, int alignment, int dimension, int shape, boolean prerolled, String rect) {
        this.path = path;
        this.rect = rect;

        setAlignment(alignment);
        setDimension(dimension);
        setShape(shape);
        setPrerolled(prerolled);
    }

    public int getAlignment() {
        return BundleUtils.unboxInt(alignment, DefaultSettings.logoPosition);
    }

    public int getDimension() {
        return BundleUtils.unboxInt(dimension, 150);
    }

    public String getOrigin() {
        return origin;
    }

    public String getPath() {
        return path;
    }

    public String getRect() {
        return rect;
    }

    public int getShape() {
        return BundleUtils.unboxInt(shape, 0);
    }

    public boolean isPrerolled() {
        return BundleUtils.unboxBoolean(prerolled);
    }

    public void setAlignment(int alignment) {
        this.alignment = BundleUtils.valueIfDifferent(alignment, DefaultSettings.logoPosition);
    }

    public void setDimension(int dimension) {
        this.dimension = BundleUtils.valueIfDifferent(dimension, 150);
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPrerolled(boolean prerolled) {
        this.prerolled = BundleUtils.toBooleanOrNull(prerolled);
    }

    public void setShape(int shape) {
        this.shape = BundleUtils.valueIfDifferent(shape, 0);
    }

    private Logo() {
    }
}
