/*
 * A model holder whose playback can be switched on and off.
 */
package app.effects;

public interface ToggleBinding extends ModelHolder {
    void setPlaybackEnabled(boolean enabled);
}
