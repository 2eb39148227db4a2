/*
 * A SizeTrack tagged with a Unit that can be changed later; clone keeps the unit, base value and
 * keys.
 */
package keyframes;

import java.util.Collections;
import java.util.List;

import api.SizeParam;
import geometry.Unit;
import geometry.Vector2;

public class UnitSizeTrack extends SizeTrack implements SizeParam {

    private Unit unit;

    @Override
    public Unit getUnit() {
        return this.unit;
    }

    @Override
    public UnitSizeTrack clone() {
        return new UnitSizeTrack(this.unit, (Vector2) getBaseValue(), getKeys());
    }

    @Override
    public void setUnit(Unit unit) {
        this.unit = unit;
        // Unlike setValue and addKey, which notify the owner, this notifies the track's own
        // listeners.
        notifyChanged();
    }

    public UnitSizeTrack(Unit unit, Vector2 v) {
        // Starts with no keys; the base constructor's own list can still be added to.
        this(unit, v, Collections.emptyList());
    }

    public UnitSizeTrack(Unit unit, Vector2 baseValue, List keys) {
        super(baseValue, keys);
        this.unit = unit;
    }

}
