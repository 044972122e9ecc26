/*
 * Formats server date-time text and millisecond times for display, both in the device's default
 * time zone.
 */
package cn.pelledor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * Shortens a server time "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd HH:mm". Text in another form
     * comes back unchanged, and null gives "".
     */
    public static String getFormatDateStr(String date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            // parse reads from the start and ignores the trailing seconds, so a time ending
            // 08:30:45 comes out ending 08:30. Text whose start does not parse, "" included,
            // throws and comes back as given.
            return format.format(format.parse(date.trim()));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The day of the given time as "yyyy-M-d", e.g. "2015-6-1".
     */
    public static String getFormatDate(long millis) {
        // The day is taken in the default time zone, so one millis value can give different days
        // on devices in different zones.
        return new SimpleDateFormat("yyyy-M-d", Locale.US).format(new Date(millis));
    }
}
