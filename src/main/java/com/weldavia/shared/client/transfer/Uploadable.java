package com.weldavia.shared.client.transfer;

import android.location.Location;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * A local media file to upload (an export, a clip, a record). It keeps its upload: the running Upload, the upload
 * session (url and id) the server opened, and the token the server gave back once the file was stored. Subclasses
 * give the id, the request fields and the store that saves them.
 */
public abstract class Uploadable implements TransferRequest {
    @Keep
    protected String path;

    @Keep
    protected long time;

    @Keep
    protected long duration;

    @Keep
    protected long size;

    @Keep
    protected Double latitude;

    @Keep
    protected Double longitude;

    @Keep
    protected Float accuracy;

    @Keep
    protected Map<String, String> extra;

    @Keep
    private String url;

    @Keep
    private String sessionId;

    @Keep
    private String token;

    @Keep
    private Upload upload;

    @Override
    public String getUri() {
        return path;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileSize(long size) {
        this.size = size;
    }

    public void setLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        }
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }

    // uploaded: the server stored the file
    @Override
    public boolean isTransferred() {
        return token != null;
    }

    // an upload is under way
    @Override
    public boolean hasTransfer() {
        return upload != null;
    }

    @Override
    public Transfer getTransfer() {
        upload = new Upload(this);
        save();
        return upload;
    }

    @Override
    public Transfer getParent() {
        return upload;
    }

    @Override
    public void reset() {
        upload = null;
    }

    // the upload session the server opened
    @Override
    public void complete(String chapter, String token) {
        this.url = chapter;
        this.sessionId = token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
        this.upload = null;
    }
}
