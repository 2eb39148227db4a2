/*
 * Wraps androidx SimplePool instances so acquire falls back to a Factory when the pool is empty
 * instead of returning null. release runs a Resetter on the object before handing it back to the
 * pool, and objects implementing Poolable have their StateHolder's recycled flag set on release
 * and cleared on acquire. List pools clear each list on release, while createBoundedPool uses a
 * resetter that does nothing.
 */
package app.util;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

public abstract class FactoryPools {
    public interface Poolable {
        StateHolder getStateHolder();
    }
    public interface Resetter {
        void reset(Object object);
    }
    public interface Factory {
        Object create();
    }
    private static final Resetter NO_OP_RESETTER = new Resetter() {
        @Override
        public void reset(Object o) {
            //do nothing
        }
    };
    /**
     * Uses the shared no-op resetter, so released objects keep their state.
     */
    private static Pool createPool(Pool pool, Factory factory) {
        return createPoolWithResetter(pool, factory, getNoOpResetter());
    }
    private static Pool createPoolWithResetter(Pool pool, Factory factory, Resetter resetter) {
        return new FactoryPool(pool, factory, resetter);
    }
    private static Resetter getNoOpResetter() {
        return NO_OP_RESETTER;
    }
    /**
     * SimplePool holds at most max idle objects; once it is full, release returns false and the
     * object is not kept.
     */
    public static Pool createBoundedPool(int max, Factory f) {
        return createPool(new SimplePool(max), f);
    }
    public static Pool createDefaultListPool() {
        // Default capacity is 20 idle lists.
        return createListPool(20);
    }
    public static Pool createListPool(int size) {
        return createPoolWithResetter(new SimplePool(size), new Factory() {
            @Override
            public List create() {
                return new ArrayList<>();
            }
        }, new Resetter() {
            @Override
            public void reset(Object list) {
                ((List) list).clear();
            }
        });
    }
    private static final class FactoryPool implements Pool {
        private final Factory factory;
        private final Resetter resetter;
        private final Pool pool;

        FactoryPool(Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(Object data) {
            // The flag is set and the resetter runs even when the pool is full and then drops the
            // object.
            if (data instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable) data).getStateHolder().setRecycled(true);
            }
            this.resetter.reset(data);
            // SimplePool throws if this exact instance is already in the pool, so an object must
            // not be released twice.
            return this.pool.release(data);
        }

        @Override
        public Object acquire() {
            Object o = this.pool.acquire();
            if (o == null) {
                // A new object is created whenever the pool is empty, with a verbose log only when
                // Log.isLoggable allows it for this tag.
                o = this.factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + o.getClass());
                }
            }

            // Reused and freshly created Poolable objects alike come out marked as not recycled.
            if (o instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable) o).getStateHolder().setRecycled(false);
            }

            return o;
        }
    }
}
