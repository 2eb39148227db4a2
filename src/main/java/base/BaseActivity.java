package base;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Activity with a toolbar as action bar, the fragment of createFragment() in R.id.container_fragment and, when its
 * layout has one, the bottom navigation between the four tabs of the app (getNavigationMenuId() is this one's item).
 */
public abstract class BaseActivity extends AppCompatActivity {
    // the tab activities, by bottom navigation item (by name: this base doesn't depend on its subclasses)
    private static final SparseArray<String> TABS = new SparseArray<>();

    static {
        TABS.put(R.id.navigation_home, "com.weldavia.activity.ActivityTabHome");
        TABS.put(R.id.navigation_events, "com.weldavia.activity.ActivityTabDiary");
        TABS.put(R.id.navigation_users, "com.weldavia.activity.ActivityTabUsers");
        TABS.put(R.id.navigation_settings, "com.weldavia.activity.ActivityTabSettings");
    }

    protected View accessoryView;
    // up indicator of the theme (0 restores it)
    protected int defaultHomeIndicator = 0;
    private BottomNavigationView navigationView;

    protected int getLayoutId() {
        return R.layout.activity_base;
    }

    protected int getNavigationMenuId() {
        return 0;
    }

    protected int getTitleResId() {
        return 0;
    }

    protected Fragment createFragment() {
        return null;
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == getNavigationMenuId() || TABS.get(itemId) == null)
            return true;

        Intent intent = new Intent().setClassName(this, TABS.get(itemId));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // this tab keeps its own item checked
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        accessoryView = findViewById(R.id.toolbar_accessory);
        navigationView = findViewById(R.id.navigation);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(navigationView == null);
        if (getTitleResId() != 0)
            setTitle(getTitleResId());

        if (navigationView != null) {
            navigationView.setSelectedItemId(getNavigationMenuId());
            navigationView.setOnItemSelectedListener(this::onNavigationItemSelected);
        }

        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container_fragment, fragment)
                        .setPrimaryNavigationFragment(fragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MenuItem item = navigationView != null ? navigationView.getMenu().findItem(getNavigationMenuId()) : null;
        if (item != null)
            item.setChecked(true);
    }

    /** A title of 0 restores the activity's own title */
    @Override
    public void setTitle(int titleId) {
        if (titleId == 0)
            titleId = getTitleResId();

        if (titleId != 0)
            super.setTitle(titleId);
        else
            super.setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
