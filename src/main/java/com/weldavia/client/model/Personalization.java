/*
 * Extends Network with four feature flags and a url; each flag counts as enabled only when its
 * value is exactly 1, so 0, 2 or any other number means off.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class Personalization extends Network {
    @Keep private int clips;
    @Keep private int pictures;
    @Keep private int records;
    @Keep private int sassets;
    @Keep public String url;

    public boolean isSassetsEnabled() {
        return sassets == 1;
    }

    public boolean isPicturesEnabled() {
        return pictures == 1;
    }

    public boolean isClipsEnabled() {
        return clips == 1;
    }

    public boolean isRecordsEnabled() {
        return records == 1;
    }
}
