/*
 * Receives the user details, or error code and message, of an account request.
 */
package auth;

import auth.UserInfo;

public interface AccountCallback {
    public void onSuccess(UserInfo userInfo);
    public void onError(int code, String errmsg, UserInfo userInfo);
}
