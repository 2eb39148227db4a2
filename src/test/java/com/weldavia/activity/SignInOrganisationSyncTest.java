package com.weldavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.feelmatic.trial.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.weldavia.client.model.Personalization;
import com.weldavia.client.services.ApiServices;
import com.weldavia.service.SchedulePlanService;
import com.weldavia.service.SyncDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import app.account.ui.HomeFragment;
import app.account.ui.InterestsFragment;
import app.account.ui.LoginFragment;
import app.account.ui.PersonalizationFragment;
import app.account.ui.RegisterFragment;
import app.account.ui.SsoFragment;
import app.audio.BuildFlags;
import app.audio.FeatureFlags;
import app.audio.FileLocator;
import app.audio.Lifecycle;
import app.audio.Personalizer;
import app.audio.PlanManager;
import app.config.AppConstants;
import app.device.Preferences;
import app.dialog.ConfirmDialog;
import app.index.EngageIndex;
import app.index.FeelmIndex;
import app.index.SassetIndex;
import app.index.UserIndex;
import app.listener.ConfigureListener;
import config.ApiConfig;

/** Social and web sign-in, organisation code, interests, data sync and the daily plan job. */
@RunWith(RobolectricTestRunner.class)
public class SignInOrganisationSyncTest extends LocalServer {

    @Before
    public void signedOutWithDevice() {
        Preferences.remove("uid");
        Preferences.remove("email");
        signOut();
        PlanManager.getInstance().clear(app());
        await(() -> Personalizer.getInstance().hasDeviceId());
    }

    @Test
    public void googleAccountLogsInOrContinuesIntoRegistrationWithItsCode() throws Exception {
        String uid = signUp("gil@example.com", "secret1", "First", "Last");
        Robolectric.setupContentProvider(FacebookInitProvider.class); // the manifest's provider starts the SDK
        ActivityPrincipal activity = start();
        screen(activity, HomeFragment.class).findViewById(R.id.button_facebook).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivityForResult().intent; // Facebook's sign-in request
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null); // left: Google is chosen
        googleSignIn(activity, "1001", "gil@example.com"); // the ID token's e-mail is an account's: linked to it
        assertOpened(activity, ActivityTabHome.class);
        assertEquals(uid, Preferences.getString("uid"));

        Preferences.remove("uid");
        ActivityPrincipal second = start();
        googleSignIn(second, "1002", "hal@example.com"); // no account here: error 2519 with the code to register with
        View register = screen(second, RegisterFragment.class);
        assertEquals("hal@example.com", ((TextView) register.findViewById(R.id.email)).getText().toString());
        type(register, R.id.first_name, "Hal");
        type(register, R.id.last_name, "Ash");
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.button_register).performClick();
        await(() -> shown(second) instanceof InterestsFragment);
        String hal = server.state.account("hal@example.com").uid;
        assertEquals(hal, Preferences.getString("uid"));

        Preferences.remove("uid");
        ActivityPrincipal third = start();
        googleSignIn(third, "1002", null); // the same Google user: known by its id
        assertOpened(third, ActivityTabHome.class);
        assertEquals(hal, Preferences.getString("uid"));
    }

    @Test
    public void webSignInShowsARefusalThenRegistersAndLogsInThroughTheProvidersCallback() throws Exception {
        ActivityPrincipal activity = start();
        callback(twitter(activity), ApiConfig.serverUrl + "auth/user/callback?success=false&error=7&result=denied");
        await(() -> "An error occurred: denied".equals(snackbar(activity)) && shown(activity) instanceof HomeFragment);

        WebView web = twitter(activity); // no account here: the callback continues into registration with its token
        callback(web, browse(shadowOf(web).getLastLoadedUrl() + "&email=ivy@example.com&firstName=Ivy&lastName=Ray"));
        View register = screen(activity, RegisterFragment.class);
        assertEquals("ivy@example.com", ((TextView) register.findViewById(R.id.email)).getText().toString());
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.button_register).performClick();
        await(() -> shown(activity) instanceof InterestsFragment);

        Preferences.remove("uid");
        ActivityPrincipal again = start();
        WebView known = twitter(again);
        callback(known, browse(shadowOf(known).getLastLoadedUrl() + "&email=ivy@example.com"));
        assertOpened(again, ActivityTabHome.class);
        assertEquals(server.state.account("ivy@example.com").uid, Preferences.getString("uid"));
    }

    @Test
    public void organisationCodeRebasesEveryUrlAndLeavingRestoresThem() {
        String base = ApiConfig.serverUrl;
        String did = Personalizer.getInstance().getDeviceId();
        ActivityPrincipal activity = start();
        screen(activity, HomeFragment.class).findViewById(R.id.button_newsroom).performClick();
        View code = screen(activity, PersonalizationFragment.class);
        type(code, R.id.code, "NOPE");
        code.findViewById(R.id.button_continue).performClick();
        await(() -> "Could not join the team: wrong organisation code".equals(ShadowToast.getTextOfLatestToast()));
        type(code, R.id.code, "FEELMATIC");
        code.findViewById(R.id.button_continue).performClick();
        screen(activity, LoginFragment.class);
        String team = base + "team/";
        assertEquals(Arrays.asList(team, team + "upload/", team + "auth/", team, team, team, team), urls());
        assertTrue(new File(FileLocator.configPath()).exists());
        assertNotEquals(did, Personalizer.getInstance().getDeviceId()); // registered on the organisation's server

        activity.onBackPressed(); // leaving the team's login asks to leave the team
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("TAG") != null);
        ConfirmDialog leave = (ConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("TAG");
        ((AlertDialog) leave.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Personalizer.getInstance().isValid());
        assertEquals(Arrays.asList(base, base + "upload/", base + "auth/", base, base, base, base), urls());
        assertFalse(new File(FileLocator.configPath()).exists());
        assertEquals(did, Personalizer.getInstance().getDeviceId());
    }

    @Test
    public void interestsChosenAreSavedAndTheHomeTabOpens() throws Exception {
        String uid = signUp("joy@example.com", "secret1", "First", "Last");
        ActivityPrincipal activity = start();
        activity.onLoginSuccess(uid, "joy@example.com", "Joy", "Kay"); // a new account chooses its interests
        View interests = screen(activity, InterestsFragment.class);
        RecyclerView grid = interests.findViewById(R.id.grid_interests);
        await(() -> grid.getChildCount() == 3); // the category arrays
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        interests.findViewById(R.id.button_continue).performClick();
        assertOpened(activity, ActivityTabHome.class);
        assertEquals(Arrays.asList(1, 3), ApiServices.getApiService().loadProfile(uid).execute().body().item
                .getProfile().getInterests());
    }

    @Test
    public void atMostThreeInterestsTheFourthReplacesTheLastChosen() throws Exception {
        String did = Personalizer.getInstance().getDeviceId();
        Personalization team = ApiServices.getAuthService().personalize("FEELMATIC", did, AppConstants.appId)
                .execute().body().item;
        boolean[] configured = {false};
        Personalizer.getInstance().configure2(team, did, app(), new ConfigureListener() {
            @Override
            public void onConfigured() {
                configured[0] = true;
            }

            @Override
            public void onConfigureFailed(String error) {
                throw new AssertionError(error);
            }
        });
        await(() -> configured[0]);
        try {
            ActivityPrincipal activity = start();
            activity.showStartFragment();
            RecyclerView grid = screen(activity, InterestsFragment.class).findViewById(R.id.grid_interests);
            await(() -> grid.getChildCount() == 5); // the organisation's categories
            for (int i = 0; i < 4; i++) {
                grid.getChildAt(i).performClick();
                idle();
            }
            List<Boolean> chosen = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                chosen.add(grid.getChildAt(i).findViewById(R.id.card).isSelected());
            }
            assertEquals(Arrays.asList(true, true, false, true, false), chosen);
        } finally {
            Personalizer.getInstance().clear(app());
        }
    }

    @Test
    public void bootSyncFillsTheStoresAndTheOtherSyncsFillTheirs() throws Exception {
        String kim = signUp("kim@example.com", "secret1", "First", "Last");
        String lee = signUp("lee@example.com", "secret1", "First", "Last");
        signIn(lee, "lee@example.com");
        assertTrue(ApiServices.getApiService().joinEngage("FEELMATIC").execute().body().success);
        long now = System.currentTimeMillis();
        String feelm = ApiServices.getApiService().createFeelm("Match", "Final", 1, null, now, now + 3600000, 1,
                Arrays.asList(kim)).execute().body().result;
        new File(server.state.folder, "assets").mkdirs();
        Files.write(new File(server.state.folder, "assets/logo.png").toPath(), new byte[]{1, 2, 3});

        sync(callback -> SyncDelegate.syncBoot(4, true, true, true, app(), callback));
        assertNotNull(UserIndex.getInstance().findById(kim));
        assertNotNull(FeelmIndex.getInstance().findById(feelm));
        assertEquals(1, EngageIndex.getInstance().getItems().size());
        assertEquals("Feelmatic team", PlanManager.getInstance().getPlan().getName());
        assertTrue(new File(FileLocator.planPath()).exists());

        sync(SyncDelegate::syncMotives);
        assertEquals(Arrays.asList("Sport", "Music", "Travel", "Family", "Work"),
                Preferences.getStringList("camera_category_labels", null));
        sync(SyncDelegate::syncServerAssets);
        assertEquals(1, SassetIndex.getInstance().getItems().size());
    }

    @Test
    public void subscriberPlanSchedulesTheDailyJobWhoseRunUpdatesThePlan() throws Exception {
        signUp("max@example.com", "secret1", "First", "Last");
        server.state.account("max@example.com").subscriber = true;
        assertOpened(login(null, "max@example.com", "secret1"), ActivityTabHome.class); // its boot sync has the plan
        assertEquals("Free", PlanManager.getInstance().getPlan().getName());
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(BuildFlags.planJobId);
        assertEquals(SchedulePlanService.class.getName(), job.getService().getClassName());
        assertEquals(86_400_000L, job.getMinLatencyMillis(), 60_000L); // a day after this sync
        // the plan is due again a day after its last sync
        assertFalse(PlanManager.isSyncDue());
        Preferences.putLong("sync_plan_times", System.currentTimeMillis() - 3_600_000L);
        assertEquals(82_800_000L, PlanManager.nextSyncTime(), 60_000L); // the rest of the day
        Preferences.putLong("sync_plan_times", System.currentTimeMillis() - 86_400_001L);
        assertTrue(PlanManager.isSyncDue());

        assertTrue(ApiServices.getApiService().joinEngage("FEELMATIC").execute().body().success);
        SchedulePlanService service = Robolectric.setupService(SchedulePlanService.class);
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals("Feelmatic team", PlanManager.getInstance().getPlan().getName());
        assertTrue(Lifecycle.restartRequired); // the team's plan is a cast: the session restarts in team mode
        assertFalse(PlanManager.isSyncDue());

        PlanManager.getInstance().clear(app());
        assertNull(scheduler.getPendingJob(BuildFlags.planJobId));
    }

    private static List<String> urls() {
        return Arrays.asList(ApiConfig.baseUrl, ApiConfig.uploadUrl, FeatureFlags.ServerUrls.authApiUrl,
                FeatureFlags.ServerUrls.videoBaseUrl, FeatureFlags.ServerUrls.pictureBaseUrl, FeatureFlags.ServerUrls.sassetBaseUrl,
                FeatureFlags.ServerUrls.fileBaseUrl);
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }

    /** Taps Google and answers its sign-in request with the user's id and an ID token (a JWT) holding the e-mail. */
    private static void googleSignIn(ActivityPrincipal activity, String id, String email) throws Exception {
        screen(activity, HomeFragment.class).findViewById(R.id.button_google).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SignInHubActivity.class.getName(), request.getComponent().getClassName());
        String token = email == null ? "t" : "h." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".s";
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + id + "\",\"tokenId\":\"" + token + "\","
                + "\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[\"email\",\"profile\"],"
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"}");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
    }

    /** Taps Twitter: the web sign-in screen opens the page the server's /auth/user/initiate names. */
    private static WebView twitter(ActivityPrincipal activity) {
        screen(activity, HomeFragment.class).findViewById(R.id.button_twitter).performClick();
        WebView web = screen(activity, SsoFragment.class).findViewById(R.id.web_view);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /** The browser on the provider's page: signs in and follows it to the app's callback address. */
    private static String browse(String page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static void callback(WebView web, String url) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    private static void sync(Consumer<SyncDelegate.SyncCallback> call) {
        boolean[] result = new boolean[2];
        call.accept((success, items, message) -> {
            result[0] = true;
            result[1] = success;
        });
        await(() -> result[0]);
        assertTrue(result[1]);
    }
}
