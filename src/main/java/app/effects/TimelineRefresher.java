/*
 * Ties one layer to a VideoGadget registered with the GL renderer and re-renders the gadget when
 * the layer changes. Notifications are coalesced through the handler, so a burst of events
 * produces one refresh. That refresh also recomputes the gadget's duration if any event in the
 * burst had code 10 or 11.
 */
package app.effects;

import android.os.Handler;

import app.gadget.GlExecutor;
import app.gadget.VideoGadget;
import app.model.Subscription;
import app.model.TimeListener;
import keyframes.Layer;

class TimelineRefresher implements Releasable {
    private final Handler handler;
    private final GlExecutor renderer;
    private final Layer track;
    private final VideoGadget listener;
    private Subscription subscription;

    private boolean refreshPosted = false;
    private boolean forceRefresh = false;

    public TimelineRefresher(Handler handler, final Layer track, GlExecutor renderer) {
        this.handler = handler;
        this.renderer = renderer;
        this.track = track;
        this.subscription = track.subscribe(new TimeListener() {
            @Override
            public void onChanged(int aClass) {
                TimelineRefresher.this.onEvent(aClass);
            }
        });

        this.listener = new VideoGadget(track);
        renderer.add(this.listener);

        refresh(true);
    }

    /**
     * Queues the update on the renderer, then calls finish. updateDuration runs before restore
     * only when the flag is set.
     */
    private void refresh(final boolean z) {
        this.renderer.execute(new Runnable() {
            @Override
            public void run() {
                if (z) {
                    TimelineRefresher.this.listener.updateDuration();
                }
                TimelineRefresher.this.listener.restore();
            }
        });
        this.renderer.finish();
    }

    @Override
    public void release() {
        detach(true);
    }

    /**
     * The subscription is removed in every case; only true also unregisters the gadget from the
     * renderer.
     */
    public void detach(boolean z) {
        if (z) {
            this.renderer.remove(this.listener);
        }
        this.subscription.remove();
    }

    protected void onEvent(int aClass) {
        if (aClass == 10 || aClass == 11) {
            this.forceRefresh = true;
        }
        // While a refresh is posted, later events only raise forceRefresh. Both flags are reset
        // after the refresh, so any event after that posts a new one.
        if (!this.refreshPosted) {
            this.refreshPosted = true;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    TimelineRefresher.this.refresh(TimelineRefresher.this.forceRefresh);
                    TimelineRefresher.this.refreshPosted = false;
                    TimelineRefresher.this.forceRefresh = false;
                }
            });
        }
    }
}
