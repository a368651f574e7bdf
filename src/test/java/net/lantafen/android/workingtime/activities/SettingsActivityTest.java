/*
 * Drives the settings screen under Robolectric and checks what each setting changes elsewhere:
 * totals in the main list, the night mode, the backup file and the stored intervals. Work that
 * reaches DataService only runs when DataServiceHost.run is called, so each backup or restore step
 * calls it before reading the snackbar, the summary or storage. The backup file is read and
 * written directly at the same path the backup test finds it under, which ties the backup and
 * restore tests to that location.
 */
package net.lantafen.android.workingtime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import net.lantafen.android.workingtime.AppTest;
import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.fragments.SettingsFragment;
import net.lantafen.android.workingtime.services.DataServiceHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class SettingsActivityTest extends AppTest {

    private SettingsActivity openSettings() {
        // Starts the settings screen on its own, without MainActivity underneath, for tests that
        // never return to the list.
        return start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
    }

    private static Preference preference(SettingsActivity settings, String key) {
        // The cast assumes the container R.id.settings holds a SettingsFragment; any other
        // fragment there makes the lookup throw ClassCastException.
        return ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    private File backupFile() {
        // The backup test reads this file after a backup and the restore test writes it, so this
        // name and folder must match where backups land.
        return new File(context.getExternalFilesDir(null), "WorkingTimeBackup.json");
    }

    @Test
    public void lunchDeductionAppliesToDayListWhenLeavingSettings() throws Exception {
        // 8:00 to 17:00 is nine hours with no comment, so the list first shows 9:00 in the second
        // row before any deduction.
        insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 17, 0), null);
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        assertTrue(rows(main.findViewById(R.id.recycler_view)).get(1).endsWith("|9:00"));

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = startNext(main);
        // A single click turns lunch deduction on; the asserts below show that it also stores 0:30
        // lunch and 8:00 day length.
        preference(settings, "lunch_deduction").performClick();
        close(settings);

        assertEquals("0:30", preferences().getString("lunch_length", null));
        assertEquals("8:00", preferences().getString("day_length", null));
        // The list updates on return without restarting MainActivity: nine hours exceed the
        // eight-hour day, so 0:30 comes off, giving 8:30.
        assertTrue(rows(main.findViewById(R.id.recycler_view)).get(1).endsWith("|8:30"));
    }

    @Test
    public void themeChoiceTakesEffectAtOnce() {
        ListPreference theme = (ListPreference) preference(openSettings(), "theme");
        // A true result means the listener accepted the value, and the night mode has already
        // changed at that point, before the preference is saved.
        assertTrue(theme.callChangeListener("LIGHT"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backupWritesEveryIntervalAndShowsItsTimeAndFolder() throws Exception {
        long id = insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 12, 0), "Support");
        // An open interval on the next day, with no stop, checks how a running interval is written
        // to the backup.
        insert(time(2026, 3, 3, 9, 0), null, null);
        SettingsActivity settings = openSettings();
        Preference backup = preference(settings, "backup");
        String folder = "Folder: " + context.getExternalFilesDir(null).getPath();
        // With no backup yet, the summary holds only the no-backup line and the folder line.
        assertEquals("No backup\n" + folder, backup.getSummary().toString());

        backup.performClick();
        DataServiceHost.run();

        assertEquals("Backup created.", snackbar(settings));
        assertTrue(backup.getSummary().toString().startsWith("Last backup: "));
        assertTrue(backup.getSummary().toString().endsWith("\n" + folder));
        JSONArray intervals = new JSONArray(new String(Files.readAllBytes(backupFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(2, intervals.length());
        // The newer, open interval comes first and has no stop key at all, so entries run from
        // newest to oldest start.
        assertFalse(intervals.getJSONObject(0).has("stop"));
        JSONObject older = intervals.getJSONObject(1);
        assertEquals(id, older.getLong("_id"));
        assertEquals(time(2026, 3, 2, 8, 0), older.getLong("start"));
        assertEquals(time(2026, 3, 2, 12, 0), older.getLong("stop"));
        assertEquals("Support", older.getString("comment"));
    }

    @Test
    public void restoreReplacesIntervalsAfterConfirmingAndReportsMissingFile() throws Exception {
        insert(time(2026, 3, 2, 8, 0), time(2026, 3, 2, 12, 0), "Kept");
        List<String> kept = Collections.singletonList(time(2026, 3, 2, 8, 0) + " " + time(2026, 3, 2, 12, 0) + " Kept");
        SettingsActivity settings = openSettings();

        preference(settings, "restore").performClick();
        // Restore only runs after the confirmation dialog is accepted.
        confirm(dialog(settings, "restoreDialog"));
        DataServiceHost.run();
        // No file exists yet, so the restore fails and the stored row stays as it was.
        assertEquals("Cannot restore the backup.", snackbar(settings));
        assertEquals(kept, stored());

        backupFile().getParentFile().mkdirs();
        // This file parses as JSON but is still rejected, and the stored row is unchanged, so a
        // failed restore leaves storage untouched.
        Files.write(backupFile().toPath(), ("[{\"_id\":6,\"start\":" + time(2025, 5, 5, 9, 0) + "},{\"start\":0}]").getBytes(StandardCharsets.UTF_8));
        preference(settings, "restore").performClick();
        confirm(dialog(settings, "restoreDialog"));
        DataServiceHost.run();
        assertEquals("Cannot restore the backup.", snackbar(settings));
        assertEquals(kept, stored());

        Files.write(backupFile().toPath(), ("[{\"_id\":7,\"start\":" + time(2025, 5, 5, 9, 0) + ",\"stop\":" + time(2025, 5, 5, 15, 0)
                + ",\"comment\":\"Restored\"}]").getBytes(StandardCharsets.UTF_8));
        preference(settings, "restore").performClick();
        confirm(dialog(settings, "restoreDialog"));
        DataServiceHost.run();
        // A valid file replaces every stored interval: "Kept" is gone and only the restored
        // interval remains.
        assertEquals("Backup restored.", snackbar(settings));
        assertEquals(Collections.singletonList(time(2025, 5, 5, 9, 0) + " " + time(2025, 5, 5, 15, 0) + " Restored"), stored());
    }
}
