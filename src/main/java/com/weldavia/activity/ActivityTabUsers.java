/*
 * Shows the users tab as pages from a UserPagerAdapter, with a toolbar action that lays the
 * notices fragment over the whole content. The static ChangeState.pending flag requests a restart:
 * an incoming intent with category "users" sets it, and restartIfRequested, called from that
 * handler and from onResume, clears it and starts this activity again.
 */
package com.weldavia.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentPagerAdapter;

import app.audio.ChangeState;
import app.fragments.FragmentNotices;
import app.ui.adapter.UserPagerAdapter;
import app.log.Log2;
import app.util2.FragmentNav;

import com.feelmatic.trial.R;

import base.BaseTabActivity;

public class ActivityTabUsers extends BaseTabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the toolbar action shows the notices over the tabs
        accessoryView.setOnClickListener(v -> FragmentNav.addFragment(this, FragmentNotices.newInstance(), android.R.id.content));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tab_users;
    }

    @Override
    protected int getNavigationMenuId() {
        return R.id.navigation_users;
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
        // Sets the shared flag before calling restartIfRequested, so even if this check misses,
        // the next onResume still performs the restart.
        if ("users".equals(intent.getStringExtra("category"))) {
            ChangeState.pending = true;
            restartIfRequested();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restartIfRequested();
    }

    @Override
    protected int getInitialPageIndex() {
        int index = super.getInitialPageIndex();
        // -1 means the base class chose no page and is passed through unchanged; any other index
        // is mapped to the adapter's page position.
        if (index != -1) {
            index = ((UserPagerAdapter) pagerAdapter).getPageIndex(index);
        }
        Log2.debug("ActivityTabBase", "getInitialPageIndex " + index);
        return index;
    }

    @Override
    protected FragmentPagerAdapter createPagerAdapter() {
        return new UserPagerAdapter(this);
    }

    private void restartIfRequested() {
        if (ChangeState.pending) {
            // The flag is cleared before starting the activity, so the new start's onResume does
            // not trigger yet another restart.
            ChangeState.pending = false;
            Intent i = new Intent(this, ActivityTabUsers.class);
            startActivity(i);
        }
    }
}
