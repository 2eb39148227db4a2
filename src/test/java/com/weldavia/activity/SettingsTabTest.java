package com.weldavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.weldavia.archive.Sasset;
import com.weldavia.service.ScheduleLocationService;
import com.weldavia.ui.CameraPreferencesFragment;
import com.weldavia.ui.PreferenceSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.account.ui.HomeFragment;
import app.audio.FileLocator;
import app.audio.Personalizer;
import app.device.Preferences;
import app.fragments2.LocationSettingsFragment;
import app.fragments2.VideoAssetsFragment;
import app.index.SassetIndex;

/** The settings tab through ActivityTabSettings and the local server; a fake fused location provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTabTest.ShadowLocationServices.class)
public class SettingsTabTest extends LocalServer {

    // Location settings are on and the device's last fix is `last`
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        static Location last;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(SettingsTabTest.class.getClassLoader(),
                    new Class[]{FusedLocationProviderClient.class}, (proxy, method, args) -> Tasks.forResult(last));
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            return (SettingsClient) Proxy.newProxyInstance(SettingsTabTest.class.getClassLoader(),
                    new Class[]{SettingsClient.class}, (proxy, method, args) -> Tasks.forResult(null));
        }
    }

    private static int accounts;
    private String email;

    @Before
    public void signedIn() {
        await(() -> Personalizer.getInstance().hasDeviceId());
        email = "set" + (++accounts) + "@example.com";
        signIn(signUp(email, "secret1", "Sue", "Tell"), email);
    }

    @After
    public void signedOut() {
        signOut();
    }

    @Test
    public void logoutReturnsToTheWelcomeScreenWithoutSession() {
        ActivityTabSettings tab = settings();
        tab.findViewById(R.id.settings_logout).performClick();
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = leftFor(tab);
        assertNull(Preferences.getString("email"));
        FragmentActivity welcome = Robolectric.buildActivity(ActivityPrincipal.class, next).setup().get();
        await(() -> shown(welcome, R.id.fragment) instanceof HomeFragment && shown(welcome, R.id.fragment).getView() != null);
        assertTrue(shown(welcome, R.id.fragment).getView().findViewById(R.id.button_login).isShown());
    }

    @Test
    public void deleteAccountRefusesAWrongPasswordThenRevokesAndLogsOut() {
        ActivityTabSettings tab = settings();
        tab.findViewById(R.id.settings_delete_account).performClick();
        password("wrong1");
        await(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.state.account(email));

        tab.findViewById(R.id.settings_delete_account).performClick();
        password("secret1");
        leftFor(tab);
        assertNull(server.state.account(email));
    }

    @Test
    public void downloadAServerAssetAndEnableItForTheIntroMenu() throws Exception {
        File asset = new File(server.state.folder, "assets/intro.mp4");
        asset.getParentFile().mkdirs();
        Files.write(asset.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileLocator.init(app()); // the app's files on the mounted storage, not the working directory
        ActivityTabSettings tab = settings();
        tab.findViewById(R.id.settings_assets).performClick();
        VideoAssetsFragment page = page(tab, VideoAssetsFragment.class);
        page.getView().findViewById(R.id.switch_sassets).performClick();
        await(() -> SassetIndex.getInstance().getItems().size() == 1);
        Sasset sasset = (Sasset) SassetIndex.getInstance().getItems().get(0);

        page.onActivityResult(1221, Activity.RESULT_OK,
                new Intent().putExtra("item_index", 0).putExtra("value", R.id.action_download));
        await(sasset::isTransferred);
        assertArrayEquals(Files.readAllBytes(asset.toPath()), Files.readAllBytes(new File(sasset.getUri()).toPath()));
        assertTrue(Preferences.getBoolean("sassets_active", false));
        assertEquals(List.of(sasset), SassetIndex.getInstance().getKindThreeAssets());
    }

    @Test
    public void reportingOnSchedulesTheJobWhoseRunPostsTheLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationServices.last = new Location("gps");
        ShadowLocationServices.last.setLatitude(45.5);
        ShadowLocationServices.last.setLongitude(9.25);
        ShadowLocationServices.last.setAccuracy(12);
        ShadowLocationServices.last.setTime(1_700_000_000_000L);
        ActivityTabSettings tab = settings();
        tab.findViewById(R.id.settings_location).performClick();
        View report = page(tab, LocationSettingsFragment.class).getView().findViewById(R.id.location_report_switch);
        await(report::isEnabled);
        report.performClick();
        assertTrue(ScheduleLocationService.isScheduled(app()));

        ScheduleLocationService service = Robolectric.setupService(ScheduleLocationService.class);
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        assertArrayEquals(new double[]{9.25, 45.5, 12, 1_700_000_000_000L}, server.state.account(email).location, 0);
        tab.onBackPressed();
        tab.findViewById(R.id.settings_location).performClick();
        View shown = page(tab, LocationSettingsFragment.class).getView();
        assertEquals("45.5, 9.25", ((TextView) shown.findViewById(R.id.location_fix_position)).getText().toString());
    }

    @Test
    public void anAdvancedSliderShowsTheValueItWasLeftAtWhenItsRowIsBoundAgain() {
        ActivityTabSettings tab = settings();
        tab.findViewById(R.id.settings_advanced).performClick();
        CameraPreferencesFragment page = page(tab, CameraPreferencesFragment.class);
        PreferenceSeekBar fadeIn = page.findPreference("editor_audio_fade_in");
        RecyclerView list = page.getListView();
        int row = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(fadeIn);
        await(() -> list.findViewHolderForAdapterPosition(row) != null);
        SeekBar bar = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.seekbar);
        bar.setProgress(4);
        fadeIn.onStopTrackingTouch(bar);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(tab);
        assertEquals(4, preferences.getInt("editor_audio_fade_in", 0));

        list.getAdapter().notifyItemChanged(row);
        await(() -> list.findViewHolderForAdapterPosition(row) != null && !list.isLayoutRequested());
        View bound = list.findViewHolderForAdapterPosition(row).itemView;
        assertEquals(4, ((SeekBar) bound.findViewById(R.id.seekbar)).getProgress());
        preferences.edit().remove("editor_audio_fade_in").apply();
    }

    @Test
    public void updatePromptOpensTheStorePageOnlyWhenAnUpdateIsAvailable() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(app());
        ActivityTabSettings.updateManager = store;
        ActivityTabSettings tab = settings();
        tab.findViewById(R.id.settings_terms).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertNull(shadowOf(tab).getNextStartedActivity());

        store.setUpdateAvailable(2);
        tab.onBackPressed();
        idle();
        tab.findViewById(R.id.settings_privacy).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        Intent opened = shadowOf(tab).getNextStartedActivity();
        assertEquals("market://details?id=" + app().getPackageName(), opened.getDataString());
    }

    private static ActivityTabSettings settings() {
        return Robolectric.buildActivity(ActivityTabSettings.class).setup().get();
    }

    private static Fragment shown(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static <T extends Fragment> T page(FragmentActivity tab, Class<T> type) {
        await(() -> type.isInstance(shown(tab, R.id.container_fragment)) && shown(tab, R.id.container_fragment).getView() != null);
        return type.cast(shown(tab, R.id.container_fragment));
    }

    private static View button(int which) {
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static void password(String password) {
        idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_text)).setText(password);
        button(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The tab closes, the session is gone and the start screen is opened again. */
    private static Intent leftFor(ActivityTabSettings tab) {
        await(tab::isFinishing);
        assertNull(Preferences.getString("uid"));
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(ActivityPrincipal.class.getName(), next.getComponent().getClassName());
        return next;
    }
}
