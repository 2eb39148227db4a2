/*
 * Holds a did string, destination, personalization, category list, feature and subtitle maps, and
 * presets keyed by string, each key holding a list of Preset.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

import com.weldavia.base.model.Preset;

import java.util.List;
import java.util.Map;

public class Configuration {
    @Keep public String did;
    @Keep public Destination destination;
    @Keep public Personalization personalization;
    @Keep public List<Category> categories;
    @Keep public Map<String, Object> features;
    @Keep public Map<String, Object> subtitles;
    @Keep public Map<String, List<Preset>> presets;

    /**
     * Needs only did, personalization and categories to be non-null; destination, features,
     * subtitles and presets may be missing.
     */
    public boolean isComplete() {
        return did != null && personalization != null && categories != null;
    }
}
