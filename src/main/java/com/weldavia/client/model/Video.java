/*
 * Public-field record used as the item type of the video list calls in ApiServices. @Keep
 * preserves each field under shrinking.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class Video {
    @Keep
    public String uid;
    @Keep
    public String thumbnail;
    @Keep
    public int category;
    @Keep
    public String title;
    @Keep
    public String text;
    @Keep
    public String tags;
    @Keep
    public Team team;
    @Keep
    public long time;
    @Keep
    public long duration;
    @Keep
    public int privacy;
    @Keep
    public long plays;
    @Keep
    public Contact user;
    @Keep
    public String path;
}
