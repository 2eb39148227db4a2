package com.weldavia.archive;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.audio.FeatureFlags;
import app.index.RecordIndex;
import app.util2.FormatUtil;

import com.weldavia.shared.client.transfer.Uploadable;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Record extends Uploadable {

    @Keep
    private String registryId;
    @Keep
    private Info info;
    @Keep
    private List<Long> markers;

    @Keep
    private Record() {
    }

    @Override
    public String getId() {
        return String.valueOf(time);
    }

    @Override
    public Map getHeaders() {
        Map<String, String> map = new HashMap<>();

        map.put("mode", String.valueOf(4));
        map.put("time", String.valueOf(time));

        if (info != null) {
            if (FeatureFlags.TimingFlags.categoriesEnabled) {
                int category = info.getCategory();

                if (category != 0)
                    map.put("category", String.valueOf(category));
            }

            if (FeatureFlags.SyncFlags.descriptionEnabled && !TextUtils.isEmpty(info.getText()))
                map.put("text", info.getText());

            if (FeatureFlags.analyticsEnabled) {
                long teamId = info.getTeamId();

                if (teamId != 0L)
                    map.put("team", String.valueOf(teamId));
            }

            map.put("title", info.getTitle());
        } else {
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

            map.put("title", formatter.format(new Date(time)));
        }

        if (extra != null)
            map.putAll(extra);

        if (markers != null && markers.size() > 0)
            map.put("markers", FormatUtil.formatList(markers));

        if (latitude != null && longitude != null) {
            map.put("latitude", String.valueOf(latitude));
            map.put("longitude", String.valueOf(longitude));

            if (accuracy != null)
                map.put("accuracy", String.valueOf(Math.round(accuracy)));
        }

        return map;
    }

    @Override
    public List getChapters() {
        return markers;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setMarkers(List markers) {
        this.markers = markers;
    }

    @Override
    public synchronized void save() {
        Registry registry = (Registry) RecordIndex.getInstance().findById(registryId);

        if (registry != null)
            registry.save();
    }

    public Record(String registryId, String path) {
        this.registryId = registryId;
        this.path = path;
        this.time = System.currentTimeMillis();
    }
}
