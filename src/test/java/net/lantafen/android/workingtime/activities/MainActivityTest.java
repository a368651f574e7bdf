package net.lantafen.android.workingtime.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import net.lantafen.android.workingtime.AppTest;
import net.lantafen.android.workingtime.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherOpensDayListInSavedTheme() {
        preferences().edit().putString("theme", "DARK").commit();
        // the process starts with the saved theme
        RuntimeEnvironment.getApplication().onCreate();
        insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 12, 0), null);
        insert(time(2026, 3, 2, 12, 30), time(2026, 3, 2, 16, 30), null);
        insert(time(2026, 3, 3, 9, 0), time(2026, 3, 3, 17, 30), "review");

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = start(MainActivity.class, launch);

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(Arrays.asList(
                "Week 10",
                "Tuesday, march 3, 2026|9:00 - 17:30|8:30",
                "Monday, march 2, 2026|8:00 - 12:00, 12:30 - 16:30|8:00",
                "Sum|16:30"),
                rows(main.findViewById(R.id.recycler_view)));
    }
}
