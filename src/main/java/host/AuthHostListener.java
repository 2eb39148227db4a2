package host;

import android.view.View;

import java.util.List;

public interface AuthHostListener {
    void showLogin(View... sharedElements);

    void showLoginWithExit();

    void showRegistration(View... sharedElements);

    void showRegistrationWithAuthCode(String email, String authCode, String firstName, String lastName);

    void showLoginActivation(String email, View... sharedElements);

    void showRegisterActivation(String email, String firstName, String lastName, View... sharedElements);

    void showPasswordReset(View... sharedElements);

    void showPersonalization(View... sharedElements);

    void showSocialLogin(String provider, int[] scopes);

    void showInfo(String subtitle, int rawResId);

    void doConnect(String provider, String socialId, String secret, long expiresIn, String token, int type, int... viewIdsToHide);

    void doExchange(String code, int... viewIdsToHide);

    void onAccountConnected(String uid, String email);

    void onLoginSuccess(String uid, String email, String firstName, String lastName);

    void onPersonalizationsSelected(List personalizations);

    void setToolbarVisible(boolean visible);

    void setToolbarOpaque(boolean opaque);

    void scheduleHideSystemUi();

    void showBackButton();

    void showExitButton();
}
