/*
 * Tests the day screen that opens from the day list, and the edit screen that opens from it. Each
 * test inserts rows, opens the first day through MainActivity, then changes data either through
 * DataService directly or through the edit screen, and checks the day's rows after
 * DataServiceHost.run() has carried out the change and the screen's reload.
 */
package net.lantafen.android.workingtime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ResultReceiver;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.RecyclerView;

import net.lantafen.android.workingtime.AppTest;
import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.TimeInterval;
import net.lantafen.android.workingtime.services.DataService;
import net.lantafen.android.workingtime.services.DataServiceHost;

import org.junit.Test;

import java.util.Arrays;

public class DayActivityTest extends AppTest {

    /**
     * Opens the day view of the list's first day.
     */
    private DayActivity openFirstDay() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        // Position 1 is the first day's row, because the day list puts a week header at position
        // 0.
        click(main.findViewById(R.id.recycler_view), 1);
        return startNext(main);
    }

    @Test
    public void dayViewShowsIntervalsSumAndLunchReloadsAndClosesWhenEmptied() throws Exception {
        // With both turned on, the sum row tells whether lunch was deducted and gives the hours as
        // a decimal.
        preferences().edit().putBoolean("lunch_deduction", true).putBoolean("decimal_time", true).commit();
        long first = insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 12, 0), null);
        long second = insert(time(2026, 3, 2, 12, 15), time(2026, 3, 2, 17, 0), "Support");

        DayActivity day = openFirstDay();
        RecyclerView list = day.findViewById(R.id.recycler_view);
        // The intervals add up to 4:00 plus 4:45, that is 8:45; with lunch deducted the sum reads
        // 8:30, which is 8.50 in decimal hours.
        assertEquals(Arrays.asList(
                "Monday, march 2, 2026",
                "8:00 - 12:00|4:00",
                "12:15 - 17:00|4:45|Support",
                "Sum|8:30|Lunch deducted|8.50"),
                rows(list));

        // Deleting needs only the id, and the reply to this receiver is ignored; the open day
        // screen reloads without a request of its own.
        DataService.startActionDelete(context, new ResultReceiver(null), interval(first));
        DataServiceHost.run();
        // Only the 4:45 interval is left, no lunch is deducted, and 4:45 is 4.75 in decimal hours.
        assertEquals(Arrays.asList("Monday, march 2, 2026", "12:15 - 17:00|4:45|Support", "Sum|4:45|Lunch not deducted|4.75"), rows(list));

        DataService.startActionDelete(context, new ResultReceiver(null), interval(second));
        DataServiceHost.run();
        // Once its last interval is gone, the day screen finishes itself.
        assertTrue(day.isFinishing());
    }

    @Test
    public void editScreenChangesTimesAndSuggestsEarlierComments() throws Exception {
        insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 12, 0), "Support");
        insert(time(2026, 2, 27, 9, 0), time(2026, 2, 27, 10, 0), "Planning");
        DayActivity day = openFirstDay();

        click(day.findViewById(R.id.recycler_view), 1);
        TimeIntervalEditActivity edit = startNext(day);
        assertEquals("Edit time interval", edit.getSupportActionBar().getTitle());
        AutoCompleteTextView comment = edit.findViewById(R.id.edit_text_comment);
        assertEquals("Support", comment.getText().toString());
        // The suggestions hold both comments, with the other day's comment second.
        assertEquals(2, comment.getAdapter().getCount());
        assertEquals("Planning", comment.getAdapter().getItem(1));

        pickTime(edit, R.id.button_start_time, "startTimePicker", 7, 30);
        pickTime(edit, R.id.button_stop_time, "stopTimePicker", 12, 45);
        // The save runs as service work, after which the edit screen finishes and the day screen
        // shows 7:30 to 12:45 as 5:15.
        edit.findViewById(R.id.fab).performClick();
        DataServiceHost.run();
        assertTrue(edit.isFinishing());
        assertEquals("7:30 - 12:45|5:15|Support", rows(day.findViewById(R.id.recycler_view)).get(1));
    }

    @Test
    public void editScreenDeletesIntervalAfterConfirming() throws Exception {
        insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 12, 0), null);
        insert(time(2026, 3, 2, 13, 0), time(2026, 3, 2, 16, 0), null);
        DayActivity day = openFirstDay();
        // Position 2 is the second interval, after the date header at 0 and the first interval at
        // 1.
        click(day.findViewById(R.id.recycler_view), 2);
        TimeIntervalEditActivity edit = startNext(day);

        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        confirm(dialog(edit, "deleteDialog"));
        DataServiceHost.run();

        assertTrue(edit.isFinishing());
        // Only the first interval is left in the table; its null comment prints as "null".
        assertEquals(Arrays.asList(time(2026, 3, 2, 8, 0) + " " + time(2026, 3, 2, 12, 0) + " null"), stored());
        // Without lunch deduction turned on, the sum row holds only the total.
        assertEquals(Arrays.asList("Monday, march 2, 2026", "8:00 - 12:00|4:00", "Sum|4:00"), rows(day.findViewById(R.id.recycler_view)));
    }

    private static TimeInterval interval(long id) {
        TimeInterval timeInterval = new TimeInterval();
        timeInterval.setId(id);
        return timeInterval;
    }
}
