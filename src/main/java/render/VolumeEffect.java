package render;

import app.effects.ModelHolder;

/** The binding of an overlay with a sound of its own (a video layer), whose volume can be set. */
public interface VolumeEffect extends ModelHolder {
    void setMuted(boolean muted);

    void setVolume(int volume);
}
