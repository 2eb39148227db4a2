package com.weldavia.archive;

import androidx.annotation.Keep;

import download.DownloadTask;
import app.index.SassetIndex;

import com.weldavia.client.model.ServerAsset;
import com.weldavia.client.model.Team;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;

import java.util.List;
import java.util.Map;

public class Sasset implements TransferRequest {

    @Keep
    ServerAsset asset;
    @Keep
    protected String path;
    @Keep
    private DownloadTask download;

    @Override
    public String getUri() {
        return path;
    }

    @Override
    public boolean isTransferred() {
        return path != null;
    }

    public ServerAsset getAsset() {
        return asset;
    }

    @Override
    public Transfer getTransfer() {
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
    public void setToken(String token) {
        path = token;
        download = null;
    }

    @Override
    public long getDuration() {
        return asset.getDuration();
    }

    @Override
    public String getId() {
        return asset.getUid();
    }

    @Override
    public long getSize() {
        return asset.getSize();
    }

    @Override
    public long getTime() {
        return asset.getTime();
    }

    @Override
    public String getUrl() {
        return asset.getUrl();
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
    public Transfer getParent() {
        return download;
    }

    @Override
    public void complete(String s, String s1) {
    }

    @Override
    public List getChapters() {
        return null;
    }

    @Override
    public void save() {
        SassetIndex.getInstance().saveItem(this);
    }

    public void setLocalPath(String localPath) {
        path = localPath;
    }

    public boolean updateAsset(ServerAsset asset) {
        boolean dirty, changed = false;
        String title = asset.getTitle();

        if (!(dirty = this.asset.getTitle().equals(title))) {
            this.asset.setTitle(title);

            changed = true;
        }

        Team team = asset.getTeam();

        if (!this.asset.hasSameTeam(team)) {
            this.asset.setTeam(team);

            changed = true;
        }

        return changed;
    }

    public Sasset(ServerAsset asset) {
        this.asset = asset;
    }

    @Keep
    private Sasset() {
    }
}
