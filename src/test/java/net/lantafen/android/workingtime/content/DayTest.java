/*
 * Checks how Day totals its intervals with lunch deduction turned on for a 0:30 lunch and an 8:00
 * day. A single interval longer than the day loses the lunch length, and a gap between intervals
 * counts toward the lunch taken. hasLunch reports whether a deduction was made, and a length
 * setting not written as hours and minutes makes the total throw.
 */
package net.lantafen.android.workingtime.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.lantafen.android.workingtime.AppTest;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DayTest extends AppTest {

    @Before
    public void lunchDeduction() {
        // commit writes the settings at once, so every test sees them before it builds a Day.
        preferences().edit().putBoolean("lunch_deduction", true).putString("lunch_length", "0:30").putString("day_length", "8:00").commit();
    }

    /**
     * A day of intervals given as start and stop hour and minute pairs on 2 March 2026.
     */
    private static Day day(int... times) {
        Day day = new Day(new Date(time(2026, 3, 2, 0, 0)));
        // Each interval takes four values: start hour, start minute, stop hour, stop minute; a
        // count that is not a multiple of four runs past the array.
        for (int i = 0; i < times.length; i += 4) {
            TimeInterval timeInterval = new TimeInterval();
            timeInterval.setStart(new Date(time(2026, 3, 2, times[i], times[i + 1])));
            timeInterval.setStop(new Date(time(2026, 3, 2, times[i + 2], times[i + 3])));
            day.getTimeIntervals().add(timeInterval);
        }
        return day;
    }

    private static long minutes(long millis) {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    @Test
    public void singleIntervalLosesLunchOnlyWhenLongerThanDay() {
        Day long_ = day(8, 0, 17, 0);
        // Nine hours is longer than the eight-hour day, so 0:30 comes off, giving 8:30.
        assertEquals(8 * 60 + 30, minutes(long_.getTimeInterval(preferences())));
        assertTrue(long_.hasLunch());

        Day short_ = day(8, 0, 15, 0);
        // Seven hours is not longer than the day, so nothing is deducted.
        assertEquals(7 * 60, minutes(short_.getTimeInterval(preferences())));
        assertFalse(short_.hasLunch());
    }

    @Test
    public void gapsBetweenIntervalsCountAsLunchTaken() {
        Day shortGap = day(8, 0, 12, 0, 12, 20, 17, 0);
        // The work adds up to 4:00 plus 4:40, which is 8:40; the 20-minute gap covers part of
        // lunch, so only the missing 10 minutes come off, giving 8:30.
        assertEquals(8 * 60 + 30, minutes(shortGap.getTimeInterval(preferences())));
        assertTrue(shortGap.hasLunch());

        Day longGap = day(8, 0, 12, 0, 13, 0, 17, 30);
        // A 60-minute gap covers the whole lunch, so the 4:00 plus 4:30 of work stays 8:30 and no
        // deduction is made.
        assertEquals(8 * 60 + 30, minutes(longGap.getTimeInterval(preferences())));
        assertFalse(longGap.hasLunch());
    }

    @Test
    public void lengthSettingWithoutHoursAndMinutesIsRejected() {
        preferences().edit().putString("lunch_length", "30").commit();
        // "30" has no hours part, so working out the total throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> day(8, 0, 17, 0).getTimeInterval(preferences()));
    }
}
