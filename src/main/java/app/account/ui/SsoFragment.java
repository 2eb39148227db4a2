/*
 * Runs a single sign-on flow in the web view inherited from OAuthWebFragment. loadAuthPage asks
 * the auth service for the provider's sign-in address and loads it, and handleRedirect inspects
 * redirected URLs for the success, result and error query parameters. On success, result goes to
 * callback.doExchange with the "item_id" argument. An error code of 2519 that carries an email and
 * a token goes to callback.showRegistrationWithAuthCode. Other failures show an error message, and
 * each of these endings finishes the fragment on the UI thread.
 */
package app.account.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util2.BundleUtils;
import app.audio.Personalizer;
import app.log.Log2;
import api.ApiCallback;
import app.config.AppConstants;
import com.feelmatic.trial.R;
import com.weldavia.client.services.ApiServices;

/**
 * Fragment that signs in through a single sign-on provider.
 */
public class SsoFragment extends OAuthWebFragment {

    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new SsoFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void loadAuthPage() {

        // The request carries the provider argument, the app id, the device id and a fixed
        // "android" platform. A redirect reply loads its URL in the web view, while a plain reply
        // is shown as an error and the fragment finishes.
        final String provider = BundleUtils.getString("provider", getArguments());
        long app_id = AppConstants.appId;
        String deviceId = Personalizer.getInstance().getDeviceId();
        String platform = "android";

        ApiServices.getAuthService().sso(provider, app_id, deviceId, platform).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                showError(response);
                finishOnUiThread();
            }

            @Override
            public void onRedirect(String url) {
                webView.loadUrl(url);
            }
        });
    }



    /**
     * Returns true when this flow has consumed the URL. Only a URL carrying all three of success,
     * result and error counts as the final redirect; any other URL returns false and is left to
     * normal loading.
     */
    @Override
    protected boolean handleRedirect(String url) {

        Uri uri = Uri.parse(url);
        String success = uri.getQueryParameter("success");
        String result = uri.getQueryParameter("result");
        String error = uri.getQueryParameter("error");

        boolean ret = success != null && error != null && result != null;


        if (ret) {

            boolean bRet = Boolean.parseBoolean(success);

            if (bRet) {

                completeExchange(result);
                return true;

            } else {

                int i;

                // A non-numeric error code leads to the generic message, with result replaced by
                // "-1".
                try {
                    i = Integer.parseInt(error);
                } catch(Exception e) {
                    i = 0;
                    result = "-1";
                }

                // Only code 2519 has its own handling; if email or token is missing, result
                // becomes "-2" and the flow falls through to the generic message like any other
                // code.
                switch (i) {
                    case 2519:
                        String firstName = uri.getQueryParameter("firstName");
                        String lastName = uri.getQueryParameter("lastName");
                        String email = uri.getQueryParameter("email");
                        String token = uri.getQueryParameter("token");

                        if (email != null && token != null) {
                            onAuthComplete(firstName, lastName, email, token);
                            return true;
                        } else {
                            result = "-2";
                        }
                        break;
                }

                Log2.debug("FragmentSSO", "Failed " + result + " (" + error + ")");

                // The result value, as received or as replaced, is formatted into the error
                // string, and true is returned because the redirect was handled.
                String message = getString(R.string.message_error_occurred, result);

                showError2(message);

                return true;
            }
        }

        return ret;
    }

    /**
     * Runs only while the fragment is added; otherwise the token is dropped and only logged. The
     * "item_id" int array from the arguments goes with the token to callback.doExchange.
     */
    protected void completeExchange(String exchangeToken) {

        if(isAdded()) {

            finishOnUiThread();

            Bundle args = getArguments();

            int[] ids = args.getIntArray("item_id");

            callback.doExchange(exchangeToken, ids);
        } else {
            Log2.debug("FragmentSSO","skipping doExchange");
        }
    }

    /**
     * Uses the same added check as completeExchange; here the email, token and names go to
     * callback.showRegistrationWithAuthCode.
     */
    protected void onAuthComplete(String first, String last,
                                  String email, String token) {
        Log2.debug("FragmentSSO","onAuthenticationComplete");

        if(isAdded()) {

            finishOnUiThread();

            Bundle args = getArguments();

            int[] ids = args.getIntArray("item_id");

            callback.showRegistrationWithAuthCode(email, token, first, last);
        } else {
            Log2.debug("FragmentSSO","skipping gotoRegister");
        }
    }

    /**
     * Shows the message and finishes only while the fragment is added; after detachment the error
     * is dropped without notice.
     */
    protected void showError2(String message) {

        if(isAdded()) {
            showError(message);

            finishOnUiThread();
        }


    }
}
