/*
 * Runs the app's database and backup work off the main thread as queued jobs. Static start methods
 * pack an action, a ResultReceiver and any arguments into an Intent and enqueue it, and
 * onHandleWork dispatches each Intent by action to a handler. Handlers read or write the
 * time_intervals table through a DbHelper that lives from onCreate to onDestroy, and reply through
 * the receiver with a RESULT_CODE_* and a Bundle keyed by RESULT_DATA_*. Each completed save,
 * delete or restore then broadcasts UPDATE_CODE_DAYS and refreshes the widgets. The two widget
 * actions need no receiver, and the widget button starts or stops the running interval by reusing
 * the save path.
 */
package net.lantafen.android.workingtime.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.SafeJobIntentService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lantafen.android.fragments.ResultReceiverFragment;
import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Day;
import net.lantafen.android.workingtime.content.DbHelper;
import net.lantafen.android.workingtime.content.TimeInterval;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.widgets.WorkingTimeWidget;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data service handling database queries and backuping time intervals to the external storage in
 * the background.
 */
public class DataService extends SafeJobIntentService {
    /**
     * Action names that onHandleWork compares against; each static starter sets exactly one of
     * them on its Intent.
     */
    private static final String ACTION_GET_DAYS = "net.lantafen.android.workingtime.services.action.GET_DAYS";
    private static final String ACTION_GET_DAY = "net.lantafen.android.workingtime.services.action.GET_DAY";
    private static final String ACTION_GET_COMMENTS = "net.lantafen.android.workingtime.services.action.GET_COMMENTS";
    private static final String ACTION_SAVE = "net.lantafen.android.workingtime.services.action.SAVE";
    private static final String ACTION_DELETE = "net.lantafen.android.workingtime.services.action.DELETE";
    private static final String ACTION_GET_BACKUP = "net.lantafen.android.workingtime.services.action.GET_BACKUP";
    private static final String ACTION_BACKUP = "net.lantafen.android.workingtime.services.action.BACKUP";
    private static final String ACTION_RESTORE = "net.lantafen.android.workingtime.services.action.RESTORE";
    private static final String ACTION_UPDATE_WIDGETS = "net.lantafen.android.workingtime.services.action.UPDATE_WIDGETS";
    private static final String ACTION_WIDGET_BUTTON = "net.lantafen.android.workingtime.services.action.WIDGET_BUTTON";

    /**
     * Intent extra keys. Only the two GET_DAYS starters differ in their extras, and onHandleWork
     * tells them apart by whether EXTRA_LAST_SEEN_TIME is present.
     */
    private static final String EXTRA_RESULT_RECEIVER = "net.lantafen.android.workingtime.services.extra.RESULT_RECEIVER";
    private static final String EXTRA_START_DAY = "net.lantafen.android.workingtime.services.extra.START_DAY";
    private static final String EXTRA_END_DAY = "net.lantafen.android.workingtime.services.extra.END_DAY";
    private static final String EXTRA_LAST_SEEN_TIME = "net.lantafen.android.workingtime.services.extra.LAST_SEEN_TIME";
    private static final String EXTRA_DAY = "net.lantafen.android.workingtime.services.extra.DAY";
    private static final String EXTRA_TIME_INTERVAL = "net.lantafen.android.workingtime.services.extra.TIME_INTERVAL";

    /**
     * Codes passed to ResultReceiver.send. RESULT_CODE_ERROR always carries a RESULT_DATA_MESSAGE
     * string, because sendError is the only place that sends it.
     */
    public static final int RESULT_CODE_ERROR = 0;
    public static final int RESULT_CODE_DAYS = 1;
    public static final int RESULT_CODE_DAY = 2;
    public static final int RESULT_CODE_COMMENTS = 3;
    public static final int RESULT_CODE_SAVE = 4;
    public static final int RESULT_CODE_DELETE = 5;
    public static final int RESULT_CODE_BACKUP = 6;
    public static final int RESULT_CODE_BACKUP_CREATED = 7;
    public static final int RESULT_CODE_RESTORE = 8;

    /**
     * Code broadcast through ResultReceiverFragment.sendUpdate after every successful write, so
     * listeners other than the caller can reload their days.
     */
    public static final int UPDATE_CODE_DAYS = 0;

    /**
     * Bundle keys for result data. DIRECTORY, TIME and DIRECTORY_AVAILABLE are filled both by
     * GET_BACKUP and by a completed BACKUP, so one receiver can handle both codes.
     */
    public static final String RESULT_DATA_MESSAGE = "net.lantafen.android.workingtime.services.result.MESSAGE";
    public static final String RESULT_DATA_DAYS = "net.lantafen.android.workingtime.services.result.DAYS";
    public static final String RESULT_DATA_DAY = "net.lantafen.android.workingtime.services.result.DAY";
    public static final String RESULT_DATA_COMMENTS = "net.lantafen.android.workingtime.services.result.COMMENTS";
    public static final String RESULT_DATA_STARTED_TIME_INTERVAL = "net.lantafen.android.workingtime.services.result.STARTED_TIME_INTERVAL";
    public static final String RESULT_DATA_LAST_TIME = "net.lantafen.android.workingtime.services.result.LAST_TIME";
    public static final String RESULT_DATA_DIRECTORY = "net.lantafen.android.workingtime.services.result.DIRECTORY";
    public static final String RESULT_DATA_TIME = "net.lantafen.android.workingtime.services.result.TIME";
    public static final String RESULT_DATA_DIRECTORY_AVAILABLE = "net.lantafen.android.workingtime.services.result.DIRECTORY_AVAILABLE";

    /**
     * Sentinel for an absent time in extras and results. A real timestamp of -1 ms cannot be told
     * apart from it.
     */
    public static final long NO_TIME = -1;

    private static final String TAG = "DataService";

    // Job-ID must be unique across your whole app.
    static final int JOB_ID = 1000;

    /// Minimum number of newly fetched working days.
    private static final int MIN_DAYS = 20;

    /// Maximum number of months between two newly fetched working days.
    private static final int MONTHS_IN_PAGE = 2;

    /// The maximum number of hours between start and stop time of one interval.
    private static final int MAX_INTERVAL = 24;

    /**
     * An aggregate query without GROUP BY yields exactly one row even on an empty table, where
     * min(start) is NULL and reads back as 0.
     */
    private static final String[] TIME_INTERVAL_LAST_TIME_COLUMNS = {
            "min(start)"
    };
    /**
     * Column set that getTimeInterval expects; every cursor passed to it is queried with these
     * columns.
     */
    private static final String[] TIME_INTERVAL_COLUMNS = {
            BaseColumns._ID, "start", "stop", "comment"
    };
    private static final String TIME_INTERVAL_ASC_SORT_ORDER = "start ASC";
    private static final String TIME_INTERVAL_DESC_SORT_ORDER = "start DESC";
    private static final String[] TIME_INTERVAL_COMMENT_COLUMNS = {
            "comment"
    };
    /**
     * Kept as a String because SQLiteDatabase.query takes its LIMIT clause as text.
     */
    private static final String TIME_INTERVAL_COMMENT_LIMIT = "500";

    /**
     * File name used inside getExternalFilesDir(null) by the backup, restore and get-backup
     * handlers.
     */
    public static final String BACKUP_FILE = "WorkingTimeBackup.json";

    /**
     * Created in onCreate and closed in onDestroy, so it is non-null whenever onHandleWork runs.
     */
    private DbHelper dbHelper;

    /**
     * The system instantiates services through a public no-argument constructor.
     */
    public DataService() {
    }

    /**
     * Requests the next older page of days. Pass NO_TIME for the first page, then the earliest
     * time already shown to continue.
     */
    public static void startActionGetDays(Context context, ResultReceiver resultReceiver, long lastSeenTime) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_GET_DAYS);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtra(EXTRA_LAST_SEEN_TIME, lastSeenTime);
        // Every starter enqueues with the same JOB_ID, so queued work items are handled one after
        // another in onHandleWork rather than in parallel.
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    /**
     * Requests all days from the day of startDay through the day of endDay, inclusive, without
     * paging.
     */
    public static void startActionGetDays(Context context, ResultReceiver resultReceiver, long startDay, long endDay) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_GET_DAYS);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtra(EXTRA_START_DAY, startDay);
        intent.putExtra(EXTRA_END_DAY, endDay);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    /**
     * The reply may hold a null RESULT_DATA_DAY when no interval starts on that day.
     */
    public static void startActionGetDay(Context context, ResultReceiver resultReceiver, long day) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_GET_DAY);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtra(EXTRA_DAY, day);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    public static void startActionGetComments(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_GET_COMMENTS);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    /**
     * A TimeInterval that reports isNew() is inserted; otherwise the row with its id is updated
     * and a stop time is required.
     */
    public static void startActionSave(Context context, ResultReceiver resultReceiver, TimeInterval timeInterval) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_SAVE);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtra(EXTRA_TIME_INTERVAL, timeInterval);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    /**
     * Only the interval's id is used to choose the row to delete.
     */
    public static void startActionDelete(Context context, ResultReceiver resultReceiver, TimeInterval timeInterval) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_DELETE);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtra(EXTRA_TIME_INTERVAL, timeInterval);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    /**
     * Reports where the backup would live and when it was last written, without writing anything.
     */
    public static void startActionGetBackup(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_GET_BACKUP);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    public static void startActionBackup(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_BACKUP);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    public static void startActionRestore(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_RESTORE);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    /**
     * Needs no receiver; widgets are redrawn from the current database state.
     */
    public static void startUpdateWidgets(Context context) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_UPDATE_WIDGETS);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    /**
     * Toggles the running interval: starts one if none is open, otherwise stops the open one.
     */
    public static void startActionWidgetButton(Context context) {
        Intent intent = new Intent(context, DataService.class);
        intent.setAction(ACTION_WIDGET_BUTTON);
        enqueueWork(context, DataService.class, JOB_ID, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dbHelper = new DbHelper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing here releases the connections opened by getReadableDatabase and
        // getWritableDatabase in the handlers.
        dbHelper.close();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Kept outside the try so the catch can still report to the receiver once it has been read
        // from the Intent.
        ResultReceiver resultReceiver = null;
        try {
            final String action = intent.getAction();
            // Widget actions are handled before the receiver check because their Intents carry no
            // receiver.
            if (ACTION_UPDATE_WIDGETS.equals(action)) {
                handleUpdateWidgets();
            } else if (ACTION_WIDGET_BUTTON.equals(action)) {
                handleWidgetButton();
            } else {
                resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                // Without a receiver no error can be reported, so this throw ends the job silently
                // in the catch below.
                if (resultReceiver == null) {
                    throw new IllegalArgumentException("Result receiver cannot be null");
                }

                if (ACTION_GET_DAYS.equals(action)) {
                    // The one-argument starter always puts EXTRA_LAST_SEEN_TIME, so its presence
                    // selects paging over a fixed range.
                    if (intent.hasExtra(EXTRA_LAST_SEEN_TIME)) {
                        handleActionGetDays(resultReceiver, intent.getLongExtra(EXTRA_LAST_SEEN_TIME, NO_TIME));
                    } else {
                        handleActionGetDays(resultReceiver, intent.getLongExtra(EXTRA_START_DAY, NO_TIME), intent.getLongExtra(EXTRA_END_DAY, NO_TIME));
                    }
                } else if (ACTION_GET_DAY.equals(action)) {
                    handleActionGetDay(resultReceiver, intent.getLongExtra(EXTRA_DAY, NO_TIME));
                } else if (ACTION_GET_COMMENTS.equals(action)) {
                    handleActionGetComments(resultReceiver);
                } else if (ACTION_SAVE.equals(action)) {
                    final TimeInterval timeInterval = intent.getParcelableExtra(EXTRA_TIME_INTERVAL);
                    if (timeInterval == null) {
                        throw new IllegalArgumentException("Time interval cannot be null");
                    }
                    handleActionSave(resultReceiver, timeInterval);
                } else if (ACTION_DELETE.equals(action)) {
                    final TimeInterval timeInterval = intent.getParcelableExtra(EXTRA_TIME_INTERVAL);
                    if (timeInterval == null) {
                        throw new IllegalArgumentException("Time interval cannot be null");
                    }
                    handleActionDelete(resultReceiver, timeInterval);
                } else if (ACTION_GET_BACKUP.equals(action)) {
                    handleActionGetBackup(resultReceiver);
                } else if (ACTION_BACKUP.equals(action)) {
                    handleActionBackup(resultReceiver);
                } else if (ACTION_RESTORE.equals(action)) {
                    // An unrecognised action with a receiver falls through here and sends no
                    // reply.
                    handleActionRestore(resultReceiver);
                }
            }
        } catch (Exception e) {
            // Any exception from a handler, including the IllegalArgumentExceptions above, becomes
            // one generic error message; widget actions have no receiver and fail silently.
            if (resultReceiver != null) {
                sendError(resultReceiver, getString(R.string.unexpected_error));
            }
        }
    }

    /**
     * Collect newly fetched working days and send them to the receiver.
     * <p>
     * At least {@link #MIN_DAYS} working days or days in the {@link #MONTHS_IN_PAGE} months
     * between each page should be fetched. The last seen time can be used to fetch older data.
     *
     * @param resultReceiver result receiver
     * @param lastSeenTime   the lowest fetched time
     * @see #startActionGetDays(Context, ResultReceiver, long)
     */
    private void handleActionGetDays(@NonNull ResultReceiver resultReceiver, long lastSeenTime) {
        // Days are collected newest first, while the intervals inside each day end up in ascending
        // order.
        final List<Day> days = new ArrayList<>();

        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Only min(start) is read first, to know the earliest stored start and so when paging can
        // stop.
        Cursor cursor = database.query("time_intervals", TIME_INTERVAL_LAST_TIME_COLUMNS, null, null, null, null, null);
        TimeInterval startedTimeInterval = null;
        // Earliest start time in the database.
        long lastTime = NO_TIME;
        // Always true for this aggregate query, so the running interval and lastTime are read on
        // every call.
        if (cursor.moveToFirst()) {
            // The current started time interval.
            startedTimeInterval = getStartedTimeInterval(database);

            lastTime = cursor.getLong(0);
            // An empty table gives NULL, which getLong returns as 0, so 0 is mapped to NO_TIME.
            if (lastTime == 0) {
                lastTime = NO_TIME;
            }

            final Calendar calendar = Tools.getCalendarInstance();

            // With NO_TIME as input the loop runs at least once; afterwards it repeats while fewer
            // than MIN_DAYS days are collected and the page start is still later than the earliest
            // stored start. An empty table therefore gives exactly one pass.
            while (days.size() < MIN_DAYS &&
                    (lastSeenTime == NO_TIME ||
                     (lastSeenTime > lastTime && lastTime != NO_TIME))) {
                // There are older intervals or last time is unknown.

                if (lastSeenTime != NO_TIME) {
                    // Set the start time of fetched data.
                    calendar.setTimeInMillis(lastSeenTime);
                }

                // Set month back in time. Set day of week to first day of week (e.g. Monday).
                Tools.clearTimeFields(calendar);
                // Example: a lastSeenTime in mid-May is cleared to midnight, moved back to
                // mid-March, then set to the first day of that week, and intervals from there up
                // to lastSeenTime form the page.
                calendar.add(Calendar.MONTH, -MONTHS_IN_PAGE);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

                String startClause = "start >= ?";
                String[] startParameters;
                // On the first pass there is no upper bound, so everything from the page start
                // onwards is loaded, including future or running intervals.
                if (lastSeenTime != NO_TIME) {
                    // Choose only intervals older than the last seen time.
                    startClause += " AND start < ?";
                    startParameters = new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(lastSeenTime)};
                } else {
                    startParameters = new String[]{String.valueOf(calendar.getTimeInMillis())};
                }

                // Closes the previous cursor (the min(start) cursor on the first pass) before the
                // variable is reassigned; the last cursor is closed after the loop.
                cursor.close();
                // Load time intervals between calculated start time and lowest seen time.
                // Sort time intervals in descending order by start time.
                cursor = database.query("time_intervals", TIME_INTERVAL_COLUMNS, startClause, startParameters, null, null, TIME_INTERVAL_DESC_SORT_ORDER);

                Day day = null;
                while (cursor.moveToNext()) {
                    final TimeInterval timeInterval = getTimeInterval(cursor);
                    // Rows arrive newest first, so a change of calendar day starts a new Day, and
                    // consecutive rows of one day share it.
                    if (day == null || !day.isSameDay(timeInterval.getStart())) {
                        if (day != null) {
                            // Reverse intervals in previous day to ascending order.
                            Collections.reverse(day.getTimeIntervals());
                        }
                        // Create a new working day to be added to the list of days.
                        day = new Day(timeInterval.getStart());
                        days.add(day);
                    }
                    day.getTimeIntervals().add(timeInterval);
                    // The last row has no following day to trigger the reversal above, so the
                    // final day is reversed here.
                    if (cursor.isLast()) {
                        // Reverse intervals to ascending order.
                        Collections.reverse(day.getTimeIntervals());
                    }
                }

                // Fetch earlier time interval on the next run.
                lastSeenTime = calendar.getTimeInMillis();
            }
        }
        cursor.close();

        // Send fetched data to the result receiver.
        final Bundle resultData = new Bundle();
        // The cast holds because days is an ArrayList and Day is Parcelable.
        resultData.putParcelableArrayList(RESULT_DATA_DAYS, (ArrayList<? extends Parcelable>) days);
        if (startedTimeInterval != null) {
            resultData.putParcelable(RESULT_DATA_STARTED_TIME_INTERVAL, startedTimeInterval);
        }
        // The caller can compare this earliest start with its own last seen time to know whether
        // older pages remain.
        resultData.putLong(RESULT_DATA_LAST_TIME, lastTime);
        resultReceiver.send(RESULT_CODE_DAYS, resultData);
    }

    /**
     * Collect days between given times.
     *
     * @param resultReceiver result receiver
     * @param startTime      the lowest fetched time
     * @param endTime        the highest fetched time
     * @see #startActionGetDays(Context, ResultReceiver, long, long)
     */
    private void handleActionGetDays(@NonNull ResultReceiver resultReceiver, long startTime, long endTime) {
        final List<Day> days = new ArrayList<>();

        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Example: a startTime on 3 Jan and an endTime on 5 Jan give the half-open range from 3
        // Jan 00:00 to 6 Jan 00:00, so all of 5 Jan is included.
        Calendar calendar = Tools.getCalendarInstance(startTime);

        // Set start time to beginning of the start day.
        Tools.clearTimeFields(calendar);
        startTime = calendar.getTimeInMillis();
        calendar.setTimeInMillis(endTime);
        Tools.clearTimeFields(calendar);
        // Add an extra day to get time intervals timed between start time and the beginning of the
        // day after end time.
        calendar.add(Calendar.DATE, 1);
        endTime = calendar.getTimeInMillis();

        final String[] selectionArgs = {String.valueOf(startTime), String.valueOf(endTime)};

        // Rows are sorted ascending here, so unlike the paging overload no reversal is needed and
        // days come out oldest first.
        final Cursor cursor = database.query("time_intervals", TIME_INTERVAL_COLUMNS, "start >= ? AND start < ?", selectionArgs, null, null, TIME_INTERVAL_ASC_SORT_ORDER);

        Day day = null;
        while (cursor.moveToNext()) {
            final TimeInterval timeInterval = getTimeInterval(cursor);
            if (day == null || !day.isSameDay(timeInterval.getStart())) {
                // Create a new working day to be added to the list of days.
                day = new Day(timeInterval.getStart());
                days.add(day);
            }
            day.getTimeIntervals().add(timeInterval);
        }

        cursor.close();

        // Send fetched data to the result receiver.
        final Bundle resultData = new Bundle();
        resultData.putParcelableArrayList(RESULT_DATA_DAYS, (ArrayList<? extends Parcelable>) days);
        resultReceiver.send(RESULT_CODE_DAYS, resultData);
    }

    private void handleActionGetDay(ResultReceiver resultReceiver, long time) {
        // Get day of the time.
        final Day day = getDay(time);

        final Bundle resultData = new Bundle();
        // A null day is put as-is, and the receiver must treat an absent day as a day without
        // intervals.
        resultData.putParcelable(RESULT_DATA_DAY, day);
        resultReceiver.send(RESULT_CODE_DAY, resultData);
    }

    private void handleActionGetComments(@NonNull ResultReceiver resultReceiver) {
        // Load distinct comments from the latest time intervals, limited in count.
        final ArrayList<String> comments = new ArrayList<>();
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The first argument requests DISTINCT, so repeated comments appear once, most recent
        // first, with at most 500 results; the NULL filter keeps intervals without comments out.
        final Cursor cursor = database.query(true, "time_intervals", TIME_INTERVAL_COMMENT_COLUMNS, "comment IS NOT NULL", null, null, null, TIME_INTERVAL_DESC_SORT_ORDER, TIME_INTERVAL_COMMENT_LIMIT);
        while (cursor.moveToNext()) {
            comments.add(cursor.getString(0));
        }
        cursor.close();

        final Bundle resultData = new Bundle();
        resultData.putStringArrayList(RESULT_DATA_COMMENTS, comments);
        resultReceiver.send(RESULT_CODE_COMMENTS, resultData);
    }

    /**
     * Save given time interval.
     *
     * @param resultReceiver result receiver
     * @param timeInterval   time interval to be saved.
     * @see #startActionSave(Context, ResultReceiver, TimeInterval)
     */
    private void handleActionSave(ResultReceiver resultReceiver, TimeInterval timeInterval) {
        // The writable database is opened before validation, so even a rejected save opens a
        // connection.
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // Start is required for both insert and update, and it is checked before anything is
        // written.
        if (timeInterval.getStart() == null) {
            throw new IllegalArgumentException("Start time cannot be null");
        }
        values.put("start", timeInterval.getStart().getTime());
        if (timeInterval.getStop() != null) {
            // Equal start and stop pass, so a zero-length interval can be saved.
            if (timeInterval.getStart().after(timeInterval.getStop())) {
                sendError(resultReceiver, getString(R.string.stop_before_start_error));
                return;
            }
            // The limit is 24 hours, or 86,400,000 ms. Exactly 24 hours passes and one millisecond
            // more is rejected, as measured by getInterval().
            if (timeInterval.getInterval() > TimeUnit.HOURS.toMillis(MAX_INTERVAL)) {
                sendError(resultReceiver, getString(R.string.too_long_time_interval_error, MAX_INTERVAL));
                return;
            }
            values.put("stop", timeInterval.getStop().getTime());
        }
        // A null comment is stored as SQL NULL, which keeps the interval out of the comment
        // suggestions.
        values.put("comment", timeInterval.getComment() != null ? timeInterval.getComment().toString() : null);
        // New intervals may omit stop, which stores a running interval that getStartedTimeInterval
        // will later find.
        if (timeInterval.isNew()) {
            database.insert("time_intervals", null, values);
        } else {
            // This throw reaches onHandleWork's catch, which sends the generic error instead of
            // the validation messages used above.
            if (timeInterval.getStop() == null) {
                throw new IllegalArgumentException("Stop time cannot be null when updating time interval");
            }
            database.update("time_intervals", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(timeInterval.getId())});
        }
        // The widget button path passes a null receiver, so both the reply here and sendError must
        // tolerate null.
        if (resultReceiver != null) {
            resultReceiver.send(DataService.RESULT_CODE_SAVE, null);
        }

        // Listeners are notified only after the write succeeded, and before the widgets are
        // redrawn.
        ResultReceiverFragment.sendUpdate(this, UPDATE_CODE_DAYS);

        // Update the time intervals shown in widgets.
        updateWidgets(database);
    }

    private void handleActionDelete(ResultReceiver resultReceiver, TimeInterval timeInterval) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The row is matched by id only; the reply below is sent whatever number of rows was
        // removed.
        database.delete("time_intervals", BaseColumns._ID + " = ?", new String[]{String.valueOf(timeInterval.getId())});
        resultReceiver.send(DataService.RESULT_CODE_DELETE, null);

        ResultReceiverFragment.sendUpdate(this, UPDATE_CODE_DAYS);

        // Update the time intervals shown in widgets.
        updateWidgets(database);
    }

    @SuppressWarnings("ConstantConditions")
    private void handleActionGetBackup(ResultReceiver resultReceiver) {
        final Bundle resultData = new Bundle();
        File backupFile = null;
        // getExternalFilesDir can return null when external storage is unavailable, which is
        // reported through DIRECTORY_AVAILABLE.
        File directory = getApplicationContext().getExternalFilesDir(null);
        if (directory != null) {
            backupFile = new File(directory, BACKUP_FILE);
            resultData.putString(RESULT_DATA_DIRECTORY, directory.getPath());
        }
        // A missing or unreadable file gives NO_TIME, which the receiver can show as "no backup
        // yet".
        resultData.putLong(RESULT_DATA_TIME, backupFile != null && backupFile.canRead() ? backupFile.lastModified() : NO_TIME);
        resultData.putBoolean(RESULT_DATA_DIRECTORY_AVAILABLE, directory != null);
        resultReceiver.send(RESULT_CODE_BACKUP, resultData);
    }

    @SuppressWarnings("ConstantConditions")
    private void handleActionBackup(ResultReceiver resultReceiver) {
        try {
            File directory = getApplicationContext().getExternalFilesDir(null);
            if (directory == null) {
                throw new IOException("External directory is not available.");
            }
            // mkdirs is attempted only when the directory does not exist, and a failed creation is
            // reported as a backup error.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create backup directory.");
            }

            final File backupFile = new File(directory, BACKUP_FILE);

            final SQLiteDatabase database = dbHelper.getReadableDatabase();
            // Rows are written newest first. The order is not needed for restore, which inserts
            // every row with its own id.
            final Cursor cursor = database.query("time_intervals", TIME_INTERVAL_COLUMNS, null, null, null, null, TIME_INTERVAL_DESC_SORT_ORDER);

            final JSONArray timeIntervalsArray = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject timeIntervalObject = new JSONObject();
                // Each JSON object always has _id, which restore requires; start, stop and comment
                // are left out when NULL, and restore leaves such columns NULL again.
                timeIntervalObject.put(BaseColumns._ID, cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
                int columnIndex = cursor.getColumnIndexOrThrow("start");
                if (!cursor.isNull(columnIndex)) {
                    timeIntervalObject.put("start", cursor.getLong(columnIndex));
                }
                columnIndex = cursor.getColumnIndexOrThrow("stop");
                if (!cursor.isNull(columnIndex)) {
                    timeIntervalObject.put("stop", cursor.getLong(columnIndex));
                }
                columnIndex = cursor.getColumnIndexOrThrow("comment");
                if (!cursor.isNull(columnIndex)) {
                    timeIntervalObject.put("comment", cursor.getString(columnIndex));
                }
                timeIntervalsArray.put(timeIntervalObject);
            }
            cursor.close();

            // FileOutputStream truncates an existing file, so each backup replaces the previous
            // one rather than appending.
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile), "UTF-8"));
            try {
                writer.write(timeIntervalsArray.toString());
            } finally {
                writer.close();
            }

            final Bundle resultData = new Bundle();
            resultData.putString(RESULT_DATA_DIRECTORY, directory.getPath());
            // Read after the writer is closed, so the time reflects the file just written.
            resultData.putLong(RESULT_DATA_TIME, backupFile.lastModified());
            resultData.putBoolean(RESULT_DATA_DIRECTORY_AVAILABLE, true);
            resultReceiver.send(RESULT_CODE_BACKUP_CREATED, resultData);

        } catch (Exception e) {
            // Any failure, whether from storage, JSON or the database, ends in this one backup
            // error message.
            sendError(resultReceiver, getString(R.string.cannot_write_backup));
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleActionRestore(ResultReceiver resultReceiver) {
        try {
            File directory = getApplicationContext().getExternalFilesDir(null);
            if (directory == null) {
                throw new IOException("External directory is not available.");
            }

            final File backupFile = new File(directory, BACKUP_FILE);
            // canRead is false for a missing file too, so "no backup" and "unreadable backup" give
            // the same error.
            if (!backupFile.canRead()) {
                throw new IOException("Cannot read backup file.");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(backupFile), "UTF-8"));
            StringBuilder jsonString = new StringBuilder();
            String line;
            try {
                // Lines are joined without separators. The backup is written as one JSON text, and
                // org.json escapes newlines inside strings, so nothing is lost.
                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }
            } finally {
                reader.close();
            }

            // The file is parsed fully before the database is touched, so malformed JSON fails
            // without deleting anything.
            final JSONArray timeIntervalsArray = new JSONArray(jsonString.toString());

            final SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Delete current intervals and insert the backup in one transaction, so a failure
            // partway leaves the current intervals untouched.
            database.beginTransaction();
            try {
                database.delete("time_intervals", null, null);

                for (int i = 0; i < timeIntervalsArray.length(); i++) {
                    JSONObject timeInterval = timeIntervalsArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    // The original ids are kept, so ids held by callers from before the backup
                    // keep matching their rows; an object without _id makes getLong throw and
                    // rolls everything back.
                    values.put(BaseColumns._ID, timeInterval.getLong(BaseColumns._ID));
                    if (timeInterval.has("start")) {
                        values.put("start", timeInterval.getLong("start"));
                    }
                    if (timeInterval.has("stop")) {
                        values.put("stop", timeInterval.getLong("stop"));
                    }
                    if (timeInterval.has("comment")) {
                        values.put("comment", timeInterval.getString("comment"));
                    }
                    // insertOrThrow turns a failed insert, such as a duplicate id, into an
                    // exception that triggers the rollback.
                    database.insertOrThrow("time_intervals", null, values);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // VACUUM cannot run inside a transaction, so it gives the freed pages back after the
            // refill.
            database.execSQL("VACUUM");

            // Sent only after the transaction committed and VACUUM ran, so the receiver sees the
            // restored data on its next query.
            resultReceiver.send(RESULT_CODE_RESTORE, null);

            ResultReceiverFragment.sendUpdate(this, UPDATE_CODE_DAYS);

            // Update the time intervals shown in widgets.
            updateWidgets(database);

        } catch (Exception e) {
            // A failure after the delete above is also reported here, and the transaction rolls
            // it back, so the earlier intervals are kept.
            sendError(resultReceiver, getString(R.string.cannot_restore_backup));
        }
    }

    private void handleUpdateWidgets() {
        // The started interval and its day are loaded from the same database the handlers use.
        updateWidgets(dbHelper.getReadableDatabase());
    }

    private void handleWidgetButton() {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Only an interval with a NULL stop counts as started; the latest one by start is used.
        TimeInterval timeInterval = getStartedTimeInterval(database);
        Date now = Tools.getCalendarInstance().getTime();
        // Example: with no open interval, pressing inserts a row with start set and stop NULL;
        // pressing again finds that row and saves it with stop set, which takes the update path.
        if (timeInterval == null) {
            // Start new time interval.
            // Only start time will be included because stop time is null.
            timeInterval = new TimeInterval();
            timeInterval.setStart(now);
        } else {
            // Stop existing time interval.
            timeInterval.setStop(now);
        }

        // With a null receiver, a rejected save, such as a stop more than 24 hours after start,
        // sends nothing and leaves the interval open.
        handleActionSave(null, timeInterval);
    }

    /**
     * The null check lets the widget path share the save handler, which reports validation errors
     * through here.
     */
    private void sendError(@Nullable ResultReceiver resultReceiver, String errorMessage) {
        if (resultReceiver != null) {
            final Bundle resultData = new Bundle();
            resultData.putString(RESULT_DATA_MESSAGE, errorMessage);
            resultReceiver.send(RESULT_CODE_ERROR, resultData);
        }
    }

    /**
     * Create new time interval object based on the cursor values.
     * <p>
     * The cursor must contain same columns as {@link #TIME_INTERVAL_COLUMNS}.
     *
     * @param cursor the cursor to be used.
     * @return new time interval containing the values of the cursor.
     * @see #TIME_INTERVAL_COLUMNS
     */
    private TimeInterval getTimeInterval(@NonNull Cursor cursor) {
        // The id is always read; the other columns stay unset when NULL, so a running interval has
        // no stop.
        final TimeInterval timeInterval = new TimeInterval();
        timeInterval.setId(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        int columnIndex = cursor.getColumnIndexOrThrow("start");
        if (!cursor.isNull(columnIndex)) {
            timeInterval.setStart(new Date(cursor.getLong(columnIndex)));
        }
        columnIndex = cursor.getColumnIndexOrThrow("stop");
        if (!cursor.isNull(columnIndex)) {
            timeInterval.setStop(new Date(cursor.getLong(columnIndex)));
        }
        columnIndex = cursor.getColumnIndexOrThrow("comment");
        if (!cursor.isNull(columnIndex)) {
            timeInterval.setComment(cursor.getString(columnIndex));
        }
        return timeInterval;
    }

    /**
     * Get the current running time interval.
     *
     * @param database readable database.
     * @return the started time interval.
     */
    @Nullable
    private TimeInterval getStartedTimeInterval(@NonNull SQLiteDatabase database) {
        // The limit of one row with descending start picks the most recently started open interval
        // if several exist.
        Cursor cursor = database.query("time_intervals", TIME_INTERVAL_COLUMNS, "stop IS NULL", null, null, null, TIME_INTERVAL_DESC_SORT_ORDER, "1");
        TimeInterval timeInterval = null;
        if (cursor.moveToFirst()) {
            timeInterval = getTimeInterval(cursor);
        }
        cursor.close();
        return timeInterval;
    }

    /**
     * Get the day containing the given time with its time intervals.
     *
     * @param time time in the day.
     * @return the day in given time, or null if there are no time intervals in that day.
     */
    @Nullable
    private Day getDay(long time) {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Example: any time on 5 Jan selects intervals starting from 5 Jan 00:00 up to, but
        // excluding, 6 Jan 00:00.
        final Calendar calendar = Tools.getCalendarInstance(time);
        // Set start time to beginning of the day.
        Tools.clearTimeFields(calendar);
        long startTime = calendar.getTimeInMillis();
        // Add an extra day to get time intervals timed between start time and the beginning of the
        // next day.
        calendar.add(Calendar.DATE, 1);
        long endTime = calendar.getTimeInMillis();
        String[] selectionArgs = {String.valueOf(startTime), String.valueOf(endTime)};

        Cursor cursor = database.query("time_intervals", TIME_INTERVAL_COLUMNS, "start >= ? AND start < ?", selectionArgs, null, null, TIME_INTERVAL_ASC_SORT_ORDER);
        Day day = null;
        while (cursor.moveToNext()) {
            final TimeInterval timeInterval = getTimeInterval(cursor);
            // The Day is keyed on the earliest start, since rows are ascending; it stays null when
            // no row matches.
            if (day == null) {
                day = new Day(timeInterval.getStart());
            }
            // Only time intervals timed between start and end times will be returned (from
            // beginning of the given day to the beginning of the next day).
            day.getTimeIntervals().add(timeInterval);
        }
        cursor.close();

        return day;
    }

    private void updateWidgets(@NonNull SQLiteDatabase database) {
        TimeInterval timeInterval = getStartedTimeInterval(database);
        // The widget shows the day of the running interval's start, or the current day when
        // nothing is running, and the flag tells it whether an interval is running. An interval
        // started yesterday therefore keeps the widget on yesterday.
        WorkingTimeWidget.update(this, getDay(timeInterval != null && timeInterval.getStart() != null ? timeInterval.getStart().getTime() : System.currentTimeMillis()), timeInterval != null);
    }
}
