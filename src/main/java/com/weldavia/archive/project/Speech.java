package com.weldavia.archive.project;

import androidx.annotation.Keep;

import app.util2.BundleUtils;

@Keep
public class Speech extends Media {

    private Integer weight;

    public Speech() {
        this.type = TYPE_SPEECH;
    }

    public int getWeight() {
        return BundleUtils.unboxInt(weight, 100);
    }

    public void setWeight(int weight) {
        this.weight = BundleUtils.valueIfDifferent(weight, 100);
    }

    public Speech(String path, int type) {
        super(path, type);
    }
}
