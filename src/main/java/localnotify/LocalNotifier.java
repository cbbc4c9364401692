/*
 * Posts a local notification at once, or later through the alarm service. With a positive
 * interval, the model goes as JSON under "k_model" in a broadcast intent to NotifyReceiver, fired
 * by a one-shot wake-up alarm. Otherwise it posts on the default channel, with a tap intent chosen
 * from the url. Each call takes a fresh id from a static counter and uses it as both the
 * notification id and the PendingIntent request code.
 */
package localnotify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lt.plugin.notification.NotifyReceiver;
import com.lt.plugin.notification.PNotification;

import common.Util;

import java.util.concurrent.atomic.AtomicInteger;

import notifymodel.NotifyModel;

/**
 * Shows a local notification now, or sets an alarm whose broadcast reaches NotifyReceiver.
 */
public class LocalNotifier {
    // Ids go on from the clock, so that an alarm set before the app restarted is not replaced.
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000));
    public NotifyModel model;

    public void show(Context context) {
        if (model == null) return;
        // Taken for alarms too, so each alarm's PendingIntent has its own request code and does
        // not replace an earlier one.
        int id = nextId.getAndIncrement();
        if (model.interval > 0) {
            Intent intent = new Intent(context, NotifyReceiver.class).putExtra("k_model", Util.toJson(model));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Seconds times 1000L, in long: an interval of 60 fires 60,000 ms from now, with no
            // int overflow for long waits.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + model.interval * 1000L,
                    PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists is harmless, so this runs on each show.
        manager.createNotificationChannel(new NotificationChannel(PNotification.defaultChannelId,
                context.getString(R.string.pn_notify_local), NotificationManager.IMPORTANCE_DEFAULT));
        Intent tap;
        // No url opens the app; openUrlInApp opens the app with the url as its data; otherwise a
        // view intent is used, which needs a new task since it does not start from an activity.
        if (TextUtils.isEmpty(model.url)) {
            tap = Util.launchIntent(context, null);
        } else if (model.openUrlInApp) {
            tap = Util.launchIntent(context, Uri.parse(model.url));
        } else {
            tap = new Intent(Intent.ACTION_VIEW, Uri.parse(model.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Notification notification = new Notification.Builder(context, PNotification.defaultChannelId)
                .setContentTitle(model.title)
                .setContentText(model.content)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(id, notification);
    }

    /**
     * Removes the notifications shown.
     */
    public static void cancelAll(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
