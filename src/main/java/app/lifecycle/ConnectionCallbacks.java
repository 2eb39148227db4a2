/*
 * Receives a hint Bundle on connect and an int cause on suspension.
 */
package app.lifecycle;

import android.os.Bundle;

public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
}
