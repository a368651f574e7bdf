/*
 * Shared helpers: per-thread date and time formatters chosen by the device's 12- or 24-hour
 * setting, text for a time interval, calendars truncated to whole minutes, and mapping of the
 * stored theme to an AppCompat night mode, which the action-bar helper then follows through the
 * current configuration.
 */
package net.lantafen.android.workingtime.content

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Tools {

    const val FILE_PROVIDER = "net.lantafen.android.workingtime.fileprovider"

    /**
     * Each thread gets its own formatter because DateFormat instances are not safe for concurrent
     * use, so callers should not reconfigure the instance they get.
     */
    private val DATE_FORMATTER: ThreadLocal<DateFormat> =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                return DateFormat.getDateInstance(DateFormat.FULL)
            }
        }
    private val TIME_FORMATTER_24: ThreadLocal<DateFormat> =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                return SimpleDateFormat("H:mm")
            }
        }
    private val TIME_FORMATTER_12: ThreadLocal<DateFormat> =
        object : ThreadLocal<DateFormat>() {
            override fun initialValue(): DateFormat {
                return SimpleDateFormat("h:mm a")
            }
        }

    @JvmStatic
    fun getDateFormat(context: Context?): DateFormat? = DATE_FORMATTER.get()

    @JvmStatic
    fun getTimeFormat(context: Context?): DateFormat? {
        // Checked on each call, so a change to the device setting applies at once, giving e.g.
        // "17:05" or "5:05" followed by an AM/PM marker.
        val timeFormatter = if (android.text.format.DateFormat.is24HourFormat(context))
            TIME_FORMATTER_24 else TIME_FORMATTER_12
        return timeFormatter.get()
    }

    @JvmStatic
    fun upperCaseFirst(text: String?): String {
        val result = StringBuilder()
        // Null or empty text yields an empty string; otherwise only the first character is
        // upper-cased and the rest is lowered, so "hELLO" becomes "Hello".
        if (text != null && text.length > 0) {
            result.append(text.substring(0, 1).toUpperCase(Locale.getDefault()))
            if (text.length > 1) {
                result.append(text.substring(1).toLowerCase(Locale.getDefault()))
            }
        }
        return result.toString()
    }

    @JvmStatic
    fun format(ti: TimeInterval, timeFormat: DateFormat): CharSequence {
        val result = StringBuilder()
        // A missing end shows as "?", so an open interval started at 9:05 prints "9:05 - ?".
        result.append(if (ti.start != null) timeFormat.format(ti.start) else "?")
        result.append(" - ")
        result.append(if (ti.stop != null) timeFormat.format(ti.stop) else "?")
        return result
    }

    /**
     * Current time with seconds and milliseconds zeroed, so times compare by whole minutes.
     */
    @JvmStatic
    fun getCalendarInstance() =
        Calendar.getInstance().also { cal -> truncateToMinutes(cal) }

    @JvmStatic
    fun getCalendarInstance(date: Date?) =
        if (date != null) getCalendarInstance(date.time) else getCalendarInstance()

    @JvmStatic
    fun getCalendarInstance(millis: Long) =
        Calendar.getInstance().also { cal ->
            cal.timeInMillis = millis
            truncateToMinutes(cal)
        }

    /**
     * A null date stays null; otherwise 10:15:42.500 becomes 10:15:00.000 on the same day.
     */
    @JvmStatic
    fun truncateToMinutes(date: Date?): Date? =
        date?.let { getCalendarInstance(date).time }

    @JvmStatic
    fun truncateToMinutes(cal: Calendar) {
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
    }

    @JvmStatic
    fun clearTimeFields(cal: Calendar) {
        // Moves the calendar to midnight at the start of its current day.
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
    }

    /**
     * Reads the "theme" key; a missing value falls back to "DEFAULT", which the mapping below
     * treats like any other value that is not LIGHT or DARK.
     */
    @AppCompatDelegate.NightMode
    fun getNightMode(preferences: SharedPreferences): Int =
        getNightMode(preferences.getString("theme", "DEFAULT"))

    @AppCompatDelegate.NightMode
    @JvmStatic
    fun getNightMode(theme: String?): Int =
        when {
            theme == "LIGHT" -> AppCompatDelegate.MODE_NIGHT_NO
            theme == "DARK" -> AppCompatDelegate.MODE_NIGHT_YES
            // Any other value, including null, follows the system setting on Android 10 and later,
            // and follows battery saver before that.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            else -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
        }

    private fun isNightModeActive(context: Context): Boolean =
        context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun setElevation(context: Context, actionBar: ActionBar) {
        // Removes the action bar shadow only while the configuration is in night mode; otherwise
        // the elevation is left as it is.
        if (isNightModeActive(context)) {
            actionBar.elevation = 0F
        }
    }

}
