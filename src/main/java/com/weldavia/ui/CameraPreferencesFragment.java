/*
 * Builds a preference screen from an XML resource whose id the caller passes in the argument
 * bundle, then hides the camera tag toggle if that screen defines one.
 */
package com.weldavia.ui;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.util2.BundleUtils;

public class CameraPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * The bundle must hold an int under "layout", read later in onCreatePreferences.
     */
    public static CameraPreferencesFragment newInstance(Bundle args) {
        CameraPreferencesFragment fragment = new CameraPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The string argument is the root key, passed through so the screen can open at a nested
        // preference.
        setPreferencesFromResource(BundleUtils.getInt("layout", getArguments()), s);

        Preference tagPreference = getPreferenceScreen().findPreference("camera_tags_enabled");
        // The lookup returns null when the XML lacks this key.
        if(tagPreference != null)
            tagPreference.setVisible(false);
    }
}
