/*
 * Records a cut received from the server for a Feelm, and tracks whether it has been downloaded.
 * getTransfer creates a DownloadTask and saves the owning Feelm; setToken stores the local file
 * path and drops the task; isTransferred is true once a path is known. Persistence goes through
 * the owning Feelm.
 */
package com.weldavia.archive;

import androidx.annotation.Keep;

import app.index.FeelmIndex;

import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Cut;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;

import java.util.Map;

import download.DownloadTask;

public class Contribution extends Cut implements TransferRequest {
    @Keep
    private String path;

    @Keep
    private String feelmId;

    @Keep
    private DownloadTask download;

    @Keep
    private Contribution() {

    }

    public Contribution(String cid,
                        String feelmId,
                        String url,
                        long size,
                        int width,
                        int height,
                        long duration,
                        long time,
                        boolean poster,
                        String thumbnail,
                        Contact user) {
        this.cid = cid;
        this.feelmId = feelmId;
        this.url = url;
        this.size = size;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.time = time;
        this.poster = poster;
        this.thumbnail = thumbnail;
        this.user = user;
    }

    @Override
    public boolean isTransferred() {
        // A contribution counts as transferred only after setToken has stored a local path.
        return path != null;
    }

    @Override
    public Transfer getTransfer() {
        // Each call creates a new DownloadTask, replacing any earlier one, and saves the owning
        // Feelm at once so the change is stored.
        download = new DownloadTask(this);
        save();
        return download;
    }

    @Override
    public boolean hasTransfer() {
        return download != null;
    }

    @Override
    public void reset() {
        download = null;
    }

    @Override
    public void setToken(String path) {
        this.path = path;
        // Once the path is known, the task is cleared, so hasTransfer and getParent report no
        // transfer in progress.
        this.download = null;
    }

    @Override
    public String getId() {
        return cid;
    }

    @Override
    public Map getHeaders() {
        return null;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public String getUri() {
        // Returns the local path, which stays null until setToken has run.
        return path;
    }

    @Override
    public Transfer getParent() {
        return download;
    }

    @Override
    public void complete(String vid, String tkn) {

    }

    public void save() {
        // Looks up the owning Feelm and saves it; if it is not found, the call does nothing.
        Feelm Feelm = (Feelm) FeelmIndex.getInstance().findById("" + feelmId);
        if (Feelm != null) {
            Feelm.save();
        }
    }
}
