/*
 * Drives the screen for entering one time interval and checks what a save through the floating
 * button stores. The full-day menu item fills in a preset interval that is saved and closes the
 * screen. Stop times before the start or more than 24 hours after it are reported in a snackbar,
 * with nothing stored and the screen left open.
 */
package net.lantafen.android.workingtime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.lantafen.android.workingtime.AppTest;
import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.services.DataServiceHost;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;

public class TimeIntervalActivityTest extends AppTest {

    @Test
    public void fullDayMenuSavesWholeIntervalWithComment() {
        TimeIntervalActivity activity = start(TimeIntervalActivity.class, new Intent(context, TimeIntervalActivity.class));
        // The full-day preset fills in the times, so the test only adds a comment before saving.
        shadowOf(activity).clickMenuItem(R.id.menu_full);
        ((TextView) activity.findViewById(R.id.edit_text_comment)).setText("Planning");
        activity.findViewById(R.id.fab).performClick();
        DataServiceHost.run();

        Calendar today = Tools.getCalendarInstance();
        Tools.clearTimeFields(today);
        // The expected preset runs from 8:00 today for eight hours, so it ends at 16:00.
        long morning = today.getTimeInMillis() + 8 * 3600000L;
        assertEquals(Collections.singletonList(morning + " " + (morning + 8 * 3600000L) + " Planning"), stored());
        // A successful save closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopBeforeStartOrOverADayIsReportedAndNothingSaved() {
        TimeIntervalActivity activity = start(TimeIntervalActivity.class, new Intent(context, TimeIntervalActivity.class));
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        pickTime(activity, R.id.button_start_time, "startTimePicker", 17, 0);
        // A start of 17:00 and a stop of 9:00 on the same day puts the stop before the start.
        pickTime(activity, R.id.button_stop_time, "stopTimePicker", 9, 0);
        activity.findViewById(R.id.fab).performClick();
        DataServiceHost.run();
        assertEquals("The stop time is before the start time.", snackbar(activity));

        activity.findViewById(R.id.button_end_date).performClick();
        AlertDialog date = dialog(activity, "stopDatePicker");
        Calendar tomorrow = Tools.getCalendarInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Moving the stop date to tomorrow keeps the stop at 9:00 but on the next day.
        find(date.getWindow().getDecorView(), DatePicker.class).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        confirm(date);
        // With the start moved to 8:00, the interval runs from 8:00 today to 9:00 tomorrow, 25
        // hours, which is over the 24-hour limit.
        pickTime(activity, R.id.button_start_time, "startTimePicker", 8, 0);
        activity.findViewById(R.id.fab).performClick();
        DataServiceHost.run();
        assertEquals("A time interval can be at most 24 hours long.", snackbar(activity));

        // Neither rejected save stored anything, and the screen is still open for correction.
        assertTrue(stored().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
