/*
 * Thin static helpers: launch forwards an intent to the given activity, and getVersionName asks
 * the package manager for this app's own version name.
 */
package com.mivorio.dev130378.app146358;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Starts screens and reads the app's version.
 */
public final class ActivityLauncher
{
    /** Starts the intent; an ActivityNotFoundException reaches the caller. */
    public static void launch(Activity activity, Intent intent)
    {
        activity.startActivity(intent);
    }

    public static String getVersionName(Context context)
    {
        try {
            // Flags 0 asks for no extra package details; if the lookup of the app's own package
            // fails, the caller gets the empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
