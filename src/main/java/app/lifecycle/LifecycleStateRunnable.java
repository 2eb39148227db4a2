/*
 * Catches one LifecycleCallback up with the lifecycle state of its CallbackFragment owner. Before
 * each step the owner's state is read again through CallbackFragment's static accessors.
 */
package app.lifecycle;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleStateRunnable implements Runnable {
    final CallbackFragment owner;
    final LifecycleCallback callback;
    final String key;

    LifecycleStateRunnable(CallbackFragment owner, LifecycleCallback callback, String key) {
        this.owner = owner;
        this.callback = callback;
        this.key = key;
    }

    // Replays the lifecycle stages the owner has already reached
    @Override
    public final void run() {
        if (CallbackFragment.getLifecycleState(this.owner) > 0) {
            LifecycleCallback target = this.callback;
            // onCreate receives the bundle saved under this callback's key, or null if the owner
            // has no saved state.
            Bundle bundle = CallbackFragment.getSavedState(this.owner) != null ? CallbackFragment.getSavedState(this.owner).getBundle(this.key) : null;
            target.onCreate(bundle);
        }

        if (CallbackFragment.getLifecycleState(this.owner) >= 2) {
            this.callback.onStart();
        }

        if (CallbackFragment.getLifecycleState(this.owner) >= 3) {
            this.callback.onResume();
        }

        // Stop and destroy are replayed as well, so a state of 5 runs all five calls, from
        // onCreate through onDestroy.
        if (CallbackFragment.getLifecycleState(this.owner) >= 4) {
            this.callback.onStop();
        }

        if (CallbackFragment.getLifecycleState(this.owner) >= 5) {
            this.callback.onDestroy();
        }

    }
}
