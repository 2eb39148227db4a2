/*
 * Holds one non-null Activity and exposes it as a plain Activity or, when it is one, as a
 * FragmentActivity. isActivity is true for every instance, since the constructor stores only an
 * Activity.
 */
package app.lifecycle;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Wrapper class to abstract the differences between an Activity and a FragmentActivity.
 */
public class ActivityHost {
    private final Object host;

    public ActivityHost(Activity activity) {
        Preconditions.checkNotNull(activity, "Activity must not be null");
        host = activity;
    }

    public final boolean isFragmentActivity() {
        return host instanceof FragmentActivity;
    }

    public final boolean isActivity() {
        return host instanceof Activity;
    }

    public final Activity getActivity() {
        return (Activity) host;
    }

    /**
     * Throws ClassCastException unless isFragmentActivity is true.
     */
    public final FragmentActivity getFragmentActivity() {
        return (FragmentActivity) host;
    }
}
