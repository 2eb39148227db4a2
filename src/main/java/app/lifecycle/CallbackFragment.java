package app.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Headless android.app.Fragment that hosts LifecycleCallbacks and forwards its lifecycle to them.
 */
public class CallbackFragment extends Fragment implements LifecycleFragmentHost {
    private final CallbackRegistry registry = new CallbackRegistry();

    static int getLifecycleState(CallbackFragment fragment) {
        return fragment.registry.lifecycleState;
    }

    static Bundle getSavedState(CallbackFragment fragment) {
        return fragment.registry.savedState;
    }

    @Override
    public void addCallback(String key, LifecycleCallback callback) {
        registry.add(key, callback, new LifecycleStateRunnable(this, callback, key));
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public LifecycleCallback getCallbackOrNull(String key, Class type) {
        return registry.get(key, type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registry.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        registry.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        registry.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        registry.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        registry.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        registry.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registry.onDestroy();
    }
}
