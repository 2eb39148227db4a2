/*
 * Keeps a TimelineRefresher for each timeline source and resyncs the map through ItemMapping on
 * every timeline notification, passing itself as the factory for new items. release stops tracking
 * but leaves each refresher's gadget registered with the renderer; destroy also removes the
 * gadgets.
 */
package app.effects;

import android.os.Handler;

import app.gadget.GlExecutor;
import app.model.Subscription;
import app.model.TimeListener;
import keyframes.CompositionImpl;
import keyframes.Layer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class EffectItemFactory implements ItemMapping.ItemFactory {
    private final Handler handler;
    private final CompositionImpl timeline;
    private final GlExecutor renderer;
    private final Subscription subscription;
    private Map items = new HashMap();

    public EffectItemFactory(Handler handler, CompositionImpl compositionImpl, GlExecutor renderer) {
        this.handler = handler;
        this.timeline = compositionImpl;
        this.renderer = renderer;
        this.subscription = compositionImpl.subscribe(new TimeListener() {
            @Override
            public void onChanged(int aClass) {
                EffectItemFactory.this.syncItems();
            }
        });
        syncItems();
    }

    /**
     * The flag goes to each refresher's detach, where true also unregisters that refresher's
     * gadget from the renderer.
     */
    private void releaseItems(boolean detach) {
        this.subscription.remove();
        for (TimelineRefresher refresher : (Collection<TimelineRefresher>) this.items.values()) {
            refresher.detach(detach);
        }
        this.items.clear();
    }

    private boolean syncItems() {
        // A null result keeps the current map; either way the method reports false.
        Map items = ItemMapping.map(this.items, this.timeline.getSources(), this);
        if (items == null) {
            return false;
        }
        this.items = items;
        return false;
    }

    @Override
    public Object createItem(Object o) {
        // Items are keyed by timeline sources, and each source is cast to Layer.
        return createEffect((Layer) o);
    }

    public TimelineRefresher createEffect(Layer layer) {
        return new TimelineRefresher(this.handler, layer, this.renderer);
    }


    public void release() {
        releaseItems(false);
    }

    public void destroy() {
        releaseItems(true);
    }
}
