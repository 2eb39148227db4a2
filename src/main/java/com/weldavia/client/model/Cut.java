/*
 * Describes one video clip: cid, duration, size, time, url, pixel width and height, thumbnail,
 * uploading contact and a poster flag, all exposed through getters with no setters.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

import java.util.List;

public class Cut {
    @Keep protected String cid;
    @Keep protected long duration;
    @Keep protected long size;
    @Keep protected long time;
    @Keep protected String url;
    @Keep protected int height;
    @Keep protected int width;
    @Keep protected String thumbnail;
    @Keep protected Contact user;
    @Keep protected boolean poster;

    public String getCid() {
        return this.cid;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getSize() {
        return this.size;
    }

    public long getTime() {
        return this.time;
    }

    public String getUrl() {
        return this.url;
    }

    public int getHeight() { return this.height; }

    public int getWidth() { return this.width; }

    public String getThumbnail() { return this.thumbnail; }

    public Contact getUser() { return this.user; }

    public List getChapters() {
        return null;
    }

    public boolean isPoster() {
        return this.poster;
    }
}
