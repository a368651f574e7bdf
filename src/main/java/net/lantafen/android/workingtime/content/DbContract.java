/*
 * Names the SQLite table and columns for stored time intervals, while BaseColumns supplies the _ID
 * column used as primary key.
 */
package net.lantafen.android.workingtime.content;

import android.provider.BaseColumns;

public final class DbContract {
  
  public static abstract class TimeIntervalEntry implements BaseColumns {
    public static final String TABLE_NAME = "time_intervals";
    public static final String COLUMN_NAME_START = "start";
    public static final String COLUMN_NAME_STOP = "stop";
    public static final String COLUMN_NAME_COMMENT = "comment";
  }
}
