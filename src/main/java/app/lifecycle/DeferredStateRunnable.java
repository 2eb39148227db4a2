/*
 * Brings one LifecycleCallback up to the lifecycle state that its SupportCallbackFragment owner
 * has reached, calling the callback's stages in order. Before each step the owner's state is read
 * again through static accessors on SupportCallbackFragment.
 */
package app.lifecycle;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class DeferredStateRunnable implements Runnable {
    final SupportCallbackFragment owner;
    final LifecycleCallback callback;
    final String key;

    DeferredStateRunnable(SupportCallbackFragment owner, LifecycleCallback callback, String key) {
        this.owner = owner;
        this.callback = callback;
        this.key = key;
    }

    // Replays the lifecycle stages the owner has already reached
    @Override
    public final void run() {
        if (SupportCallbackFragment.getLifecycleState(this.owner) > 0) {
            LifecycleCallback target = this.callback;
            // The callback gets its own sub-bundle, stored under its key in the owner's saved
            // state, or null when the owner has no saved state.
            Bundle bundle = SupportCallbackFragment.getSavedState(this.owner) != null ? SupportCallbackFragment.getSavedState(this.owner).getBundle(this.key)
                    : null;
            target.onCreate(bundle);
        }

        // State 3, for example, gives onCreate, onStart and onResume.
        if (SupportCallbackFragment.getLifecycleState(this.owner) >= 2) {
            this.callback.onStart();
        }

        if (SupportCallbackFragment.getLifecycleState(this.owner) >= 3) {
            this.callback.onResume();
        }

        if (SupportCallbackFragment.getLifecycleState(this.owner) >= 4) {
            this.callback.onStop();
        }

        if (SupportCallbackFragment.getLifecycleState(this.owner) >= 5) {
            this.callback.onDestroy();
        }

    }
}
