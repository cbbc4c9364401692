/*
 * Drives the QqLoc plug-in through PluginTest with the device's location service shadowed. fix()
 * advances the main looper 3 s, injects a GPS fix and idles again, so listener replies land in
 * replies before their count is returned. foreground() reads notification 2001, which watch mode
 * posts and stop removes. The tests cover single and watched requests, the watch interval and
 * notification texts, denied permission, location turned off, and how listener errors are encoded.
 */
package com.lt.plugin.qqloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lt.plugin.PluginTest;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class QqLocTest extends PluginTest {
    private final QqLoc plugin = new QqLoc();
    private ShadowLocationManager device;

    @Before
    public void device() {
        // The shadow lets tests inject fixes, read the requests made of each provider and switch
        // location off.
        device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private void grantAll() {
        // All four are granted so that neither single nor watched requests are refused.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** 3 s later the device gets a fix; returns the replies then. */
    private int fix(double latitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        location.setAccuracy(4.5f);
        location.setAltitude(12);
        location.setSpeed(1.5f);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        device.simulateLocation(location);
        // Listener callbacks are posted to the main looper, so it must run before replies are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The count covers the whole test: in the watch test, the first fix makes it 1 and the
        // second makes it 2.
        return replies.size();
    }

    private Notification foreground() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2001);
    }

    @Test
    public void getCurrentPositionRepliesTheDeviceFixOnce() throws Exception {
        grantAll();
        // A null answer means the result comes later through the callback rather than from the
        // call itself.
        assertNull(call(plugin, "getCurrentPosition", "{}"));
        assertEquals(1, fix(31.25));
        Reply reply = replies.get(0);
        // Code 0 marks a fix; the listener error test shows errors use code 2.
        assertEquals(0, reply.code());
        JSONObject result = new JSONObject(reply.data());
        assertTrue(result.getBoolean("success"));
        assertEquals(31.25, result.getDouble("latitude"), 0);
        assertEquals(121.5, result.getDouble("longitude"), 0);
        assertEquals(4.5, result.getDouble("accuracy"), 0);
        assertEquals(12, result.getDouble("altitude"), 0);
        assertEquals(1.5, result.getDouble("speed"), 0);
        assertEquals(90, result.getDouble("bearing"), 0);
        assertEquals("gps", result.getString("provider"));
        // A second fix adds no reply, because a single request stops listening after its first
        // fix.
        assertEquals(1, fix(31.5));
        // Without watch, no foreground notification is posted.
        assertNull(foreground());
    }

    @Test
    public void watchRepliesForEachFixUntilStopped() throws Exception {
        grantAll();
        call(plugin, "getCurrentPosition", "{\"watch\":true}");
        // With no watchInterval, watch mode asks the GPS provider for updates every 3000 ms.
        assertEquals(3000, device.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals("插件示例", foreground().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在获取位置信息", foreground().extras.getString(Notification.EXTRA_TEXT));
        fix(31.25);
        assertEquals(2, fix(31.5));
        // keep marks the callback as still open for further fixes.
        assertTrue(replies.get(1).keep());
        assertEquals(31.5, new JSONObject(replies.get(1).data()).getDouble("latitude"), 0);
        assertEquals(ok(""), call(plugin, "stop", "{}"));
        // After stop, a new fix brings no further location reply.
        assertEquals(1, fix(32));
        assertNull(foreground());
    }

    @Test
    public void watchTakesItsIntervalAndNotificationTexts() throws Exception {
        grantAll();
        call(plugin, "getCurrentPosition", "{\"watch\":true,\"watchInterval\":5,\"notifyTitle\":\"T\",\"notifyContent\":\"C\"}");
        // A watchInterval of 5 becomes 5000 ms, so the value is taken in seconds.
        assertEquals(5000, device.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals("T", foreground().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", foreground().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void locationOffOrRefusedIsReported() throws Exception {
        assertNull(call(plugin, "getCurrentPosition", "{}"));
        // With no permission granted, the call waits for the permission answer, and denying it
        // gives the error reply.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(error("没有地理定位权限"), replies.get(0));
        device.setLocationEnabled(false);
        grantAll();
        // Once permissions are granted but location is off, the call answers at once with success
        // false instead of waiting for a fix.
        assertEquals(ok("{\"success\": false}"), call(plugin, "getCurrentPosition", "{}"));
    }

    @Test
    public void listenerErrorsReplyCodeTwo() {
        // An SDK error code and reason become reply code 2 with data "404:no fix"; with true
        // passed, the reply also keeps the callback.
        new QqLoc.LocationResultListener(callback, true).onLocationChanged(null, 404, "no fix");
        assertEquals(new Reply(2, "404:no fix", true), replies.get(0));
    }
}
