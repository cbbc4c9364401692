/*
 * Exposes local notification and app-icon badge actions to the host, each taking a JSON argument,
 * the calling activity and a result callback. notify parses the JSON into a NotifyModel and, on
 * Android 13 and later, asks for the post-notification permission first. sendNotification then
 * validates the model and hands it to LocalNotifier. setBadge sets or clears the launcher badge
 * through ShortcutBadger and, for one manufacturer, also posts a counting notification via
 * postCountNotification. That path caches the system NotificationManager in a field and advances
 * the shared notificationId each time it posts.
 */
package com.lt.plugin.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.ActivityBase;

import common.CallbackUtil;
import common.NotificationChecker;
import common.Plugin;
import common.ResultCallback;
import common.Util;

import localnotify.LocalNotifier;
import localnotify.R;

import notifymodel.NotifyModel;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class PNotification implements NotificationChecker, Plugin {
    /**
     * Id of the current count notification: it is cancelled before each post and then advanced by
     * one, so a new post never reuses the previous id.
     */
    public int notificationId = 100000;
    public int baseId = 100000;
    public static final String defaultChannelId = "default";
    /**
     * Filled on first use by postCountNotification, and createChannel relies on it already being
     * set when it is called.
     */
    public NotificationManager notificationManager = null;

    //>= android 8用
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        // This runs on every count post on Android 8 and later; creating a channel whose id
        // already exists is accepted by the platform rather than failing.
        NotificationChannel channel = new NotificationChannel(defaultChannelId,
                context.getString(R.string.pn_notify_local),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    public void cancelAll(JSONObject jsonObject, final ActivityBase activity, ResultCallback callback) {
        LocalNotifier.cancelAll(activity);
    }

    public void getBadge(JSONObject jsonObject, ActivityBase activity, ResultCallback callback) {
        // Always replies "0", because the badge value is neither stored nor read back.
        CallbackUtil.reply("0", callback);
    }

    public void notify(JSONObject param, final ActivityBase activity, final ResultCallback callback) {
        final NotifyModel model = Util.fromJson(param.toString(), NotifyModel.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission answer is ignored: sendNotification runs whether or not it was
            // granted and checks on its own whether notifications are enabled.
            activity.askPermissions((granted, ignored) -> sendNotification(model, activity, callback),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            sendNotification(model, activity, callback);
        }
    }

    public void requestAuth(JSONObject jsonObject, ActivityBase activity, ResultCallback callback) {
        // Replies with the current enabled state only; no prompt is shown to the user.
        CallbackUtil.reply(isNotificationEnabled(activity), callback);
    }

    public void setBadge(JSONObject jsonObject, ActivityBase activity, ResultCallback callback) {
        // A missing or non-numeric badge falls back to 0, and any value of 0 or below clears the
        // badge.
        int badge = jsonObject.optInt("badge", 0);
        if (badge > 0) {
            ShortcutBadger.applyCount(activity, badge);
        } else {
            ShortcutBadger.removeCount(activity);
        }
        //小米需通过通知来显示角标
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // Negatives map to 0, e.g. -3 becomes 0, which makes postCountNotification cancel the
            // current notification and post nothing new.
            postCountNotification(activity, badge > 0 ? badge : 0);
        }
    }

    @Override
    public boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private void sendNotification(NotifyModel model, ActivityBase activity, ResultCallback callback) {
        if (model == null) {
            return;
        }
        // The checks run in this order: notifications enabled, then title, then content. Each
        // failure replies code 1 with its own message and stops at the first one.
        if (!isNotificationEnabled(activity)) {
            CallbackUtil.reply(1, "notification not enabled", callback);
            return;
        }
        if (TextUtils.isEmpty(model.title)) {
            CallbackUtil.reply(1, "missing param title", callback);
            return;
        }
        if (TextUtils.isEmpty(model.content)) {
            CallbackUtil.reply(1, "missing param content", callback);
            return;
        }
        LocalNotifier notifier = new LocalNotifier();
        //如果是网页，判断是否在app内打开
        boolean openUrlInApp = model.openUrlInApp;
        // The flag is forced to true and is restored to the caller's value only when a non-empty
        // url parses, so a model without a url always carries true.
        model.openUrlInApp = true;
        if (!TextUtils.isEmpty(model.url)) {
            try {
                Uri.parse(model.url);
                model.openUrlInApp = openUrlInApp;
            } catch (Exception e) {
                e.printStackTrace();
                CallbackUtil.reply(1, "invalid url", callback);
                return;
            }
        }
        notifier.model = model;
        notifier.show(activity);
        // Code 0 with a null message reports success once the notifier has been given the model.
        CallbackUtil.reply(0, null, callback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postCountNotification(Context context, int count) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager == null) {
            return;
        }
        // The previous count notification is removed first, so a count below 1 simply leaves none
        // showing.
        notificationManager.cancel(notificationId);
        if (count < 1) {
            return;
        }
        Intent intent = null;
        String appName = "";
        int icon = 0;
        // If an exception is thrown, intent and icon keep whatever values they reached, and the
        // title becomes an empty app name.
        try {
            intent = Util.launchIntent(context, null);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            icon = packageInfo.applicationInfo.icon;
            // A string-resource label is preferred; otherwise the literal manifest label is used.
            if (packageInfo.applicationInfo.labelRes > 0) {
                appName = context.getResources().getString(packageInfo.applicationInfo.labelRes);
            } else {
                appName = packageInfo.applicationInfo.nonLocalizedLabel.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            appName = "";
        }
        // Ids advance per post, e.g. 100000 then 100001, so the replacement relies on the explicit
        // cancel above.
        notificationId++;
        String message = context.getString(R.string.pn_notify, count);
        Notification.Builder notificationBuilder = new Notification.Builder(context.getApplicationContext())
                .setContentTitle(appName)
                .setContentText(message)
                .setSmallIcon(icon)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        // On Android 8 and later a notification must name a channel, so the default channel is
        // created before its id is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
            notificationBuilder.setChannelId(defaultChannelId);
        }
        Notification notification = notificationBuilder.build();
        // ShortcutBadger receives the built notification and the count before the notification is
        // posted.
        ShortcutBadger.applyNotification(context.getApplicationContext(), notification, count);
        notificationManager.notify(notificationId, notification);
    }
}
