/*
 * Keeps one shared preset store for camera recording settings and works out which settings to use.
 * getPreset returns the base store's selected preset when there is one. Otherwise it builds a
 * Preset from separate camera preferences and falls back to resource default strings.
 * CameraSettingsFragment reads the same store to decide which settings sections to show.
 */
package com.weldavia.base.camera;

import android.content.Context;
import android.content.res.Resources;

import app.device.Preferences;
import res.PresetResourceIds;
import app.res2.StringIds;
import com.weldavia.base.model.Preset;
import app.preset.PresetStore;

public class CameraPresetStore extends PresetStore
{

    private static CameraPresetStore instance;

    /**
     * Private, so getInstance is the only way to get the store. It passes the preference key and
     * the resource arrays for preset values, labels and per-preset settings to the base class.
     */
    private CameraPresetStore()
    {
        super("camera_preset", PresetResourceIds.presetValues, PresetResourceIds.presetLabels, PresetResourceIds.videoSizes, PresetResourceIds.videoBitrates,
                PresetResourceIds.frameRates, PresetResourceIds.audioBitrates, PresetResourceIds.audioChannels, PresetResourceIds.sampleRates);
    }

    public static CameraPresetStore getInstance()
    {
        // Created on the first call and reused after that.
        if (instance == null)
        {
            instance = new CameraPresetStore();
        }
        return instance;
    }

    public Preset getPreset(Context context)
    {
        Preset preset = getSelected();
        // Fallback path: each setting is stored as a string preference and parsed with
        // Integer.parseInt, so a non-numeric stored value throws NumberFormatException.
        if (preset == null)
        {
            Resources resources = context.getResources();
            String videoSize = Preferences.getStringWithDefault("camera_video_size", resources.getString(StringIds.defaultVideoSize));
            int videoBitRate = Integer.parseInt(Preferences.getStringWithDefault("camera_video_bitrate", resources.getString(StringIds.defaultVideoBitrate)));
            int frameRate = Integer.parseInt(Preferences.getStringWithDefault("camera_frame_rate", resources.getString(StringIds.defaultFrameRate)));
            int audioBitRate = Integer.parseInt(Preferences.getStringWithDefault("camera_audio_bitrate", resources.getString(StringIds.defaultAudioBitrate)));
            int audioChannels = Integer.parseInt(Preferences.getStringWithDefault("camera_audio_channels", resources.getString(StringIds.defaultAudioChannels)));
            int sampleRate = Integer.parseInt(Preferences.getStringWithDefault("camera_sample_rate", resources.getString(StringIds.defaultSampleRate)));

            // A stored value of 25 fps is removed from preferences and replaced by 30, so later
            // calls fall back to the resource default.
            if (frameRate == 25)
            {
                Preferences.remove("camera_frame_rate");
                frameRate = 30;
            }
            preset = new Preset();
            preset.videoFrameRate = frameRate;
            preset.videoSize = videoSize;
            preset.videoBitrate = videoBitRate;
            preset.audioBitrate = audioBitRate;
            preset.audioChannels = audioChannels;
            preset.audioSampleRate = sampleRate;
        }
        return preset;
    }
}
