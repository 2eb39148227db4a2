package app.index;

import android.content.Context;

import app.persist.ItemStore;

import com.weldavia.archive.Notice;

/**
 * Manages the list of notices
 */
public class NoticeIndex extends ItemStore {

    private static NoticeIndex instance;

    public static NoticeIndex create(Context context, String userId) {
        if (instance == null) {
            instance = new NoticeIndex(context, userId);
        }
        return instance;
    }

    public static NoticeIndex getInstance() {
        return instance;
    }

    private NoticeIndex(Context context, String userId) {
        super(context, Notice.class, userId, "notices.json", "notices");
    }


    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * Adds a notice, first dropping the notice at position 50 when the list holds more than 50 items
     */
    public void addNotice(Notice notice) {
        // Once the list holds more than 50 items, the notice at index 50 is removed first. With 51
        // items, one is dropped and the new one added, so the size stays at 51.
        if ( items.size() > 50) {
            super.removeItem((Notice)items.get(50), false);
        }
        super.add(notice);
    }

}
