/*
 * Lets the user create or edit a time interval. The start and stop moments are held in two
 * Calendars, shown on date and time buttons, and changed through picker dialog fragments that call
 * back into setDate and setTime. A DataFragment, found by tag before a new one is made, receives
 * DataService results. Its loading flag gates saving and deleting, and its cached comment list
 * feeds the comment autocomplete. Without an interval only the start fields show, until the add or
 * full menu items create an empty interval and reveal the stop fields.
 */
package net.lantafen.android.workingtime.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.TimeInterval;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.fragments.BaseDataFragment;
import net.lantafen.android.workingtime.services.DataService;

@SuppressWarnings("WeakerAccess")
public class TimeIntervalActivity extends AppCompatActivity {
    /**
     * Intent extra holding the TimeInterval to edit; when it is absent the screen starts a new
     * interval.
     */
    public static final String EXTRA_TIME_INTERVAL = "net.lantafen.android.workingtime.activities.extra.TIME_INTERVAL";

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    private Button startDateButton;
    private Button startTimeButton;
    private AutoCompleteTextView commentEditText;
    private Button stopDateButton;
    private Button stopTimeButton;

    /**
     * Null means a new interval with only a start; non-null shows the stop fields, and saving then
     * also writes the stop.
     */
    private TimeInterval timeInterval;
    /**
     * Working copies edited by the pickers; they are copied into the TimeInterval only when the
     * floating button is pressed.
     */
    private Calendar start;
    private Calendar stop;

    private DataFragment dataFragment;

    private MenuItem addMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_interval);

        FragmentManager fm = getSupportFragmentManager();
        // An existing fragment under this tag is reused, so its loading flag and comment cache
        // carry over instead of being replaced.
        dataFragment = (DataFragment)fm.findFragmentByTag("ResultReceiverFragment");
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, "ResultReceiverFragment").commit();
        }

        dateFormat = Tools.getDateFormat(this);
        timeFormat = Tools.getTimeFormat(this);

        // The intent value is the default; on recreation the saved state overrides it, so an
        // interval created through the menu is kept.
        timeInterval = getIntent().getParcelableExtra(EXTRA_TIME_INTERVAL);
        start = Tools.getCalendarInstance();
        stop = Tools.getCalendarInstance();
        if (savedInstanceState != null) {
            timeInterval = savedInstanceState.getParcelable("timeInterval");
            // Both calendars are saved and restored even while the stop fields are hidden.
            start.setTimeInMillis(savedInstanceState.getLong("startDate"));
            stop.setTimeInMillis(savedInstanceState.getLong("stopDate"));
        } else {
            if (timeInterval != null) {
                start.setTime(timeInterval.getStart());
                if (timeInterval.getStop() != null) {
                    stop.setTime(timeInterval.getStop());
                } else {
                    // An open interval gets stop on start's date while keeping stop's own time of
                    // day. For example, start 22:00 and stop 06:00 gives 06:00 on the same date,
                    // which is before start, so it moves to 06:00 the next day.
                    stop.set(Calendar.YEAR, start.get(Calendar.YEAR));
                    stop.set(Calendar.MONTH, start.get(Calendar.MONTH));
                    stop.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH));
                    if (stop.before(start)) {
                        stop.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
        }

        startDateButton = findViewById(R.id.button_start_date);
        //noinspection ConstantConditions
        startDateButton.setText(Tools.upperCaseFirst(dateFormat.format(start.getTime())));
        startDateButton.setOnClickListener((View v) -> {
            DialogFragment dialogFragment = DatePickerFragment.newInstance(false);
            //noinspection ConstantConditions
            dialogFragment.show(getSupportFragmentManager(), "startDatePicker");
        });

        startTimeButton = findViewById(R.id.button_start_time);
        //noinspection ConstantConditions
        startTimeButton.setText(timeFormat.format(start.getTime()));
        startTimeButton.setOnClickListener((View v) -> {
            DialogFragment dialogFragment = TimePickerFragment.newInstance(false);
            //noinspection ConstantConditions
            dialogFragment.show(getSupportFragmentManager(), "startTimePicker");
        });

        // The stop header and buttons stay hidden for a new interval until menu_add or menu_full
        // reveals them.
        int visibility = timeInterval != null ? View.VISIBLE : View.GONE;

        findViewById(R.id.text_view_stop_header).setVisibility(visibility);

        stopDateButton = findViewById(R.id.button_end_date);
        //noinspection ConstantConditions
        stopDateButton.setText(Tools.upperCaseFirst(dateFormat.format(stop.getTime())));
        stopDateButton.setOnClickListener((View v) -> {
            DialogFragment dialogFragment = DatePickerFragment.newInstance(true);
            //noinspection ConstantConditions
            dialogFragment.show(getSupportFragmentManager(), "stopDatePicker");
        });

        stopDateButton.setVisibility(visibility);

        stopTimeButton = findViewById(R.id.button_stop_time);
        //noinspection ConstantConditions
        stopTimeButton.setText(timeFormat.format(stop.getTime()));
        stopTimeButton.setOnClickListener((View v) -> {
            DialogFragment dialogFragment = TimePickerFragment.newInstance(true);
            //noinspection ConstantConditions
            dialogFragment.show(getSupportFragmentManager(), "stopTimePicker");
        });

        stopTimeButton.setVisibility(visibility);

        FloatingActionButton actionButton = findViewById(R.id.fab);
        actionButton.setOnClickListener((View v) -> {
            // The loading flag is set before the service starts, so further taps are ignored while
            // a save is in progress.
            if (dataFragment != null && !dataFragment.loading) {
                TimeInterval timeInterval;
                if (this.timeInterval != null) {
                    // Only an existing interval gets its stop written; a new one is saved with
                    // just the start.
                    timeInterval = this.timeInterval;
                    //noinspection ConstantConditions
                    timeInterval.setStop(stop.getTime());
                } else {
                    timeInterval = new TimeInterval();
                }

                //noinspection ConstantConditions
                timeInterval.setStart(start.getTime());
                // Empty text is stored as a null comment rather than an empty one.
                timeInterval.setComment(!TextUtils.isEmpty(commentEditText.getText()) ? commentEditText.getText() : null);

                dataFragment.loading = true;
                DataService.startActionSave(this, dataFragment.getResultReceiver(), timeInterval);
            }
        });

        commentEditText = findViewById(R.id.edit_text_comment);
        // Suggestions appear after the first typed character.
        commentEditText.setThreshold(1);

        // Only on first creation; after recreation the field's own restored text is left as it is.
        if (savedInstanceState == null) {
            if (timeInterval != null && timeInterval.getComment() != null) {
                commentEditText.setText(timeInterval.getComment());
            }
        }

        // Uses whatever comments are cached now. The list is rebuilt when the comments arrive.
        updateComments();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The title reflects three states: new interval, interval without a stop, or complete
            // interval.
            if (timeInterval == null) {
                ab.setTitle(R.string.add_start_time);
            } else if (timeInterval.getStop() == null) {
                ab.setTitle(R.string.add_stop_time);
            } else {
                ab.setTitle(R.string.edit_time_interval);
            }

            ab.setDisplayHomeAsUpEnabled(true);

            Tools.setElevation(this, ab);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_time_interval, menu);

        // The full-day item is offered only when the screen was not opened with an interval.
        menu.findItem(R.id.menu_full).setVisible(getIntent().getParcelableExtra(EXTRA_TIME_INTERVAL) == null);

        addMenuItem = menu.findItem(R.id.menu_add);
        addMenuItem.setVisible(timeInterval == null);

        MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
        // Decided by the intent extra, not the field, so an interval created here through the menu
        // cannot be deleted.
        deleteMenuItem.setVisible(getIntent().getParcelableExtra(EXTRA_TIME_INTERVAL) != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Has no own action; the break leads to the shared block below that creates the
            // interval and shows the stop fields.
            case R.id.menu_add:
                break;

            case R.id.menu_delete:
                DialogFragment dialogFragment = DeleteDialogFragment.newInstance(getIntent().getParcelableExtra(EXTRA_TIME_INTERVAL));
                //noinspection ConstantConditions
                dialogFragment.show(getSupportFragmentManager(), "deleteDialog");
                return true;

            // Sets start to 08:00 and stop to 16:00, keeping each calendar's date, then goes
            // through the same shared block.
            case R.id.menu_full:
                //noinspection ConstantConditions
                start.set(Calendar.HOUR_OF_DAY, 8);
                start.set(Calendar.MINUTE, 0);
                //noinspection ConstantConditions
                startTimeButton.setText(timeFormat.format(start.getTime()));
                //noinspection ConstantConditions
                stop.set(Calendar.HOUR_OF_DAY, 16);
                stop.set(Calendar.MINUTE, 0);
                //noinspection ConstantConditions
                stopTimeButton.setText(timeFormat.format(stop.getTime()));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Runs only for menu_add and menu_full, and only the first time, since timeInterval is
        // non-null afterwards. Hiding the add item prevents a second run.
        if (timeInterval == null) {
            timeInterval = new TimeInterval();

            findViewById(R.id.text_view_stop_header).setVisibility(View.VISIBLE);
            stopDateButton.setVisibility(View.VISIBLE);
            stopTimeButton.setVisibility(View.VISIBLE);

            addMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The comments result comes back through DataFragment.onReceiveResult, which refreshes the
        // autocomplete through updateComments.
        if (dataFragment != null && dataFragment.updateNeeded()) {
            dataFragment.loading = true;
            DataService.startActionGetComments(this, dataFragment.getResultReceiver());
        }
    }

    /**
     * These keys are the ones onCreate reads, and they take precedence over the intent extra.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //noinspection ConstantConditions
        outState.putParcelable("timeInterval", timeInterval);
        //noinspection ConstantConditions
        outState.putLong("startDate", start.getTimeInMillis());
        //noinspection ConstantConditions
        outState.putLong("stopDate", stop.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    /**
     * Calendar.set(year, month, day) keeps the time of day; month is zero-based, as both
     * DatePicker and Calendar use it. The update is skipped if the matching button is not yet
     * bound.
     */
    private void setDate(boolean stopDate, int year, int month, int dayOfMonth) {
        Calendar calendar = stopDate ? stop : start;
        Button button = stopDate ? stopDateButton : startDateButton;
        if (button != null) {
            calendar.set(year, month, dayOfMonth);
            button.setText(Tools.upperCaseFirst(dateFormat.format(calendar.getTime())));
        }
    }

    /**
     * Changes only hour and minute, so the date chosen earlier is kept.
     */
    private void setTime(boolean stopTime, int hourOfDay, int minute) {
        Calendar calendar = stopTime ? stop : start;
        Button button = stopTime ? stopTimeButton : startTimeButton;
        if (button != null) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            button.setText(timeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Uses the same loading guard as saving, so a delete cannot start while another request is
     * pending.
     */
    private void delete(TimeInterval timeInterval) {
        if (dataFragment != null && !dataFragment.loading) {
            dataFragment.loading = true;
            DataService.startActionDelete(this, dataFragment.getResultReceiver(), timeInterval);
        }
    }

    /**
     * Builds a new adapter from a snapshot of the cached list. It is called once from onCreate
     * with whatever is cached and again whenever a comments result arrives.
     */
    private void updateComments() {
        if (dataFragment != null && commentEditText != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, dataFragment.comments.toArray(new String[dataFragment.comments.size()]));
            commentEditText.setAdapter(adapter);
        }
    }

    /**
     * Receives service results. An error shows the message in a snackbar, a save or delete closes the
     * screen, and the comments result delivers the comment list.
     */
    public static class DataFragment extends BaseDataFragment {
        /**
         * Lives in the fragment rather than the activity, so a reused fragment supplies
         * suggestions right away.
         */
        private List<String> comments = new ArrayList<>();

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Results that arrive while no activity is attached are dropped after the base
            // handling.
            TimeIntervalActivity activity = (TimeIntervalActivity)getActivity();
            if (activity != null) {
                switch (resultCode) {
                    case DataService.RESULT_CODE_ERROR:
                        View view = activity.findViewById(R.id.layout);
                        String message = resultData.getString(DataService.RESULT_DATA_MESSAGE);
                        if (view != null && message != null) {
                            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                        }
                        break;

                    case DataService.RESULT_CODE_SAVE:
                    case DataService.RESULT_CODE_DELETE:
                        activity.finish();
                        break;

                    case DataService.RESULT_CODE_COMMENTS:
                        // A missing list leaves the cache as it was; otherwise the cache is
                        // replaced, not merged.
                        ArrayList<String> comments = resultData.getStringArrayList(DataService.RESULT_DATA_COMMENTS);
                        if (comments != null) {
                            this.comments.clear();
                            this.comments.addAll(comments);
                            activity.updateComments();
                        }
                        break;
                }
            }
        }

        @Override
        protected void onUpdate(int type) {
        }
    }

    /**
     * The "stop" argument chooses which calendar is edited. The picker starts from the activity's
     * calendar, or from its own saved state so a choice not yet confirmed survives recreation.
     */
    public static class DatePickerFragment extends AppCompatDialogFragment {
        private DatePicker datePicker;

        public static DatePickerFragment newInstance(boolean stopTime) {
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("stop", stopTime);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TimeIntervalActivity activity = (TimeIntervalActivity)getActivity();
            if (activity != null) {
                datePicker = new DatePicker(activity);
                if (savedInstanceState == null) {
                    // Read from the activity's live calendar, so the dialog shows the latest value
                    // even after menu_full changed it.
                    Calendar calendar = getArguments().getBoolean("stop") ? activity.stop : activity.start;
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    datePicker.updateDate(savedInstanceState.getInt("year"), savedInstanceState.getInt("month"), savedInstanceState.getInt("dayOfMonth"));
                }

                return new AlertDialog.Builder(activity)
                        .setView(datePicker)
                        .setTitle(null)
                        .setIcon(null)
                        .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                            // Nothing reaches the activity until OK is pressed; Cancel discards
                            // the picker's value.
                            activity.setDate(getArguments().getBoolean("stop"), datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }
            // Without an attached activity a plain base dialog is returned.
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("year", datePicker.getYear());
            outState.putInt("month", datePicker.getMonth());
            outState.putInt("dayOfMonth", datePicker.getDayOfMonth());
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Works like DatePickerFragment but for hour and minute, saving the picker's hour and minute
     * across recreation.
     */
    public static class TimePickerFragment extends AppCompatDialogFragment {
        private TimePicker timePicker;

        public static TimePickerFragment newInstance(boolean stopTime) {
            TimePickerFragment fragment = new TimePickerFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("stop", stopTime);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TimeIntervalActivity activity = (TimeIntervalActivity)getActivity();
            if (activity != null) {
                timePicker = new TimePicker(activity);
                if (savedInstanceState == null) {
                    Calendar calendar = getArguments().getBoolean("stop") ? activity.stop : activity.start;
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentHour(savedInstanceState.getInt("hour"));
                    timePicker.setCurrentMinute(savedInstanceState.getInt("minute"));
                }
                // Follows the system's 24-hour setting, matching how the time is shown.
                timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(activity));

                return new AlertDialog.Builder(activity)
                        .setView(timePicker)
                        .setTitle(null)
                        .setIcon(null)
                        .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                            // The activity replaces only hour and minute of the chosen calendar.
                            activity.setTime(getArguments().getBoolean("stop"), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("hour", timePicker.getCurrentHour());
            outState.putInt("minute", timePicker.getCurrentMinute());
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Holds the interval in its arguments so a recreated dialog can still delete it after
     * confirmation.
     */
    public static class DeleteDialogFragment extends AppCompatDialogFragment {
        public static DeleteDialogFragment newInstance(TimeInterval timeInterval) {
            DeleteDialogFragment dialogFragment = new DeleteDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("timeInterval", timeInterval);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.delete_time_interval)
                    .setPositiveButton(R.string.delete, (DialogInterface dialog, int id) -> {
                        TimeIntervalActivity activity = (TimeIntervalActivity)getActivity();
                        if (activity != null) {
                            // Goes through the activity's loading guard; a successful delete
                            // closes the screen through DataFragment.
                            activity.delete(getArguments().getParcelable("timeInterval"));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }
    }
}
