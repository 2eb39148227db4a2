/*
 * Static helpers that fetch data from the API service asynchronously and fold the results into the
 * app's local indexes and preferences. Each method enqueues one request. On success it updates the
 * relevant store, raises the matching ChangeState flags so views know to refresh, and reports the
 * fetched or derived items to the SyncCallback; on error it passes the error text with status
 * false. Local state changes only when the response arrives, not by the time the method returns.
 * Some methods tolerate a null callback and others do not, as noted on each.
 */
package com.weldavia.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldavia.archive.Contribution;
import com.weldavia.archive.Feelm;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Cut;
import com.weldavia.client.model.Motive;
import com.weldavia.client.model.Plan;
import com.weldavia.client.response.BootResponse;
import com.weldavia.client.services.ApiServices;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.shared.client.transfer.AbstractTransferrer;

import app.audio.ChangeState;
import app.audio.FeatureFlags;
import app.audio.PlanManager;
import app.device.AppFlags;
import app.device.Preferences;
import app.index.EngageIndex;
import app.index.FeelmIndex;
import app.index.SassetIndex;
import app.index.UserIndex;
import app.log.Log2;

import callbacks.BootCallback;
import callbacks.ContactCallback;
import callbacks.ListCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class SyncDelegate {
    private static String TAG = SyncDelegate.class.getSimpleName();

    /**
     * status is true on success; resources carries the method-specific result list, and message
     * carries the error text on failure.
     */
    public interface SyncCallback {
        void onResult(boolean status, List resources, String message);
    }

    /**
     * The booleans are sent as 1 or 0, and forceBoot is 1 only when crash reporting is enabled and
     * the boot flag is set. Every response section is optional, and each non-null one updates its
     * own store independently. callback may be null.
     */
    public static void syncBoot(final int slot, boolean doRead, boolean doWrite, boolean doPost, final Context context, final SyncCallback callback) {
        boolean forceBoot = FeatureFlags.crashReportingEnabled && AppFlags.bootFlag;
        ApiServices.getApiService().bootUser(slot, doRead ? 1 : 0, doWrite ? 1 : 0, doPost ? 1 : 0, forceBoot? 1 : 0).enqueue(new BootCallback() {
            @Override
            public void onSuccess(BootResponse response) {
                if (response.plan != null) {
                    // The plan is stored under the same slot that was requested.
                    PlanManager.getInstance().update(context, slot, response.plan);
                }

                if (response.users != null) {
                    // Users and contacts come from one refresh, so both the changed and the synced
                    // flags are raised for each.
                    UserIndex.getInstance().refreshContacts(response.users);
                    ChangeState.usersChanged = true;
                    ChangeState.usersSynced = true;
                    ChangeState.contactsChanged = true;
                    ChangeState.contactsSynced = true;
                }

                if (response.feelms != null) {
                    FeelmIndex.getInstance().refreshFeelms(response.feelms);
                    // Records the wall-clock time of the last successful feelm sync under the same
                    // key that syncFeelms2 writes.
                    Preferences.putLong("sync_feelm_times", System.currentTimeMillis());
                    ChangeState.feelmsChanged = true;
                    ChangeState.feelmsSynced = true;
                }

                if (response.engages != null) {
                    EngageIndex.getInstance().refreshEngages(response.engages);
                    // Engages raise only the changed flag; no engage synced flag is set here.
                    ChangeState.engagesChanged = true;
                }

                if (response.motives != null) {
                    storeMotiveLabels(response.motives);
                }
                // Reported after every store update, so the callback sees the new local state; the
                // result list is null for a boot on both success and error.
                if (callback != null) {
                    callback.onResult(true, null, null);
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onResult(false, null, error);
                }
            }
        });
    }

    /**
     * Ensures each server cut that has a user has a local contribution and a queued transfer.
     * callback must be non-null, and its result list is every returned cut, whether new or not.
     */
    public static void syncContributions(final Feelm feelm, final SyncCallback callback) {
        ApiServices.getApiService().listContributions(feelm.getId()).enqueue(new ListCallback<Cut>() {
            @Override
            public void onSuccess(List<Cut> cuts, String title, Integer duration) {
                if (cuts.size() > 0) {
                    AbstractTransferrer transferrer = Transferrer.getInstance();
                    boolean changed = false;
                    for (Cut sliceJson: cuts) {
                        // Cuts without a user are skipped entirely.
                        if (sliceJson.getUser() != null) {
                            Contribution contribution = feelm.findContribution(sliceJson.getCid());
                            if (contribution == null) {
                                contribution = feelm.createContribution(sliceJson);
                                changed = true;
                            }
                            // Contributions that already have a transfer or are already
                            // transferred are not queued again.
                            if (!contribution.hasTransfer() && !contribution.isTransferred()) {
                                transferrer.add(contribution);
                            }
                        }
                    }
                    // Saves only when a contribution was created; queueing transfers alone does
                    // not trigger a save.
                    if (changed) {
                        feelm.save();
                    }
                }
                callback.onResult(true, cuts, null);
            }

            @Override
            public void onError(String error) {
                callback.onResult(false, null, error);
            }
        });
    }

    /**
     * Unlike syncContributions, this creates a contribution for every unknown id regardless of
     * user, also skips ids that already exist as a clip, queues no transfers and returns only the
     * new contributions. callback must be non-null. Example: for cuts a, b and c, where a is
     * already a contribution and b a clip, the list holds only the contribution created for c.
     */
    public static void syncNewContributions(final Feelm feelm, final SyncCallback callback) {
        ApiServices.getApiService().listContributions(feelm.getId()).enqueue(new ListCallback<Cut>() {
            @Override
            public void onSuccess(List<Cut> cuts, String title, Integer duration) {
                List<Contribution> additions = new ArrayList<>();
                for (Cut json: cuts) {
                    String id = json.getCid();
                    Contribution contribution = feelm.findContribution(id);
                    if (contribution == null && feelm.findClip(id) == null) {
                        contribution = feelm.createContribution(json);
                        additions.add(contribution);
                    }
                }
                if (additions.size() > 0) {
                    feelm.save();
                }
                callback.onResult(true, additions, null);
            }

            @Override
            public void onError(String error) {
                callback.onResult(false, null, error);
            }
        });
    }

    /**
     * callback may be null. The engage index is replaced with the server list, and the
     * sync_engage_flag preference is removed once that list is stored.
     */
    public static void syncEngagements2(final SyncCallback callback) {
        Log2.debug(TAG, "syncEngagements");
        ApiServices.getApiService().syncEngagements().enqueue(new ListCallback() {
            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onResult(false, null, error);
                }
            }

            @Override
            public void onSuccess(List engages, String title, Integer duration) {
                EngageIndex.getInstance().refreshEngages(engages);
                ChangeState.engagesChanged = true;
                Preferences.remove("sync_engage_flag");
                if (callback != null) {
                    callback.onResult(true, engages, null);
                }
            }
        });
    }

    /**
     * Passes null to syncFeelms and replaces the feelm index with the response; callback must be
     * non-null. The flags are raised just before the index refresh in the same callback.
     */
    public static void syncFeelms2(final SyncCallback callback) {
        ApiServices.getApiService().syncFeelms(null).enqueue(new ListCallback() {
            @Override
            public void onError(String error) {
                callback.onResult(false, null, error);
            }

            @Override
            public void onSuccess(List response, String title, Integer duration) {
                ChangeState.feelmsChanged = true;
                ChangeState.feelmsSynced = true;
                FeelmIndex.getInstance().refreshFeelms(response);
                Preferences.putLong("sync_feelm_times", System.currentTimeMillis());
                callback.onResult(true, response, null);
            }
        });
    }

    /**
     * Stores motive ids and names as preference lists through storeMotiveLabels; callback must be
     * non-null.
     */
    public static void syncMotives(final SyncCallback callback) {
        ApiServices.getApiService().listMotives().enqueue(new ListCallback<Motive>() {
            @Override
            public void onError(String error) {
                callback.onResult(false, null, error);
            }

            @Override
            public void onSuccess(List<Motive> motives, String title, Integer duration) {
                storeMotiveLabels(motives);
                callback.onResult(true, motives, null);
            }
        });
    }

    /**
     * callback may be null. On success, the plan is stored for the slot and handed back as a
     * one-element list, so callers read it from resources.get(0).
     */
    public static void syncPlan(final Context context, final int slot, final SyncCallback callback) {
        Log2.debug(TAG, "syncPlan");
        ApiServices.getApiService().loadPlan(slot).enqueue(new ContactCallback<Plan>() {
            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onResult(false, null, error);
                }
            }

            @Override
            public void onSuccess(Plan plan) {
                handlePlan(plan);
            }

            public void handlePlan(Plan response) {
                PlanManager.getInstance().update(context, slot, response);
                if (callback != null) {
                    ArrayList results = new ArrayList();
                    results.add(response);
                    callback.onResult(true, results, null);
                }
            }
        });
    }

    /**
     * Needs a current user in UserIndex, since its id is read before the request. The returned
     * profile is merged into the contacts, and the whole contact list is reported, not just the
     * profile; callback must be non-null.
     */
    public static void syncProfile(final Context context, final SyncCallback callback) {
        String uid = UserIndex.getInstance().getCurrentUser().getId();
        ApiServices.getApiService().loadProfile(uid).enqueue(new ContactCallback<Contact>() {
            @Override
            public void onError(String error) {
                callback.onResult(false, null, error);
            }

            @Override
            public void onSuccess(Contact contact) {
                handleProfile(contact);
            }

            public void handleProfile(Contact response) {
                UserIndex.getInstance().upsertContact(response, false);
                callback.onResult(true, UserIndex.getInstance().getContacts(), null);
            }
        });
    }

    /**
     * callback may be null; the server asset index is replaced with the returned list.
     */
    public static void syncServerAssets(final SyncCallback callback) {
        Log2.debug(TAG, "syncServerAssets");
        ApiServices.getApiService().listServerAssets().enqueue(new ListCallback() {
            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onResult(false, null, error);
                }
            }

            @Override
            public void onSuccess(List sassets, String title, Integer duration) {
                SassetIndex.getInstance().refreshSassets(sassets);
                if (callback != null) {
                    callback.onResult(true, sassets, null);
                }
            }
        });
    }

    public static void syncUsers2(final Context context, final SyncCallback callback) {
        // The team count is captured before the request so that onSuccess can detect a change made
        // by this refresh. callback must be non-null.
        final int count = UserIndex.getInstance().getTeamCount();
        ApiServices.getApiService().syncUsers(null).enqueue(new ListCallback<Contact>() {
            @Override
            public void onError(String error) {
                callback.onResult(false, null, error);
            }

            @Override
            public void onSuccess(List<Contact> response, String title, Integer duration) {
                UserIndex.getInstance().refreshContacts(response);
                ChangeState.usersChanged = true;
                ChangeState.usersSynced = true;
                ChangeState.contactsChanged = true;
                ChangeState.contactsSynced = true;
                // The callback runs before the broadcast below is sent.
                callback.onResult(true, response, null);

                // Example: 3 team members before and 4 after sends a local broadcast with action
                // broadcast.generic and category users, while an unchanged count sends nothing.
                if (count != UserIndex.getInstance().getTeamCount()) {
                    Intent intent = new Intent("broadcast.generic");
                    intent.putExtra("category", "users");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Builds two parallel lists in which index i of values holds a motive's id and index i of
     * labels its name. Motives (7, Sports) and (9, Travel) give values ["7", "9"] and labels
     * ["Sports", "Travel"]. An empty input stores two empty lists.
     */
    private static void storeMotiveLabels(List<Motive> motives) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Motive motive: motives) {
            values.add(String.valueOf(motive.id));
            labels.add(motive.name);
        }
        Preferences.putStringList("camera_category_labels", labels);
        Preferences.putStringList("camera_category_values", values);
    }
}
