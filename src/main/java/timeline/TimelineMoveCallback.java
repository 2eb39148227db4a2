package timeline;

import android.view.View;

/** The pinch zoom of the timeline. */
public interface TimelineMoveCallback {
    void onZoomStart();

    void onZoomEnd();

    void onZoomChanged(View view, float zoomFactor);
}
