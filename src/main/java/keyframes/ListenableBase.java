/*
 * Shared listener support. subscribe returns a Subscription whose remove detaches that listener.
 * notifyListeners passes an int mask to each listener in turn. One untyped source value is stored
 * for getSource and setSource.
 */
package keyframes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import api.Listenable;
import app.model.Subscription;
import app.model.TimeListener;

public abstract class ListenableBase implements Listenable {
    private Object value;
    /**
     * Copy-on-write iteration uses a snapshot, so a listener can subscribe or unsubscribe during a
     * callback without a ConcurrentModificationException.
     */
    private List listeners = new CopyOnWriteArrayList();

    @Override
    public Subscription subscribe(final TimeListener listener) {
        // Duplicates are allowed: a listener added twice is called twice, and each Subscription
        // removes one occurrence.
        this.listeners.add(listener);
        return new Subscription() {
            @Override
            public void remove() {
                ListenableBase.this.listeners.remove(listener);
            }
        };
    }

    @Override
    public void setSource(Object value) {
        this.value = value;
    }

    @Override
    public Object getSource() {
        return this.value;
    }

    public void notifyChanged() {
        // Mask 0 is the general change signal; other masks are sent straight through
        // notifyListeners.
        notifyListeners(0);
    }

    public void notifyListeners(int mask) {
        for (TimeListener listener : (List<TimeListener>) this.listeners) {
            listener.onChanged(mask);
        }
    }
}
