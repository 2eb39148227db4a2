package base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.feelmatic.trial.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.weldavia.activity.ActivityTabDiary;
import com.weldavia.activity.ActivityTabHome;
import com.weldavia.activity.ActivityTabSettings;
import com.weldavia.activity.ActivityTabUsers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.audio.AppBootstrap;
import app.audio.Personalizer;
import app.device.Preferences;
import app.index.FeelmIndex;
import app.index.UserIndex;

@RunWith(RobolectricTestRunner.class)
public class BaseTabActivityTest {

    private static int selected(Activity tab) {
        return ((BottomNavigationView) tab.findViewById(R.id.navigation)).getSelectedItemId();
    }

    private static int page(Activity tab) {
        return ((ViewPager) tab.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /** The tab that the bottom navigation item of this tab opens */
    private static Intent open(Activity tab, int item) {
        tab.findViewById(item).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

    @Test
    public void bottomNavigationSwitchesBetweenTheTabs() {
        Application app = RuntimeEnvironment.getApplication();
        Preferences.init(app);
        Personalizer.init(app);
        if (UserIndex.getInstance() != null)
            AppBootstrap.shutdown(); // a session another test left open
        UserIndex.create(app, "u-ann").addUser("u-ann", "Ann", "Lee");
        FeelmIndex.create(app, "u-ann");

        ActivityController<ActivityTabDiary> diary = Robolectric.buildActivity(ActivityTabDiary.class,
                new Intent().putExtra("page_index", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page(diary.get()));

        Intent users = open(diary.get(), R.id.navigation_users);
        assertEquals(ActivityTabUsers.class.getName(), users.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, users.getFlags());
        assertEquals(R.id.navigation_events, selected(diary.get()));

        ActivityTabUsers usersTab = Robolectric.buildActivity(ActivityTabUsers.class, users).setup().get();
        assertEquals(R.id.navigation_users, selected(usersTab));
        assertEquals(ActivityTabHome.class.getName(), open(usersTab, R.id.navigation_home).getComponent().getClassName());
        assertEquals(ActivityTabDiary.class.getName(), open(usersTab, R.id.navigation_events).getComponent().getClassName());
        Intent settings = open(usersTab, R.id.navigation_settings);
        assertEquals(ActivityTabSettings.class.getName(), settings.getComponent().getClassName());
        ActivityTabSettings settingsTab = Robolectric.buildActivity(ActivityTabSettings.class, settings).setup().get();
        assertEquals(R.id.navigation_settings, selected(settingsTab));
        assertEquals(ActivityTabUsers.class.getName(), open(settingsTab, R.id.navigation_users).getComponent().getClassName());

        // brought back with another page
        diary.newIntent(new Intent().putExtra("page_index", 0));
        assertEquals(0, page(diary.get()));
    }

    @After
    public void closeStores() {
        UserIndex.getInstance().release();
        FeelmIndex.getInstance().release();
    }
}
