/*
 * Describes a plan's name, limits and feature flags. Every int flag follows one rule: 1 means yes
 * and any other value means no, as in isCast or shouldUploadClips. Participant and team limits are
 * returned as stored.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

@Keep
public class Plan {
    @Keep private String name;
    @Keep private int cast;
    @Keep private Long expire;
    @Keep private int participants;
    @Keep private int subscriber;
    @Keep private int teams;
    @Keep private String videochat;
    /**
     * Package-private and boxed, so it can be null and is readable only within this package.
     */
    @Keep Integer status;

    @Keep private int pictures;
    @Keep private int sassets;
    @Keep private int records;
    @Keep private int clips;

    public String getName() { return this.name; }

    public int getParticipants() {
        return this.participants;
    }

    public int getTeams() {
        return this.teams;
    }

    public String getVideochat() {
        return this.videochat;
    }

    public boolean isCast() { return this.cast == 1; }

    public boolean isSubscriber() { return this.subscriber == 1; }

    public boolean shouldDownloadSassets() { return this.sassets == 1; }

    public boolean shouldEnablePictures() { return this.pictures == 1; }

    public boolean shouldUploadClips() { return this.clips == 1; }

    public boolean shouldUploadRecords() { return this.records == 1; }
}
