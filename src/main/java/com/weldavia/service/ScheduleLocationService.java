package com.weldavia.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import api.ApiCallback;

import app.device.Locator;
import app.device.Preferences;
import app.log.Log2;

import com.weldavia.client.services.ApiServices;

// Periodic job reporting the device's last location to the server while location reporting is on
public class ScheduleLocationService extends JobService {
    private static String TAG = "LocationScheduleService";
    private static final int JOB_ID = 1002;

    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleLocationService.class))
                .setPeriodic(1800000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        if (jobScheduler.schedule(info) != JobScheduler.RESULT_SUCCESS) {
            Log2.debug(TAG, "Failed scheduling location job");
        }
    }

    public static void cancel(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    public static boolean isScheduled(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        for (JobInfo info : jobScheduler.getAllPendingJobs()) {
            if (info.getId() == JOB_ID) {
                return true;
            }
        }
        return false;
    }

    // Keeps the fix for the location settings page and sends it
    private void report(final JobParameters params, Location location) {
        long time = location.getTime();
        Preferences.putLong("location_time", time);
        Preferences.putDouble("location_latitude", location.getLatitude());
        Preferences.putDouble("location_longitude", location.getLongitude());
        Preferences.putFloat("location_accuracy", location.getAccuracy());

        ApiServices.getApiService().sendLocation(location.getLongitude(), location.getLatitude(),
                (int) location.getAccuracy(), time).enqueue(new ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                Log2.debug(TAG, "Location report failed " + errorMessage);
                jobFinished(params, true);
            }

            @Override
            public void onSuccess(String data) {
                Preferences.putLong("location_report_time", System.currentTimeMillis());
                jobFinished(params, false);
            }
        });
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        boolean needsRunning = Preferences.getString("uid") != null
                && Preferences.getBoolean("location_report_enabled", false);

        if (needsRunning) {
            Locator.getInstance(this).requestLocation(new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Location location = resultData.getParcelable("location_coordinates");
                    if (resultCode == 1) {
                        report(params, location);
                    } else {
                        Log2.debug(TAG, "No location " + resultCode);
                        jobFinished(params, false);
                    }
                }
            });
        }
        return needsRunning;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
