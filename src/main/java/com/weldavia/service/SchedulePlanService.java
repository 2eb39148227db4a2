/*
 * Background job that refreshes the plan through SyncDelegate.syncPlan. schedulePlan registers a
 * one-shot job delayed by PlanManager.nextSyncTime(), cancelPlan removes it, and onStartJob runs
 * the sync only when a user id is stored, finishing the job from the sync callback. Both helpers
 * use BuildFlags.planJobId, so scheduling again replaces the earlier job rather than adding a
 * second.
 */
package com.weldavia.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import app.audio.BuildFlags;
import app.audio.PlanManager;
import app.device.Preferences;
import app.log.Log2;

public class SchedulePlanService extends JobService {
    private static String TAG = "PlanScheduleService";

    public static void cancelPlan(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(BuildFlags.planJobId);
    }

    private void finishJob(JobParameters params, boolean wantsReschedule) {
        jobFinished(params, wantsReschedule);
    }

    /**
     * A delay of zero or less schedules nothing and leaves any earlier job in place; a positive
     * delay first cancels the old job so the new timing takes over. setMinimumLatency takes
     * milliseconds, so a delay of 3600000 runs no sooner than an hour later.
     */
    public static void schedulePlan(Context context) {
        long delay = PlanManager.nextSyncTime();
        if (delay > 0) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(BuildFlags.planJobId);
            ComponentName service = new ComponentName(context, SchedulePlanService.class);

            JobInfo info = new JobInfo.Builder(BuildFlags.planJobId, service)
                    .setMinimumLatency(delay)
                    .setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            int result = jobScheduler.schedule(info);
            if (result != JobScheduler.RESULT_SUCCESS) {
                Log2.debug(TAG, "Failed scheduling plan job");
            }
        } else {
            Log2.debug(TAG, "Plan job not scheduled " + delay);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log2.debug(TAG, "Job started for " + params.getJobId());

        // Without a stored uid there is nothing to sync, and returning false tells the scheduler
        // the job is already complete.
        boolean needsRunning = Preferences.getString("uid") != null;

        if (needsRunning) {
            SyncDelegate.syncPlan(this, 2, new SyncDelegate.SyncCallback() {
                @Override
                public void onResult(boolean success, List items, String error) {
                    // Asks for a reschedule only when the sync failed, so the scheduler retries
                    // with its backoff.
                    finishJob(params, !success);
                }
            });
        }
        // Returning true keeps the job alive until finishJob is called from the asynchronous
        // callback.
        return needsRunning;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if it is stopped before it
        // finishes.
        return true;
    }
}
