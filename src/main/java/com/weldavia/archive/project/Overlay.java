package com.weldavia.archive.project;

import android.graphics.Point;
import android.util.Size;

import androidx.annotation.Keep;

import app.audio.DefaultSettings;
import app.util2.BundleUtils;

@Keep
public class Overlay extends Image {

    private String animationIn;
    private String animationOut;
    private String position;
    private String area;
    protected Integer fit;
    private Integer alignment;

    public Overlay(String path) {
        super(path, TYPE_OVERLAY);
    }

    public int getAlignment() {
        return BundleUtils.unboxInt(alignment, 4);
    }

    public String getAnimationIn() {
        return animationIn;
    }

    public String getAnimationOut() {
        return animationOut;
    }

    public Size getArea() {
        return BundleUtils.getSize(area, DefaultSettings.defaultOverlayArea);
    }

    public int getFit() {
        return BundleUtils.unboxInt(fit, 2);
    }

    public Point getPosition() {
        return BundleUtils.getPoint(position, DefaultSettings.origin);
    }

    public void setAlignment(Integer alignment) {
        this.alignment = BundleUtils.valueIfDifferent(alignment, 4);
    }

    public void setAnimationIn(String animation) {
        this.animationIn = animation;
    }

    public void setAnimationOut(String animation) {
        this.animationOut = animation;
    }

    public void setArea(Size size) {
        this.area = BundleUtils.diffSize(size, DefaultSettings.defaultOverlayArea);
    }

    public void setFit(int fit) {
        this.fit = BundleUtils.valueIfDifferent(fit, 2);

    }

    public void setPosition(Point point) {
        this.position = BundleUtils.diffPoint(point, DefaultSettings.origin);
    }

    @Override
    public long getRange() {
        return to == null || from == null ? 0 : to - from;
    }

    public Overlay(String path, long from, long to) {
        super(path, TYPE_OVERLAY);

        this.from = from;
        this.to = to;
    }
}
