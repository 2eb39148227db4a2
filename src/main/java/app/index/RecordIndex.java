/*
 * Keeps one shared store of Registry items, one per day, keyed by the time value
 * DateTimeUtils.todayMillis returns. getTodayRegistry finds today's entry by exact time equality
 * and can create and add it; getTodayCount only reads, giving 0 when today has no entry.
 */
package app.index;

import android.content.Context;

import app.util2.DateTimeUtils;
import app.persist.ItemStore;

import com.weldavia.archive.Registry;

import java.util.List;

/**
 * Manages the list of records
 */
public class RecordIndex extends ItemStore {

    private static RecordIndex instance;

    public static RecordIndex create(Context context, String userId) {
        if (instance == null) {
            instance = new RecordIndex(context, userId);
        }
        return instance;
    }

    public static RecordIndex getInstance() {
        return instance;
    }

    private RecordIndex(Context context, String userId) {
        super(context, Registry.class, userId, "records.json", "records");
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    public int getTodayCount() {
        int count = 0;
        Registry registry = getTodayRegistry(false);
        if ( registry != null ) {
            count = registry.getRecordCount();
        }
        return count;
    }

    /**
     * A registry matches only when its time equals todayMillis exactly. With createFlag false the
     * result may be null.
     */
    public Registry getTodayRegistry(boolean createFlag) {
        long time = DateTimeUtils.todayMillis();
        Registry today = null;
        for ( Registry registry : (List<Registry>)items ) {
            if ( registry.getTime() == time ) {
                today = registry;
                break;
            }
        }
        if (today == null && createFlag) {
            today = new Registry(DateTimeUtils.todayMillis());
            add(today);
        }
        return today;
    }

}
