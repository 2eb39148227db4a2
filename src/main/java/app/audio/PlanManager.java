/*
 * Keeps the current subscription plan in memory and in a JSON file, and tracks when it was last
 * synced. init loads the stored plan once; if loading fails, clear drops the in-memory plan, the
 * sync timestamp, the scheduled plan job and the file. update records the sync time, applies the
 * new plan to ConfigManager and saves it. It then either flags a restart when a type-2 change
 * flips the cast setting, or schedules plan events for subscribers. The static timing helpers read
 * the "sync_plan_times" preference that update writes and clear removes.
 */
package app.audio;

import android.content.Context;

import app.device.Preferences;
import app.log.Log2;
import com.weldavia.client.model.Plan;
import com.weldavia.service.SchedulePlanService;
import app.util.StringUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlanManager handles sync api for Plans.
 */
public class PlanManager {
    private static PlanManager instance;
    private static String TAG = "Planner";
    /**
     * 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
     */
    private static long syncIntervalMs = 86400000L; //1-Day
    private Plan plan;

    private PlanManager(Context ctx) {
        try {
            this.plan = readPlan();
        } catch (Exception ex) {
            Log2.debug(PlanManager.TAG, "Failed loading plan " + ex.getMessage());
            ex.printStackTrace();
            this.clear(ctx);
        }
    }

    public static PlanManager init(Context ctx) {
        if (instance == null) {
            instance = new PlanManager(ctx);
        }
        return instance;
    }

    /**
     * Returns the milliseconds left until the next sync. With no saved time it defaults to now and
     * returns the full day. A sync saved 25 hours ago gives 86,400,000 − 90,000,000 = −3,600,000,
     * which is negative once overdue.
     */
    public static long nextSyncTime() {
        long now = System.currentTimeMillis();
        long savedTimes = Preferences.getLong("sync_plan_times", now);
        return syncIntervalMs - (now - savedTimes);
    }

    public static PlanManager getInstance() {
        return instance;
    }

    private static JsonAdapter createMapper() {
        Moshi jsonFactory = new Moshi.Builder().build();
        return jsonFactory.adapter(Plan.class);
    }

    private static Plan readPlan() throws IOException {
        Plan plan = null;
        File file = new File(FileLocator.planPath());
        if (file.exists()) {
            JsonAdapter mapper = createMapper();
            plan = (Plan) mapper.fromJson(Okio.buffer(Okio.source(file)));
        }
        return plan;
    }

    public static void writePlan(Plan plan) throws IOException {
        JsonAdapter mapper = createMapper();
        String json = mapper.toJson(plan);

        BufferedSink outputBuffer = Okio.buffer(Okio.sink(new File(FileLocator.planPath())));
        outputBuffer.writeUtf8(json);
        outputBuffer.flush();
    }

    public static boolean isSyncDue() {
        // A missing timestamp defaults to 0 here, so a sync is due at once, while nextSyncTime
        // reports a full day for the same state.
        long savedMillis = Preferences.getLong("sync_plan_times", 0);
        long nowMillis = System.currentTimeMillis();
        return nowMillis > (savedMillis + syncIntervalMs);
    }

    public void notifyPlan() {
        //set to configuration
        if (this.plan != null) {
            ConfigManager.getInstance().customizePlan(this.plan);
        }
    }

    public void clear(Context ctx) {
        // ConfigManager is reset only when a plan was held; the timestamp, the scheduled job and
        // the file are removed in every case.
        if (this.plan != null) {
            ConfigManager.getInstance().customizePlan(null);
            this.plan = null;
        }

        Preferences.remove("sync_plan_times");

        SchedulePlanService.cancelPlan(ctx);
        StringUtils.deleteFile(FileLocator.planPath());
    }

    public int getTeamCount() {
        Plan p = plan;
        // Returns 0 when no plan is loaded.
        return (p != null ? p.getTeams() : 0);
    }

    public Plan getPlan() {
        return plan;
    }

    public void update(Context ctx, int changeType, Plan plan) {
        // Captured before the plan field is overwritten, so the cast setting can be compared with
        // the new plan.
        boolean oldcast = (this.plan != null && this.plan.isCast());

        // Stored before the write, so a failed save still pushes back the next sync by a full
        // interval.
        Preferences.putLong("sync_plan_times", System.currentTimeMillis());

        this.plan = plan; //set
        notifyPlan();

        try {
            // A save failure is only logged; the new plan stays in memory and has already been
            // applied.
            writePlan(this.plan);
        } catch (Exception ex) {
            Log2.errorWithThrowable(PlanManager.TAG, "Failed saving plan ", ex);
        }

        // if cast type changed, flag a restart
        if (changeType == 2
                && oldcast != plan.isCast()) {
            Lifecycle.restartRequired = true;
        } else {
            if (plan.isSubscriber()) {
                //start scheduled events
                SchedulePlanService.schedulePlan(ctx);
            }
        }
    }
}
