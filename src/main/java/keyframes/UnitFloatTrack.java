/*
 * A FloatTrack tagged with a Unit; clone keeps the unit, base value and keys.
 */
package keyframes;

import java.util.Collections;
import java.util.List;

import geometry.Unit;
import api.UnitFloatParam;

public class UnitFloatTrack extends FloatTrack implements UnitFloatParam {

    private Unit unit;

    @Override
    public Unit getUnit() {
        return this.unit;
    }

    @Override
    public UnitFloatTrack clone() {
        return new UnitFloatTrack(this.unit, (Float) getBaseValue(), getKeys());
    }

    public UnitFloatTrack(Unit unit, Float baseValue) {
        // The empty list goes through addAll in the base constructor, so the track still gets its
        // own key list that can be added to.
        this(unit, baseValue, Collections.emptyList());
    }

    public UnitFloatTrack(Unit unit, Float baseValue, List keys) {
        super(baseValue, keys);
        this.unit = unit;
    }

}
