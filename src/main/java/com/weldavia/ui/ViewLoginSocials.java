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

import auth.AuthHostListener;

import b3.n_2;
import b3.p_2;
import b3.s_2;

import b4.d0_2;
import b4.f0_2;

import com.feelmatic.trial.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import g8.j_2;

import util.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class ViewLoginSocials extends FrameLayout {
    private static String TAG = ViewLoginSocials.class.getSimpleName();
    private static final List GOOGLE_SCOPES = Arrays.asList(
            new Scope("email"),
            new Scope("profile"));
    private static final List FACEBOOK_PERMISSIONS = Arrays.asList("email", "public_profile");
    private GoogleSignInClient googleClient;
    private n_2 facebookManager;

    private ImageButton facebookButton;
    private ImageButton twitterButton;
    private ImageButton googleButton;
    private ImageButton linkedinButton;
    private View buttonsView;
    private View progressView;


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

    private int[] getSocialIds() {
        int[] ids = new int[socialButtons.length + 1];
        int i = 0;
        for (; i < socialButtons.length; i++) {
            ids[i] = socialButtons[i].getId();
        }
        ids[i] = buttonsView.getId();
        return ids;
    }

    private void onFacebookToken(b3.a_2 session) {
        if (facebookManager != null) {
            d0_2.i().x(facebookManager);
        }
        String socialId = session.o();
        String socialToken = session.p();
        int expiresIn = (int) ((session.h().getTime() - System.currentTimeMillis()) / 1000);
        if (expiresIn < 0) {
            expiresIn = 0;
        }
        listener.loginWithToken("facebook", socialId, null, expiresIn, socialToken, 0, getSocialIds());
    }

    private void onGoogleAccount(GoogleSignInAccount account) {
        String socialId = account.y();
        String socialToken = account.x();
        listener.loginWithToken("google", socialId, null, 0L, socialToken, 1, getSocialIds());
    }

    private void onGoogleResult(final j_2<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.m(f7.b_2.class);
            if (account.q().containsAll(GOOGLE_SCOPES)) {
                onGoogleAccount(account);
            } else {
                showError(fragment.u2(R.string.social_permissions_required));
            }
        } catch (f7.b_2 e) {
            if (e.b() != 12501) {
                if (fragment != null) {
                    showError(fragment.getString(R.string.message_error_occurred, String.valueOf(e.b())));
                }
            }
        }
    }

    private boolean isDeviceReady() {
        boolean ready = Personalizer.getInstance().getDeviceId() != null;
        if (!ready) {
            showError(fragment.u2(R.string.device_not_ready));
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
            if (linked) {
                listener.loginWithProvider("facebook", getSocialIds());
                return;
            }
            if (facebookManager == null) {
                Log2.debug(TAG, "setupFacebook");
                facebookManager = n_2.a_2.a();
                d0_2.i().q(facebookManager, new p_2() {
                    @Override
                    public void a(final Object value) {
                        onFacebookSuccess((f0_2) value);
                    }

                    @Override
                    public void b() {
                        Log2.debug(TAG, "onCancel");
                        resetButtons();
                    }

                    @Override
                    public void c(final s_2 exception) {
                        Log2.debug(TAG, "onError");
                        showError(exception.getMessage());
                        resetButtons();
                    }

                    public void onFacebookSuccess(final f0_2 accessToken) {
                        b3.a_2 session = accessToken.a();
                        if (session.k().containsAll(FACEBOOK_PERMISSIONS)) {
                            onFacebookToken(session);
                        } else {
                            showError(getContext().getString(R.string.social_permissions_required));
                            resetButtons();
                        }
                    }
                });
            }
            if (socialButtons != null) {
                for (View button : socialButtons) {
                    button.setVisibility(INVISIBLE);
                }
            }
            progressView.setVisibility(VISIBLE);
            final b3.a_2 session = b3.a_2.d();
            final boolean tokenExpired = session == null || session.q();
            if (tokenExpired || !session.k().containsAll(FACEBOOK_PERMISSIONS)) {
                d0_2.i().l(fragment, FACEBOOK_PERMISSIONS);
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
                listener.loginWithProvider("google", getSocialIds());
                return;
            }
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.z)
                    .b()
                    .d(fragment.u2(R.string.google_server_client_id))
                    .a();
            if (googleClient == null) {
                googleClient = GoogleSignIn.getClient(fragment.S1(), gso);
            }
            googleClient.v();
            final Intent signInIntent = googleClient.t();
            fragment.startActivityForResult(signInIntent, 1701);
        }
    }

    private void loginLinkedIn() {
        if (isDeviceReady()) {
            listener.loginWithProvider("linkedin", getSocialIds());
        }
    }

    private void loginTwitter() {
        if (isDeviceReady()) {
            listener.loginWithProvider("twitter", getSocialIds());
        }
    }

    private void resetButtons() {
        for (View button : socialButtons) {
            button.setVisibility(VISIBLE);
        }
        progressView.setVisibility(GONE);
        if (facebookManager != null) {
            d0_2.i().x(facebookManager);
        }
    }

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

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log2.debug(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1701:
                final j_2<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                onGoogleResult(task);
                break;
            default:
                if (facebookManager != null) {
                    facebookManager.a(requestCode, resultCode, data);
                }
        }
    }

    public void setup(Fragment fragment, AuthHostListener listener, View... socialButtons) {
        this.fragment = fragment;
        this.listener = listener;
        this.socialButtons = socialButtons;
    }
}
