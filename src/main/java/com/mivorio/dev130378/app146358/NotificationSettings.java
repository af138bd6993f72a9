/*
 * Asks NotificationManagerCompat whether notifications for this app are switched on, reading the
 * current setting on every call.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the system lets this app post notifications.
 */
public final class NotificationSettings
{
    public static boolean isEnabled(Context context)
    {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
