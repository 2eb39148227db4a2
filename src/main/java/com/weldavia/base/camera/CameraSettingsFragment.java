/*
 * Builds the camera settings dialog by placing preference sections into fixed containers of its
 * layout. The general section is always shown, and the rest depends on CameraPresetStore. With
 * more than one preset a preset chooser is added, with exactly one preset nothing more is added,
 * and with none there are separate video and audio sections where the user sets values directly.
 */
package com.weldavia.base.camera;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.preset.PresetStore;
import settings.BaseSettingsDialog;
import settings.SettingsSection;
import app.res2.IdRes;
import app.res2.LayoutRes;
import app.res2.ResourceIdRange;

public class CameraSettingsFragment extends BaseSettingsDialog
{

    /**
     * Uses an empty arguments Bundle; nothing in this class reads from it.
     */
    public static CameraSettingsFragment newInstance()
    {

        Bundle args = new Bundle();

        CameraSettingsFragment fragment = new CameraSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void addPreferences()
    {
        FragmentManager childFragmentManager = this.getChildFragmentManager();

        SettingsSection fragment = SettingsSection.newInstance(ResourceIdRange.generalPreferences);
        childFragmentManager.beginTransaction().replace(IdRes.generalSection, fragment).commit();

        PresetStore store = CameraPresetStore.getInstance();
        if (store.hasPresets())
        {
            if (store.getPresetCount() > 1)
            {
                fragment = SettingsSection.newInstance(ResourceIdRange.presetPreferences);
                // Binds the chooser to the same "camera_preset" key that CameraPresetStore was
                // built with.
                fragment.setPreset("camera_preset", store.getLabelResId(), store.getValuesResId());
                childFragmentManager.beginTransaction().replace(IdRes.presetSection, fragment).commit();
            }
        }
        else
        {
            fragment = SettingsSection.newInstance(ResourceIdRange.videoPreferences);
            childFragmentManager.beginTransaction().replace(IdRes.videoSection, fragment).commit();

            fragment = SettingsSection.newInstance(ResourceIdRange.audioPreferences);
            childFragmentManager.beginTransaction().replace(IdRes.audioSection, fragment).commit();
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return LayoutRes.cameraSettings;
    }
}
