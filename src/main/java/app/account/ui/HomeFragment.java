/*
 * Shows the entry screen with login, registration, personalization and optional social-login
 * controls. Each button press is forwarded to the host listener together with the views it hands
 * over for the transition. Feature flags decide on every resume which buttons appear: with
 * analytics enabled only the newsroom login shows; otherwise register and login show, and social
 * logins are set up when their flag is on. Views are bound in onViewCreated before onResume reads
 * them.
 */
package app.account.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.weldavia.ui.ViewLoginSocials;
import com.feelmatic.trial.R;

import app.audio.FeatureFlags;
import app.audio.Personalizer;
import app.log.Log2;
import host.AuthHostListener;

public class HomeFragment extends Fragment {

    private View titleText;
    private Button registerButton;
    private Button loginNewsroomButton;
    private Button newsroomButton;
    private Button loginButton;
    private ViewLoginSocials socialLogins;
    private ImageView logoImage;
    private AuthHostListener listener;

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Activity results reach the social-login view only when that feature is on and the
     * personalizer is not yet valid; super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FeatureFlags.TimingFlags.socialLoginsEnabled
                && !Personalizer.getInstance().isValid()) {
            socialLogins.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     *
     * @param context Context in which this fragment is displayed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuthHostListener) {
            listener = (AuthHostListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_principal_home, container, false);
    }

    @Override
    public void onResume() {
        Log2.debug("FragmentHome", "onResume");
        if (FeatureFlags.analyticsEnabled) {
            // Register is made INVISIBLE rather than GONE, so it keeps its place in the layout
            // while hidden.
            registerButton.setVisibility(View.INVISIBLE);
            loginNewsroomButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            socialLogins.setVisibility(View.GONE);
        } else {
            registerButton.setVisibility(View.VISIBLE);
            loginNewsroomButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            if (FeatureFlags.TimingFlags.socialLoginsEnabled) {
                // Setup runs on every resume, so the social-login view is configured again each
                // time the screen returns.
                socialLogins.setup(this, listener,
                        loginButton, registerButton, newsroomButton);
                socialLogins.setVisibility(View.VISIBLE);
            }
        }
        // Hides the host toolbar on this screen; the other fragments' focus and IME callbacks
        // toggle it.
        listener.setToolbarVisible(false);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(R.id.text_home);
        loginButton = view.findViewById(R.id.button_login);
        registerButton = view.findViewById(R.id.button_register);
        loginNewsroomButton = view.findViewById(R.id.button_login_newsroom);
        socialLogins = view.findViewById(R.id.view_social_logins);
        newsroomButton = view.findViewById(R.id.button_newsroom);
        logoImage = view.findViewById(R.id.image_logo);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showLogin(loginButton, titleText, socialLogins, logoImage);
                }
            }
        });
        // The newsroom login opens the same login flow, but passes the register button and title
        // as the views to hand over.
        loginNewsroomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showLogin(registerButton, titleText);
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showRegistration(registerButton, titleText, logoImage);
                }
            }
        });

        newsroomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showPersonalization(loginButton, titleText);
                }
            }
        });
        // With crash reporting enabled, the personalization entry is hidden but keeps its space;
        // the flag is checked once here and not again on resume.
        if (FeatureFlags.crashReportingEnabled) {
            newsroomButton.setVisibility(View.INVISIBLE);
        }
    }
}
