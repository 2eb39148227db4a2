package controls;

/**
 * Hears the end of a gesture on the camera controls.
 */
public interface CameraRangeListener {

    void scheduleHideBar();
}
