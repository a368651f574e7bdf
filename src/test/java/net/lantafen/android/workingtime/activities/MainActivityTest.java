/*
 * Tests MainActivity's day list and its tracking button against rows inserted straight into the
 * database. The list is read through AppTest.rows(), paging is driven by scrolling and then
 * running the queued service work, and the button flow goes through TimeIntervalActivity. The last
 * test checks that the saved theme takes effect when the application is created.
 */
package net.lantafen.android.workingtime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import net.lantafen.android.workingtime.AppTest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.services.DataServiceHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTest {

    @Test
    public void dayListShowsDecimalTimeAndLoadsOlderPagesOnScroll() {
        preferences().edit().putBoolean("decimal_time", true).commit();
        // Intervals from 9:00 to 17:00 on each of the 25 days before today, counted from today's
        // midnight, plus one much older day that the first page leaves out.
        Calendar day = Tools.getCalendarInstance();
        Tools.clearTimeFields(day);
        for (int i = 0; i < 25; i++) {
            day.add(Calendar.DATE, -1);
            insert(day.getTimeInMillis() + TimeUnit.HOURS.toMillis(9), day.getTimeInMillis() + TimeUnit.HOURS.toMillis(17), null);
        }
        insert(time(2025, 1, 6, 9, 0), time(2025, 1, 6, 16, 30), null);

        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<String> rows = rows(list);
        // Each of the 25 days shows 8:00 of work, which is 8.00 in decimal time, and the older day
        // is not yet loaded.
        assertEquals(25, rows.stream().filter(row -> row.endsWith("|9:00 - 17:00|8:00|8.00")).count());
        assertFalse(rows.stream().anyMatch(row -> row.contains("2025")));

        // Scrolling to the last row leads the list to load older data: idling the looper lets the
        // scroll handling run, and the queued service work then loads the next page.
        list.scrollToPosition(rows.size() - 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        DataServiceHost.run();
        rows = rows(list);
        // The older day now ends the list under its own week header and sum; 9:00 to 16:30 is
        // 7:30, or 7.50 in decimal hours.
        assertEquals(Arrays.asList("Week 2", "Monday, january 6, 2025|9:00 - 16:30|7:30|7.50", "Sum|7:30"),
                rows.subList(rows.size() - 3, rows.size()));
    }

    @Test
    public void buttonStartsAndStopsTracking() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        FloatingActionButton fab = main.findViewById(R.id.fab);
        // While no interval is running, the button shows the play icon.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        TimeIntervalActivity add = saveFromButton(main);
        assertEquals("Add start time", add.getSupportActionBar().getTitle());
        assertTrue(add.isFinishing());
        // The first save stores an interval with no stop and no comment, so the stored row ends in
        // " - null".
        assertTrue(stored().get(0).endsWith(" - null"));
        assertEquals(R.drawable.ic_stop_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        TimeIntervalActivity stop = saveFromButton(main);
        assertEquals("Add stop time", stop.getSupportActionBar().getTitle());
        // Stopping fills in the stop of the same row instead of adding a second one, and the
        // button goes back to the play icon.
        assertEquals(1, stored().size());
        assertFalse(stored().get(0).contains(" - "));
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonStopsTrackingStartedYesterdayLaterInTheDay() throws Exception {
        Calendar start = Tools.getCalendarInstance();
        // The start is one day back and one minute later in the day than now, so the stop's time
        // of day comes before the start's, and stopping must still succeed.
        start.add(Calendar.MINUTE, 1);
        start.add(Calendar.DATE, -1);
        insert(start.getTimeInMillis(), null, null);
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));

        TimeIntervalActivity stop = saveFromButton(main);
        assertTrue(stop.isFinishing());
        assertFalse(stored().get(0).contains(" - "));
    }

    /**
     * Opens the tracking screen from the list's button and saves it with that screen's button.
     */
    private TimeIntervalActivity saveFromButton(MainActivity main) throws Exception {
        // The click records the intent that startNext then builds.
        main.findViewById(R.id.fab).performClick();
        TimeIntervalActivity next = startNext(main);
        next.findViewById(R.id.fab).performClick();
        DataServiceHost.run();
        return next;
    }

    @Test
    public void launcherOpensDayListInSavedTheme() {
        preferences().edit().putString("theme", "DARK").commit();
        // the process starts with the saved theme
        RuntimeEnvironment.getApplication().onCreate();
        insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 12, 0), null);
        insert(time(2026, 3, 2, 12, 30), time(2026, 3, 2, 16, 30), null);
        insert(time(2026, 3, 3, 9, 0), time(2026, 3, 3, 17, 30), "review");

        // The launcher intent has to name MainActivity, as the first assertion checks.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = start(MainActivity.class, launch);

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Newer days come first; the first day's two intervals share one row, 4:00 plus 4:00 make
        // 8:00, and the week sum is 8:00 plus 8:30, that is 16:30.
        assertEquals(Arrays.asList(
                "Week 10",
                "Tuesday, march 3, 2026|9:00 - 17:30|8:30",
                "Monday, march 2, 2026|8:00 - 12:00, 12:30 - 16:30|8:00",
                "Sum|16:30"),
                rows(main.findViewById(R.id.recycler_view)));
    }
}
