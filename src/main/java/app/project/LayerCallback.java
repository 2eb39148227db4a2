package app.project;

import android.util.Size;

/** The choices made on the layer controls (com.weldavia.editor.ViewLayer) of an overlay or picture-in-picture. */
public interface LayerCallback {

    enum AspectRatio {RATIO_1_1, RATIO_FREE, RATIO_16_9}

    void onAspectRatioChanged(AspectRatio aspectRatio);

    /** area in percent of the frame; alignment 0 top left, 1 top right, 2 bottom left, 3 bottom right, 4 full */
    void onOverlayChanged(Size area, int alignment);

    void onSizeChanged(int size);

    /** Animation in/out switched on or off */
    void onTransitionChanged(boolean enabled);
}
