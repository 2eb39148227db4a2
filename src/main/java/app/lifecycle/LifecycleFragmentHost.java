/*
 * Host for lifecycle callbacks: registers them and looks them up by key and type, exposes the
 * activity and starts activities for results.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragmentHost {
    void addCallback(String key, LifecycleCallback callback);

    Activity getHostActivity();

    void startActivityForResult(Intent intent, int requestCode);

    LifecycleCallback getCallbackOrNull(String key, Class type);
}
