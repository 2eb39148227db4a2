/*
 * A PointTrack tagged with a Unit; clone keeps the unit, base value and keys.
 */
package keyframes;

import java.util.Collections;
import java.util.List;

import geometry.Dimension;
import api.PointParam;
import geometry.Unit;

public class UnitPointTrack extends PointTrack implements PointParam {
    private Unit unit;

    @Override
    public Unit getUnit() {
        return this.unit;
    }

    @Override
    public UnitPointTrack clone() {
        return new UnitPointTrack(this.unit, (Dimension) getBaseValue(), getKeys());
    }

    public UnitPointTrack(Unit unit, Dimension dimension) {
        // An empty key list: the base constructor copies nothing and keeps its own list that can
        // be added to.
        this(unit, dimension, Collections.emptyList());
    }

    public UnitPointTrack(Unit unit, Dimension dimension, List keys) {
        super(dimension, keys);
        this.unit = unit;
    }
}
