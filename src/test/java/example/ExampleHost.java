package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.lt.plugin.ActivityBase;
import com.lt.plugin.fs.Fs;
import com.lt.plugin.notification.PNotification;
import com.lt.plugin.qqloc.QqLoc;

import common.ResultCallback;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The example host (see README): for each line "plugin method json" of the file -Dcalls it calls
 * the plug-in's method by name, as the app's host does, and prints each reply; -Dlocation=LAT,LNG
 * gives the device that fix. It is kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private long lastReply;
    private boolean finished;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What a device has done before the app starts: its providers and its free storage.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // A user who says yes to every permission asked.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 4096 /* GET_PERMISSIONS */).requestedPermissions);
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();

        Map<String, Object> plugins = new HashMap<>();
        plugins.put("Fs", new Fs());
        plugins.put("PNotification", new PNotification());
        plugins.put("QqLoc", new QqLoc());

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            Object plugin = plugins.get(parts[0]);
            String name = parts[0] + "." + parts[1];
            ResultCallback callback = (code, data, keep) -> {
                lastReply = SystemClock.uptimeMillis();
                finished = !keep;
                System.out.println(name + " -> " + code + " " + (data == null ? "" : data.replace("\n", "\\n"))
                        + (keep ? " (keep)" : ""));
            };
            finished = false;
            long start = lastReply = SystemClock.uptimeMillis();
            plugin.getClass().getMethod(parts[1], JSONObject.class, ActivityBase.class, ResultCallback.class)
                    .invoke(plugin, new JSONObject(parts.length > 2 ? parts[2] : "{}"), activity, callback);
            // Replies still coming: until 1.5 s pass without one, or 30 s in all.
            while (!finished && SystemClock.uptimeMillis() - lastReply < 1500 && SystemClock.uptimeMillis() - start < 30000) {
                pump(app);
            }
        }
        for (int i = 0; i < 150; i++) pump(app);

        // The alarms that are set fire, as the system does when their time comes.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();

        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("activity started: " + describe(started) + (inner == null ? "" : " with " + describe(inner)));
        }
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " " + (intent.getData() == null ? "" : intent.getData() + " ") + intent.getType();
    }

    /** 20 ms of the device's time; the device reports the fix given to it each second. */
    private void pump(Application app) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        String fix = System.getProperty("location");
        if (fix != null && SystemClock.uptimeMillis() % 1000 < 20) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(fix.split(",")[0]));
            location.setLongitude(Double.parseDouble(fix.split(",")[1]));
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        }
    }
}
