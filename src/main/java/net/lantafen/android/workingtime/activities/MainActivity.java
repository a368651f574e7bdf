/*
 * Shows the recorded working days as a scrolling list grouped by calendar week, with a header and
 * a time sum per week, and lets the user open a day, start or stop a time interval, print, or open
 * settings. A tagged DataFragment holds the row list, the paging cursor and the running interval,
 * requests pages of days from DataService through its result receiver, and turns each page into
 * DayItem rows. DayAdapter renders those rows by type from the same list object. The activity
 * reloads from the start in onStart when the fragment reports that an update is needed, and
 * whenever the fragment's onUpdate fires; scrolling near the end requests further pages.
 */
package net.lantafen.android.workingtime.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Day;
import net.lantafen.android.workingtime.content.TimeInterval;
import net.lantafen.android.workingtime.content.TimePresentation;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.fragments.BaseDataFragment;
import net.lantafen.android.workingtime.services.DataService;

public class MainActivity extends AppCompatActivity {

    /**
     * Looked up by tag in onCreate, so an activity recreated by the fragment manager reuses the
     * existing fragment instead of adding a second one.
     */
    private DataFragment dataFragment;

    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Kept in a field so onPause removes exactly the instance that onResume added.
     */
    private RecyclerView.OnScrollListener onScrollListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        FragmentManager fm = getSupportFragmentManager();
        dataFragment = (DataFragment) fm.findFragmentByTag("ResultReceiverFragment");

        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, "ResultReceiverFragment").commit();
        }

        recyclerView = findViewById(R.id.recycler_view);
        // Rows are added and removed through the adapter only, so the RecyclerView's own size does
        // not depend on its content.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 8 rows visible, the first visible at position 20 and 35 rows in
                // total, 28 >= 25 triggers a load; loadDays ignores the call while a request is
                // still running.
                int visibleItems = layoutManager.getChildCount();
                int totalItems = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Load more days when the end of the list comes near
                if (visibleItems + firstVisibleItem >= totalItems - 10) {
                    loadDays(false);
                }
            }
        };

        fab = findViewById(R.id.fab);
        // startedTimeInterval is null when nothing is running, so the same button opens
        // TimeIntervalActivity either to start a new interval or to stop the running one.
        fab.setOnClickListener(v -> startTimeIntervalActivity(dataFragment.startedTimeInterval));
        // Sets the icon from whatever interval the fragment already holds; it is refreshed again
        // when a days result arrives.
        updateFab();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            Tools.setElevation(this, actionBar);
        }

        // The adapter receives the fragment's own dayItems list, not a copy, so changes the
        // fragment makes become visible after notifyDays.
        dayAdapter = new DayAdapter(this, dataFragment.dayItems, this::startDayActivity);
        recyclerView.setAdapter(dayAdapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The print entry is only switched on for KitKat (API 19) and later; on older versions it
        // keeps the visibility given by the menu resource.
        MenuItem printItem = menu.findItem(R.id.menu_print);

        if (printItem != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                printItem.setVisible(true);
            }
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_print:
                startPrintActivity();
                return true;
            case R.id.menu_settings:
                startSettingsActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onStart() {
        super.onStart();

        if (dataFragment != null) {
            // updateNeeded comes from BaseDataFragment; when it is true the list is rebuilt from
            // the first page.
            if (dataFragment.updateNeeded()) {
                loadDays(true);
            }
        }
    }

    protected void onResume() {
        // Paging reacts to scrolling only while the activity is resumed.
        recyclerView.addOnScrollListener(onScrollListener);
        super.onResume();
    }

    protected void onPause() {
        recyclerView.removeOnScrollListener(onScrollListener);
        super.onPause();
    }

    /**
     * With reset true the list is reloaded from the first page; with reset false the next older
     * page is requested after lastSeenTime.
     */
    private void loadDays(boolean reset) {
        if (dataFragment != null) {
            if (reset) {
                // NO_TIME makes the request start from the beginning, and makes onReceiveResult clear
                // dayItems before adding the result.
                dataFragment.lastSeenTime = DataService.NO_TIME;
            }

            // && binds tighter than ||, so this reads: not already loading, and either starting
            // over (lastSeenTime NO_TIME) or the oldest loaded start is still later than lastTime. A
            // lastTime of NO_TIME blocks further paging until a reset.
            if (!dataFragment.loading && (dataFragment.lastSeenTime == DataService.NO_TIME || dataFragment.lastSeenTime > dataFragment.lastTime && dataFragment.lastTime != DataService.NO_TIME)) {
                // Example: lastSeenTime 1000 and lastTime 500 gives 1000 > 500, so a page is
                // requested; once lastSeenTime reaches 500 the condition fails and paging stops.
                dataFragment.loading = true;
                // lastSeenTime is sent as the cursor; NO_TIME asks for the first page. The answer
                // arrives in DataFragment.onReceiveResult.
                DataService.startActionGetDays(this, dataFragment.getResultReceiver(), dataFragment.lastSeenTime);
            }
        }
    }

    private void startDayActivity(Day day) {
        if (dataFragment != null) {
            Intent intent = new Intent(this, DayActivity.class);
            // Day is Parcelable, so the whole day object travels in the intent.
            intent.putExtra(DayActivity.EXTRA_DAY, day);
            startActivity(intent);
        }
    }

    private void startTimeIntervalActivity(TimeInterval startedTimeInterval) {
        if (dataFragment != null) {
            Intent intent = new Intent(this, TimeIntervalActivity.class);
            intent.putExtra(TimeIntervalActivity.EXTRA_TIME_INTERVAL, startedTimeInterval);
            startActivity(intent);
        }
    }

    private void startPrintActivity() {
        Intent intent = new Intent(this, PrintActivity.class);
        startActivity(intent);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void updateFab() {
        if (dataFragment != null && fab != null) {
            // Stop icon while an interval is running, play icon otherwise.
            fab.setImageResource(dataFragment.startedTimeInterval != null ? R.drawable.ic_stop_white_24dp : R.drawable.ic_play_arrow_white_24dp);
        }
    }

    private void notifyDays() {
        // A full refresh is used because a page may clear the list or append any number of rows.
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Has no view of its own; it only receives DataService results and owns the state the list
     * needs.
     */
    public static class DataFragment extends BaseDataFragment {

        /**
         * Fetched lazily from the activity on the first days result; add needs it to compute each
         * day's time.
         */
        private SharedPreferences preferences;
        /**
         * Final and only cleared or appended to, never replaced, so the reference held by
         * DayAdapter stays valid.
         */
        private final List<DayItem> dayItems = new ArrayList<>();
        private TimeInterval startedTimeInterval = null;
        private long lastTime = DataService.NO_TIME;
        /**
         * Start time of the last day in the most recent page; NO_TIME means the next request
         * starts from the beginning.
         */
        private long lastSeenTime = DataService.NO_TIME;

        /**
         * A single Calendar is reused to compute the week number of each day in add.
         */
        private final Calendar calendar = Tools.getCalendarInstance();

        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // When no activity is attached the result is dropped entirely, so neither the list nor
            // the cursor changes.
            MainActivity activity = (MainActivity) getActivity();

            if (activity != null) {
                // An error carries a message to show; a days result carries the started
                // interval, lastTime and a page of days.
                if (resultCode == DataService.RESULT_CODE_ERROR) {
                    // The snackbar needs a view inside the activity's layout to anchor to; without
                    // the view or a message nothing is shown.
                    View view = activity.findViewById(R.id.layout);
                    String message = resultData.getString(DataService.RESULT_DATA_MESSAGE);

                    if (view != null && message != null) {
                        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                    }
                } else if (resultCode == DataService.RESULT_CODE_DAYS) {
                    startedTimeInterval = resultData.getParcelable(DataService.RESULT_DATA_STARTED_TIME_INTERVAL);
                    // lastTime falls back to NO_TIME when the result lacks it, which stops paging in
                    // loadDays.
                    lastTime = resultData.getLong(DataService.RESULT_DATA_LAST_TIME, DataService.NO_TIME);

                    // A missing day list leaves the rows and the cursor as they were, although
                    // startedTimeInterval and lastTime have already been updated.
                    List<Day> days = resultData.getParcelableArrayList(DataService.RESULT_DATA_DAYS);

                    if (days != null) {
                        if (preferences == null) {
                            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        }

                        // lastSeenTime is NO_TIME only for a first page, which replaces the list; later
                        // pages are appended.
                        if (lastSeenTime == DataService.NO_TIME) {
                            dayItems.clear();
                        }

                        add(days);

                        if (!days.isEmpty()) {
                            // The last day of the page provides the cursor; a day without a
                            // minimum start also sets NO_TIME, so the next load starts over.
                            Date minStart = days.get(days.size() - 1).getMinStart();
                            lastSeenTime = minStart != null ? minStart.getTime() : DataService.NO_TIME;
                        } else {
                            // An empty page resets the cursor to NO_TIME, so the next loadDays call
                            // starts from the beginning again.
                            lastSeenTime = DataService.NO_TIME;
                        }

                        // The fab icon and the list are refreshed together after each page so both
                        // reflect the same result.
                        activity.updateFab();
                        activity.notifyDays();
                    }
                }
            }
        }

        protected void onUpdate(int type) {
            // Every update type is handled the same way: a full reload from the first page.
            MainActivity activity = (MainActivity) getActivity();

            if (activity != null) {
                activity.loadDays(true);
            }
        }

        // Groups the days by week, each week with a header and a sum
        private void add(List<Day> days) {
            // WEEK_OF_YEAR is never -1, so the first day always opens a new week group.
            int lastWeek = -1;
            long sum = 0;

            for (Day day : days) {
                calendar.setTime(day.getDate());
                int week = calendar.get(Calendar.WEEK_OF_YEAR);

                // Example: a page with days in weeks 12, 12 and 11 gives header 12, day, day, sum
                // 12, header 11, day, sum 11. lastWeek and sum start fresh on each call, so a week
                // whose days arrive in two pages gets a header and a sum in each page.
                if (week != lastWeek) {
                    if (lastWeek != -1) {
                        dayItems.add(new DayItem(DayItem.SUM, sum));
                    }

                    dayItems.add(new DayItem(DayItem.HEADER, week));
                    sum = 0;
                    lastWeek = week;
                }

                // The day's worked time depends on the user's preferences, which is why
                // preferences must be set before add runs.
                long timeInterval = day.getTimeInterval(preferences);
                sum += timeInterval;
                dayItems.add(new DayItem(timeInterval, day));
            }

            if (lastWeek != -1) {
                dayItems.add(new DayItem(DayItem.SUM, sum));
            }
        }
    }

    /**
     * One row of the list. Its type doubles as the RecyclerView view type, and value means the
     * week number for HEADER, the week's summed time for SUM and the day's time for ITEM.
     */
    public static class DayItem {

        public static final int HEADER = 0;
        public static final int ITEM = 1;
        public static final int SUM = 2;

        private int type;
        private long value;
        private Day day;

        /**
         * Used for HEADER and SUM rows, which have no day attached.
         */
        public DayItem(int type, long value) {
            this.type = type;
            this.value = value;
            this.day = null;
        }

        /**
         * Used for day rows; the type is always ITEM.
         */
        public DayItem(long value, Day day) {
            this.type = ITEM;
            this.value = value;
            this.day = day;
        }

        public int getType() {
            return type;
        }

        public long getValue() {
            return value;
        }

        public Day getDay() {
            return day;
        }
    }

    /**
     * Created in onCreate over the fragment's dayItems; notifyDays refreshes it after each page.
     */
    private DayAdapter dayAdapter;

    /**
     * Renders DayItem rows by type: week headers, weekly sums and day rows that report clicks to
     * the listener.
     */
    private static class DayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private SharedPreferences preferences;
        private DateFormat dateFormat;
        private DateFormat timeFormat;
        private List<DayItem> dayItems;
        private OnDayClickListener onDayClickListener;

        public interface OnDayClickListener {
            void onDayClick(Day day);
        }

        /**
         * Preferences and the date and time formats are fetched once, when the adapter is built in
         * onCreate, and reused for every row.
         */
        public DayAdapter(Context context, List<DayItem> dayItems, OnDayClickListener onDayClickListener) {
            this.context = context;
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            this.dateFormat = Tools.getDateFormat(context);
            this.timeFormat = Tools.getTimeFormat(context);
            this.dayItems = dayItems;
            this.onDayClickListener = onDayClickListener;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is the DayItem type; any value other than HEADER or SUM gets the day
            // layout.
            if (viewType == DayItem.HEADER) {
                View view = LayoutInflater.from(context).inflate(R.layout.header, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == DayItem.SUM) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_single_line, parent, false);
                return new SumViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.item_day, parent, false);
                return new ItemViewHolder(view, onDayClickListener);
            }
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder.getItemViewType() == DayItem.HEADER) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                // The header row's value is the week number, passed into the week string.
                String header = context.getString(R.string.week, dayItems.get(position).getValue());
                holder.header.setText(header);
            } else if (viewHolder.getItemViewType() == DayItem.SUM) {
                SumViewHolder holder = (SumViewHolder) viewHolder;
                holder.header.setText(context.getString(R.string.sum));
                // The sum row's value is the week's summed time, shown as hours and minutes.
                TimePresentation time = new TimePresentation(context, preferences, dayItems.get(position).getValue());
                holder.sum.setText(time.getHoursAndMinutes());
            } else {
                DayItem dayItem = dayItems.get(position);
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                // Stored on the holder so a click reports the day currently bound to that row.
                holder.day = dayItem.getDay();
                holder.date.setText(Tools.upperCaseFirst(dateFormat.format(holder.day.getDate())));
                StringBuilder stringBuilder = new StringBuilder();

                // The day's intervals are joined with ", " in the order getTimeIntervals returns
                // them.
                for (TimeInterval timeInterval : holder.day.getTimeIntervals()) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    }

                    stringBuilder.append(Tools.format(timeInterval, timeFormat));
                }

                holder.times.setText(stringBuilder);
                TimePresentation time = new TimePresentation(context, preferences, dayItem.getValue());
                holder.sum.setText(time.getHoursAndMinutes());
                // An empty string is set when decimal time is off so a recycled row does not keep
                // the decimal text from an earlier binding.
                holder.sumDecimal.setText(preferences.getBoolean("decimal_time", false) ? time.getDecimal() : "");
            }
        }

        public int getItemViewType(int position) {
            // Feeds onCreateViewHolder, which picks the layout from this type.
            return dayItems.get(position).getType();
        }

        public int getItemCount() {
            return dayItems.size();
        }

        public static class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView header;

            public HeaderViewHolder(View view) {
                super(view);
                this.header = view.findViewById(R.id.text_view_header);
            }
        }

        /**
         * Uses the single-line item layout; its header view shows the sum label and its sum view
         * shows the total.
         */
        public static class SumViewHolder extends RecyclerView.ViewHolder {
            public TextView header;
            public TextView sum;

            public SumViewHolder(View view) {
                super(view);
                this.header = view.findViewById(R.id.text_view_header);
                this.sum = view.findViewById(R.id.text_view_sum);
            }
        }

        /**
         * The whole row view is clickable and reports its bound day through the listener.
         */
        public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private static final String TAG = "ItemViewHolder";

            private OnDayClickListener onDayClickListener;

            public TextView date;
            public TextView times;
            public TextView sum;
            public TextView sumDecimal;
            public Day day;

            public ItemViewHolder(View view, OnDayClickListener onDayClickListener) {
                super(view);
                view.setOnClickListener(this);
                this.onDayClickListener = onDayClickListener;
                this.date = view.findViewById(R.id.text_view_date);
                this.times = view.findViewById(R.id.text_view_times);
                this.sum = view.findViewById(R.id.text_view_sum);
                this.sumDecimal = view.findViewById(R.id.text_view_sum_decimal);
            }

            public void onClick(View view) {
                // day is null until the holder has been bound, so clicks before that are ignored.
                if (day != null && onDayClickListener != null) {
                    onDayClickListener.onDayClick(day);
                }
            }
        }
    }
}
