package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.feelmatic.trial.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Tab activity: the pages of createPagerAdapter() in a view pager with its tabs, the page of the "page_index" extra
 * first, and the intents that reach it (onNewIntent or the local "broadcast.generic") passed to handleNewIntent().
 */
public abstract class BaseTabActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    protected ViewPager viewPager;
    protected FragmentPagerAdapter pagerAdapter;
    protected int currentPage;
    private BroadcastReceiver genericReceiver;

    protected abstract FragmentPagerAdapter createPagerAdapter();

    protected int getInitialPageIndex() {
        Intent intent = getIntent();
        return intent != null ? intent.getIntExtra("page_index", -1) : -1;
    }

    private void showInitialPage() {
        int index = getInitialPageIndex();
        if (index >= 0 && index < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(index, false);
        }
        currentPage = viewPager.getCurrentItem();
    }

    protected void handleNewIntent(Intent intent) {
        if (intent.hasExtra("page_index")) {
            Intent launch = getIntent();
            setIntent(intent); // getInitialPageIndex() reads the page of the intent that came
            showInitialPage();
            setIntent(launch);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        showInitialPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        genericReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleNewIntent(intent);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(genericReceiver, new IntentFilter("broadcast.generic"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(genericReceiver);
        genericReceiver = null;
        super.onPause();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
