package api;

import model.Track;

public interface UnitFloatParam extends FloatParam, Track {
}
