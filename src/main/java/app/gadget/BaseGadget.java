/*
 * Common gadget base: keeps the subclass's fixed z order and a prepared flag that prepare sets and
 * reset clears, so overriding subclasses call super; activity is decided by testing a time against
 * getTimeRange.
 */
package app.gadget;

import geometry.Vector2;

public abstract class BaseGadget implements Gadget {

    private boolean prepared;
    private final int zOrder;

    protected BaseGadget(int zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public void reset() {
        prepared = false;
    }

    @Override
    public final int getZOrder() {
        return zOrder;
    }

    @Override
    public void prepare(Vector2 preview) {
        prepared = true;
    }

    @Override
    public boolean isPrepared() {
        return this.prepared;
    }

    @Override
    public boolean isActiveAt(long timeUsec) {
        return getTimeRange().contains(timeUsec);
    }

    public abstract void restore();
}
