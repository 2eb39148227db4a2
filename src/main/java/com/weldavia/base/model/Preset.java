/*
 * Plain record of an encoding preset: video and audio bitrates, frame rate, audio channels, sample
 * rate, a video size string, a label, a name and a preferred flag.
 */
package com.weldavia.base.model;

import androidx.annotation.Keep;

@Keep
public class Preset {
    public String name;
    public String label;
    public int videoBitrate;
    public int audioBitrate;
    public int videoFrameRate;
    public int audioChannels;
    public int audioSampleRate;
    public String videoSize;
    public boolean preferred;

    @Override
    public String toString() {
        // Joins all nine fields with single spaces in a fixed order, label first; a null string
        // prints as null.
        return label + " " + name + " " + videoBitrate + " " + audioBitrate + " " + videoSize + " " + videoFrameRate
                + " " + audioChannels + " " + audioSampleRate + " " + preferred;
    }
}
