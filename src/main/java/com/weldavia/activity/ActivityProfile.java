/*
 * Hosts the profile screens in one container: it starts with the profile fragment, and FragmentNav
 * swaps in the edit and crop fragments. Opening another user's page launches an activity only when
 * PluginLoader provides a class for it. Back first lets the shared video player release, and
 * navigates only when nothing was released.
 */
package com.weldavia.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;

import app.audio.FileLocator;
import app.audio.PluginLoader;
import app.audio.VideoSurfacePlayer;
import base.BaseActivity;
import app.fragments.FragmentProfile;
import app.fragments.CropFragment;
import app.fragments.ProfileEditFragment;
import app.host.ProfileEditHost;
import app.util2.FragmentNav;

public class ActivityProfile extends BaseActivity implements ProfileEditHost {
    protected Fragment createFragment() {
        return FragmentProfile.newInstance();
    }

    public void showEditProfile() {
        FragmentNav.replaceFragment(this, ProfileEditFragment.newInstance(), R.id.container_fragment);
        setTitle(R.string.title_edit_profile);
    }

    public void openUserPage(String userUid, String userName) {
        if (PluginLoader.pluginClass != null) {
            Intent intent = new Intent(this, PluginLoader.pluginClass);
            intent.putExtra("user_uid", userUid);
            intent.putExtra("user_name", userName);
            startActivity(intent);
        }
    }

    public void closeProfile() {
        finish();
    }

    public void onBackPressed() {
        setTitle(0);
        // Back is consumed when release reports that a video player was let go.
        if (!VideoSurfacePlayer.getInstance().release()) {
            super.onBackPressed();
        }
    }

    /**
     * The crop fragment gets a new temporary .jpg path and a 300×300 output size. It reports to
     * the calling fragment as its target, with request code 1255.
     */
    public void showImageCrop(Fragment fragment) {
        Bundle input = new Bundle();
        input.putString("input_path", FileLocator.tempPath(".jpg"));
        input.putInt("logo_shape", 1);
        input.putInt("crop_width", 300);
        input.putInt("crop_height", 300);
        Fragment fragment2 = CropFragment.newInstance(input);
        fragment2.setTargetFragment(fragment, 1255);
        FragmentNav.replaceFragment(this, fragment2, R.id.container_fragment);
    }
}
