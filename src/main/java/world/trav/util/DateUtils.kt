/*
 * Parses server date strings of the form yyyy-MM-dd HH:mm:ss into Date, returning null when
 * parsing fails. It also turns an epoch timestamp into a short English phrase such as minutes,
 * hours or days ago.
 */
package world.trav.util

import java.text.SimpleDateFormat
import java.util.Date

object DateUtils {
    fun getStandardDateFromMobileJson(value : String) : Date?
    {
        var date : Date? = null;

        try{
            // Parses with the default locale and time zone. Any exception gives null; text after a
            // matching prefix is ignored by parse.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = format.parse(value);

        }catch(e: Exception)
        {
            date = null;
        }

        return date;
    }

    fun getTimeAgo(time: Long): String {
        var time = time

        // Timestamps given in seconds are converted to milliseconds
        if (time < 1000000000000L) {
            time *= 1000
        }

        val MINUTE_MILLIS = 60 * 1000L
        val HOUR_MILLIS = 60 * MINUTE_MILLIS
        val DAY_MILLIS = 24 * HOUR_MILLIS

        val now = System.currentTimeMillis()
        // Timestamps in the future, and zero or negative timestamps, give an empty string.
        if (time > now || time <= 0) {
            return ""
        }

        val diff = now - time
        // Integer division truncates: 49 minutes gives "49 minutes ago", 50 to 89 minutes give "an
        // hour ago", 150 minutes give "2 hours ago", and 50 hours give "2 days ago".
        return if (diff < MINUTE_MILLIS) {
            "just now"
        } else if (diff < 2 * MINUTE_MILLIS) {
            "a minute ago"
        } else if (diff < 50 * MINUTE_MILLIS) {
            "${diff / MINUTE_MILLIS} minutes ago"
        } else if (diff < 90 * MINUTE_MILLIS) {
            "an hour ago"
        } else if (diff < 24 * HOUR_MILLIS) {
            "${diff / HOUR_MILLIS} hours ago"
        } else if (diff < 48 * HOUR_MILLIS) {
            "yesterday"
        } else {
            "${diff / DAY_MILLIS} days ago"
        }
    }
}
