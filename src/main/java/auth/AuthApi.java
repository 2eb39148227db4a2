/*
 * Static entry points for the authentication service calls, each forwarding its arguments
 * unchanged to the Retrofit service. The asynchronous calls are queued with an ApiResponseHandler,
 * which turns the HTTP result and the AuthResponse body into a TokenCallback success or error.
 * refreshToken2 is the one synchronous call: it blocks until the server answers and reports every
 * kind of failure as a null session.
 */
package auth;

import android.text.TextUtils;

import com.weldavia.client.services.ApiServices;
import com.weldavia.shared.client.response.AuthResponse;

import java.io.IOException;

import auth.Session;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AuthApi {

    protected static void activate2(String email, long emailLink, String result, TokenCallback tokenCallback) {
        // Each enqueue returns at once; the TokenCallback is invoked later by the handler, once
        // per request.
        ApiServices.getAuthService().activate(email, emailLink, result).enqueue(new ApiResponseHandler(tokenCallback));
    }

    protected static void authorize2(String emailOrUsername, String code, long deviceToken, String grantType, TokenCallback tokenCallback) {
        ApiServices.getAuthService().authorize(emailOrUsername, code, deviceToken, grantType).enqueue(new ApiResponseHandler(tokenCallback));
    }

    protected static void connect2(String name, String email, String displayName, long endpoint, String url, int type, long imei, String deviceKey, long errorHandler, TokenCallback tokenCallback) {
        ApiServices.getAuthService().connect(name, email, displayName, endpoint, url, type, imei, deviceKey, errorHandler).enqueue(new ApiResponseHandler(tokenCallback));
    }

    protected static void exchange2(String tokenCredentials, long expiresIn, String extension, TokenCallback tokenCallback) {
        ApiServices.getAuthService().exchange(tokenCredentials, expiresIn, extension).enqueue(new ApiResponseHandler(tokenCallback));
    }

    protected static void login2(String email, String password, long timezone, String rememberMe, TokenCallback tokenCallback) {
        ApiServices.getAuthService().login(email, password, timezone, rememberMe).enqueue(new ApiResponseHandler(tokenCallback));
    }

    protected static Session refreshToken2(String refreshToken) {
        Session session = null;
        try {
            // execute() blocks the calling thread, so this must run off the Android main thread,
            // where network calls are refused.
            Response apiResponse = ApiServices.getAuthService().refreshToken(refreshToken, "refresh_token").execute();
            if (apiResponse.isSuccessful()) {
                AuthResponse authResponse = (AuthResponse) apiResponse.body();
                // Null is returned for an unsuccessful HTTP status, a body with success false, or
                // an I/O error, which is only printed.
                if (authResponse.success) {
                    session = authResponse.toSession();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return session;
    }

    protected static void register2(String email, String result, String initials, String language, long timezone, String accessToken, long expiresIn, TokenCallback tokenCallback) {
        ApiServices.getAuthService().register(email, result, initials, language, timezone, accessToken, expiresIn).enqueue(new ApiResponseHandler(tokenCallback));
    }

    protected static void signup2(String email, String password, String token, String screenName, long key, String initials, long birthmonth, TokenCallback tokenCallback) {
        ApiServices.getAuthService().signup(email, password, token, screenName, key, initials, birthmonth).enqueue(new ApiResponseHandler(tokenCallback));
    }

    /**
     * Adapts a Retrofit callback to a TokenCallback, sorting responses into three outcomes:
     * transport failure, HTTP error, and an HTTP success whose body says success or not.
     */
    static class ApiResponseHandler implements Callback {

        private TokenCallback callback;

        ApiResponseHandler(TokenCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, Throwable throwable) {
            // Transport failures use code -1 and carry no session.
            callback.onError(-1, throwable.getLocalizedMessage(), null);
        }

        @Override
        public void onResponse(Call call, Response apiResponse) {
            if (apiResponse.isSuccessful()) {
                AuthResponse authResponse = (AuthResponse) apiResponse.body();
                // The session is built before the success check so the error path can hand it on
                // too.
                Session session = authResponse.toSession();
                if (authResponse.success) {
                    callback.onSuccess(session, authResponse.result);
                } else {
                    callback.onError(authResponse.error, authResponse.result, session);
                }
            } else {
                // On an HTTP error status the status code becomes the error code, and an empty
                // reason phrase is replaced by the code, so a 503 with no message reports "503".
                int errorCode = apiResponse.code();
                String errorMessage = apiResponse.message();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = String.valueOf(errorCode);
                }
                callback.onError(errorCode, errorMessage, null);
            }
        }
    }
}
