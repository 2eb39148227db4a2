package com.weldavia.archive.project;

import androidx.annotation.Keep;

import app.util2.BundleUtils;

@Keep
public class Filter extends Asset {

    private String name;
    private Integer intensity;

    private Filter() {
        type = TYPE_FILTER;
    }

    public int getIntensity() {
        return BundleUtils.unboxInt(intensity, 50);
    }

    public String getName() {
        return name;
    }

    public void setIntensity(int intensity) {
        this.intensity = BundleUtils.valueIfDifferent(intensity, 50);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return from + " " + to + " " + name;
    }

    public Filter(String name, long from, long to) {
        this.name = name;
        this.from = from;
        this.to = to;

        type = TYPE_FILTER;
    }
}
