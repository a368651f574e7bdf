/*
 * Builds a version 1 database by hand, with no comment column, then opens it through DbHelper to
 * check that the upgrade to version 2 adds the column and keeps the existing row.
 */
package net.lantafen.android.workingtime.content;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import net.lantafen.android.workingtime.AppTest;

import org.junit.Test;

import java.io.File;
import java.util.Collections;

public class DbHelperTest extends AppTest {

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        File file = context.getDatabasePath("hours.db");
        file.getParentFile().mkdirs();
        // The table is created directly, without DbHelper, and marked as version 1 so that
        // DbHelper must upgrade it when opened.
        try (SQLiteDatabase version1 = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            version1.execSQL("CREATE TABLE time_intervals (_id INTEGER PRIMARY KEY, start DATETIME, stop DATETIME)");
            version1.execSQL("CREATE INDEX time_intervals_index ON time_intervals(start)");
            version1.execSQL("INSERT INTO time_intervals (start, stop) VALUES (1000, 2000)");
            version1.setVersion(1);
        }

        try (DbHelper dbHelper = new DbHelper(context)) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            assertEquals(2, database.getVersion());
            // This UPDATE only succeeds if the upgrade added the comment column.
            database.execSQL("UPDATE time_intervals SET comment = 'kept'");
        }
        // The row written under version 1 keeps its start and stop and takes the new comment.
        assertEquals(Collections.singletonList("1000 2000 kept"), stored());
    }
}
