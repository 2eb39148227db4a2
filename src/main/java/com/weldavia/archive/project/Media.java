package com.weldavia.archive.project;

import androidx.annotation.Keep;

import app.log.Log2;
import app.util2.BundleUtils;

@Keep
public class Media extends Asset {

    protected String path;
    private String transition;
    protected Long cutIn;
    protected Long cutOut;
    protected Long duration;
    protected Long markIn;
    protected Long markOut;
    protected Long size;
    private Integer volume;
    protected Long skip;

    public Media() {
    }

    private Media split(long cutIn, long markIn, long markOut) {
        Media media = duplicate();

        this.cutIn = cutIn;
        this.cutOut = markIn;

        media.cutIn = markIn;
        media.cutOut = markOut;

        Log2.debug("split", "first " + this.cutIn + " " + this.cutOut);
        Log2.debug("split", "second " + media.cutIn + " " + media.cutOut);

        this.markIn = null;
        this.markOut = null;

        media.markIn = null;
        media.markOut = null;

        if (this.cutOut - this.cutIn < 2000)
            this.transition = "NullTransition";

        if (media.cutOut - media.cutIn < 2000)
            media.transition = "NullTransition";

        Log2.debug("Split", "(" + this.cutIn + " " + this.cutOut + ") (" + media.cutIn + " " + media.cutOut + ")");

        return media;
    }

    public Media duplicate() {
        Media media = new Media();

        media.type = type;
        media.path = path;
        media.size = size;
        media.duration = duration;
        media.volume = volume;

        media.cutIn = cutIn;
        media.cutOut = cutOut;

        media.transition = transition;

        media.markIn = markIn;
        media.markOut = markOut;

        media.skip = skip;

        return media;
    }

    public long getCut() {
        return getCutOut() - getCutIn();
    }

    public long getCutIn() {
        return BundleUtils.unboxLong(cutIn, 0L);
    }

    public long getCutMarkIn() {
        return getCutIn() + getMarkIn();
    }

    public long getCutOut() {
        return BundleUtils.unboxLong(cutOut, duration);
    }

    public long getDuration() {
        return duration != null ? duration : 0;
    }

    public long getMarkIn() {
        return BundleUtils.unboxLong(markIn, 0L);
    }

    public long getMarkOut() {
        return BundleUtils.unboxLong(markOut, getCut());
    }

    public String getPath() {
        return path;
    }

    @Override
    public long getRange() {
        if (duration == null)
            return 0;

        long basicRange = getCut();
        long range = markOut != null ? markOut : basicRange;
        return this.markIn != null ? range - this.markIn : range;
    }

    public long getSize() {
        return size != null ? size : 0;
    }

    public String getTransition() {
        return BundleUtils.orDefault(transition, "Default");
    }

    public int getVolume() {
        return BundleUtils.unboxInt(volume, 100);
    }

    public boolean hasSkip() {
        return skip != null;
    }

    public void setCutIn(long cutIn) {
        this.cutIn = BundleUtils.longIfDifferent(cutIn, 0L);
    }

    public void setCutOut(long cutOut) {
        this.cutOut = BundleUtils.longIfDifferent(cutOut, duration);
    }

    public void setDuration(long duration) {
        this.duration = BundleUtils.longIfDifferent(duration, 0L);
    }

    public void setMarkIn(long markIn) {
        this.markIn = BundleUtils.longIfDifferent(markIn, 0L);
    }

    public void setMarkOut(long markOut) {
        this.markOut = BundleUtils.longIfDifferent(markOut, getCut());
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = BundleUtils.longIfDifferent(size, 0L);
    }

    public void setSkip(long skip) {
        this.skip = skip;

        if (skip > 0) {
            long offset = skip - getCutIn();

            cutIn = Math.max(getCutIn(), skip);
            cutOut = Math.min(getCutOut(), duration - skip);

            if (markIn != null)
                setMarkIn(Math.max(0L, markIn - offset));

            if (markOut != null && markOut > getCut())
                markOut = null;
        }
    }

    public void setTransition(String transition) {
        this.transition = BundleUtils.diffString(transition, "Default");
    }

    public void setVolume(int volume) {
        this.volume = BundleUtils.valueIfDifferent(volume, 100);
    }

    public Media splitAbsolute(long at) {
        Log2.debug("splitAbsolute", at + " C= " + cutIn + " " + cutOut + " M=" + markIn + " " + markOut);

        long base = getCutIn();

        return split(base, base + at, getCutOut());
    }

    public Media splitRelative(long at) {
        Log2.debug("splitRelative", at + " C= " + cutIn + " " + cutOut + " M=" + markIn + " " + markOut + " " + duration);

        long base = getCutMarkIn();

        return split(base, base + at, getCutIn() + getMarkOut());
    }

    @Override
    public String toString() {
        return "C=[" + cutIn + "," + cutOut + "] M=[" + markIn + "," + markOut + "] -> " + getRange() + " - " + type + " " + from + " " + to + " " + path;
    }

    public Media(String path) {
        this(path, TYPE_VIDEO);
    }

    public Media(String path, int type) {
        this.path = path;
        this.type = type;
    }
}
