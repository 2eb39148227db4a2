package com.weldavia.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.archive.FragmentClips;
import app.audio.VideoSurfacePlayer;
import app.index.FeelmIndex;
import base.BaseActivity;

/**
 * The event "feelm_id": hosts FragmentClips (its menu edits or archives the event) over the full screen player.
 */
public class ActivityClips extends BaseActivity {
    private static final int REQUEST_EDIT_EVENT = 1502;

    @Override
    protected Fragment createFragment() {
        Fragment fragment = FragmentClips.newInstance(getIntent().getExtras());
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_EVENT && resultCode == Activity.RESULT_OK) {
            // a revoked event has left the store; an updated one is shown again
            if (FeelmIndex.getInstance().findById(getIntent().getStringExtra("feelm_id")) == null) {
                finish();
            } else {
                recreate();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!VideoSurfacePlayer.getInstance().release()) {
            super.onBackPressed();
        }
    }
}
