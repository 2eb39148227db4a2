package app.camera;

import androidx.fragment.app.Fragment;

/**
 * Subclasses decide whether a back press is consumed or left to the activity.
 */
public abstract class BaseCameraFragment extends Fragment {

    /**
     * Handles a back press. Returns true if the back press was consumed by the fragment.
     */
    public abstract boolean handleBackPressed();

}
