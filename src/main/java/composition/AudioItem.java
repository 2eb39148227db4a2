package composition;

import api.TimedLayerModel;
import model.MediaClip;

/** An audio clip on a layer of the composition (speech, music, the sound of a pip). */
public interface AudioItem extends TimedLayerModel, MediaClip {
    AudioItem setSpeed(float volume);
}
