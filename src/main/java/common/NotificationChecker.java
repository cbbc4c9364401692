/*
 * Reports whether notifications are enabled, given a context to query.
 */
package common;

import android.content.Context;

public interface NotificationChecker {
    boolean isNotificationEnabled(Context context);
}
