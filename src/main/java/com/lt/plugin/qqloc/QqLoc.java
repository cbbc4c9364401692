/*
 * Provides one-shot and continuous device location to the host through a location SDK and reports
 * each fix as a JSON string. getCurrentPosition parses LocationOptions, checks that location
 * services are on, and requests fine and coarse location permission. It adds background location
 * when watching on Android 10 and later, and also asks for notification permission before watching
 * on Android 13 and later. requestLocation shares one manager field and one listener field: it
 * detaches any earlier listener, configures a request, and then either starts periodic updates
 * with a foreground notification or asks for a single fresh fix. stop detaches the listener, and
 * LocationResultListener turns each fix into a reply.
 */
package com.lt.plugin.qqloc;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.ActivityBase;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentPoi;

import common.CallbackUtil;
import common.Plugin;
import common.ResultCallback;
import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import locmodel.LocationOptions;

import org.json.JSONObject;

import qqlocres.R;

public class QqLoc implements Plugin {
    /**
     * Obtained from the application context on the first request and then kept for later requests
     * and for stop.
     */
    public TencentLocationManager locationManager;
    /**
     * Holds the single active listener: a new request detaches and replaces it, and stop clears
     * it, so only the latest callback keeps getting updates.
     */
    public TencentLocationListener locationListener;

    public void getCurrentPosition(JSONObject jsonObject, final ActivityBase activity, final ResultCallback callback) {
        final LocationOptions options = Util.fromJson(jsonObject.toString(), LocationOptions.class);
        if (options == null) {
            // Code 1 means the JSON could not be turned into options.
            CallbackUtil.reply(1, "参数错误", callback);
            return;
        }

        if (!CallbackUtil.isLocationEnabled(activity)) {
            // Disabled location services count as a normal reply, code 0 with success false, and
            // the watch flag is passed along as the listener's replies do.
            CallbackUtil.reply(0, "{\"success\": false}", callback, options.watch);
            return;
        }
        // The SDK's privacy-agreement flag is set before any manager is obtained in
        // requestLocation.
        TencentLocationManager.setUserAgreePrivacy(true);
        List<String> permissions = new ArrayList<String>(2);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Background location is requested only for watching on Android 10 and later, so a
        // one-shot request never asks for it.
        if (options.watch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        String[] permissionArray = new String[permissions.size()];
        permissions.toArray(permissionArray);
        activity.askPermissions((granted, ignored) -> {
            // A single granted value covers the whole array. When it is false the reply is code 1
            // and no location is requested.
            if (!granted) {
                CallbackUtil.reply(1, "没有地理定位权限", callback);
                return;
            }
            if (options.watch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Notification permission is asked only in watch mode, and location is requested
                // whatever the answer; if notifications stay disabled, requestLocation skips the
                // foreground notification.
                activity.askPermissions((notifyGranted, notifyIgnored) -> requestLocation(options, activity, callback),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS});
            } else {
                requestLocation(options, activity, callback);
            }
        }, permissionArray);
    }

    public void stop(JSONObject jsonObject, ActivityBase activity, ResultCallback callback) {
        // With no active manager and listener there is nothing to detach, yet the reply is still
        // code 0 with an empty message.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            // Foreground location mode is switched off as well, undoing what watch mode enabled.
            locationManager.disableForegroundLocation(true);
            locationListener = null;
        }
        CallbackUtil.reply(0, "", callback);
    }

    private void requestLocation(LocationOptions options, ActivityBase activity, ResultCallback callback) {
        if (locationManager == null) {
            try {
                locationManager = TencentLocationManager.getInstance(activity.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Detaching the old listener first stops an earlier watch from continuing to reply on its
        // old callback after a new request starts.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.disableForegroundLocation(true);
        }
        locationListener = new LocationResultListener(callback, options.watch);
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setIndoorLocationMode(true);
        request.setAllowDirection(true);
        request.setAllowGPS(true);
        // notAddress true selects the GEO request level; otherwise the POI level is used.
        request.setRequestLevel(options.notAddress ? TencentLocationRequest.REQUEST_LEVEL_GEO : TencentLocationRequest.REQUEST_LEVEL_POI);
        if (options.watch) {
            // watchInterval is in seconds, and zero or negative falls back to 3, e.g. 5 gives 5000
            // ms and 0 gives 3000 ms.
            int interval = options.watchInterval > 0 ? options.watchInterval : 3;
            request.setInterval(interval * 1000L);
            // Foreground mode, with notification id 2001, is enabled only while the app may post
            // notifications, because it needs the notification built below.
            if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                locationManager.enableForegroundLocation(2001, buildForegroundNotification(options, activity));
            }
            // Both branches deliver listener callbacks on the main looper.
            locationManager.requestLocationUpdates(request, locationListener, Looper.getMainLooper());
        } else {
            locationManager.requestSingleFreshLocation(request, locationListener, Looper.getMainLooper());
        }
    }

    private Notification buildForegroundNotification(LocationOptions options, Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The low-importance channel is created on every build before the builder names it; a
            // repeated creation with the same id is accepted.
            notificationManager.createNotificationChannel(new NotificationChannel("QQ_LOC", "定位", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "QQ_LOC");
        } else {
            builder = new Notification.Builder(context);
        }
        // Tapping the notification opens the app's launch intent. An empty notifyTitle or
        // notifyContent falls back to string resources.
        builder.setContentIntent(PendingIntent.getActivity(context,0, Util.launchIntent(context, null),PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(TextUtils.isEmpty(options.notifyTitle) ? context.getString(R.string.app_name) : options.notifyTitle)
                .setContentText(TextUtils.isEmpty(options.notifyContent) ? context.getString(R.string.p_qqloc_notify_content) : options.notifyContent);
        return builder.build();
    }

    /**
     * Turns each SDK location callback into one reply on the stored callback, and the watch flag
     * is passed with every reply, success or error.
     */
    public static class LocationResultListener implements TencentLocationListener {
        public final ResultCallback callback;
        public final boolean watch;

        /**
         *
         * @param callback 回调
         * @param watch 持续定位时保留回调
         */
        public LocationResultListener(ResultCallback callback, boolean watch) {
            this.callback = callback;
            this.watch = watch;
        }

        @Override
        public void onLocationChanged(TencentLocation location, int error, String reason) {
            // Any error other than ERROR_OK replies code 2 with text built as error, colon,
            // reason.
            if (error == TencentLocation.ERROR_OK) {
                List<TencentPoi> pois = location.getPoiList();
                List<Map<String, Object>> poiList = null;
                // poi stays null when the SDK returns no list or an empty one; null entries are
                // skipped, so the output list can be shorter than the input.
                if (pois != null && pois.size() > 0) {
                    poiList = new ArrayList<Map<String, Object>>(pois.size());
                    for (TencentPoi item: pois) {
                        if (item == null) {
                            continue;
                        }
                        Map<String, Object> map = Util.mapBuilder(8)
                                .put("name", item.getName())
                                .put("address", item.getAddress())
                                .put("catalog", item.getCatalog())
                                .put("direction", item.getDirection())
                                .put("distance", item.getDistance())
                                .put("latitude", item.getLatitude())
                                .put("longitude", item.getLongitude())
                                .put("uid", item.getUid()).build();
                        poiList.add(map);
                    }
                }
                // Numeric fields that are NaN are sent as 0, e.g. an unknown altitude becomes 0
                // rather than NaN, which JSON cannot represent. Text fields are passed through as
                // returned.
                Map<String, Object> map = Util.mapBuilder(24)
                        .put("success", true)
                        .put("latitude", Double.isNaN(location.getLatitude()) ? 0 : location.getLatitude())
                        .put("longitude", Double.isNaN(location.getLongitude()) ? 0 : location.getLongitude())
                        .put("accuracy", Float.isNaN(location.getAccuracy()) ? 0 : location.getAccuracy())
                        .put("altitude", Double.isNaN(location.getAltitude()) ? 0 : location.getAltitude())
                        .put("direction", Double.isNaN(location.getDirection()) ? 0 : location.getDirection())
                        .put("speed", Float.isNaN(location.getSpeed()) ? 0 : location.getSpeed())
                        .put("bearing", Float.isNaN(location.getBearing()) ? 0: location.getBearing())
                        .put("buildingId", location.getIndoorBuildingId())
                        .put("floor", location.getIndoorBuildingFloor())
                        .put("name", location.getName())
                        .put("address", location.getAddress())
                        .put("street", location.getStreet())
                        .put("streetNumber", location.getStreetNo())
                        .put("village", location.getVillage())
                        .put("town", location.getTown())
                        .put("district", location.getDistrict())
                        .put("city", location.getCity())
                        .put("province", location.getProvince())
                        .put("country", location.getNation())
                        .put("cityCode", location.getCityCode())
                        .put("cityPhoneCode", location.getCityPhoneCode())
                        .put("provider",location.getProvider())
                        .put("poi", poiList)
                        .build();
                // Success is code 0 with the whole map serialized to a JSON string.
                CallbackUtil.reply(0, Util.toJson(map), callback, watch);
            } else {
                CallbackUtil.reply(2, error + ":" + reason, callback, watch);
            }
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {

        }
    }
}
