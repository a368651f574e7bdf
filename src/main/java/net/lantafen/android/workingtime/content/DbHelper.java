/*
 * Creates and migrates the SQLite database file holding the time_intervals table described in
 * DbContract. SQLiteOpenHelper calls onCreate when the file does not exist yet, which builds the
 * table with start and stop DATETIME columns and a text comment, then indexes start and comment.
 * When it opens a version-1 file it calls onUpgrade, which replaces the old index with the start
 * index, adds the comment column and indexes it.
 */
package net.lantafen.android.workingtime.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.lantafen.android.workingtime.content.DbContract.TimeIntervalEntry;

public class DbHelper extends SQLiteOpenHelper {
  
  /**
   * Raising this number runs onUpgrade on existing databases, so each new version needs its own
   * branch there.
   */
  private static final int DATABASE_VERSION = 2;
  private static final String DATABASE_NAME = "hours.db";
  
  private static final String TEXT_TYPE = " TEXT";
  private static final String DATETIME_TYPE = " DATETIME";
  private static final String PRIMARY_KEY_TYPE = " INTEGER PRIMARY KEY";
  private static final String COMMA_SEP = ",";
  
  private static final String SQL_CREATE_TIME_INTERVALS_START_INDEX =
    "CREATE INDEX " + TimeIntervalEntry.TABLE_NAME + "_" + TimeIntervalEntry.COLUMN_NAME_START + "_index ON " +
      TimeIntervalEntry.TABLE_NAME + "(" + TimeIntervalEntry.COLUMN_NAME_START + ")";
  
  /**
   * IF EXISTS keeps the upgrade from failing when the old index is absent.
   */
  private static final String SQL_DROP_TIME_INTERVALS_INDEX =
    "DROP INDEX IF EXISTS " + TimeIntervalEntry.TABLE_NAME + "_" + "index";
  private static final String SQL_ADD_TIME_INTERVALS_COMMENT =
    "ALTER TABLE " + TimeIntervalEntry.TABLE_NAME +
      " ADD COLUMN " + TimeIntervalEntry.COLUMN_NAME_COMMENT + TEXT_TYPE;
  
  private static final String SQL_CREATE_TIME_INTERVALS =
    "CREATE TABLE " + TimeIntervalEntry.TABLE_NAME + " (" +
      TimeIntervalEntry._ID + PRIMARY_KEY_TYPE +
      COMMA_SEP + TimeIntervalEntry.COLUMN_NAME_START + DATETIME_TYPE +
      COMMA_SEP + TimeIntervalEntry.COLUMN_NAME_STOP + DATETIME_TYPE +
      COMMA_SEP + TimeIntervalEntry.COLUMN_NAME_COMMENT + TEXT_TYPE + ")";
  
  private static final String SQL_CREATE_TIME_INTERVALS_COMMENT_INDEX =
    "CREATE INDEX " + TimeIntervalEntry.TABLE_NAME + "_" + TimeIntervalEntry.COLUMN_NAME_COMMENT + "_index ON " +
      TimeIntervalEntry.TABLE_NAME + "(" + TimeIntervalEntry.COLUMN_NAME_COMMENT + ")";
  
  public DbHelper(final Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  
  @Override
  public void onCreate(final SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_TIME_INTERVALS);
    db.execSQL(SQL_CREATE_TIME_INTERVALS_START_INDEX);
    db.execSQL(SQL_CREATE_TIME_INTERVALS_COMMENT_INDEX);
  }
  
  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // Only a version-1 database is migrated. The comment column must be added before its index is
    // created.
    if (oldVersion == 1) {
      db.execSQL(SQL_DROP_TIME_INTERVALS_INDEX);
      db.execSQL(SQL_CREATE_TIME_INTERVALS_START_INDEX);
      db.execSQL(SQL_ADD_TIME_INTERVALS_COMMENT);
      db.execSQL(SQL_CREATE_TIME_INTERVALS_COMMENT_INDEX);
    }
  }
  
  @Override
  public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // The SQLiteOpenHelper default throws on a downgrade, so opening a database newer than
    // DATABASE_VERSION fails.
    super.onDowngrade(db, oldVersion, newVersion);
  }
  
}
