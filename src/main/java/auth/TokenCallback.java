/*
 * Receives the session and server result text from an authentication request.
 */
package auth;

import auth.Session;

public interface TokenCallback {
    public void onSuccess(Session session, String result);
    public void onError(int error, String result, Session session);
}
