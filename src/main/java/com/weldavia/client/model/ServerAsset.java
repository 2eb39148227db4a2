/*
 * Holds one asset entry the server lists for the user: its team, media details and address. Fields
 * are read through getters, and only the team and title can change after construction. @Keep keeps
 * fields and constructor intact under code shrinking.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class ServerAsset {
    @Keep
    protected String uid;
    @Keep
    protected String title;
    @Keep
    protected Team team;
    @Keep
    protected String thumbnail;
    @Keep
    protected long duration;
    @Keep
    protected long size;
    @Keep
    protected int type;
    @Keep
    protected long time;
    @Keep
    protected String url;
    @Keep
    public ServerAsset(){
    }
    public Team getTeam() {
        return team;
    }
    public void setTeam(Team team) {
        this.team = team;
    }
    public long getDuration() {
        return duration;
    }
    public long getSize() {
        return size;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public long getTime() {
        return time;
    }
    public int getType() {
        return type;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String name) {
        this.title = name;
    }
    public String getUrl() {
        return url;
    }
    public String getUid() {
        return uid;
    }
    /**
     * Teams match when both are null, or both are set with equal ids. Names and organizer flags
     * are ignored, unlike Team.isSame.
     */
    public boolean hasSameTeam(Team team) {
        if (this.team == null && team == null ) {
            return true;
        }
        if (this.team == null || team == null ) {
            return false;
        }
        return this.team.id == team.id;
    }
}
