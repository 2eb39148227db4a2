/*
 * Pager adapter for the user tabs, whose set is decided by feature flags, a personalizer validity
 * check and the team count. resetTabs rebuilds two parallel lists, titles and tabs, in a fixed
 * order: Circle, then Leaders, Engage and Network when enabled. getCount and getPageTitle read
 * titles, and getItem maps the tab at a position to a new fragment instance.
 */
package app.ui.adapter;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.feelmatic.trial.R;

import app.audio.FeatureFlags;
import app.audio.PlanManager;
import app.audio.Personalizer;
import app.log.Log2;
import app.user.fragments.EngageFragment;
import app.user.fragments.TeamFragment;
import app.user.fragments.UserCircleAltFragment;
import app.user.fragments.UserCircleFragment;
import app.user.fragments.UserNetworkFragment;

import java.util.ArrayList;
import java.util.List;

public class UserPagerAdapter extends FragmentPagerAdapter {
    private static String TAG = "PageAdapterTabUser";

    public enum Tab {Circle, Team, Leaders, Network, Engage};

    /**
     * Entries at the same index in titles and tabs describe the same page, so the two lists must
     * always be changed together.
     */
    private List titles;
    private List tabs;
    private Activity activity;

    private boolean showNetwork;
    private boolean showLeaders;
    private boolean showEngage;
    private boolean hasNetwork;

    public UserPagerAdapter(AppCompatActivity activity) {
        // In androidx, behavior 1 resumes only the currently visible fragment.
        super(activity.getSupportFragmentManager(), 1);
        this.activity = activity;
        titles = new ArrayList();
        tabs = new ArrayList();
        resetTabs();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        // Circle is always at position 0, so the list is never empty.
        switch (((Tab) this.tabs.get(position))) {
            case Circle:
                f = UserCircleFragment.newInstance();
                break;
            case Leaders:
                f = UserCircleAltFragment.newInstance();
                break;
            case Team:
                f = TeamFragment.newInstance();
                break;
            case Network:
                f = UserNetworkFragment.newInstance();
                break;
            case Engage:
                f = EngageFragment.newInstance();
                break;
        }
        return f;
    }

    public int getPageIndex(int tabIndex) {
        Log2.debug(TAG, "getPageIndex " + tabIndex);
        int idx = -1;
        // Only tab index 2 is mapped, to the Engage page's position. It gives -1 when Engage is
        // hidden, and every other index gives -1 too.
        if (tabIndex == 2)
            return tabs.indexOf(Tab.Engage);
        return idx;
    }

    public void resetTabs() {
        Log2.debug(TAG, "reset");

        boolean premiumEnabled = FeatureFlags.analyticsEnabled;
        boolean networkEnabled = FeatureFlags.crashReportingEnabled;
        boolean networkValid = Personalizer.getInstance().isValid();

        // The Network tab title depends on this value, which is set together with premiumEnabled.
        hasNetwork = premiumEnabled;

        // With both flags false, every tab is shown. With premiumEnabled true, Leaders and Engage
        // are hidden.
        showLeaders = !premiumEnabled;
        showNetwork = !networkEnabled;
        showEngage = !networkEnabled && !premiumEnabled;

        // Example: premiumEnabled true, networkEnabled false, an invalid personalizer and 1 team
        // gives only Circle. With 3 teams, Circle and Network appear.
        if (premiumEnabled && !networkEnabled && !networkValid) {
            // Show the network tab only when there is more than one team
            showNetwork = (PlanManager.getInstance().getTeamCount() > 1);
        }

        titles.clear();
        tabs.clear();

        titles.add(this.activity.getString(R.string.title_tab_user_circle));
        tabs.add(Tab.Circle);

        if (showLeaders) {
            titles.add(this.activity.getString(R.string.title_tab_user_leader));
            tabs.add(Tab.Leaders);
        }

        if (showEngage) {
            titles.add(this.activity.getString(R.string.title_tab_user_engages));
            tabs.add(Tab.Engage);
        }

        if (showNetwork) {
            // When hasNetwork is false, the same Network tab is shown under the all-users title.
            titles.add(this.activity.getString(hasNetwork ? R.string.title_tab_user_network : R.string.title_tab_user_all));
            tabs.add(Tab.Network);
        }
    }
}
