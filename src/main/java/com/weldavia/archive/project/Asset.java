package com.weldavia.archive.project;

import androidx.annotation.Keep;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

import ob.f_2;
import ob.h_2;
import ob.k_2;
import ob.m_2;
import ob.r_2;
import ob.w_2;

@Keep
public class Asset implements Comparable<Asset> {

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_PREROLL = 2;
    public static final int TYPE_FILTER = 3;
    public static final int TYPE_SPEECH = 4;
    public static final int TYPE_SUBTITLE = 5;
    public static final int TYPE_OVERLAY = 6;
    public static final int TYPE_AUDIO = 7;
    public static final int TYPE_PIP = 8;
    public static final int TYPE_LOTTIE = 9;

    protected int type;
    protected Long from;
    protected Long to;

    public long getCenter() {
        return getFrom() + getRange() / 2;
    }

    public long getFrom() {
        return from != null ? from : 0;
    }

    public long getRange() {
        return to == null || from == null ? 0 : to - from;
    }

    public long getTo() {
        return to != null ? to : 0;
    }

    public int getType() {
        return type;
    }

    public boolean intersects(long position) {
        return position >= getFrom() && position <= getTo();
    }

    public boolean overlaps(long start, long end) {
        return Math.max(from, start) <= Math.min(to, end);
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void shift(long offset) {
        setFrom(getFrom() + offset);
        setTo(getTo() + offset);
    }

    @Override
    public String toString() {
        return type + " " + from + " " + to;
    }

    @Override
    public int compareTo(Asset asset) {
        long fromOne = getFrom();
        long fromSecond = asset.getFrom();

        return fromOne > fromSecond ? 1 : fromOne < fromSecond ? -1 : 0;
    }

    public static class AssetAdapter<T extends Asset> {

        public static h_2 imageAdapter;
        public static h_2 lottieAdapter;
        public static h_2 mediaAdapter;
        public static h_2 overlayAdapter;
        public static h_2 pipAdapter;
        public static h_2 prerollAdapter;
        public static h_2 filterAdapter;
        public static h_2 speechAdapter;
        public static h_2 subtitleAdapter;

        @f_2
        public Asset fromJson(m_2 reader) throws EOFException, k_2 {
            Map map = (Map) reader.W();
            Double type = Double.parseDouble(map.get("type").toString());

            switch (type.intValue()) {
                case TYPE_IMAGE:
                    return (Asset) imageAdapter.e(map);

                case TYPE_LOTTIE:
                    return (Asset) lottieAdapter.e(map);

                case TYPE_OVERLAY:
                    return (Asset) overlayAdapter.e(map);

                case TYPE_PIP:
                    return (Asset) pipAdapter.e(map);

                case TYPE_PREROLL:
                    return (Asset) prerollAdapter.e(map);

                case TYPE_FILTER:
                    return (Asset) filterAdapter.e(map);

                case TYPE_SPEECH:
                    return (Asset) speechAdapter.e(map);

                case TYPE_SUBTITLE:
                    return (Asset) subtitleAdapter.e(map);

                default:
                    return (Asset) mediaAdapter.e(map);
            }
        }

        @w_2
        public void toJson(r_2 out, Asset asset) throws IOException {
            switch (asset.getType()) {
                case TYPE_IMAGE:
                    imageAdapter.k(out, (Image) asset);
                    break;

                case TYPE_LOTTIE:
                    lottieAdapter.k(out, (Lottie) asset);
                    break;

                case TYPE_OVERLAY:
                    overlayAdapter.k(out, (Overlay) asset);
                    break;

                case TYPE_PIP:
                    pipAdapter.k(out, (Pip) asset);
                    break;

                case TYPE_PREROLL:
                    prerollAdapter.k(out, (Preroll) asset);
                    break;

                case TYPE_FILTER:
                    filterAdapter.k(out, (Filter) asset);
                    break;

                case TYPE_SPEECH:
                    speechAdapter.k(out, (Speech) asset);
                    break;

                case TYPE_SUBTITLE:
                    subtitleAdapter.k(out, (Subtitle) asset);
                    break;

                default:
                    mediaAdapter.k(out, (Media) asset);
            }
        }
    }
}
