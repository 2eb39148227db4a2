/*
 * Caches one FrameSource per path in a 16-entry LRU, and runs background work once per URI by
 * keeping each Future from a single-thread executor in a 64-entry LRU. getOrCreateItem passes the
 * cache itself to each new UriMediaSource. Each map is locked on its own instance, so the lookup
 * and insert happen as one step. After an entry is evicted, a later call builds a new source or
 * submits again.
 */
package keyframes;

import android.content.Context;
import android.util.LruCache;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timeline.FrameSource;

public class AssetCache {
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;
    private LruCache objectCache;
    private LruCache futureCache;

    public AssetCache(Context context) {
        this.context = context;
        this.objectCache = new LruCache(16);
        this.futureCache = new LruCache(64);
    }

    public FrameSource getOrCreateItem(String path) {
        FrameSource cacheItem;
        synchronized (this.objectCache) {
            cacheItem = (FrameSource) this.objectCache.get(path);
            if (cacheItem == null) {
                cacheItem = new UriMediaSource(this, path);
                this.objectCache.put(path, cacheItem);
            }
        }
        return cacheItem;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Tasks run one at a time on the single executor thread. A repeat call with the same uri
     * returns the first Future and drops its callable, unless 64 newer URIs have evicted that
     * entry.
     */
    public Future submitOnce(String uri, Callable callable) {
        Future future;
        synchronized (this.futureCache) {
            future = (Future) this.futureCache.get(uri);
            if (future == null) {
                future = this.executor.submit(callable);
                this.futureCache.put(uri, future);
            }
        }
        return future;
    }
}
