/*
 * Mirrors each OkDownload task in a notification keyed by the task id and runs one-shot end
 * listeners. taskStart registers a per-task cancel receiver and posts an ongoing progress
 * notification with a cancel action, and progress refreshes it. taskEnd unregisters the receiver,
 * replaces the notification with a final text, runs and drops the task's finish listeners, and
 * detaches the task's listener from the scheduler's manager. Both SparseArrays are keyed by task
 * id, and init creates the channel the notifications are posted on.
 */
package fsplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.lt.plugin.fs.Fs;

import common.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a notification for each download, with a cancel action while it runs, and hands the
 * task's events on to the page's callbacks.
 */
public class DownloadNotifier extends DownloadListener1 {
    public interface OnFinishListener {
        void onFinish(boolean success);
    }

    private static final String CHANNEL_ID = "fs_download";
    private static final String TAG = "fs_download";

    private final Context context;
    private final NotificationManager manager;
    private final SparseArray<Fs.CancelReceiver> receivers = new SparseArray<>();
    private final SparseArray<List<OnFinishListener>> finishListeners = new SparseArray<>();

    public DownloadNotifier(Context context) {
        // The application context outlives the activity, and receivers are registered and
        // unregistered on this same context.
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void init() {
        // Low importance makes no sound, so frequent progress updates stay quiet.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.plugin_fs_download), NotificationManager.IMPORTANCE_LOW));
    }

    public void addCallback(DownloadTask task, ResultCallback callback) {
        Fs.DownloadScheduler.getInstance().manager.attachListener(task, new Fs.DownloadCallback(callback));
    }

    /**
     * The listener is called once, when the task ends; success only when it completed.
     */
    public void addFinishListener(DownloadTask task, OnFinishListener listener) {
        // Listeners pile up per task id; each one added, duplicates included, is called at the
        // end.
        List<OnFinishListener> listeners = finishListeners.get(task.getId());
        if (listeners == null) {
            listeners = new ArrayList<>();
            finishListeners.put(task.getId(), listeners);
        }
        listeners.add(listener);
    }

    @Override
    public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
        // The action carries the task id, so a cancel tap reaches only this task's receiver; show
        // builds the same string.
        String action = Fs.CancelReceiver.ACTION_CANCEL_DOWNLOAD + task.getId();
        Fs.CancelReceiver receiver = new Fs.CancelReceiver(task);
        receivers.put(task.getId(), receiver);
        // Not exported: only broadcasts from this app match, and show targets its own package.
        context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // Posts 0% with an indeterminate bar before any length is known.
        show(task, 0, 0);
    }

    @Override
    public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
    }

    @Override
    public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
        show(task, currentOffset, totalLength);
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, Exception realCause,
                        @NonNull Listener1Assist.Listener1Model model) {
        // The same task is already running: its own end comes later.
        if (cause == EndCause.SAME_TASK_BUSY || cause == EndCause.FILE_BUSY) return;
        int id = task.getId();
        // Only a task whose start was seen has a receiver to unregister.
        Fs.CancelReceiver receiver = receivers.get(id);
        if (receiver != null) {
            receivers.remove(id);
            context.unregisterReceiver(receiver);
        }
        // Any cause other than completed or canceled, such as an error, shows the failed text.
        int text = cause == EndCause.COMPLETED ? R.string.plugin_fs_done
                : cause == EndCause.CANCELED ? R.string.plugin_fs_canceled : R.string.plugin_fs_failed;
        // The same tag and id replace the progress notification; this one is not ongoing and has
        // no cancel action.
        manager.notify(TAG, id, builder(task).setContentText(context.getString(text)).build());
        List<OnFinishListener> listeners = finishListeners.get(id);
        // Removed before the calls, so each listener fires once even if the id is reused.
        finishListeners.remove(id);
        if (listeners != null) {
            for (OnFinishListener listener : listeners) {
                listener.onFinish(cause == EndCause.COMPLETED);
            }
        }
        Fs.DownloadScheduler.getInstance().manager.detachListener(id);
    }

    private void show(DownloadTask task, long currentOffset, long totalLength) {
        // Multiplies before dividing, in long: 150,000 of 300,000 gives 50. An unknown length of
        // zero or less gives 0 and an indeterminate bar.
        int percent = totalLength > 0 ? (int) (currentOffset * 100 / totalLength) : 0;
        // Package-scoped so the broadcast stays in the app; the task id is also the PendingIntent
        // request code, keeping each task's cancel intent apart.
        Intent cancel = new Intent(Fs.CancelReceiver.ACTION_CANCEL_DOWNLOAD + task.getId()).setPackage(context.getPackageName());
        Notification notification = builder(task)
                .setContentText(percent + "%")
                .setProgress(100, percent, totalLength <= 0)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, context.getString(R.string.plugin_fs_cancel),
                        PendingIntent.getBroadcast(context, task.getId(), cancel, PendingIntent.FLAG_IMMUTABLE)).build())
                .build();
        manager.notify(TAG, task.getId(), notification);
    }

    private Notification.Builder builder(DownloadTask task) {
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(task.getFilename())
                .setOnlyAlertOnce(true);
    }
}
