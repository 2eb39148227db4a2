/*
 * Answers Android account-manager requests for this app's accounts by either handing back a stored
 * access token or returning an intent that opens the configured sign-in activity. Only addAccount
 * and getAuthToken do work; every other override returns null. getAuthToken delegates token
 * lookup, and any refresh, to the UserStore singleton, so UserStore.init must have run before the
 * framework calls it.
 */
package auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;
    /**
     * Activity class launched by every intent this authenticator returns, fixed at construction.
     */
    private Class activityClass;

    public AccountAuthenticator(Context context, Class cls) {
        super(context);
        this.context = context;
        this.activityClass = cls;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] features, Bundle options) {
        /**
         * Add User Activity
         */
        Intent intent = new Intent(context, activityClass);
        // The response object travels in the intent so the launched activity can report its result
        // back to the account manager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        /**
         * Authenticate the Account
         */
        Bundle bundle = new Bundle();
        // May block on a network refresh when the cached token is missing or expired; an empty
        // result means no usable token could be produced.
        String token = UserStore.getInstance().getAuthToken(account);
        if (!TextUtils.isEmpty(token)) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            return bundle;
        }

        // With no token, an intent is returned instead, carrying the account's type and name
        // alongside the response.
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
