package api;

import geometry.Unit;
import model.Track;

public interface SizeParam extends Track {
    void setUnit(Unit unit);
}
