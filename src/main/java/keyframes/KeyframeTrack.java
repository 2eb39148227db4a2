/*
 * Base for animatable values: a base value plus a time-sorted list of TimedValue keys, sampled by
 * valueAt. Subclasses supply interpolate for their value type. clearKeys, setValue and addKey
 * notify the owner, not the track. The owner is the track itself until a container calls setOwner,
 * so that edits reach the container's listeners.
 */
package keyframes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import api.ShaderParam;

public abstract class KeyframeTrack extends ListenableBase implements ShaderParam {
    private Object baseValue;
    private List keys = new ArrayList();
    protected ListenableBase owner;

    protected abstract Object interpolate(Object a, Object b, float fraction);

    @Override
    public List getKeys() {
        return this.keys;
    }

    // Interpolates between the surrounding keys; before the first key the base value acts as a key at time 0,
    // after the last key the last value is held.
    @Override
    public Object valueAt(long time) {
        if (this.keys.isEmpty()) {
            return this.baseValue;
        }
        TimedValue previousKey = new TimedValue(0L, this.baseValue);
        // MAX_VALUE means no later key was found, so the code falls through to holding the last
        // key.
        int index = Integer.MAX_VALUE;
        int i = 0;
        while (true) {
            if (i >= this.keys.size()) {
                break;
            }
            // An exact hit returns the first key at that time; no interpolation is done.
            if (((TimedValue) this.keys.get(i)).time == time) {
                return ((TimedValue) this.keys.get(i)).value;
            }
            if (((TimedValue) this.keys.get(i)).time > time) {
                index = i;
                break;
            }
            i++;
        }
        if (index >= this.keys.size()) {
            return ((TimedValue) this.keys.get(this.keys.size() - 1)).value;
        }
        // Index 0 means the time is before the first key, so previousKey stays the synthetic key.
        // Example: base 0 and one key 10 at time 100; valueAt(25) uses fraction 0.25 and gives
        // 2.5. A negative time gives a negative fraction, which extrapolates past the base value.
        if (index != 0) {
            previousKey = (TimedValue) this.keys.get(index - 1);
        }
        TimedValue nextKey = (TimedValue) this.keys.get(index);
        return interpolate(previousKey.value, nextKey.value, (float) (time - previousKey.time) / (nextKey.time - previousKey.time));
    }

    @Override
    public void clearKeys() {
        this.keys.clear();
        owner.notifyChanged();
    }

    @Override
    public ShaderParam setValue(Object value) {
        this.baseValue = value;
        owner.notifyChanged();
        return this;
    }

    public KeyframeTrack(Object baseValue) {
        this.baseValue = baseValue;
        this.owner = this;
    }

    public KeyframeTrack(Object baseValue, List keys) {
        this(baseValue);
        // Keys are copied into this track's own list; the TimedValue objects are shared.
        this.keys.addAll(keys);
    }

    @Override
    public void addKey(Object value, long time) {
        this.keys.add(new TimedValue(time, value));
        // Collections.sort is stable, so a key added at an existing time lands after the earlier
        // one. valueAt's exact-match check then keeps returning the earlier key's value.
        Collections.sort(this.keys, new Comparator<TimedValue>() {
            public int compareTimes(TimedValue timedValue1, TimedValue timedValue2) {
                return Long.compare(timedValue1.time, timedValue2.time);
            }

            @Override
            public int compare(TimedValue o1, TimedValue o2) {
                return compareTimes(o1, o2);
            }
        });
        this.owner.notifyChanged();
    }

    public Object getBaseValue() {
        return this.baseValue;
    }

    public void setOwner(ListenableBase owner) {
        this.owner = owner;
    }
}
