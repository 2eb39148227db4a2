package com.weldavia.archive.project;

import androidx.annotation.Keep;

import app.util2.BundleUtils;

@Keep
public class Pip extends Overlay {

    private Integer weight;

    public Pip(String path) {
        super(path);
        type = TYPE_PIP;
    }

    @Override
    public int getFit() {
        return BundleUtils.unboxInt(fit, 0);
    }

    public int getWeight() {
        return BundleUtils.unboxInt(weight, 100);
    }

    @Override
    public void setFit(int fit) {
        this.fit = BundleUtils.valueIfDifferent(fit, 0);
    }

    public void setWeight(int weight) {
        this.weight = BundleUtils.valueIfDifferent(weight, 100);
    }

    @Deprecated
    public void updateCutMargin(long margin) {
        long cutOut = duration - margin;
        long delta = cutOut - (markOut == null ? duration : markOut);

        if (delta < 0l)
            setTo(getTo() + delta);

        markOut = super.getRange() + super.getMarkIn();
        this.cutOut = cutOut;
    }

    public Pip(String path, long from, long to) {
        super(path, from, to);
        type = TYPE_PIP;
    }
}
