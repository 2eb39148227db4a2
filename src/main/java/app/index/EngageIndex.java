/*
 * Keeps one shared store of Engage items for a user and brings it in line with lists from the
 * server. refreshEngages first removes local engages whose numeric id is absent from the server
 * list, then upserts each server engage in bulk mode, so the index is written once at the end.
 * collectEngageItems flattens the teams of active engages. create must run before getInstance
 * returns anything; release clears the instance so the next create builds a new one.
 */
package app.index;

import android.content.Context;

import app.log.Log2;
import app.persist.ItemStore;

import com.weldavia.client.model.Engage;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the list of engages
 */
public class EngageIndex extends ItemStore {

    /**
     * Null until create runs and again after release.
     */
    private static EngageIndex instance;

    /**
     * When an instance already exists it is returned as is and the given context and userId are
     * ignored, so switching users needs release first.
     */
    public static EngageIndex create(Context context, String userId) {
        if (instance == null) {
            instance = new EngageIndex(context, userId);
        }
        return instance;
    }

    public static EngageIndex getInstance() {
        return instance;
    }

    private EngageIndex(Context context, String userId) {
        super(context, Engage.class, userId, "engages.json", "engages");
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * Returns true only for a new engage, which is inserted at the front and saved. An existing
     * engage is copied over and saved only when isSameAs reports a difference; that case returns
     * false and never saves the index.
     */
    private boolean upsertEngage(Engage engage, boolean bulk) {
        boolean status = false;
        Engage cd = (Engage) findById(engage.getId());
        if (cd == null) {
            Log2.debug("EngageIndex","updateEngage -> add");
            items.add(0,engage);
            status = true;
            engage.save();
        } else {
            if ( !cd.isSameAs( engage )) {
                Log2.debug("EngageIndex","updateEngage -> update");
                cd.copyFrom( engage );
                cd.save();
            }
        }
        // With bulk false a new engage saves the index at once; with bulk true the caller must
        // call saveIndex.
        if (status && !bulk) {
            saveIndex();
        }
        return status;
    }

    /**
     * Only engages with status 1 contribute, and those with null teams are skipped; the result is
     * a new list, empty when nothing matches.
     */
    public List collectEngageItems() {
        List items = new ArrayList();
        for ( Engage engage : (List<Engage>)this.items ) {
            if ( engage.getStatus() == 1 ) {
                List engageItems = engage.getTeams();
                if ( engageItems != null ) {
                    items.addAll(engageItems);
                }
            }
        }
        return items;
    }

    /**
     * Syncs the list of engages from the server
     */
    public void refreshEngages(List engages) {
        Log2.debug("EngageIndex","refreshEngages " + engages.size());
        boolean changed = false;
        // look for engages to remove
        List<Engage> selected = new ArrayList<>();
        for ( Engage engage : (List<Engage>)items ) {
            boolean found = false;
            for ( Engage item : (List<Engage>)engages ) {
                if (item.getNumericId() == engage.getNumericId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                selected.add(engage);
            }
        }
        // remove missing engages
        int count = selected.size();
        if (count > 0) {
            Log2.debug("EngageIndex", "removing " + count + " engages");
            removeAll(selected);
            changed = true;
        }

        // add or update based on the server list
        for (Engage engage : (List<Engage>)engages ) {
            if ( upsertEngage(engage, true)) {
                changed = true;
            }
        }
        // time to save if any updates
        if ( changed ) {
            saveIndex();
        }
    }
}
