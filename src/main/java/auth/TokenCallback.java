package auth;

import account.Session;

public interface TokenCallback {
    public void onSuccess(Session session, String result);
    public void onError(int error, String result, Session session);
}
