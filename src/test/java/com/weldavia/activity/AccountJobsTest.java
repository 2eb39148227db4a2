package com.weldavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.google.android.material.textfield.TextInputLayout;
import com.weldavia.client.services.ApiServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import app.account.ui.ActivationFragment;
import app.account.ui.HomeFragment;
import app.account.ui.InterestsFragment;
import app.account.ui.LoginFragment;
import app.account.ui.PasswordResetFragment;
import app.account.ui.PasswordUpdateFragment;
import app.account.ui.RegisterFragment;
import app.audio.Personalizer;
import app.config.AppConstants;
import app.device.Preferences;
import app.fragments2.SettingsInfoFragment;
import auth.AccountAuthenticator;
import auth.UserStore;

/** The account jobs through ActivityPrincipal and the local server, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends LocalServer {

    @Before
    public void signedOutWithDevice() {
        Preferences.remove("uid");
        Preferences.remove("email");
        await(() -> Personalizer.getInstance().hasDeviceId());
    }

    @Test
    public void startShowsWelcomeElseAutoLoginSyncsAndOpensHomeTab() {
        View home = screen(start(), HomeFragment.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_register).getVisibility());

        String uid = signUp("joe@example.com", "secret1", "First", "Last");
        Preferences.putString("uid", uid);
        Preferences.putString("email", "joe@example.com");
        app().onCreate(); // the next start of the app, with the saved account
        ActivityPrincipal again = start();
        assertOpened(again, ActivityTabHome.class);
    }

    @Test
    public void deviceIdIsObtainedKeptAndRequiredBeforeSigningIn() throws Exception {
        Personalizer.getInstance().setDeviceId(null);
        ActivityPrincipal activity = start();
        View login = open(activity, R.id.button_login, LoginFragment.class);
        type(login, R.id.email, "amy@example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.button_login).performClick();
        idle();
        assertEquals(app().getString(R.string.device_not_ready), ShadowToast.getTextOfLatestToast());

        app().onCreate(); // the next start registers the device
        await(() -> Personalizer.getInstance().hasDeviceId());
        String did = Personalizer.getInstance().getDeviceId();
        assertEquals(did, Preferences.getString("did"));
        app().onCreate(); // and the one after keeps its id
        idle();
        assertEquals(did, Personalizer.getInstance().getDeviceId());
        // the server knows the device: it answers "unknown account" (2501), not "unknown device" (2510)
        assertEquals(Integer.valueOf(2501), ApiServices.getAuthService()
                .passwordReset("nobody@example.com", AppConstants.appId, did).execute().body().error);
    }

    @Test
    public void loginWithWrongThenGoodPassword() {
        String uid = signUp("ann@example.com", "secret1", "First", "Last");
        ActivityPrincipal activity = start();
        View login = open(activity, R.id.button_login, LoginFragment.class);
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "wrong1");
        login.findViewById(R.id.button_login).performClick();
        await(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.button_login).performClick();
        assertOpened(activity, ActivityTabHome.class);
        assertEquals(uid, Preferences.getString("uid"));
        assertEquals("ann@example.com", Preferences.getString("email"));
    }

    @Test
    public void signUpWithTermsCreatesTheAccountAndAsksForTheCode() {
        ActivityPrincipal activity = start();
        View terms = open(activity, open(activity, R.id.button_register, RegisterFragment.class)
                .findViewById(R.id.text_terms), SettingsInfoFragment.class);
        assertTrue(((TextView) terms.findViewById(R.id.text)).getText().toString().startsWith("Terms"));
        activity.onBackPressed();
        View register = screen(activity, RegisterFragment.class);
        type(register, R.id.first_name, "Cat");
        type(register, R.id.last_name, "Dow");
        type(register, R.id.email, "cat@example.com");
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.button_register).performClick();
        await(() -> shown(activity) instanceof ActivationFragment);
        assertFalse(server.state.account("cat@example.com").confirmed);
        assertNotNull(server.state.account("cat@example.com").code);
    }

    @Test
    public void activationCodeResentRefusedWhenWrongAndLogsIn() {
        register("dan@example.com", "secret1", "First", "Last");
        String first = server.state.account("dan@example.com").code;
        ActivityPrincipal activity = start();
        activity.showRegisterActivation("dan@example.com", "Dan", "Fox");
        View code = screen(activity, ActivationFragment.class);
        code.findViewById(R.id.button_resend).performClick();
        await(() -> code.findViewById(R.id.text_email_sent).getVisibility() == View.VISIBLE);
        assertNotEquals(first, server.state.account("dan@example.com").code);

        type(code, R.id.code, first);
        code.findViewById(R.id.button_continue).performClick();
        await(() -> "wrong code".equals(ShadowToast.getTextOfLatestToast()));
        type(code, R.id.code, server.state.account("dan@example.com").code);
        code.findViewById(R.id.button_continue).performClick();
        await(() -> shown(activity) instanceof InterestsFragment); // a new account chooses its interests next
        assertEquals(server.state.account("dan@example.com").uid, Preferences.getString("uid"));
    }

    @Test
    public void passwordResetThenUpdateFromTheMailLink() {
        signUp("eve@example.com", "secret1", "First", "Last");
        ActivityPrincipal activity = start();
        View login = open(activity, R.id.button_login, LoginFragment.class);
        View reset = open(activity, login.findViewById(R.id.text_recover), PasswordResetFragment.class);
        type(reset, R.id.email, "eve@example.com");
        reset.findViewById(R.id.button_continue).performClick();
        await(() -> reset.findViewById(R.id.text_email_sent).getVisibility() == View.VISIBLE);

        Activity linked = Robolectric.buildActivity(ActivityPrincipal.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("feelmatic://password?email=eve@example.com&auth_code="
                        + server.state.account("eve@example.com").resetCode))).setup().get();
        View update = screen((ActivityPrincipal) linked, PasswordUpdateFragment.class);
        assertEquals("eve@example.com", ((TextView) update.findViewById(R.id.email)).getText().toString());
        type(update, R.id.password, "secret2");
        type(update, R.id.password2, "secret2");
        update.findViewById(R.id.button_continue).performClick();
        await(linked::isFinishing);
        Intent restart = shadowOf(linked).getNextStartedActivity();
        assertEquals("secret2", restart.getStringExtra("password"));
        assertEquals("secret2", server.state.account("eve@example.com").password);
    }

    @Test
    public void authenticatorAddsTheAccountAndTheClientRenewsItsExpiredToken() throws Exception {
        server.state.tokenSeconds = 2;
        try {
            register("fay@example.com", "secret1", "First", "Last");
            AccountAuthenticator authenticator = new AccountAuthenticator(app(), ActivityPrincipal.class);
            Intent add = authenticator.addAccount(null, UserStore.accountType, null, null, null)
                    .getParcelable(AccountManager.KEY_INTENT);
            ActivityPrincipal activity = Robolectric.buildActivity(ActivityPrincipal.class, add).setup().get();
            activity.showRegisterActivation("fay@example.com", "Fay", "Gil");
            View code = screen(activity, ActivationFragment.class);
            type(code, R.id.code, server.state.account("fay@example.com").code);
            code.findViewById(R.id.button_continue).performClick();
            await(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // an e-mail login returns to the system's screen the same way, with the account added
            AccountManager.get(app()).removeAccountExplicitly(UserStore.getInstance().findAccount("fay@example.com"));
            assertEquals(Activity.RESULT_OK, shadowOf(login(add, "fay@example.com", "secret1")).getResultCode());

            Account account = UserStore.getInstance().findAccount("fay@example.com");
            String token = authenticator.getAuthToken(null, account, "", null).getString(AccountManager.KEY_AUTHTOKEN);
            assertEquals(token, UserStore.getInstance().getAuthToken(account)); // still valid: kept
            Thread.sleep(2100);
            Preferences.putString("email", "fay@example.com");
            // the API client finds the token expired, renews it through /auth/refresh and the server takes it
            assertTrue(ApiServices.getApiService().loadPlan(2).execute().body().success);
            assertNotEquals(token, UserStore.getInstance().getAuthToken(account));
        } finally {
            server.state.tokenSeconds = 3600;
        }
    }

    @Test
    public void emailAndPasswordChecks() {
        ActivityPrincipal activity = start();
        View login = open(activity, R.id.button_login, LoginFragment.class);
        TextInputLayout email = login.findViewById(R.id.layout_email);
        TextInputLayout password = login.findViewById(R.id.layout_password);
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(app().getString(R.string.error_field_required), email.getError());
        type(login, R.id.email, "amy@example");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(app().getString(R.string.error_invalid_email), email.getError());
        type(login, R.id.email, "amy@example.com");
        type(login, R.id.password, "four");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(app().getString(R.string.error_invalid_password), password.getError());

        Activity linked = Robolectric.buildActivity(ActivityPrincipal.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("feelmatic://password?email=amy@example.com&auth_code=1"))).setup().get();
        View update = screen((ActivityPrincipal) linked, PasswordUpdateFragment.class);
        type(update, R.id.password, "secret2");
        type(update, R.id.password2, "secret3");
        update.findViewById(R.id.button_continue).performClick();
        assertEquals(app().getString(R.string.error_password_mismatch),
                ((TextInputLayout) update.findViewById(R.id.layout_password2)).getError());
    }

    private static View open(ActivityPrincipal activity, int button, Class<? extends Fragment> type) {
        return open(activity, screen(activity, HomeFragment.class).findViewById(button), type);
    }

    private static View open(ActivityPrincipal activity, View button, Class<? extends Fragment> type) {
        button.performClick();
        return screen(activity, type);
    }
}
