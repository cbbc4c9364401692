/*
 * Drives the PNotification plug-in through PluginTest's call helper with JSON arguments, then
 * checks what Robolectric's shadows recorded: posted notifications, scheduled alarms, resolvable
 * launcher activities and sent broadcasts. Before each test, the setup grants POST_NOTIFICATIONS
 * and captures the shadow notification manager. The helpers only() and tap() both read that
 * shadow. The tests cover notifications shown at once, URL targets, delayed notifications fired by
 * an alarm, refused input and launcher badges.
 */
package com.lt.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lt.plugin.ActivityBase;
import com.lt.plugin.PluginTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;

public class PNotificationTest extends PluginTest {
    private final PNotification plugin = new PNotification();
    private ShadowNotificationManager notifications;

    @Before
    public void allowNotifications() {
        // Granted before every test so notify is not refused for lack of permission; the refusal
        // test instead turns notifications off on the shadow.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // The shadow records what the plug-in posts and cancels through the real notification
        // service, so size() and getAllNotifications() follow the plug-in's calls.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification only() {
        List<Notification> all = notifications.getAllNotifications();
        // Fails when nothing was posted or when a call posted twice, so each check below inspects
        // exactly the one notification the call produced.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private Intent tap(Notification notification) {
        // The shadow of the content PendingIntent gives back the Intent it was built from, so the
        // target can be checked without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notifyShowsTitleAndContentAndOpensTheApp() throws Exception {
        assertEquals(ok(null), call(plugin, "notify", "{\"title\":\"t\",\"content\":\"c\"}"));
        Notification shown = only();
        assertEquals("t", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("c", shown.extras.getString(Notification.EXTRA_TEXT));
        // With no url, tapping opens the host activity with no data.
        assertEquals(ActivityBase.class.getName(), tap(shown).getComponent().getClassName());
        assertNull(tap(shown).getData());
    }

    @Test
    public void aUrlOpensInABrowserOrInTheAppAndCancelAllRemovesIt() throws Exception {
        call(plugin, "notify", "{\"title\":\"t\",\"content\":\"c\",\"url\":\"https://a.example/x\"}");
        Intent browser = tap(only());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://a.example/x"), browser.getData());
        // No component makes this an implicit ACTION_VIEW, which the system hands to whatever app
        // handles the link, such as a browser.
        assertNull(browser.getComponent());
        call(plugin, "cancelAll", "{}");
        assertEquals(0, notifications.size());
        // With openUrlInApp true the same url goes instead as data on an explicit ActivityBase
        // intent.
        call(plugin, "notify", "{\"title\":\"t\",\"content\":\"c\",\"url\":\"https://a.example/x\",\"openUrlInApp\":true}");
        Intent inApp = tap(only());
        assertEquals(ActivityBase.class.getName(), inApp.getComponent().getClassName());
        assertEquals(Uri.parse("https://a.example/x"), inApp.getData());
    }

    @Test
    public void anIntervalShowsItWhenTheAlarmFires() throws Exception {
        assertEquals(ok(null), call(plugin, "notify", "{\"title\":\"later\",\"content\":\"c\",\"interval\":5}"));
        // The call has already answered ok, yet nothing is shown until the alarm fires.
        assertEquals(0, notifications.size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // An interval of 5 gives a trigger about 5000 ms ahead, so the interval is in seconds; the
        // 4000 ms bound leaves room for time spent in the test.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 4000);
        alarms.fireAlarm(alarm);
        // Firing only delivers the alarm; the work that posts the notification runs on the main
        // looper, so it must be idled before only().
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("later", only().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void missingParamsAndDisabledNotificationsAreRefused() throws Exception {
        assertEquals(error("missing param title"), call(plugin, "notify", "{\"content\":\"c\"}"));
        assertEquals(error("missing param content"), call(plugin, "notify", "{\"title\":\"t\"}"));
        // requestAuth answers the string "true" while notifications are enabled and "false" once
        // they are off.
        assertEquals(ok("true"), call(plugin, "requestAuth", "{}"));
        notifications.setNotificationsEnabled(false);
        assertEquals(error("notification not enabled"), call(plugin, "notify", "{\"title\":\"t\",\"content\":\"c\"}"));
        assertEquals(ok("false"), call(plugin, "requestAuth", "{}"));
        // None of the refused calls posted anything.
        assertEquals(0, notifications.size());
    }

    @Test
    public void getBadgeAnswersZero() throws Exception {
        assertEquals(ok("0"), call(plugin, "getBadge", "{}"));
    }

    @Test
    public void setBadgeSetsTheLauncherBadgeAndOnXiaomiACountNotification() throws Exception {
        // A launcher that takes badge broadcasts.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badges";
        // Registering an activity for BADGE_COUNT_UPDATE makes the badge broadcast resolvable, as
        // with a launcher that takes it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        // With this manufacturer, setBadge also posts a notification showing the count.
        ShadowBuild.setManufacturer("Xiaomi");
        call(plugin, "setBadge", "{\"badge\":3}");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The default of -1 tells a missing extra apart from a real count; the newest broadcast
        // must carry 3.
        assertEquals(3, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
        assertEquals("您有3条新消息", only().extras.getString(Notification.EXTRA_TEXT));
        call(plugin, "setBadge", "{\"badge\":0}");
        broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(0, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
        // A badge of 0 broadcasts 0 and removes the count notification.
        assertEquals(0, notifications.size());
    }
}
