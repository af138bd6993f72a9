/*
 * Turns dates to and from text for the feed store: formatDate and getCurrentDateString write the
 * stored UTC pattern, parseDate tries that pattern and then each feed pattern in turn, and
 * formatTimeDifference words the gap between two dates.
 */
package com.mivorio.dev130378.app146358;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed store keeps them: "yyyy-MM-dd HH:mm:ss" in UTC, which sorts as text. parseDate
 * also reads the RFC 822 dates of RSS feeds.
 */
public final class DateUtils
{
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    private static final String[] FEED_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z"};

    /**
     * A new formatter per call, since SimpleDateFormat keeps parse state and can't be shared
     * between threads; Locale.US fixes English day and month names, and non-lenient parsing
     * rejects out-of-range fields such as a month of 13.
     */
    private static SimpleDateFormat format(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public static String getCurrentDateString()
    {
        return formatDate(new Date());
    }

    public static String formatDate(Date date)
    {
        return format(STORED).format(date);
    }

    /** The date of a stored or RFC 822 date string, or null if it is neither. */
    public static Date parseDate(String text)
    {
        try {
            // text must not be null; spaces around it are trimmed before each attempt.
            return format(STORED).parse(text.trim());
        } catch (ParseException e) {
            for (String pattern : FEED_FORMATS) {
                try {
                    return format(pattern).parse(text.trim());
                } catch (ParseException ignored) {
                }
            }
            return null;
        }
    }

    /** How long before now the date was, e.g. "5 minutes ago". */
    public static String formatTimeDifference(Date date, Date now)
    {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
