// Stand-in for the Tencent location SDK's manager (see README): fixes come from the device's own
// android.location.LocationManager, and the foreground notification is shown as it is given, until
// it is disabled.
package com.tencent.map.geolocation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    private static boolean userAgreePrivacy;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();
    private int foregroundId;

    private TencentLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Throws until the user has agreed to the privacy policy.
     */
    public static TencentLocationManager getInstance(Context context) {
        if (!userAgreePrivacy) throw new IllegalStateException("user has not agreed to the privacy policy");
        // Each call builds a new manager with its own listener map, so removeUpdates stops only
        // the listeners that were requested through that same instance; the Tencent SDK's
        // getInstance returns one shared manager instead.
        return new TencentLocationManager(context.getApplicationContext());
    }

    public static void setUserAgreePrivacy(boolean agree) {
        userAgreePrivacy = agree;
    }

    public void enableForegroundLocation(int id, Notification notification) {
        foregroundId = id;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    public void disableForegroundLocation(boolean removeNotification) {
        if (removeNotification && foregroundId != 0) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(foregroundId);
        }
        foregroundId = 0;
    }

    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener, Looper looper) {
        return request(request, request.interval, false, listener, looper);
    }

    public int requestSingleFreshLocation(TencentLocationRequest request, TencentLocationListener listener, Looper looper) {
        return request(request, 0, true, listener, looper);
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener deviceListener = listeners.remove(listener);
        if (deviceListener != null) locationManager.removeUpdates(deviceListener);
    }

    private int request(TencentLocationRequest request, long interval, boolean once,
                        TencentLocationListener listener, Looper looper) {
        removeUpdates(listener);
        LocationListener deviceListener = location -> {
            if (once) removeUpdates(listener);
            listener.onLocationChanged(new TencentLocation(location), TencentLocation.ERROR_OK, "OK");
        };
        listeners.put(listener, deviceListener);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if ((request.allowGPS || !provider.equals(LocationManager.GPS_PROVIDER)) && locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, interval, 0, deviceListener, looper);
            }
        }
        return 0;
    }
}
