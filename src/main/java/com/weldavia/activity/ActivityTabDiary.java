/*
 * Tab activity for the events section. It supplies its layout, pager adapter, navigation item, and
 * a starting page taken from the intent's page_index extra.
 */
package com.weldavia.activity;

import android.content.Intent;

import androidx.fragment.app.FragmentPagerAdapter;

import com.feelmatic.trial.R;

import base.BaseTabActivity;
import app.ui.adapter.EventsPagerAdapter;

public class ActivityTabDiary extends BaseTabActivity {
    protected int getLayoutId() {
        return R.layout.activity_tab_diary;
    }

    protected FragmentPagerAdapter createPagerAdapter() {
        return new EventsPagerAdapter(this);
    }

    protected int getNavigationMenuId() {
        return R.id.navigation_events;
    }

    /**
     * Returns -1 when there is no intent or no page_index extra.
     */
    protected int getInitialPageIndex() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getIntExtra("page_index", -1);
        }
        return -1;
    }
}
