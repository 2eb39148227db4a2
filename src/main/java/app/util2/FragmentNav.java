package app.util2;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment changes that go on the back stack. A fragment host works in the manager that holds it, so the new
 * fragment may target the host and its container may be in the host's own view. A fragment added over a fragment
 * host goes into the host's child manager (the sub-screens of the editor find their host as parent fragment).
 */
public abstract class FragmentNav {

    public static void replaceFragment(Fragment host, Fragment fragment, int containerId) {
        replaceFragment(host.getParentFragmentManager(), fragment, containerId);
    }

    public static void replaceFragment(FragmentActivity host, Fragment fragment, int containerId) {
        replaceFragment(host.getSupportFragmentManager(), fragment, containerId);
    }

    private static void replaceFragment(FragmentManager manager, Fragment fragment, int containerId) {
        manager.beginTransaction().replace(containerId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    public static void addFragment(Fragment host, Fragment fragment, int containerId) {
        addFragment(host.getChildFragmentManager(), fragment, containerId);
    }

    public static void addFragment(FragmentActivity host, Fragment fragment, int containerId) {
        addFragment(host.getSupportFragmentManager(), fragment, containerId);
    }

    private static void addFragment(FragmentManager manager, Fragment fragment, int containerId) {
        manager.beginTransaction().add(containerId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    public static boolean popBackStackIfAny(Fragment fragment) {
        FragmentManager manager = fragment.getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }

    // Tells why the fragment leaves, then goes back, or ends the activity when nothing is behind it.
    public static void popOrFinishWithMessage(Fragment fragment, String message) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        if (!popBackStackIfAny(fragment)) {
            activity.finish();
        }
    }
}
