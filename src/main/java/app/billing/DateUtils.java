package app.billing;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * ISO 8601 date helpers.
 */
public class DateUtils {
    /** Parser that accepts ISO dates, with or without milliseconds. */
    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateTimeParser();
    private static final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeNoMillis();

    public static DateTime parseDateTime(String dateString) {
        return isoParser.parseDateTime(dateString);
    }

    /**
     * Returns ISO 8601 date string without milliseconds
     * for example, "2011-12-03T10:15:30Z" for 10:15:30 December 3rd 2011 in UTC
     */
    public static String formatDateTime(DateTime dateTime) {
        return isoFormatter.print(dateTime);
    }

    /**
     * Returns string of form "yyyy-mm-dd"
     */
    public static String formatCalendarDate(Calendar c) {
        if (c == null) return null;
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DATE));
    }

    /**
     * Get the current device timezone offset in seconds, including any adjustments for daylight saving time.
     */
    public static int getTimezoneOffsetSeconds() {
        Date now = new Date();
        return TimeZone.getDefault().getOffset(now.getTime()) / 1000;
    }

    /** Return the number of whole hours between two times. */
    public static long hoursBetween(DateTime subscriptionStart, DateTime requestTime) {
        return new Duration(subscriptionStart, requestTime).getStandardHours();
    }
}
