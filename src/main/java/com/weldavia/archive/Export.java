/*
 * Describes a finished video that is uploaded as an Uploadable with a generated id, stored in the
 * VideoIndex. getHeaders builds the upload header map from the Info set through setInfo, from
 * optional location and from an optional linked Feelm set by assignProject. Some headers are sent
 * only when matching FeatureFlags switches are on, and zero values are left out.
 */
package com.weldavia.archive;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.audio.FeatureFlags;
import app.index.VideoIndex;

import com.weldavia.shared.client.transfer.TransferStorage;
import com.weldavia.shared.client.transfer.Uploadable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ids.IdGenerator;

public class Export extends Uploadable implements TransferStorage {
    @Keep
    private String feelmId;

    @Keep
    private String projectId;

    @Keep
    private String id;

    @Keep
    private Info info;

    @Keep
    private Export() {

    }

    public Export(String path) {
        this.path = path;
        this.time = System.currentTimeMillis();
        // The id comes from IdGenerator rather than the creation time, unlike Clip.
        this.id = IdGenerator.newId();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map getHeaders() {
        Map map = new HashMap<>();
        // info is read here and below with no null check, so setInfo must be called before the
        // headers are built.
        map.put("title",  info.getTitle());
        map.put("mode", String.valueOf(0));
        map.put("time", String.valueOf(time));
        Double lat = latitude;
        Double lon = longitude;
        if (lat != null && lon != null) {
            map.put("latitude", String.valueOf(lat));
            map.put("longitude", String.valueOf(lon));
            Float acc = accuracy;
            if (acc != null) {
                // Accuracy is rounded to whole units, so 4.4 becomes "4"; it is sent only when
                // both coordinates are present.
                map.put("accuracy", String.valueOf(Math.round(acc)));
            }
        }
        int flags = info.getFlags();
        // Zero means no flags set, so the header is left out.
        if (flags != 0) {
            map.put("flags", String.valueOf(flags));
        }
        long thumb = info.getThumb();
        if (thumb != 0) {
            map.put("thumb", String.valueOf(thumb));
        }
        String fid = feelmId;
        if (fid != null) {
            map.put("feelm", fid);
        }
        if (FeatureFlags.TimingFlags.warmStart) {
            // The privacy value is sent even when it is 0, but only while the warmStart switch is
            // on.
            map.put("privacy", String.valueOf(info.getPrivacy()));
        }
        if (FeatureFlags.TimingFlags.categoriesEnabled) {
            int category = info.getCategory();
            if (category != 0) {
                map.put("category", String.valueOf(category));
            }
        }
        // Tags and text are left out when null or empty, even if their feature switches are on.
        if (FeatureFlags.SyncFlags.tagsEnabled && !TextUtils.isEmpty(info.getTags())) {
            map.put("tags", info.getTags());
        }
        if (FeatureFlags.SyncFlags.descriptionEnabled && !TextUtils.isEmpty(info.getText())) {
            map.put("text", info.getText());
        }
        long teamId = info.getTeamId();
        if (teamId != 0) {
            map.put("team", String.valueOf(teamId));
        }
        if (FeatureFlags.SyncFlags.destinationEnabled) {
            long destinationId = info.getDestinationId();
            if (destinationId != 0) {
                map.put("destination", String.valueOf(destinationId));
            }
        }
        return map;
    }

    @Override
    public List getChapters() {
        return null;
    }

    public String getFeelmId() {
        return feelmId;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void assignProject(String id, String videoId){
        this.projectId = id;
        // The second argument is stored as feelmId and sent as the "feelm" header.
        this.feelmId = videoId;
    }

    @Override
    public synchronized void save() {
        VideoIndex.getInstance().saveItem(this);
    }
}
