/*
 * Hosts the settings tab: a home fragment sits in a single container, and the SettingsListener
 * callbacks either replace it with a detail fragment, open an outside screen or show a dialog. The
 * fragment back stack drives the toolbar, switching between a back arrow and the default home
 * indicator. Dialogs are anchored on the fragment currently in the container, and the last one
 * shown is kept so onPause can dismiss it. Logout runs through a confirm dialog, a server call and
 * finishLogout, which closes this activity and restarts the app bootstrap. Opening a titled page
 * also checks for a store update one second later.
 */
package com.weldavia.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.audio.AppBootstrap;
import app.audio.ConfigManager;
import app.dialog.InputTextDialog;
import app.device.Preferences;
import app.fragments2.HomeFragment;
import app.fragments2.LocationSettingsFragment;
import app.fragments2.SettingsInfoFragment;
import app.fragments2.VideoAssetsFragment;
import app.index.UserIndex;
import app.log.Log2;
import app.util2.FragmentNav;
import app.util2.MediaUiUtils;

import api.ApiCallback;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Contact;
import com.weldavia.client.services.ApiServices;
import com.weldavia.ui.CameraPreferencesFragment;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import listener.SettingsListener;

import base.BaseActivity;

import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;

public class ActivityTabSettings extends BaseActivity
        implements SettingsListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the dialog most recently shown by logout or showDeleteAccountDialog; onPause dismisses
     * it and clears the reference, so only one dialog is tracked at a time.
     */
    private DialogFragment currentDialog;
    // the store's update manager when one is handed (a test's fake); else the Play store's
    static AppUpdateManager updateManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tab_settings;
    }

    @Override
    protected int getNavigationMenuId() {
        return R.id.navigation_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_settings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log2.debug("ActivityTabSettings", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so preference changes reach this activity
        // for its whole lifetime.
        Preferences.registerListener(this);

        accessoryView.setVisibility(View.GONE);

        // The home fragment is added only on a fresh start; after recreation the fragment manager
        // restores the container itself, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_fragment, HomeFragment.newInstance())
                    .commitAllowingStateLoss();
        }
        findViewById(R.id.tabs).setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        // Runs on every push or pop, so the toolbar indicator always matches the current
        // back-stack depth.
        fm.addOnBackStackChangedListener(() -> updateToolbarForBackStack(fm));
    }

    @Override
    protected void onDestroy() {
        Preferences.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();
        // The home button acts as back only while a detail fragment is on the back stack; at the
        // root, the base class handles it.
        if (fm.getBackStackEntryCount() > 0 && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        // Takes a local copy before the null check, then clears the field so a later pause does
        // not dismiss the same dialog again.
        DialogFragment dialog = currentDialog;
        if (dialog != null) {
            dialog.dismiss();
            currentDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is ignored; any preference change reapplies all editor settings from the
        // resources.
        ConfigManager.getInstance().applyEditorSettings(getResources());
    }

    @Override
    public void onLogoutDone() {
        finishLogout();
    }

    @Override
    public void sendSupportEmail() {
        // If no installed app can take the share intent, startActivity throws, and a bottom toast
        // shows the no-app message.
        Intent intent = MediaUiUtils.createShareIntent(this, null);
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            MediaUiUtils.showBottomToast(this, getString(R.string.support_email_no_app), true);
        }
    }

    @Override
    public void openTutorial() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The tutorial URL is opened as text/html; with no viewer installed, a toast is shown.
        intent.setDataAndType(Uri.parse(getString(R.string.url_tutorial)), "text/html");
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            MediaUiUtils.showBottomToast(this, "Viewer not found", true);
        }
    }

    @Override
    public void showDeleteAccountDialog() {
        // Dialogs are shown against the fragment in the container, so if the container is empty
        // nothing is shown and currentDialog stays unchanged.
        Fragment parent = getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        if (parent != null) {
            BaseDialog dialog = InputTextDialog.newInstance(
                R.string.delete_account,
                R.string.dialog_delete_account_message,
                R.string.hint_password,
                "",
                R.string.confirm);
            // Request code 1601 identifies this result to the parent fragment, which receives the
            // entered password.
            dialog.showForResult(parent, 1601);
            currentDialog = dialog;
        }
    }

    @Override
    public void openProfile() {
        Intent intent = new Intent(this, ActivityProfile.class);
        Contact current = UserIndex.getInstance().getCurrentUser();
        // With no current user, no profile screen opens.
        if (current != null) {
            intent.putExtra("user_uid", current.getUid());
            startActivity(intent);
        }
    }

    @Override
    public void showTitledPage(String title, int itemId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("item_id", itemId);
        showFragment(SettingsInfoFragment.newInstance(args));
        // One second after the page is shown, subscribeToRateRequests asks the store for update
        // info, and openStoreListing may then leave for the store page.
        new Handler().postDelayed(this::subscribeToRateRequests, 1000);
    }

    @Override
    public void showAboutPage() {
        showFragment(LocationSettingsFragment.newInstance());
    }

    @Override
    public void showAdvancedSettings() {
        Bundle args = new Bundle();
        // CameraPreferencesFragment reads the preference XML to inflate from the layout argument.
        args.putInt("layout", R.xml.preferences_advanced_settings);
        showFragment(CameraPreferencesFragment.newInstance(args));
    }

    @Override
    public void showPrivacyPage() {
        showFragment(VideoAssetsFragment.newInstance());
    }

    @Override
    public void logout() {
        Fragment parent = getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        if (parent != null) {
            BaseDialog dialog = ConfirmDialog.newInstance(
                R.string.dialog_logout_title,
                R.string.dialog_logout_message,
                R.string.yes,
                R.string.no);

            dialog.showFor(parent);
            // A positive click goes to onLogoutConfirmed, which starts performLogout.
            dialog.setPositiveClickListener(this::onLogoutConfirmed);
            currentDialog = dialog;
        }
    }

    private void subscribeToRateRequests() {
        (updateManager != null ? updateManager : AppUpdateManagerFactory.create(this)).getAppUpdateInfo().addOnSuccessListener(evt -> {
            openStoreListing((AppUpdateInfo) evt);
        });
    }

    private void performLogout() {
        View progress = findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        // Both callbacks end in finishLogout, so the user is signed out locally and the app
        // restarts whether or not the server call succeeds.
        ApiServices.getApiService().logout().enqueue(new ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                Log2.debug("ActivityTabSettings", "Logout Failed");
                finishLogout();
            }

            @Override
            public void onSuccess(String data) {
                Log2.debug("ActivityTabSettings", "Logout OK");
                finishLogout();
            }
        });
    }

    private void openStoreListing(AppUpdateInfo event) {
        // The store page opens only when the availability code is 2 and update type 1 is allowed;
        // in any other case nothing happens.
        if (event.updateAvailability() == 2 && event.isUpdateTypeAllowed(1)) {
            String packageName = getPackageName();
            // Tries the market: scheme first, and if no store app handles it, falls back to the
            // same listing over https in a browser.
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    private void onLogoutConfirmed(View source) {
        performLogout();
    }

    private void updateToolbarForBackStack(FragmentManager fm) {
        boolean hasBackStack = fm.getBackStackEntryCount() > 0;
        ActionBar ab = getSupportActionBar();
        if (hasBackStack) {
            // The back arrow appears only while the back stack has entries; at the root, the base
            // class's defaultHomeIndicator comes back.
            ab.setHomeAsUpIndicator(R.drawable.ic_back_white_36dp);
        } else {
            ab.setHomeAsUpIndicator(defaultHomeIndicator);
        }
        // The home button shows only when there is something to pop, which matches the check in
        // onOptionsItemSelected.
        ab.setDisplayShowHomeEnabled(hasBackStack);
    }

    private void finishLogout() {
        View progress = findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // This activity finishes before the bootstrap starts again, so the settings screen is not
        // left under the restarted app.
        finish();
        AppBootstrap.start(this);
    }

    private void showFragment(Fragment fragment) {
        // END is turned into an absolute side using the layout direction, so the page slides in
        // from the right in left-to-right layouts and from the left in right-to-left ones.
        Transition fade = new Slide(GravityCompat.getAbsoluteGravity(
                Gravity.END,
                getResources().getConfiguration().getLayoutDirection()));
        fade.setDuration(250);
        fragment.setEnterTransition(fade);
        // The replace goes through FragmentNav, and the back-stack listener from onCreate then
        // updates the toolbar.
        FragmentNav.replaceFragment(this, fragment, R.id.container_fragment);
    }
}
