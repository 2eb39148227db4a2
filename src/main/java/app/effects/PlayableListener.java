/*
 * Extends ModelHolder with a flag for whether playback is running.
 */
package app.effects;

public interface PlayableListener extends ModelHolder {
    void setPlaying(boolean z);
}
