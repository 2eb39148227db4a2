/*
 * Describes one recorded clip that belongs to a Feelm and is uploaded as an Uploadable. Its id and
 * "time" header come from its creation time in milliseconds; the headers also carry the owning
 * Feelm id, optional location and any extra entries. Clips have no index of their own: save finds
 * the owning Feelm and saves it.
 */
package com.weldavia.archive;

import androidx.annotation.Keep;

import app.index.FeelmIndex;

import com.weldavia.shared.client.transfer.Uploadable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Clip extends Uploadable {
    @Keep
    private String feelmId;

    @Keep
    private List<Long> markers;

    @Keep
    private Clip() {

    }

    public Clip(String feelmId, String path) {
        this.feelmId = feelmId;
        this.path = path;
        this.time = System.currentTimeMillis();
    }

    @Override
    public String getId() {
        return String.valueOf(time);
    }

    @Override
    public Map getHeaders() {
        Map map = new HashMap<>();
        // Mode 1 marks a clip upload; Export sends mode 0.
        map.put("mode", String.valueOf(1));
        map.put("time", String.valueOf(time));
        map.put("feelm", feelmId);
        Double lat = latitude;
        Double lon = longitude;
        if (lat != null && lon != null) {
            // Location is sent only when both coordinates are present; accuracy is then rounded to
            // whole units, so 12.6 becomes "13".
            map.put("latitude", String.valueOf(lat));
            map.put("longitude", String.valueOf(lon));
            Float acc = accuracy;
            if (acc != null) {
                map.put("accuracy", String.valueOf(Math.round(acc)));
            }
        }
        if (extra != null) {
            // Extra entries go in last, so an extra key such as "time" overwrites the value set
            // above.
            map.putAll(extra);
        }
        return map;
    }

    @Override
    public List getChapters() {
        return markers;
    }

    public void setMarkers(List markers) {
        this.markers = markers;
    }

    @Override
    public synchronized void save() {
        // Saving goes through the parent Feelm, which holds this clip in its clips list; if the
        // Feelm is no longer in the index, nothing is written.
        Feelm Feelm = (Feelm) FeelmIndex.getInstance().findById(feelmId);
        if (Feelm != null) {
            Feelm.save();
        }
    }
}
