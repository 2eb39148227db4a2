/*
 * Runs the sign-in flow: a looping background video sits behind one fragment container, where the
 * home, login, registration, activation, password and personalization screens are swapped in with
 * fade and shared-element transitions. onResume picks the path. When a uid is stored and the
 * activity was not started for an account authenticator, it syncs and goes straight to the tab
 * home; otherwise it shows the video UI and pushes the home screen. Fragments sign in through
 * doConnect or doExchange, whose callbacks lead to onLoginSuccess or onAccountConnected, which
 * store the account, run syncThenProceed and then open ActivityTabHome or the interests screen.
 */
package com.weldavia.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.ui.ActivationFragment;
import app.account.ui.HomeFragment;
import app.account.ui.InterestsFragment;
import app.account.ui.LoginFragment;
import app.account.ui.PasswordResetFragment;
import app.account.ui.PasswordUpdateFragment;
import app.account.ui.PersonalizationFragment;
import app.account.ui.RegisterFragment;
import app.account.ui.SsoFragment;
import app.audio.AppBootstrap;
import app.audio.BuildFlags;
import app.audio.FeatureFlags;
import app.audio.Personalizer;
import app.audio.PlanManager;
import app.camera.BaseCameraFragment;
import app.config.AppConstants;
import app.device.Preferences;
import app.dialog.ConfirmDialog;
import app.fragments2.SettingsInfoFragment;
import app.ui.ViewUtils;
import host.AuthHostListener;
import app.index.UserIndex;
import app.log.Log2;
import auth.UserInfo;
import auth.UserStore;
import auth.AccountCallback;
import app.util2.FragmentNav;

import com.feelmatic.trial.R;
import com.weldavia.service.SyncDelegate;

import java.util.List;

public class ActivityPrincipal extends AppCompatActivity implements AuthHostListener {
    /**
     * Despite its name, this value is the duration in milliseconds of every fragment transition
     * here and the delay before system UI is hidden.
     */
    private static long videoBufferSize = 250;
    /**
     * The id of the view that every fragment transaction in this activity targets.
     */
    private static int fragmentContainer = R.id.fragment;
    private Button backButton;
    /**
     * Built in onCreate and posted on the decor view by scheduleHideSystemUi; it changes the UI
     * flags only while the activity is not finishing.
     */
    private Runnable hideUiRunnable;
    private Button exitButton;
    private View appBar;
    private View splashView;
    private View logoView;
    private View maskView;
    private Toolbar toolbar;
    private VideoView videoView;

    /**
     * The network sync is skipped only when no profile or asset sync is asked for and either the
     * build skips syncing or planId is -1; the plan flag alone never forces a sync. Example:
     * autoLogin for a known user with a valid personalization and no plan sync due passes (false,
     * false, false, false, -1) and goes straight to proceedToNext(false).
     */
    private void syncThenProceed(final boolean proceed, boolean syncProfile, boolean syncServerAssets, boolean syncPlan, int planId) {
        if ((BuildFlags.skipSync || planId == -1) && !syncProfile && !syncServerAssets) {
            proceedToNext(proceed);
        } else {
            SyncDelegate.syncBoot(planId, syncProfile, syncServerAssets, syncPlan, this, new SyncDelegate.SyncCallback() {
                // success, data and msg are ignored, so a failed sync still moves on, unless the
                // activity is finishing by then.
                public void onResult(boolean success, List data, String msg) {
                    if (!ActivityPrincipal.this.isFinishing()) {
                        ActivityPrincipal.this.proceedToNext(proceed);
                    }
                }
            });
        }
    }

    /**
     * show=false means busy: the given views are hidden and both progress indicators are shown;
     * show=true does the reverse.
     */
    private void setViewsVisibility(boolean show, int... ids) {
        for (int i : ids) {
            setViewVisible(i, show);
        }
        setViewVisible(R.id.progress, !show);
        setViewVisible(R.id.progress_socials, !show);
    }

    /**
     * The shared-element move and the fade enter both last videoBufferSize ms. Each shared view's
     * transition name is used as its key, so every passed view needs one.
     */
    private void showFragment(Fragment fragment, View... sharedElements) {
        TransitionSet enter = new TransitionSet();
        enter.addTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.move));
        enter.setDuration(videoBufferSize);
        fragment.setSharedElementEnterTransition(enter);
        Fade fade = new Fade();
        fade.setDuration(videoBufferSize);
        fragment.setEnterTransition(fade);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (View sharedElement : sharedElements) {
            transaction.addSharedElement(sharedElement, sharedElement.getTransitionName());
        }
        // The back-stack entry is named after the fragment's simple class name, so Back returns to
        // the replaced screen.
        transaction.replace(fragmentContainer, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    /**
     * onPause stops playback, so each resume must set the URI and start again. backStackEntryCount
     * is read once, before the home transaction is added. Example: on a first launch with a valid
     * personalization, the count is 0, so home is added and login is pushed. On a later resume
     * with only home on the stack, the count is 1, so only login is pushed again.
     */
    private void startVideoAndHome() {
        // raw resource id of the background video
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/2131820549"));
        videoView.start();
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            Fragment homeFragment = HomeFragment.newInstance();
            // commitAllowingStateLoss lets the transaction go through even after instance state
            // was saved.
            fragmentManager.beginTransaction().show(homeFragment).addToBackStack(homeFragment.getClass().getSimpleName()).add(fragmentContainer, homeFragment).commitAllowingStateLoss();
        }
        if (backStackEntryCount < 2 && Personalizer.getInstance().isValid()) {
            showLogin();
        }
        // A link in the launching intent opens the password update screen, but only on a resume
        // that finds the back stack empty.
        if (backStackEntryCount == 0 && getIntent().getData() != null) {
            showPasswordUpdate(getIntent().getData());
        }
    }

    // the link of the password reset mail carries the e-mail and the reset code
    private void showPasswordUpdate(Uri link) {
        Bundle bundle = new Bundle();
        bundle.putString("email", link.getQueryParameter("email"));
        bundle.putString("auth_code", link.getQueryParameter("auth_code"));
        showFragment(PasswordUpdateFragment.newInstance(bundle));
    }

    /**
     * Finishes this activity after starting the tab home, so Back from there does not return here.
     */
    private void openTabHome() {
        Intent intent = new Intent(this, ActivityTabHome.class);
        intent.addFlags(67108864);
        startActivity(intent);
        finish();
    }

    /**
     * true shows the interests start screen, false opens the tab home.
     */
    private void proceedToNext(boolean showFragment) {
        if (showFragment) {
            showStartFragment();
        } else {
            openTabHome();
        }
    }

    /**
     * Returns true when Back was consumed. The camera fragment decides for itself. On login with a
     * valid personalization, a confirm dialog consumes Back; without one, the back button is shown
     * and the default pop goes ahead. Leaving password reset with a valid personalization swaps in
     * the exit button first.
     */
    private boolean handleFragmentBack() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentContainer);
        if (fragment instanceof BaseCameraFragment) {
            return ((BaseCameraFragment) fragment).handleBackPressed();
        }
        if (fragment instanceof LoginFragment) {
            if (Personalizer.getInstance().isValid()) {
                showDepersonalizationDialog();
                return true;
            }
            showBackButton();
        } else if ((fragment instanceof PasswordResetFragment) && Personalizer.getInstance().isValid()) {
            showExitButton();
        }
        return false;
    }

    /**
     * When this is true, sign-in results are handed back to the caller through setResult instead
     * of being stored.
     */
    private boolean isLaunchedByAuthenticator() {
        Intent intent = getIntent();
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("accountAuthenticatorResponse");
    }

    /**
     * Sets the video to the display's full pixel size. The layout params must be
     * MarginLayoutParams for the cast to hold.
     */
    private void resizeVideoToScreen() {
        //noinspection deprecation
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
        lp.width = displaymetrics.widthPixels;
        lp.height = displaymetrics.heightPixels;
        videoView.setLayoutParams(lp);
    }

    private void autoLogin() {
        Log2.debug(ActivityPrincipal.class.getSimpleName(), "onAutoLogin");
        String email = Preferences.getString("email");
        if (email != null) {
            Log2.flush(email);
        }
        // A missing current user counts as a new user, so profile, assets and plan are all synced.
        // planId is -1, which skips the sync, only when the personalization is valid and no plan
        // sync is due.
        boolean newUser = UserIndex.getInstance().getCurrentUser() == null;
        syncThenProceed(false, newUser, newUser, newUser, Personalizer.getInstance().isValid() && !PlanManager.isSyncDue() ? -1 : 0);
    }

    /**
     * Drops the push_registered flag, stores uid and email, and starts a session for the uid. The
     * stored uid is what onResume checks to log in automatically next time.
     */
    private void saveAccount(String uid, String email) {
        Preferences.remove("push_registered");
        Preferences.putString("uid", uid);
        Preferences.putString("email", email);
        AppBootstrap.startSession(getApplicationContext(), uid);
        Log2.flush(email);
    }

    /**
     * Confirming clears the personalization, pops down to the first back-stack entry, hides the
     * toolbar and hides system UI again. Cancel and dismiss share one listener that only hides
     * system UI again.
     */
    private void showDepersonalizationDialog() {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(R.string.dialog_title_attention, R.string.text_depersonalization_info, R.string.button_continue, R.string.cancel);
        confirmDialog.setPositiveClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Personalizer.getInstance().clear(ActivityPrincipal.this);
                FragmentManager fragmentManager = ActivityPrincipal.this.getSupportFragmentManager();
                while (fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStackImmediate();
                }
                ActivityPrincipal.this.toolbar.setVisibility(4);
                ActivityPrincipal.this.scheduleHideSystemUi();
            }
        });
        View.OnClickListener onCancel = new View.OnClickListener() {
            public void onClick(View v) {
                if (!ActivityPrincipal.this.isFinishing()) {
                    ActivityPrincipal.this.scheduleHideSystemUi();
                }
            }
        };
        confirmDialog.setOnCancelListener(onCancel);
        confirmDialog.setOnDismissListener(onCancel);
        confirmDialog.show(getSupportFragmentManager(), "TAG");
    }

    /**
     * Shows the message on the first child of the content root. While finishing, it only logs the
     * message.
     */
    private void showError(String errorMessage) {
        if (!isFinishing()) {
            ViewUtils.showMessage(((ViewGroup) findViewById(16908290)).getChildAt(0), errorMessage, false);
            Log2.debug(ActivityPrincipal.class.getSimpleName(), errorMessage);
            return;
        }
        Log2.debug(ActivityPrincipal.class.getSimpleName(), "skipping showError " + errorMessage);
    }

    /**
     * A view that cannot be found is logged and skipped.
     */
    private void setViewVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            Log2.debug(ActivityPrincipal.class.getSimpleName(), "showView " + visible);
            view.setVisibility(visible ? 0 : 8);
            return;
        }
        Log2.debug(ActivityPrincipal.class.getSimpleName(), "view not found");
    }

    /**
     * One Fade object serves as both enter and exit transition. Navigation goes through
     * FragmentNav instead of showFragment's own transaction.
     */
    private void showFragmentFade(Fragment fragment) {
        Transition fade = new Fade();
        fade.setDuration(videoBufferSize);
        fragment.setEnterTransition(fade);
        fragment.setExitTransition(fade);
        FragmentNav.replaceFragment(this, fragment, ActivityPrincipal.fragmentContainer);
    }

    /**
     * Pops down to one entry, so the prefilled registration screen sits right above the first
     * screen.
     */
    public void showRegistrationWithAuthCode(String email, String authCode, String firstName, String lastName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        while (fragmentManager.getBackStackEntryCount() > 1) {
            Log2.debug(ActivityPrincipal.class.getSimpleName(), "popping stack");
            fragmentManager.popBackStackImmediate();
        }
        Bundle args = new Bundle();
        args.putString("auth_code", authCode);
        args.putString("email", email);
        args.putString("first_name", firstName);
        args.putString("last_name", lastName);
        showFragment(RegisterFragment.newInstance(args));
    }

    /**
     * The key is stored as the e-mail; register=false tells ActivationFragment this is the login
     * case.
     */
    public void showLoginActivation(String key, View... sharedElements) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("register", false);
        bundle.putString("email", key);
        showFragment(ActivationFragment.newInstance(bundle), sharedElements);
    }

    public void showRegisterActivation(String email, String firstName, String lastName, View... sharedElements) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("register", true);
        bundle.putString("email", email);
        bundle.putString("first_name", firstName);
        bundle.putString("last_name", lastName);
        showFragment(ActivationFragment.newInstance(bundle), sharedElements);
    }

    public void showBackButton() {
        backButton.setVisibility(0);
        exitButton.setVisibility(8);
        toolbar.setVisibility(0);
    }

    /**
     * In the authenticator case, it returns the launching intent as the result and finishes
     * without storing anything. Otherwise profile and assets are always synced; planId is -1 when
     * the personalization is valid, 0 if not. It then opens the tab home.
     */
    public void onAccountConnected(String uid, String email) {
        if (isLaunchedByAuthenticator()) {
            if (!isFinishing()) {
                setResult(-1, getIntent());
                finish();
                return;
            }
            return;
        }
        saveAccount(uid, email);
        if (!isFinishing()) {
            int planId = Personalizer.getInstance().isValid() ? -1 : 0;
            syncThenProceed(false, true, true, true, planId);
        }
    }

    public void showRegistration(View... sharedElements) {
        showFragment(RegisterFragment.createDefault(), sharedElements);
    }

    public void scheduleHideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Removing the pending callback first means repeated calls restart the delay instead of
        // stacking posts.
        decorView.removeCallbacks(hideUiRunnable);
        decorView.postDelayed(hideUiRunnable, videoBufferSize);
    }

    /**
     * Hides the given views and shows progress on the UI thread, then exchanges the key together
     * with the app id and device id. A response with status 1 goes through onLoginSuccess, which
     * also records the user in UserIndex; any other status, null included, goes through
     * onAccountConnected. On error, the views come back and the message is shown, unless the
     * activity is finishing.
     */
    public void doExchange(String key, final int... viewIdsToHide) {
        Log2.debug(ActivityPrincipal.class.getSimpleName(), "doExchange");
        long serialNumber = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getDeviceId();
        runOnUiThread(new Runnable() {
            public void run() {
                ActivityPrincipal.this.setViewsVisibility(false, viewIdsToHide);
            }
        });
        UserStore.getInstance().exchange(key, serialNumber, deviceId, new AccountCallback() {
            public void onSuccess(UserInfo response) {
                ActivityPrincipal.this.setViewsVisibility(false, viewIdsToHide);
                if (response.status != null && response.status == 1) {
                    ActivityPrincipal.this.onLoginSuccess(response.uid, response.email, response.firstName, response.lastName);
                } else {
                    ActivityPrincipal.this.onAccountConnected(response.uid, response.email);
                }
            }

            public void onError(int code, String message, UserInfo response) {
                if (!ActivityPrincipal.this.isFinishing()) {
                    ActivityPrincipal.this.setViewsVisibility(true, viewIdsToHide);
                    ActivityPrincipal.this.showError(message);
                }
            }
        });
    }

    public void setToolbarVisible(boolean popOnBack) {
        toolbar.setVisibility(popOnBack ? 0 : 8);
    }

    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    public void showPersonalization(View... sharedElements) {
        showFragment(PersonalizationFragment.newInstance(), sharedElements);
    }

    public void showSocialLogin(String provider, int[] scopes) {
        // Clears every system UI visibility flag before the provider screen opens, undoing what
        // hideUiRunnable set.
        getWindow().getDecorView().setSystemUiVisibility(0);
        Bundle bundle = new Bundle();
        bundle.putString("provider", provider);
        // The provider's scopes are passed under the key item_id.
        bundle.putIntArray("item_id", scopes);
        showFragment(SsoFragment.newInstance(bundle));
    }

    public void showPasswordReset(View... sharedElements) {
        showFragment(PasswordResetFragment.newInstance(), sharedElements);
    }

    public void showInfo(String subtitleContent, int itemContent) {
        Bundle bundle = new Bundle();
        bundle.putString("subtitle", subtitleContent);
        bundle.putInt("item_id", itemContent);
        showFragmentFade(SettingsInfoFragment.newInstance(bundle));
    }

    public void showLoginWithExit() {
        showLogin();
        showExitButton();
    }

    /**
     * Behaves like onAccountConnected for the authenticator case. Otherwise it stores the account
     * and adds the user to UserIndex. With analyticsEnabled it opens the tab home at once with no
     * sync; without it, it syncs assets and plan with plan id 4 and then shows the interests start
     * screen.
     */
    public void onLoginSuccess(String uid, String email, String firstName, String lastName) {
        if (isLaunchedByAuthenticator()) {
            if (!isFinishing()) {
                setResult(-1, getIntent());
                finish();
                return;
            }
            return;
        }
        saveAccount(uid, email);
        UserIndex.getInstance().addUser(uid, firstName, lastName);
        if (!isFinishing()) {
            if (FeatureFlags.analyticsEnabled) {
                openTabHome();
            } else {
                syncThenProceed(true, false, true, true, 4);
            }
        }
    }

    public void showLogin(View... sharedElements) {
        // The launching intent's extras, including any authenticator response, are passed on to
        // LoginFragment.
        showFragment(LoginFragment.newInstance(getIntent().getExtras()), sharedElements);
    }

    public void onPersonalizationsSelected(List personalizations) {
        // Stores the chosen items on the current user, then opens the tab home.
        UserIndex.getInstance().getCurrentUser().setProfileItems(personalizations);
        if (!isFinishing()) {
            openTabHome();
        }
    }

    public void showExitButton() {
        backButton.setVisibility(8);
        exitButton.setVisibility(0);
        toolbar.setVisibility(0);
    }

    /**
     * Works like doExchange, but sends contact details and a plan, plus a timeout taken from
     * FeatureFlags.TimingFlags.networkId.
     */
    public void doConnect(String email, String name, String lastName, long phone, String userId, int plan, final int... viewIdsToHide) {
        Log2.debug(ActivityPrincipal.class.getSimpleName(), "doConnect " + email);
        long serialNumber = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getDeviceId();
        long pollTimeoutMs = FeatureFlags.TimingFlags.networkId;
        runOnUiThread(new Runnable() {
            public void run() {
                ActivityPrincipal.this.setViewsVisibility(false, viewIdsToHide);
            }
        });
        UserStore.getInstance().connect(email, name, lastName, phone, userId, plan, serialNumber, deviceId, pollTimeoutMs, new AccountCallback() {
            public void onSuccess(UserInfo response) {
                ActivityPrincipal.this.setViewsVisibility(false, viewIdsToHide);
                if (response.status != null && response.status == 1) {
                    ActivityPrincipal.this.onLoginSuccess(response.uid, response.email, response.firstName, response.lastName);
                } else {
                    ActivityPrincipal.this.onAccountConnected(response.uid, response.email);
                }
            }

            public void onError(int code, String error, UserInfo response) {
                if (!ActivityPrincipal.this.isFinishing()) {
                    ActivityPrincipal.this.setViewsVisibility(true, viewIdsToHide);
                    String msg = error;
                    // registration has to be completed with the returned auth code
                    if (code == 2519) {
                        // Registration can go on only when the error response carries both an
                        // e-mail and an auth code; otherwise a fixed message is shown.
                        if (!(response == null || response.email == null || response.authCode == null)) {
                            ActivityPrincipal.this.showRegistrationWithAuthCode(response.email, response.authCode, response.firstName, response.lastName);
                            return;
                        }
                        msg = "-1";
                    }
                    ActivityPrincipal.this.showError(msg);
                }
            }
        });
    }

    /**
     * Empties the whole back stack, so the interests screen becomes the only entry and Back from
     * it finishes the activity.
     */
    public void showStartFragment(View... sharedElements) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        showFragment(InterestsFragment.newInstance(), sharedElements);
    }

    /**
     * After the default pop, a count of 1 means only the first screen is left, so the toolbar is
     * hidden; a count of 0 finishes the activity. Example: with home and login on the stack, Back
     * pops login, the count becomes 1 and the toolbar is hidden.
     */
    public void onBackPressed() {
        if (!handleFragmentBack()) {
            super.onBackPressed();
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            Log2.debug(ActivityPrincipal.class.getSimpleName(), "onBackPressed " + backStackCount);
            if (backStackCount == 1) {
                toolbar.setVisibility(4);
            }
            if (backStackCount == 0) {
                Log2.debug(ActivityPrincipal.class.getSimpleName(), "finishing");
                finish();
            }
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_principal);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        backButton = (Button) toolbar.findViewById(R.id.button_back);
        // The back and exit buttons act the same (hide the keyboard, then onBackPressed); they
        // differ only in which one handleFragmentBack or the show methods make visible.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.hideKeyboard(ActivityPrincipal.this);
                ActivityPrincipal.this.onBackPressed();
            }
        });
        exitButton = (Button) toolbar.findViewById(R.id.button_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.hideKeyboard(ActivityPrincipal.this);
                ActivityPrincipal.this.onBackPressed();
            }
        });
        splashView = findViewById(R.id.splash);
        if (FeatureFlags.crashReportingEnabled) {
            splashView.setVisibility(View.GONE);
        }
        logoView = findViewById(R.id.logo);
        maskView = findViewById(R.id.mask);
        appBar = findViewById(R.id.app_bar);
        // Brought to the front so the app bar is drawn above the full-screen video.
        appBar.bringToFront();
        videoView = (VideoView) findViewById(R.id.video_view);
        resizeVideoToScreen();
        // Looping is set once the player is prepared, so the background video repeats.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        hideUiRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    getWindow().getDecorView().setSystemUiVisibility(5894);
                }
            }
        };
    }

    protected void onPause() {
        videoView.pause();
        // stopPlayback releases the player, which is why startVideoAndHome sets the URI again on
        // every resume.
        videoView.stopPlayback();
        super.onPause();
    }

    protected void onResume() {
        Log2.debug(ActivityPrincipal.class.getSimpleName(), "onResume");
        // With a stored uid and no authenticator request, the video UI is never set up and
        // autoLogin takes over.
        if (!isLaunchedByAuthenticator() && Preferences.getString("uid") != null) {
            super.onResume();
            autoLogin();
            return;
        }
        toolbar.setVisibility(0);
        splashView.setVisibility(8);
        logoView.setVisibility(8);
        videoView.setVisibility(0);
        maskView.setVisibility(0);
        scheduleHideSystemUi();
        Log2.debug(ActivityPrincipal.class.getSimpleName(), "onResume isLaunchedByAuthenticator()=" + isLaunchedByAuthenticator());
        super.onResume();
        startVideoAndHome();
    }

    public void setToolbarOpaque(boolean lightStatusBar) {
        // true gives the toolbar the background colour, false makes it transparent.
        toolbar.setBackgroundResource(lightStatusBar ? R.color.color_background : R.color.color_transparent);
    }
}
