package app.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The LifecycleCallbacks of one headless fragment and the lifecycle state they have been taken to.
 */
final class CallbackRegistry {
    private final Map<String, LifecycleCallback> callbacks = new HashMap<>();
    // 0 none, 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed
    int lifecycleState;
    Bundle savedState;

    void add(String key, LifecycleCallback callback, Runnable replay) {
        if (callbacks.containsKey(key)) {
            throw new IllegalArgumentException("LifecycleCallback with tag " + key + " already added to this fragment.");
        }
        callbacks.put(key, callback);
        if (lifecycleState > 0) {
            new Handler(Looper.getMainLooper()).post(replay);
        }
    }

    LifecycleCallback get(String key, Class type) {
        return (LifecycleCallback) type.cast(callbacks.get(key));
    }

    void onCreate(Bundle savedInstanceState) {
        lifecycleState = 1;
        savedState = savedInstanceState;
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
            entry.getValue().onCreate(savedInstanceState != null ? savedInstanceState.getBundle(entry.getKey()) : null);
        }
    }

    void onStart() {
        lifecycleState = 2;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onStart();
        }
    }

    void onResume() {
        lifecycleState = 3;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onResume();
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    void onSaveInstanceState(Bundle outState) {
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet()) {
            Bundle bundle = new Bundle();
            entry.getValue().onSaveInstanceState(bundle);
            outState.putBundle(entry.getKey(), bundle);
        }
    }

    void onStop() {
        lifecycleState = 4;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onStop();
        }
    }

    void onDestroy() {
        lifecycleState = 5;
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onDestroy();
        }
    }
}
