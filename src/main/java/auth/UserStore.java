/*
 * Keeps signed-in users as Android AccountManager accounts: the access token is the auth token
 * under ACCESS_TOKEN, its expiry time is account user data, and the refresh token is stored
 * encrypted in the account password slot. Sign-in calls go through AuthApi with a
 * SaveTokenCallback, which finds or creates the account and stores the tokens before telling the
 * caller's AccountCallback. getAuthToken returns the cached access token while unexpired and
 * otherwise refreshes it synchronously. init must run once before getInstance returns anything but
 * null.
 */
package auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.feelmatic.trial.R;

import auth.Session;
import auth.UserInfo;
import app.log.Log2;

public class UserStore {

    public static String accessTokenKey = "ACCESS_TOKEN";
    /**
     * Set from a string resource when the single instance is built, and used for every account
     * lookup and creation.
     */
    public static String accountType;
    private static UserStore instance;

    private AccountManager accountManager;
    private TokenCipher tokenCipher;

    private UserStore(Context context) {
        accountType = context.getResources().getString(R.string.account_type);
        accountManager = AccountManager.get(context);
        tokenCipher = new TokenCipher();
    }

    public static UserStore getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls ignore their context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new UserStore(context);
        }
    }

    public void activate(String email, long timeout, String code, final AccountCallback callback) {
        TokenCallback tokenCallback = new SaveTokenCallback(email, callback);
        AuthApi.activate2(email, timeout, code, tokenCallback);
    }

    public void authorize(String userNameOrEmail, String password, long timeout,
            String accessTokenLabel, final AccountCallback callback) {
        TokenCallback tokenCallback = new SaveTokenCallback(userNameOrEmail, callback);
        AuthApi.authorize2(userNameOrEmail, password, timeout, accessTokenLabel, tokenCallback);
    }

    public void connect(String email, String name, String url, long issuedAt, String expiry,
            int userId, long timeout, String association, long id,
            final AccountCallback callback) {
        // A null email makes SaveTokenCallback take the account name from the user in the returned
        // session.
        AuthApi.connect2(email, name, url, issuedAt, expiry, userId, timeout, association, id,
                new SaveTokenCallback(null, callback));
    }

    public void exchange(String token, long timeout, String accessTokenLabel,
            final AccountCallback callback) {
        AuthApi.exchange2(token, timeout, accessTokenLabel, new SaveTokenCallback(null, callback));
    }

    /**
     * Serves the cached token only if it is non-empty and its stored expiry is still in the
     * future; otherwise it refreshes, which can block on the network, and null means the refresh
     * failed.
     */
    public String getAuthToken(final Account account) {
        String token = accountManager.peekAuthToken(account, accessTokenKey);
        if (!TextUtils.isEmpty(token) && isTokenValid(account)) {
            return token;
        }
        token = fetchAccessToken(account);
        if (TextUtils.isEmpty(token)) {
        }
        return token;
    }

    public String getAuthTokenByEmail(String email) {
        Account account = findAccount(email);
        return account != null ? getAuthToken(account) : null;
    }

    /**
     * Matches by exact account name among this app's account type and returns the first hit, or
     * null.
     */
    public Account findAccount(String userEmail) {
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account account : accounts) {
            if (TextUtils.equals(userEmail, account.name)) {
                return account;
            }
        }
        return null;
    }

    public void login(String userNameOrEmail, String password, long timeout,
            String accessTokenLabel, final AccountCallback callback) {
        TokenCallback tokenCallback = new SaveTokenCallback(userNameOrEmail, callback);
        AuthApi.login2(userNameOrEmail, password, timeout, accessTokenLabel, tokenCallback);
    }

    /**
     * Clears the stored refresh-token cipher and invalidates the cached access token, so a later
     * getAuthToken finds no password and returns null.
     */
    public void clearCredentials(Account account) {
        accountManager.setPassword(account, null);
        String peekToken = accountManager.peekAuthToken(account, accessTokenKey);
        if (peekToken != null) {
            accountManager.invalidateAuthToken(account.type, peekToken);
        }
    }

    public void register(String userName, String userEmail, String userPassword, String inviteCode,
            long timeout, String userAvatar, long userLocation, String deviceToken,
            final AccountCallback callback) {
        // A non-null device token selects the register call; otherwise the same values go to
        // signup.
        if (deviceToken != null) {
            AuthApi.register2(deviceToken, userEmail, userPassword, inviteCode, timeout, userAvatar,
                    userLocation, new SaveTokenCallback(userName, callback));
        } else {
            AuthApi.signup2(userName, userEmail, userPassword, inviteCode, timeout, userAvatar,
                    userLocation, new SaveTokenCallback(userName, callback));
        }
    }

    /**
     * Any decryption error is logged and yields null instead of propagating.
     */
    private String decryptRefreshToken(Account account, String password) {
        String refreshToken = null;
        try {
            refreshToken = tokenCipher.decrypt(account.name, password);
        } catch (Exception e) {
            Log2.errorWithThrowable("AuthManager", "Failed to decrypt the refresh token", e);
        }
        return refreshToken;
    }

    private String fetchAccessToken(final Account account) {
        final String refreshTokenCipher = accountManager.getPassword(account);
        // A missing or undecryptable refresh token wipes the credentials, so later calls fail fast
        // instead of retrying.
        if (TextUtils.isEmpty(refreshTokenCipher)) {
            clearCredentials(account);
            return null;
        }
        String refreshToken = decryptRefreshToken(account, refreshTokenCipher);
        if (TextUtils.isEmpty(refreshToken)) {
            clearCredentials(account);
            return null;
        }
        Session newToken = AuthApi.refreshToken2(refreshToken);
        // A failed refresh call leaves the stored credentials alone, so the next request tries
        // again.
        if (newToken == null) {
            return null;
        }
        // The old cached token is invalidated before the new one is stored.
        accountManager.invalidateAuthToken(account.type, accountManager.peekAuthToken(account, accessTokenKey));
        storeTokens(account, newToken);
        return newToken.accessToken;
    }

    private boolean isTokenValid(Account account) {
        String expiryString = accountManager.getUserData(account, "tokenExpirationTime");
        // The expiry is an epoch time in milliseconds; a missing value counts as expired.
        if (!TextUtils.isEmpty(expiryString) && System.currentTimeMillis() < Long.valueOf(expiryString)) {
            return true;
        }
        return false;
    }

    private void storeTokens(Account account, Session session) {
        accountManager.setAuthToken(account, accessTokenKey, session.accessToken);
        // expiresIn is in seconds: at 3600 the expiry becomes the current time plus 3,600,000 ms.
        long tokenExpirationTime = System.currentTimeMillis() + session.expiresIn * 1000L;
        accountManager.setUserData(account, "tokenExpirationTime", String.valueOf(tokenExpirationTime));
        UserInfo user = session.user;
        if (user != null) {
            String userUid = user.uid;
            if (userUid != null) {
                accountManager.setUserData(account, "tokenUserUid", userUid);
            }
        }
        String plainTextRefreshToken = session.refreshToken;
        // The stored refresh token is replaced only when the server sends one; an encryption
        // failure is logged and the access token stays stored.
        if (!TextUtils.isEmpty(plainTextRefreshToken)) {
            try {
                String secureRefreshToken = this.tokenCipher.encrypt(account.name, plainTextRefreshToken);
                accountManager.setPassword(account, secureRefreshToken);
            } catch (Exception e) {
                Log2.errorWithThrowable("AuthManager", "Unable to save refresh token.", e);
            }
        }
    }

    /**
     * Bridges an AuthApi result to the caller's AccountCallback, saving the tokens on success
     * under the account named by email.
     */
    private class SaveTokenCallback implements TokenCallback {

        private final AccountCallback callback;
        private String email;

        private SaveTokenCallback(final String email, final AccountCallback callback) {
            this.email = email;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Session session, String result) {
            UserInfo userInfo = null;
            if (session != null) {
                userInfo = session.user;
            }
            if (email == null && userInfo != null) {
                this.email = userInfo.email;
            }
            if (email != null) {
                Account account = findAccount(email);
                if (account == null) {
                    account = new Account(email, accountType);
                    // A new account starts with no password; storeTokens then fills in the refresh
                    // token.
                    accountManager.addAccountExplicitly(account, null, null);
                }
                storeTokens(account, session);
            } else {
                // Without an email the tokens are not saved, yet the caller is still told of
                // success.
                Log2.error("AuthManager", "no email in AuthManager");
            }
            callback.onSuccess(userInfo);
        }

        @Override
        public void onError(int error, String result, Session session) {
            // On failure the session's user, when present, is passed on with the server's result
            // text as its auth code; without a session the caller gets null.
            UserInfo user = null;
            if (session != null) {
                user = session.user;
                // a sign-in without an account here (2519) answers the code its registration continues with
                if (user != null) user.authCode = result;
            }
            callback.onError(error, result, user);
        }
    }
}
