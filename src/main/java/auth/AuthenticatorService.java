package auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weldavia.activity.ActivityPrincipal;

/**
 * The bound service through which the system reaches the app's AccountAuthenticator.
 */
public class AuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this, ActivityPrincipal.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
