package com.weldavia.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.List;

import app.device.Preferences;
import app.index.FeelmIndex;
import app.log.Log2;

import com.weldavia.archive.Feelm;

// Runs at a contributable feelm's close time and fetches the contributions of its participants
public class ScheduleFeelmService extends JobService {
    private static String TAG = "FeelmScheduleService";

    public static void schedule(Context context, Feelm feelm) {
        long delay = feelm.getTimeClose() - System.currentTimeMillis();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("feelm_id", feelm.getId());
        JobInfo info = new JobInfo.Builder(feelm.getHashId(), new ComponentName(context, ScheduleFeelmService.class))
                .setMinimumLatency(Math.max(delay, 0))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build();
        if (jobScheduler.schedule(info) != JobScheduler.RESULT_SUCCESS) {
            Log2.debug(TAG, "Failed scheduling feelm job " + feelm.getId());
        }
    }

    public static void cancel(Context context, Feelm feelm) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(feelm.getHashId());
    }

    // Schedules every stored feelm that still closes in the future
    public static void start(Context context) {
        for (Object item : FeelmIndex.getInstance().getItems()) {
            Feelm feelm = (Feelm) item;
            if (feelm.isContributable() && feelm.getTimeClose() > System.currentTimeMillis()) {
                schedule(context, feelm);
            }
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log2.debug(TAG, "Job started for " + params.getJobId());
        Feelm feelm = Preferences.getString("uid") == null ? null
                : (Feelm) FeelmIndex.getInstance().findById(params.getExtras().getString("feelm_id"));
        if (feelm == null) {
            return false;
        }
        SyncDelegate.syncContributions(feelm, new SyncDelegate.SyncCallback() {
            @Override
            public void onResult(boolean success, List items, String error) {
                jobFinished(params, !success);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
