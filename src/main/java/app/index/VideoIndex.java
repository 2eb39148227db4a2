/*
 * Keeps one shared store of Export items in videos.json, adding nothing to the base store beyond
 * its singleton lifecycle: create must precede getInstance, and release clears the instance so the
 * next create builds a new one.
 */
package app.index;

import android.content.Context;

import app.persist.ItemStore;

import com.weldavia.archive.Export;

/**
 * Manages the list of videos
 */
public class VideoIndex extends ItemStore {

    private static VideoIndex instance;

    public static VideoIndex create(Context context, String userId) {
        if (instance == null) {
            instance = new VideoIndex(context, userId);
        }
        return instance;
    }

    public static VideoIndex getInstance() {
        return instance;
    }

    private VideoIndex(Context context, String userId) {
        super(context, Export.class, userId, "videos.json", "videos");
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

}
