package api;

import model.Track;

public interface PointParam extends Vec2Param, Track {
}
