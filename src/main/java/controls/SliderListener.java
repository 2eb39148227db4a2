package controls;

/**
 * Hears a slider of the camera controls: its value changed, or it must be shown.
 */
public interface SliderListener {

    void onSliderProgress(SliderControl slider, float progress);

    void updateSliderDisplay(SliderControl slider);
}
