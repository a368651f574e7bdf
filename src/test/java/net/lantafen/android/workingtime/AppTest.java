/*
 * Base for the app's Robolectric tests. start() builds an activity through setup() and then drains
 * the queued DataService work with DataServiceHost.run(), so a screen has loaded its data before
 * the test looks at it. Helpers insert and read rows of the time_intervals table directly through
 * DbHelper, render a RecyclerView's rows by binding fresh view holders, and drive dialogs, time
 * pickers and snackbars by idling the main looper. Every started controller is recorded, and after
 * the test each one not yet destroyed is destroyed, newest first.
 */
package net.lantafen.android.workingtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import net.lantafen.android.workingtime.content.DbHelper;
import net.lantafen.android.workingtime.services.DataServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts screens as the app starts them, runs DataService's work in place of the host, and reads
 * what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;
    /**
     * Every controller created by start(), in start order; close() and tearDownHost look
     * activities up here.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpHost() {
        context = RuntimeEnvironment.getApplication();
        // Clears work left on the host by an earlier test, and the 24-hour setting lets tests
        // expect times such as 17:00.
        DataServiceHost.clear();
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    @After
    public void tearDownHost() {
        // Destroys the newest activity first; activities that close() has already destroyed are
        // skipped.
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        // setup() brings the activity to resumed and visible, and the service work it requested on
        // the way is run before it is returned.
        DataServiceHost.run();
        return controller.get();
    }

    /**
     * Leaves the activity as the back button does, and runs the work that this starts.
     */
    protected void close(Activity activity) {
        activity.finish();
        // The matching controller goes through pause, stop and destroy so the lifecycle hooks run,
        // and any service work they queue is run afterwards.
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
        DataServiceHost.run();
    }

    /**
     * Starts the activity that the given one started last, with its intent.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity activity) throws ClassNotFoundException {
        // The intent Robolectric recorded when this activity last started another; its component
        // names the class to build. If nothing was started, the intent is null and this throws a
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time's seconds and milliseconds, and the month argument is
        // 1-based, so a month of 3 becomes Calendar's 2, March, in the default time zone.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    protected long insert(long start, Long stop, String comment) {
        ContentValues values = new ContentValues();
        values.put("start", start);
        // A null stop is stored as SQL NULL, which the tests use for an interval still running.
        values.put("stop", stop);
        values.put("comment", comment);
        // The helper is closed after the insert; the result is the new row id, or -1 if
        // SQLiteDatabase.insert fails.
        try (DbHelper dbHelper = new DbHelper(context)) {
            return dbHelper.getWritableDatabase().insert("time_intervals", null, values);
        }
    }

    /**
     * The stored intervals as "start stop comment", oldest first.
     */
    protected List<String> stored() {
        List<String> rows = new ArrayList<>();
        try (DbHelper dbHelper = new DbHelper(context);
             android.database.Cursor cursor = dbHelper.getReadableDatabase().query("time_intervals", new String[]{"start", "stop", "comment"}, null, null, null, null, "start")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0) + " " + (cursor.isNull(1) ? "-" : cursor.getLong(1)) + " " + cursor.getString(2));
            }
        }
        return rows;
    }

    /**
     * Each row of the list as its non-empty texts joined by "|", bound as the list binds them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static List<String> rows(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every position gets a fresh holder of its view type, bound as the adapter would bind
            // it, so rows past the visible area are read without scrolling.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Only TextViews with text count, so a row holding 8:00 - 12:00 and 4:00 with no
            // comment reads "8:00 - 12:00|4:00".
            rows.add(String.join("|", texts(holder.itemView)));
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static void click(RecyclerView recyclerView, int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The holder is bound off-screen, so the click reaches whatever listener the adapter sets
        // on the item view, even for a position that isn't laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    /**
     * The dialog that the fragment under the tag shows.
     */
    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idling lets the pending fragment transaction run so the dialog fragment exists; a
        // missing tag leads to a NullPointerException.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Presses the dialog's positive button; its listener runs from the main looper.
     */
    protected static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks a time in the dialog that the button opens.
     */
    protected static void pickTime(FragmentActivity activity, int button, String tag, int hour, int minute) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = dialog(activity, tag);
        // The first TimePicker found depth-first among the dialog's views.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        confirm(dialog);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, in child order; the first match wins, and null comes back when nothing
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Empty TextViews add nothing, and texts are gathered in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The text of the Snackbar shown in the activity, or null.
     */
    protected static String snackbar(Activity activity) {
        // a new Snackbar replaces the one shown after its exit animation
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The lookup uses the Material library's id, so the shown Snackbar's text is found
        // anywhere in the activity's views.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }
}
