/*
 * Integer division drops partial seconds: 59999 ms gives "0:59", 3725000 ms gives "1:02:05", and
 * negative values give "0:00".
 */
package com.mivorio.dev130378.app146358;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter
{
    public static String format(int milliSecs)
    {
        final int seconds = Math.max(0, milliSecs / 1000);
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
