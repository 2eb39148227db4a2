/*
 * Holds an authentication reply and turns it into a Session whose UserInfo carries the profile
 * fields.
 */
package com.weldavia.shared.client.response;

import auth.Session;
import auth.UserInfo;

import androidx.annotation.Keep;

public class AuthResponse extends BaseResponse {
    @Keep
    public String access_token;

    @Keep
    public String refresh_token;

    @Keep
    public long expires_in;

    @Keep
    public String email;

    @Keep
    public String first_name;

    @Keep
    public String last_name;

    @Keep
    public Integer registered;

    public AuthResponse() {

    }

    public Session toSession() {
        Session session = new Session();

        session.accessToken = access_token;
        session.refreshToken = refresh_token;
        session.expiresIn = expires_in;

        UserInfo userInfo = new UserInfo();

        session.user = userInfo;

        // The uid comes from the inherited result field, and the access token is copied into both
        // the session and the user info.
        userInfo.uid = result;
        userInfo.email = email;
        userInfo.firstName = first_name;
        userInfo.lastName = last_name;
        userInfo.accessToken = access_token;
        userInfo.status = registered;

        return session;
    }
}
