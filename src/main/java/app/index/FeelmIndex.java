/*
 * Keeps one shared store of Feelm items built from server Schedule objects. Each schedule maps to
 * a Feelm keyed by the string form of its numeric id. upsertFeelm creates a missing one at the
 * front, then always copies the schedule in and saves the item. refreshFeelms calls scheduleUpdate
 * on and removes local feelms absent from the server list, then upserts every schedule and saves
 * the index once. Removal through remove or addFeelm also calls scheduleUpdate first, and release
 * starts ScheduleFeelmService before the base release.
 */
package app.index;

import android.content.Context;

import com.squareup.moshi.Moshi;
import app.log.Log2;
import app.persist.ItemStore;

import com.weldavia.archive.Feelm;
import com.weldavia.archive.project.Asset;
import com.weldavia.client.model.Schedule;
import com.weldavia.service.ScheduleFeelmService;
import com.weldavia.shared.client.transfer.TransferStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the list of feelms
 */
public class FeelmIndex extends ItemStore {

    private static FeelmIndex instance;

    public static FeelmIndex create(Context context, String userId) {
        if (instance == null) {
            instance = new FeelmIndex(context, userId);
        }
        return instance;
    }

    public static FeelmIndex getInstance() {
        return instance;
    }

    private FeelmIndex(Context context, String userId) {
        super(context, Feelm.class, userId, "feelms.json", "feelms");
    }


    /**
     * The lookup key is the numeric id as text, so numeric id 42 is found under "42". Returns true
     * only when the feelm was new; existing ones are still copied and saved on every call.
     */
    private boolean upsertFeelm(Schedule schedule, boolean bulk) {
        boolean status = false;
        long numericId = schedule.getNumericId();
        String scheduleId = String.valueOf(numericId);
        Feelm feelm = (Feelm) findById(scheduleId);
        if (feelm == null) {
            feelm = new Feelm(numericId);
            status = true;
            items.add(0,feelm);
        }
        feelm.copyFrom(schedule);
        feelm.save();
        if (status && !bulk) {
            saveIndex();
        }
        return status;
    }

    /**
     * Unlike refreshFeelms this never removes anything; an empty list only logs a count of 0.
     */
    public void updateFeelms(List feelms) {
        int size = feelms.size();
        if (size > 0) {
            boolean changed = false;
            for (Object object : feelms) {
                if (upsertFeelm((Schedule) object, true)) {
                    changed = true;
                }
            }
            if (changed) {
                saveIndex();
            }
        }
        Log2.debug("FeelmIndex", "update count " + size);
    }


    @Override
    protected void configureBuilder(Moshi.Builder builder) {
        builder.add(new Asset.AssetAdapter<>());
    }

    /**
     * Every removal through this override goes via addFeelm, so scheduleUpdate runs on the feelm
     * before the base remove.
     */
    @Override
    public void remove(TransferStorage schedule) {
        addFeelm((Feelm)schedule);
    }

    @Override
    public void release() {
        // The service is started with this store's context before the base release runs.
        startScheduleService();
        super.release();
        instance = null;
    }

    public void addFeelm(Feelm feelm) {
        feelm.scheduleUpdate();
        super.remove(feelm);
    }

    /**
     * Syncs the list of feelms from the server
     */
    public void refreshFeelms(List feelms) {
        int size = feelms.size();
        // An empty server list leaves all local feelms in place rather than removing them.
        if (size > 0) {
            boolean changed = false;

            // look for feelms to remove
            List selected = new ArrayList();
            for (Object object : items) {
                Feelm feelm = (Feelm) object;
                boolean found = false;
                for (Object item : feelms) {
                    // Matches on getId of the schedule and the feelm, while upsertFeelm looks up
                    // by the numeric id as text.
                    if ( ((Schedule) item).getId().equals(feelm.getId()) ) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    selected.add(feelm);
                    feelm.scheduleUpdate();
                }
            }
            // remove missing feelms
            Log2.debug("FeelmIndex", "removing " + selected.size() + " feelms");
            if (selected.size() > 0) {
                changed = true;
                removeAll(selected);
            }
            // add or update based on the server list
            for (Object object : feelms) {
                if (upsertFeelm( (Schedule) object, true)) {
                    changed = true;
                }
            }
            // time to save if any updates
            if (changed) {
                saveIndex();
            }
        }

        Log2.debug("FeelmIndex", "refresh count " + size);
    }

    public void startScheduleService() {
        ScheduleFeelmService.start(context);
    }

    /**
     * Adds a schedule to the list of feelms
     */
    public boolean addSchedule(Schedule schedule) {
         return upsertFeelm(schedule,false);
    }
}
