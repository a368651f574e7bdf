/*
 * Checks how TimePresentation formats a duration in milliseconds, both as hours and minutes and as
 * a decimal number of hours.
 */
package net.lantafen.android.workingtime.content;

import static org.junit.Assert.assertEquals;

import net.lantafen.android.workingtime.AppTest;

import org.junit.Test;

public class TimePresentationTest extends AppTest {

    private TimePresentation presentation(long milliseconds) {
        return new TimePresentation(context, preferences(), milliseconds);
    }

    @Test
    public void leftoverSecondsRoundUpToMinutesAndCarryIntoHours() {
        // One hour and one second rounds the leftover second up to a full minute, giving 1:01.
        assertEquals("1:01", presentation(3600000 + 1000).getHoursAndMinutes());
        // 1:59:30 rounds up to 2:00, with the minutes carrying into the hours.
        assertEquals("2:00", presentation(2 * 3600000 - 30000).getHoursAndMinutes());
    }

    @Test
    public void decimalTimeRoundsToSteps() {
        long eightyMinutes = 80 * 60000;
        preferences().edit().putString("decimal_time_rounding", "15").commit();
        // With 15-minute steps and the default rounding up, 80 minutes becomes 90 minutes, which
        // is 1.50.
        assertEquals("1.50", presentation(eightyMinutes).getDecimal());
        preferences().edit().putBoolean("decimal_time_round_up", false).commit();
        // Rounding down instead gives 75 minutes, which is 1.25.
        assertEquals("1.25", presentation(eightyMinutes).getDecimal());
        preferences().edit().putString("decimal_time_rounding", "quarter").commit();
        // With this setting the 80 minutes show as 1.33, the plain quotient with two decimals and
        // no steps.
        assertEquals("1.33", presentation(eightyMinutes).getDecimal());
    }
}
