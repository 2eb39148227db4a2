package com.weldavia.ui;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.h_2;

import app.util2.BundleUtils;

public class CameraPreferencesFragment extends h_2 {

    public static CameraPreferencesFragment newInstance(Bundle args) {
        CameraPreferencesFragment fragment = new CameraPreferencesFragment();
        fragment.f4(args);
        return fragment;
    }

    @Override
    public void H4(Bundle bundle, String s) {
        P4(BundleUtils.getInt("layout", Q1()), s);

        Preference tagPreference = D4().N0("camera_tags_enabled");
        if(tagPreference != null)
            tagPreference.F0(false);
    }
}
