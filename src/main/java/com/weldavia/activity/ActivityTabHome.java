/*
 * Home tab activity that ties paging to the shared video player. Leaving the first page releases
 * the player. Back first tries to release the player, then returns to the first page, and only
 * then falls back to the default behaviour.
 */
package com.weldavia.activity;

import androidx.fragment.app.FragmentPagerAdapter;

import com.feelmatic.trial.R;

import app.audio.VideoSurfacePlayer;
import base.BaseTabActivity;
import app.log.Log2;
import app.ui.adapter.HomePagerAdapter;

public class ActivityTabHome extends BaseTabActivity {
    public void onPageSelected(int position) {
        if (position != 0) {
            VideoSurfacePlayer.getInstance().release();
        }
        // currentPage is recorded here because onBackPressed reads it.
        currentPage = position;
    }

    protected int getLayoutId() {
        return R.layout.activity_tab_home;
    }

    protected FragmentPagerAdapter createPagerAdapter() {
        return new HomePagerAdapter(this);
    }

    protected int getNavigationMenuId() {
        return R.id.navigation_home;
    }

    /**
     * Example: on page 2 with nothing to release, Back scrolls smoothly to page 0; a second Back
     * on page 0 runs the default handling.
     */
    public void onBackPressed() {
        boolean released = VideoSurfacePlayer.getInstance().release();
        Log2.debug("ActivityTabBase", "onBackPressed " + released);
        if (released) {
            return;
        }
        if (currentPage != 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
    }

    public void onResume() {
        super.onResume();
    }
}
