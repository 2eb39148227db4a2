/*
 * Runs queued transfers one at a time on a worker thread and reports their progress through a
 * notification and local broadcasts. Subclasses fill the shared transfers list in
 * loadTransferables and supply ensureAccessToken. The public add, pause, resume and restart calls
 * change that list under its lock and then call checkStart. checkStart either starts a new worker
 * running run() or wakes the current one from its wait on this object. Each Transfer reports back
 * through onProgress and onFinished, which update the notification, broadcast the state and call
 * checkStart again.
 */
package com.weldavia.shared.client.transfer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.device.AppFlags;

import app.device.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;

import app.log.Log2;

import res.IconRes;
import res.StringRes;

public abstract class AbstractTransferrer implements Runnable, TransferListener, LifecycleEventObserver {

    /**
     * These are static and not final, so they can be replaced before any notification is built.
     */
    public static int smallIconRes = IconRes.ic_notification;
    public static int titleRes = StringRes.transfer_notification_title;
    public static int textRes = StringRes.transfer_notification_text;
    public static boolean debug = true;

    protected final Context context;
    /**
     * Holds Transfer objects in a raw list. Scans and edits in this class synchronize on the list
     * itself, because the worker, the main thread and callbacks all reach it. add and restart
     * insert at index 0, so getNextTransfer prefers the most recently queued ready transfer.
     */
    protected final List transfers;

    /**
     * Five seconds. It sets the debounce for connectivity broadcasts and the pause onFinished
     * takes after any outcome other than running.
     */
    private final long retryDelay = 5000;

    private BroadcastReceiver connectivityReceiver;

    private final Handler mainHandler;

    private Thread worker;
    /**
     * Becomes -1 when checkStart wakes the worker or a wait is interrupted. Otherwise it holds the
     * last length passed to waitFor.
     */
    private long waitTime = -1;

    private boolean hasToken;
    /**
     * Holds the result of the constructor's checkStart. When run sees it true, it sleeps 15
     * seconds once before its loop and then clears it.
     */
    private boolean startDelayed;
    /**
     * This is the loop flag of run. It is cleared by stop, and by run itself when there is no
     * network, no token or nothing left to do. The connectivity receiver schedules a check only
     * while it is false.
     */
    private boolean running;

    protected AbstractTransferrer(final Context ctx) {

        if (debug) {
            Log2.debug("Transferrer", "new Transferrer");
        }

        context = ctx;
        mainHandler = new Handler(ctx.getMainLooper());
        transfers = new ArrayList();

        // This runs from the base constructor, so by Java rules the subclass's own field
        // initializers have not yet run when loadTransferables is called.
        loadTransferables();

        if (debug) {
            Log2.debug("Transferrer", "Found " + transfers.size() + " transferables");
        }

        // Starts a worker at once if any loaded transfer is active, and may register the
        // connectivity receiver.
        startDelayed = checkStart();
    }

    /**
     * checkStart posts this to the main thread, since observers of ProcessLifecycleOwner are added
     * on the main thread. From then on, onStateChanged adds and drops the connectivity receiver as
     * the app moves between foreground and background.
     */
    private void registerLifecycleObserver() {
        Log2.debug("Transferrer", "in main loop");
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private void registerConnectivityReceiver() {
        connectivityReceiver = new BroadcastReceiver() {

            // Runs on the main thread through mainHandler. checkStart is called only when the
            // cached network monitor reports a connection.
            private void checkConnectivity()
            {
                NetworkMonitor networkMonitor = NetworkMonitor.getCachedInstance();
                boolean connected = networkMonitor.isConnected();

                if(connected)  {
                    checkStart();
                }
            }

            @Override
            public void onReceive(Context arg0, final Intent arg1) {
                Log2.debug("Transferrer", "onReceive().." + arg1.getAction());

                // While the worker is stopped, each broadcast cancels every pending callback on
                // mainHandler and schedules a new check five seconds out. A burst of broadcasts
                // therefore leads to a single check after the last one.
                if (!running) {
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.postDelayed(() -> checkConnectivity(), retryDelay);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        context.registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Returns false for a finished transfer. Otherwise the transfer is paused if running and
     * removed from the queue, and its request is reset. The Transfer the request then returns goes
     * to the front, and checkStart wakes or starts the worker.
     */
    private boolean restartTransfer(Transfer transfer) {
        if (debug) {
            Log2.debug("Transferrer", "restartTransfer");
        }

        int transferState = transfer.getState();

        // Finished transfers are not restarted
        if (transferState != 3) {

            // Running transfers are paused first
            if(transferState == 1) {
                transfer.pause(false);
            }
            // Reset
            synchronized (transfers) {
                transfers.remove(transfer);
                TransferRequest transferable = transfer.getTransferable();
                transferable.reset();
                Transfer newTransfer = transferable.getTransfer();

                transfers.add(0, newTransfer);
            }

            checkStart();

            return true;
        }

        return false;
    }

    /**
     * Only a paused transfer is resumed. Its inner state returns to 0, which isReadyToStart
     * accepts at once, and checkStart then wakes or starts the worker.
     */
    private boolean resumeTransfer(Transfer transfer) {
        if (debug) {
            Log2.debug("Transferrer", "resumeTransfer");
        }

        int transferState = transfer.getState();

        // Only paused transfers can be resumed
        if (transferState == 2) {
            synchronized (transfers) {
                transfer.resume();
            }

            checkStart();

            return true;
        }

        return false;
    }

    /**
     * Keeps a single notification with id 2 for whichever transfer reported last. A finished
     * transfer cancels it, and any other state rewrites it with text from getNotificationMessage.
     * Nothing happens when the app flag disables notifications or the manager is unavailable.
     */
    private void updateNotification(Transfer transfer) {

        if (AppFlags.NOTIFICATIONS_ENABLED) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {

                String channelId = "channel_transfer";
                // Only on API 26+ we need to create a notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Search for existing channel, to be sure you create the channel once
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        NotificationChannel channel = new NotificationChannel(
                                channelId,
                                "Transfers",
                                NotificationManager.IMPORTANCE_HIGH
                        );
                        // The importance set last, low, is the one the channel is created with. An
                        // existing channel is not created again.
                        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                        notificationManager.createNotificationChannel(channel);
                    }
                }

                int transferState = transfer.getState();

                // Finished transfers remove the notification
                if (transferState == 3) {
                    notificationManager.cancel(2);
                } else {

                    int innerState = transfer.getInnerState();

                    // Upload instances are labelled as uploads, and every other Transfer subclass
                    // is labelled as a download.
                    String transferType = (transfer instanceof Upload) ? context.getString(StringRes.transfer_type_upload) : context.getString(StringRes.transfer_type_download);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(smallIconRes)
                            .setCategory("progress")
                            .setContentTitle(context.getString(titleRes, transferType));

                    builder.setContentText(context.getString(textRes, getNotificationMessage(context, transferState, innerState, transfer.getMessage())));

                    notificationManager.notify(2, builder.build());
                }
            }
        }
    }

    /**
     * Returns false when the transfer is not in the queue. Otherwise it is marked user-paused,
     * removed, and its request is reset and saved. After removal, none of the worker's scans see
     * it.
     */
    private boolean pauseTransfer(Transfer transfer) {
        synchronized (transfers) {
            if (transfers.contains(transfer)) {
                transfer.pause(false);
                if (debug) {
                    Log2.debug("Transferrer", "transfer paused");
                }
                transfers.remove(transfer);

                transfer.getTransferable().reset();
                transfer.getTransferable().save();
                if (debug) {
                    Log2.debug("Transferrer", "transfer stopped");
                }
            } else {
                return false;
            }
        }

        // Runs outside the list lock, and wakes or restarts the worker if other active transfers
        // remain.
        checkStart();

        return true;
    }

    /**
     * Clearing the field lets onStateChanged or checkStart register a fresh receiver later. A
     * failure to unregister is only logged.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            try {
                context.unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                Log2.warn("Transferrer", "unregisterConnectionListener  " + e.getMessage());
            }
            connectivityReceiver = null;
        }
    }

    private void addTransfer(Transfer transfer) {
        synchronized (transfers) {
            transfers.add(0, transfer);
        }

        checkStart();
    }

    /**
     * A transfer counts as active unless it is finished (3) or in error state 4, so idle and
     * paused transfers, user-paused ones included, all count as pending.
     */
    private boolean hasPendingTransfers() {
        synchronized (transfers) {
            for (Transfer transfer : (List<Transfer>)transfers) {
                if (transfer.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void pauseWorker() {
        waitFor(0);
    }

    /**
     * This must be called while holding this object's monitor, as run does inside
     * synchronized(this). wait(0) waits until notify; a positive value also returns after that
     * many milliseconds. The monitor is released during the wait, so checkStart and stop can enter
     * and call notify.
     */
    private void waitFor(long millis) {
        try {
            waitTime = millis;
            wait(millis);
        } catch (InterruptedException e) {
            waitTime = -1;
            e.printStackTrace();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it. The message
     * and progress extras are omitted when null, and progress goes out as an int percentage.
     */
    private void broadcastUpdate(final String action, final String itemId, final String type, final String message, final Long progress) {
        Intent intent1 = new Intent("broadcast.transfer");
        // You can also include some extra data.
        intent1.putExtra("feelmatic_transfer_action", action);
        intent1.putExtra("feelmatic_transfer_type", type);
        intent1.putExtra("item_id", itemId);
        if (message != null) {
            intent1.putExtra("feelmatic_transfer_message", message);
        }
        if (progress != null) {
            intent1.putExtra("feelmatic_transfer_progress", progress.intValue());
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
    }

    /**
     * Maps the outer state to a localized string and, for states 1, 2 and 4, the inner code as
     * well. message fills in the paused-with-message, file-error and generic error strings. For
     * example, state 2 with inner 22 gives the paused-connection text. State 4 with inner 404
     * falls to the default, which formats both the code and the message. Any outer state outside 0
     * to 4 returns OFF.
     */
    public static String getNotificationMessage(Context ctx, int transferState, int innerState, String message) {
        // A null message becomes empty so the format strings never receive null.
        if (message == null) {
            message = "";
        }

        switch (transferState) {
            case 0:
                return ctx.getString(StringRes.transfer_state_idle);

            case 1:
                switch (innerState) {
                    case 0:
                        return ctx.getString(StringRes.transfer_state_running);

                    case 11:
                        return ctx.getString(StringRes.transfer_state_processing);

                    default:
                        return ctx.getString(StringRes.transfer_state_running_other);
                }

            case 2:
                switch (innerState) {
                    case 0:
                        return ctx.getString(StringRes.transfer_state_paused);

                    case 21:
                        return ctx.getString(StringRes.transfer_state_paused_message, message);

                    case 22:
                        return ctx.getString(StringRes.transfer_state_paused_connection);

                    case 23:
                        return ctx.getString(StringRes.transfer_state_paused_unauthorized);

                    case 24:
                        return ctx.getString(StringRes.transfer_state_paused_user);

                    case 25:
                        return ctx.getString(StringRes.transfer_state_paused_server);

                    default:
                        return ctx.getString(StringRes.transfer_state_paused_other);
                }

            case 3:
                return ctx.getString(StringRes.transfer_state_finished);

            case 4:
                switch (innerState) {
                    case -14:
                        return ctx.getString(StringRes.transfer_error_unexpected);

                    case -13:
                        return ctx.getString(StringRes.transfer_error_server);

                    case -12:
                        return ctx.getString(StringRes.transfer_error_reset_args);

                    case -11:
                        return ctx.getString(StringRes.transfer_error_file, message);

                    default:
                        return ctx.getString(StringRes.transfer_error_code, innerState, message);
                }

            default:
                return "OFF";
        }
    }

    /**
     * Runs at most once per worker start, when startDelayed is set. An interrupt only ends the
     * sleep early.
     */
    private void sleepBeforeRetry() {
        try {
            Thread.sleep(15000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first transfer in list order that isReadyToStart, or null when there is none.
     * Ready covers idle transfers, paused ones with inner 0, and paused ones whose retry delay has
     * passed.
     */
    private Transfer getNextTransfer() {
        if (debug) {
            Log2.debug("Transferrer", "getNextTransfer");
        }

        synchronized (transfers) {
            for (Transfer transfer : (List<Transfer>)transfers) {
                if (transfer.isReadyToStart()) {
                    return transfer;
                }
            }
        }

        return null;
    }

    private boolean hasRunningTransfer() {
        synchronized (transfers) {
            for (Transfer transfer : (List<Transfer>)transfers) {
                if (transfer.isRunning()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the smallest getWaitTime in the queue. It is Long.MAX_VALUE for an empty list or
     * when every transfer reports MAX_VALUE. getWaitTime can itself mark a transfer as failed,
     * save it and call onFinished once its retries are used up, so this scan changes state.
     */
    private long getMinDelay() {
        long result = Long.MAX_VALUE;

        synchronized (transfers) {
            for (Transfer transfer : (List<Transfer>)transfers) {
                long waitTime = transfer.getWaitTime();
                result = Math.min(waitTime, result);
            }
        }

        return result;
    }


    // *** public interface

    public boolean restart(TransferRequest transferRequest) {
        // A request whose getParent is null is rejected with false. Otherwise the work is done on
        // that parent Transfer; resume and pause below follow the same rule.
        Transfer parent = transferRequest.getParent();
        if (parent != null) {
            return restartTransfer(parent);
        }

        return false;
    }

    public boolean resume(TransferRequest transferRequest) {
        Transfer parent = transferRequest.getParent();
        if (parent != null) {
            return resumeTransfer(parent);
        }

        return false;
    }

    public boolean pause(TransferRequest transferRequest) {
        Transfer parent = transferRequest.getParent();
        if (parent != null) {
            return pauseTransfer(parent);
        }

        return false;
    }

    /**
     * Stops the worker loop cooperatively. The flag is cleared, running transfers are marked
     * user-paused and saved, and notify wakes a waiting worker so it sees the flag and leaves run.
     */
    public void stop() {
        unregisterConnectivityReceiver();

        running = false;

        synchronized (transfers) {
            for (Transfer transfer : (List<Transfer>)transfers) {
                if (transfer.isRunning()) {
                    transfer.pause(true);
                }
            }
        }

        synchronized (this) {
            notify();
        }
    }

    // *** State change machinery

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Ties the connectivity receiver to app visibility. It is registered on start when the
        // flag allows and none exists, and dropped on stop or destroy.
        if(event == Lifecycle.Event.ON_START) {
            Log2.debug("Transferrer", "onStateChanged started");
            if (AppFlags.CONNECTIVITY_RECEIVER_ENABLED &&
                    connectivityReceiver == null) {
                registerConnectivityReceiver();
            }
        } else if(event == Lifecycle.Event.ON_STOP) {
            Log2.debug("Transferrer", "onStateChanged stop");
            unregisterConnectivityReceiver();
        } else if(event == Lifecycle.Event.ON_DESTROY) {
            Log2.debug("Transferrer", "onStateChanged destroy");
            unregisterConnectivityReceiver();
        }
    }

    /**
     * Transfer calls this on completion, pause or error, and run calls it after start returns. For
     * any state other than running, the calling thread blocks for five seconds before checkStart
     * looks for more work.
     */
    @Override
    public void onFinished(Transfer transfer) {

        updateNotification(transfer);

        int state = transfer.getState();
        int innerState = transfer.getInnerState();

        TransferRequest req = transfer.getTransferable();

        String status = getStatusText(req);

        if (debug) {
            Log2.debug("Transferrer", "onTransferStateChanged " + req.getId() + " " + state + " " + innerState + " " + transfer.getMessage());
        }
        broadcastUpdate("update", req.getId(), status, transfer.getMessage(), null);

        // Finished transfers leave the queue
        if (state == 3) {
            synchronized(transfers) {
                transfers.remove(transfer);
            }
        }

        // Unless still running, wait a bit and look for the next transfer
        if (state != 1) {
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException ignored) { }

            checkStart();
        }
    }

    @Override
    public void onProgress(Transfer transfer, long current, long total) {
        updateNotification(transfer);

        if(total != 0) {
            TransferRequest req = transfer.getTransferable();
            String status = getStatusText(req);

            if (debug) {
                Log2.debug("Transferrer", "onTransferProgress " + req.getId() + " " + current + "/" + total);
            }
            // The percentage uses integer math before boxing: 37 of 200 bytes gives 3700 / 200 =
            // 18. A total of 0 skips this branch, which avoids dividing by zero.
            broadcastUpdate("progress", req.getId(), status,null, (current * 100) / total);
        } else {
            if (debug) {
                Log2.debug("Transferrer", "something goes wrong as  " + current + "/" +total);
            }
        }
    }


    // *** transfer work

    public boolean add(TransferRequest transferRequest) {

        // A request that already has a parent counts as queued and is refused. Otherwise its
        // Transfer goes to the front of the queue and checkStart wakes or starts the worker.
        if(transferRequest.getParent() == null) {
            addTransfer(transferRequest.getTransfer());
            return true;
        }

        if (debug) {
            Log2.debug("Transferrer", "transferable already added");
        }

        return false;
    }

    /**
     * This is the worker loop. Each pass needs a network connection and an access token, and the
     * loop ends if either is missing. Then, under this object's monitor, it waits while a transfer
     * is running, starts the next ready one, waits for the shortest retry delay, or ends when
     * nothing is pending.
     */
    @Override
    public void run() {

        if (debug) {
            Log2.debug("Transferrer", "starting new transfer thread");
        }
        running = true;

        if (startDelayed) {
            sleepBeforeRetry();
            startDelayed = false;
        }

        while (running) {
            NetworkMonitor networkMonitor = NetworkMonitor.getCachedInstance();
            if (!networkMonitor.isConnected()) {
                if (debug) {
                    Log2.debug("Transferrer", "no network");
                }
                running = false;
                continue;
            }

            hasToken = ensureAccessToken();
            if (!hasToken) {
                if (debug) {
                    Log2.debug("Transferrer", "no access token");
                }
                running = false;
                continue;
            }

            synchronized (this) {

                // Only one transfer runs at a time. While one is running, the worker waits until
                // checkStart or stop calls notify.
                if (hasRunningTransfer()) {
                    if (debug) {
                        Log2.debug("Transferrer", "transfer already running");
                    }
                    pauseWorker();
                } else {
                    Transfer transfer = getNextTransfer();
                    if (transfer != null) {
                        if (debug) {
                            Log2.debug("Transferrer", "got transfer to start");
                        }

                        // start runs on this worker thread. If the transfer is still in state 1
                        // when start returns, the worker waits for notify and does not start
                        // another.
                        transfer.start(context, this);

                        onFinished(transfer);

                        if (hasRunningTransfer()) {
                            pauseWorker();    // Prevent calling next transfer immediately
                        }
                    } else if (hasPendingTransfers()) {
                        // getWaitTime raises a zero wait to 5000, so a transfer that is ready now
                        // makes waitFor sleep five seconds. MAX_VALUE means no active transfer has
                        // a retry to wait for, for example when all of them are user-paused.
                        long minDelay = getMinDelay();
                        if (minDelay != Long.MAX_VALUE) {
                            if (debug) {
                                Log2.debug("Transferrer", "transfer to resume in " + minDelay);
                            }
                            waitFor(minDelay);
                        } else {
                            if (debug) {
                                Log2.debug("Transferrer", "no more mTransfers");
                            }
                            running = false;
                        }
                    } else {
                        if (debug) {
                            Log2.debug("Transferrer", "no more mTransfers");
                        }
                        running = false;
                    }
                }
            }
        }

        // Cleared so that the next checkStart finds no worker and creates a new thread.
        worker = null;
    }

    /**
     * Returns true only when it started a new worker thread. With no active transfers it does
     * nothing beyond possibly registering the receiver. If a live worker exists, it is notified so
     * that any wait ends and the loop looks at the queue again.
     */
    public boolean checkStart() {
        if (debug) {
            Log2.debug("Transferrer", "checkStart " + hasPendingTransfers());
        }

        // Ensure running on first start
        if (AppFlags.CONNECTIVITY_RECEIVER_ENABLED) {
            // A null receiver is taken as the first start. The receiver is registered here, and
            // the lifecycle observer is registered later on the main thread.
            if (connectivityReceiver == null) {
                mainHandler.post(() -> registerLifecycleObserver());
                registerConnectivityReceiver();
            }
        }

        if (hasPendingTransfers()) {
            // A worker that has left its loop, or one that was interrupted, is replaced by a new
            // thread running run().
            if (worker == null || !worker.isAlive() || worker.isInterrupted()) {
                worker = new Thread(this);
                worker.start();
                return true;
            } else {
                synchronized (this) {
                    notify();
                    waitTime = -1;
                }
            }
        }

        return false;
    }

    /**
     * This is the default type label sent with every broadcast, and subclasses can override it per
     * request.
     */
    public String getStatusText(TransferRequest transferRequest) {
        return "recording";
    }


    // *** Customization

    protected abstract void loadTransferables();
    /**
     * The worker calls this at the start of every loop pass. Returning false ends the worker until
     * the next checkStart.
     */
    protected abstract boolean ensureAccessToken();

}
