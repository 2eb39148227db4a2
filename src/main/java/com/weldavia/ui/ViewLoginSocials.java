/*
 * Row of social login buttons. Each click first checks that the device has an id. Facebook and
 * Google then sign in natively, while LinkedIn, Twitter and the linked mode hand off to the host
 * through showSocialLogin. A token that arrives is passed to the host's doConnect with the
 * provider name, user id, expiry in seconds, token, a provider flag and the ids of the views to
 * update. setup must supply the fragment, listener and buttons before any click, and the host must
 * forward onActivityResult.
 */
package com.weldavia.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.log.Log2;

import app.audio.Personalizer;

import host.AuthHostListener;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.feelmatic.trial.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import com.google.android.gms.tasks.Task;

import app.ui.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class ViewLoginSocials extends FrameLayout {
    private static String TAG = ViewLoginSocials.class.getSimpleName();
    /**
     * Scopes the signed-in Google account must hold in full, or the login is refused with a
     * permissions message.
     */
    private static final List GOOGLE_SCOPES = Arrays.asList(
            new Scope("email"),
            new Scope("profile"));
    /**
     * Read permissions requested from Facebook, all of which the returned token must hold.
     */
    private static final List FACEBOOK_PERMISSIONS = Arrays.asList("email", "public_profile");
    private GoogleSignInClient googleClient;
    /**
     * Created and registered on the first Facebook login, then unregistered once a token arrives
     * or the login is cancelled or fails.
     */
    private CallbackManager facebookManager;

    private ImageButton facebookButton;
    private ImageButton twitterButton;
    private ImageButton googleButton;
    private ImageButton linkedinButton;
    private View buttonsView;
    private View progressView;


    /**
     * Views hidden while a native login runs and shown again by resetButtons; they are supplied
     * through setup.
     */
    private View[] socialButtons;
    protected Fragment fragment;
    private AuthHostListener listener;
    private boolean linked = false;

    public ViewLoginSocials(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewLoginSocials(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateViews(context);
    }

    private void showError(String message) {
        Log2.debug(TAG, message);
        ViewUtils.showMessage(buttonsView, message, false);
    }

    /**
     * Returns the ids of the social buttons followed by the buttons container id, so three buttons
     * give four ids with the container last.
     */
    private int[] getSocialIds() {
        int[] ids = new int[socialButtons.length + 1];
        int i = 0;
        for (; i < socialButtons.length; i++) {
            ids[i] = socialButtons[i].getId();
        }
        ids[i] = buttonsView.getId();
        return ids;
    }

    /**
     * The callback is unregistered first because this login attempt is over.
     */
    private void onFacebookToken(com.facebook.AccessToken session) {
        if (facebookManager != null) {
            LoginManager.getInstance().unregisterCallback(facebookManager);
        }
        String socialId = session.getUserId();
        String socialToken = session.getToken();
        // Expiry is the number of seconds left before the token's expiry time, clamped at 0; for
        // example, 3,600,500 ms left gives 3600.
        int expiresIn = (int) ((session.getExpires().getTime() - System.currentTimeMillis()) / 1000);
        if (expiresIn < 0) {
            expiresIn = 0;
        }
        listener.doConnect("facebook", socialId, null, expiresIn, socialToken, 0, getSocialIds());
    }

    private void onGoogleAccount(GoogleSignInAccount account) {
        String socialId = account.getId();
        String socialToken = account.getIdToken();
        // Google passes no expiry, using 0, and passes 1 where Facebook passes 0.
        listener.doConnect("google", socialId, null, 0L, socialToken, 1, getSocialIds());
    }

    /**
     * getResult throws ApiException when sign-in failed; an account that is missing any of the
     * required scopes is refused.
     */
    private void onGoogleResult(final Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);
            if (account.getGrantedScopes().containsAll(GOOGLE_SCOPES)) {
                onGoogleAccount(account);
            } else {
                showError(fragment.getString(R.string.social_permissions_required));
            }
        } catch (com.google.android.gms.common.api.ApiException e) {
            // Status 12501 shows no message. Other codes are shown with their number, but only
            // while a fragment is set.
            if (e.getStatusCode() != 12501) {
                if (fragment != null) {
                    showError(fragment.getString(R.string.message_error_occurred, String.valueOf(e.getStatusCode())));
                }
            }
        }
    }

    /**
     * The device counts as ready once Personalizer has a device id; otherwise the error is shown
     * and the caller stops.
     */
    private boolean isDeviceReady() {
        boolean ready = Personalizer.getInstance().getDeviceId() != null;
        if (!ready) {
            showError(fragment.getString(R.string.device_not_ready));
        }
        return ready;
    }

    private void onFacebookClick(View view) {
        loginFacebook();
    }

    private void onTwitterClick(View view) {
        loginTwitter();
    }

    private void onGoogleClick(View view) {
        loginGoogle();
    }

    private void onLinkedInClick(View view) {
        loginLinkedIn();
    }

    private void loginFacebook() {
        if (isDeviceReady()) {
            Log2.debug(TAG, "Facebook Login");
            // In linked mode the host shows its own Facebook login instead of the native one.
            if (linked) {
                listener.showSocialLogin("facebook", getSocialIds());
                return;
            }
            // The callback is set up only when no manager exists yet.
            if (facebookManager == null) {
                Log2.debug(TAG, "setupFacebook");
                facebookManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(facebookManager, new FacebookCallback() {
                    @Override
                    public void onSuccess(final Object value) {
                        onFacebookSuccess((LoginResult) value);
                    }

                    @Override
                    public void onCancel() {
                        Log2.debug(TAG, "onCancel");
                        resetButtons();
                    }

                    @Override
                    public void onError(final FacebookException exception) {
                        Log2.debug(TAG, "onError");
                        showError(exception.getMessage());
                        resetButtons();
                    }

                    public void onFacebookSuccess(final LoginResult accessToken) {
                        com.facebook.AccessToken session = accessToken.getAccessToken();
                        if (session.getPermissions().containsAll(FACEBOOK_PERMISSIONS)) {
                            onFacebookToken(session);
                        } else {
                            showError(getContext().getString(R.string.social_permissions_required));
                            resetButtons();
                        }
                    }
                });
            }
            // Buttons are hidden and the progress shown until a result arrives; cancel, error or
            // missing permissions restore them through resetButtons.
            if (socialButtons != null) {
                for (View button : socialButtons) {
                    button.setVisibility(INVISIBLE);
                }
            }
            progressView.setVisibility(VISIBLE);
            // A current token that has not expired and holds every permission is reused directly.
            // Otherwise the login is launched from the fragment, and its result comes back through
            // onActivityResult into facebookManager.
            final com.facebook.AccessToken session = com.facebook.AccessToken.getCurrentAccessToken();
            final boolean tokenExpired = session == null || session.isExpired();
            if (tokenExpired || !session.getPermissions().containsAll(FACEBOOK_PERMISSIONS)) {
                LoginManager.getInstance().logInWithReadPermissions(fragment, FACEBOOK_PERMISSIONS);
            } else {
                Log2.debug(TAG, "Facebook already logged");
                onFacebookToken(session);
            }
        }
    }

    private void loginGoogle() {
        if (isDeviceReady()) {
            Log2.debug(TAG, "Google Login");
            if (linked) {
                listener.showSocialLogin("google", getSocialIds());
                return;
            }
            // Asks for the email and an ID token issued for the server client id from resources.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(fragment.getString(R.string.google_server_client_id))
                    .build();
            // The client is built once, so later calls keep the options of the first call.
            if (googleClient == null) {
                googleClient = GoogleSignIn.getClient(fragment.getContext(), gso);
            }
            // Signing out first clears the previously signed-in account, so each click goes
            // through account selection again.
            googleClient.signOut();
            final Intent signInIntent = googleClient.getSignInIntent();
            // Request code 1701 is what onActivityResult matches to route the result to
            // onGoogleResult.
            fragment.startActivityForResult(signInIntent, 1701);
        }
    }

    /**
     * LinkedIn and Twitter have no native flow here and always go through the host's login screen.
     */
    private void loginLinkedIn() {
        if (isDeviceReady()) {
            listener.showSocialLogin("linkedin", getSocialIds());
        }
    }

    private void loginTwitter() {
        if (isDeviceReady()) {
            listener.showSocialLogin("twitter", getSocialIds());
        }
    }

    /**
     * Needs socialButtons from setup, since it iterates them without a null check.
     */
    private void resetButtons() {
        for (View button : socialButtons) {
            button.setVisibility(VISIBLE);
        }
        progressView.setVisibility(GONE);
        if (facebookManager != null) {
            LoginManager.getInstance().unregisterCallback(facebookManager);
        }
    }

    /**
     * Inflates the layout into this view and routes each button's click to its login method.
     */
    protected void inflateViews(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.view_login_socials, this, true);
        buttonsView = root.findViewById(R.id.buttons);
        progressView = root.findViewById(R.id.progress_socials);
        facebookButton = root.findViewById(R.id.button_facebook);
        twitterButton = root.findViewById(R.id.button_twitter);
        googleButton = root.findViewById(R.id.button_google);
        linkedinButton = root.findViewById(R.id.button_linkedin);


        facebookButton.setOnClickListener(view -> onFacebookClick(view));
        twitterButton.setOnClickListener(view -> onTwitterClick(view));
        googleButton.setOnClickListener(view -> onGoogleClick(view));
        linkedinButton.setOnClickListener(view -> onLinkedInClick(view));
    }

    /**
     * The host must call this with its activity results. Code 1701 goes to Google sign-in, and any
     * other code goes to the Facebook manager once it exists.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log2.debug(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1701:
                final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                onGoogleResult(task);
                break;
            default:
                if (facebookManager != null) {
                    facebookManager.onActivityResult(requestCode, resultCode, data);
                }
        }
    }

    /**
     * Must run before any button is clicked, because every login path uses the fragment, the
     * listener or the buttons.
     */
    public void setup(Fragment fragment, AuthHostListener listener, View... socialButtons) {
        this.fragment = fragment;
        this.listener = listener;
        this.socialButtons = socialButtons;
    }
}
