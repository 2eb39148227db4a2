package com.weldavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feelmatic.stubserver.StubServer;
import com.feelmatic.trial.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.account.ui.HomeFragment;
import app.account.ui.LoginFragment;
import app.audio.AppBootstrap;
import app.audio.Personalizer;
import app.config.AppConstants;
import app.device.Preferences;
import app.index.UserIndex;
import auth.AccountCallback;
import auth.UserInfo;
import auth.UserStore;
import config.ApiConfig;

/** The base of the tests on the local server: the server the app is pointed at, waiting for the app, accounts and sessions. */
abstract class LocalServer {
    static StubServer server;

    /** Starts the server on a free port of this machine and points the app's server setting at it. */
    @BeforeClass
    public static void startServer() throws IOException {
        server = new StubServer("127.0.0.1", 0, Files.createTempDirectory("stubserver").toFile());
        ApiConfig.serverUrl = "http://127.0.0.1:" + server.port() + "/";
        if (Personalizer.getInstance() != null) {
            Personalizer.getInstance().setDeviceId(null); // registered with another run's server
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs up through the app's UserStore; the server issues the activation code. */
    static void register(String email, String password, String first, String last) {
        Result registered = new Result();
        UserStore.getInstance().register(email, password, first, last, AppConstants.appId,
                Personalizer.getInstance().getDeviceId(), 0, null, registered);
        await(() -> registered.done);
    }

    /** A confirmed account: signed up and activated with its code through the app's UserStore. */
    static String signUp(String email, String password, String first, String last) {
        register(email, password, first, last);
        Result authorized = new Result();
        UserStore.getInstance().authorize(email, server.state.account(email).code, AppConstants.appId,
                Personalizer.getInstance().getDeviceId(), authorized);
        await(() -> authorized.done);
        return server.state.account(email).uid;
    }

    /** Ends the open session, or forgets one whose stores another test class released itself. */
    static void signOut() {
        if (UserIndex.getInstance() != null) {
            AppBootstrap.shutdown();
        } else {
            ReflectionHelpers.setStaticField(AppBootstrap.class, "started", false);
        }
    }

    /** The account's session, opened as after a login: its stores, with its own user. */
    static void signIn(String uid, String email) {
        signOut();
        Preferences.putString("uid", uid);
        Preferences.putString("email", email);
        AppBootstrap.startSession(app(), uid);
        if (UserIndex.getInstance().getCurrentUser() == null) {
            UserIndex.getInstance().addUser(uid, server.state.account(email).firstName,
                    server.state.account(email).lastName);
        }
    }

    /** Logs in on the launcher's login screen as a user does: the session opens and the login's boot sync fills it. */
    static ActivityPrincipal login(Intent intent, String email, String password) {
        signOut();
        Preferences.remove("uid");
        ActivityPrincipal activity = Robolectric.buildActivity(ActivityPrincipal.class, intent).setup().get();
        screen(activity, HomeFragment.class).findViewById(R.id.button_login).performClick();
        View login = screen(activity, LoginFragment.class);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.button_login).performClick();
        await(activity::isFinishing);
        return activity;
    }

    static ActivityPrincipal start() {
        return Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
    }

    static Fragment shown(ActivityPrincipal activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static View screen(ActivityPrincipal activity, Class<? extends Fragment> type) {
        await(() -> type.isInstance(shown(activity)) && shown(activity).getView() != null);
        return shown(activity).getView();
    }

    static void type(View screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    static void assertOpened(ActivityPrincipal activity, Class<? extends Activity> next) {
        await(activity::isFinishing);
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static class Result implements AccountCallback {
        volatile boolean done;

        @Override
        public void onSuccess(UserInfo userInfo) {
            done = true;
        }

        @Override
        public void onError(int code, String message, UserInfo userInfo) {
            throw new AssertionError(code + " " + message);
        }
    }
}
