package com.weldavia.archive.project;

import androidx.annotation.Keep;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;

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
        return Math.max(getFrom(), start) <= Math.min(getTo(), end);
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

        public static JsonAdapter imageAdapter;
        public static JsonAdapter lottieAdapter;
        public static JsonAdapter mediaAdapter;
        public static JsonAdapter overlayAdapter;
        public static JsonAdapter pipAdapter;
        public static JsonAdapter prerollAdapter;
        public static JsonAdapter filterAdapter;
        public static JsonAdapter speechAdapter;
        public static JsonAdapter subtitleAdapter;

        @FromJson
        public Asset fromJson(JsonReader reader) throws IOException, JsonDataException {
            Map map = (Map) reader.readJsonValue();
            Double type = Double.parseDouble(map.get("type").toString());

            switch (type.intValue()) {
                case TYPE_IMAGE:
                    return (Asset) imageAdapter.fromJsonValue(map);

                case TYPE_LOTTIE:
                    return (Asset) lottieAdapter.fromJsonValue(map);

                case TYPE_OVERLAY:
                    return (Asset) overlayAdapter.fromJsonValue(map);

                case TYPE_PIP:
                    return (Asset) pipAdapter.fromJsonValue(map);

                case TYPE_PREROLL:
                    return (Asset) prerollAdapter.fromJsonValue(map);

                case TYPE_FILTER:
                    return (Asset) filterAdapter.fromJsonValue(map);

                case TYPE_SPEECH:
                    return (Asset) speechAdapter.fromJsonValue(map);

                case TYPE_SUBTITLE:
                    return (Asset) subtitleAdapter.fromJsonValue(map);

                default:
                    return (Asset) mediaAdapter.fromJsonValue(map);
            }
        }

        @ToJson
        public void toJson(JsonWriter out, Asset asset) throws IOException {
            switch (asset.getType()) {
                case TYPE_IMAGE:
                    imageAdapter.toJson(out, (Image) asset);
                    break;

                case TYPE_LOTTIE:
                    lottieAdapter.toJson(out, (Lottie) asset);
                    break;

                case TYPE_OVERLAY:
                    overlayAdapter.toJson(out, (Overlay) asset);
                    break;

                case TYPE_PIP:
                    pipAdapter.toJson(out, (Pip) asset);
                    break;

                case TYPE_PREROLL:
                    prerollAdapter.toJson(out, (Preroll) asset);
                    break;

                case TYPE_FILTER:
                    filterAdapter.toJson(out, (Filter) asset);
                    break;

                case TYPE_SPEECH:
                    speechAdapter.toJson(out, (Speech) asset);
                    break;

                case TYPE_SUBTITLE:
                    subtitleAdapter.toJson(out, (Subtitle) asset);
                    break;

                default:
                    mediaAdapter.toJson(out, (Media) asset);
            }
        }
    }
}
