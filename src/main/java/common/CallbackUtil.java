/*
 * Reply helpers for the page's callbacks, plus a check of the location switch. Each reply overload
 * fills in defaults, code 0 and keep false, and ends in the four-argument form, so a null callback
 * is skipped on every path.
 */
package common;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

/**
 * Replies to a callback; a null callback is skipped.
 */
public class CallbackUtil {
    public static void reply(int code, String data, ResultCallback callback, boolean keep) {
        if (callback != null) {
            callback.onResult(code, data, keep);
        }
    }

    public static void reply(int code, String data, ResultCallback callback) {
        reply(code, data, callback, false);
    }

    public static void reply(String data, ResultCallback callback) {
        reply(0, data, callback);
    }

    public static void reply(boolean value, ResultCallback callback) {
        // Sends the boolean as the text "true" or "false" with code 0.
        reply(String.valueOf(value), callback);
    }

    /**
     * The system location switch.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}
