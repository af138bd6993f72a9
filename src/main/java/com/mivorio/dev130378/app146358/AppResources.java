/*
 * Static lookups over the PackageManager's view of this app's manifest. getThemeId finds the theme
 * of the calling screen, and getAppName maps a theme back to the label of the first screen that
 * declares it, so a theme can pick a title. createIntent builds an intent that brings an existing
 * screen forward.
 */
package com.mivorio.dev130378.app146358;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Screen facts read from the manifest: a screen's theme, the title of the screen with a theme, and
 * intents that return to a screen.
 */
public final class AppResources
{
    /** The theme the manifest gives the activity (context), else the app's theme. */
    public static int getThemeId(Context context)
    {
        try {
            // The cast means context must be an Activity, and any other Context throws
            // ClassCastException. getThemeResource returns the activity's own theme, or the
            // application theme when the activity declares none.
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getApplicationInfo().theme;
        }
    }

    /** The label of the first declared screen with the theme themeId, else the app's name. */
    public static String getAppName(Context context, int themeId)
    {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Screens are scanned in manifest order, so when two share a theme the first one's
            // label wins.
            for (ActivityInfo info : packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (info.getThemeResource() == themeId)
                    return info.loadLabel(packageManager).toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return context.getString(R.string.app_name);
    }

    /** Returns to the running screen of that class, closing the screens above it. */
    public static Intent createIntent(Context context, Class<?> screen)
    {
        // With both flags, the surviving instance gets the intent through onNewIntent instead of
        // being recreated.
        return new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
