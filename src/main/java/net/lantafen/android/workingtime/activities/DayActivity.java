/*
 * Shows one day's time intervals as a list: a date header row, one row per interval and a closing
 * sum row. DataFragment owns the item list and rebuilds it from a Day in setTimeIntervalItems,
 * while TimeIntervalAdapter reads that same list instance, so every rebuild must be followed by
 * notifyTimeIntervals. A reload goes through loadDay, which asks DataService for the day with the
 * fragment's result receiver; onReceiveResult then rebuilds the list, shows an error snackbar or
 * closes the activity. Tapping an interval row opens TimeIntervalEditActivity for that interval.
 */
package net.lantafen.android.workingtime.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.content.Day;
import net.lantafen.android.workingtime.content.TimeInterval;
import net.lantafen.android.workingtime.content.TimePresentation;
import net.lantafen.android.workingtime.content.Tools;
import net.lantafen.android.workingtime.fragments.BaseDataFragment;
import net.lantafen.android.workingtime.services.DataService;

public class DayActivity extends AppCompatActivity {
	
	/**
	 * Intent extra holding the Day parcelable; onCreate reads it for the first display and loadDay
	 * reads it again, using only its date to request a fresh copy.
	 */
	public static final String EXTRA_DAY = "net.lantafen.android.workingtime.activities.extra.DAY";
	
	/**
	 * One list row; its view type is not stored but inferred by getType from which fields the
	 * chosen constructor filled.
	 */
	public static class TimeIntervalItem {
		
		public static final int HEADER = 0;
		public static final int SINGLE_LINE_ITEM = 1;
		public static final int TWO_LINE_ITEM = 2;
		public static final int SUM_ITEM = 3;
		/**
		 * Marks an item without a sum, which is how getType tells a header from a sum row, since
		 * neither has a time interval.
		 */
		public static final long NOT_SET = -1;
		
		private CharSequence header;
		private TimeInterval timeInterval;
		private long sum;
		private boolean lunch;

		public TimeIntervalItem(CharSequence header) {
			this.header = header;
			this.sum = NOT_SET;
		}
		
		/**
		 * The row title is the interval itself, formatted with the given time format through
		 * Tools.format.
		 */
		public TimeIntervalItem(TimeInterval timeInterval, DateFormat timeFormat) {
			this.timeInterval = timeInterval;
			this.header = Tools.format(timeInterval, timeFormat);
			this.sum = NOT_SET;
		}
		
		public TimeIntervalItem(CharSequence header, long sum, boolean hasLunch) {
			this.header = header;
			this.sum = sum;
			this.lunch = hasLunch;
		}

		/**
		 * Example: an interval with a null comment gives SINGLE_LINE_ITEM and one with a comment
		 * gives TWO_LINE_ITEM; with no interval, a sum of -1 gives HEADER and any other sum gives
		 * SUM_ITEM.
		 */
		public int getType() {
			if (timeInterval == null) {
				if (sum == NOT_SET) {
					return HEADER;
				}
				return SUM_ITEM;
			} else if (timeInterval.getComment() == null) {
				return SINGLE_LINE_ITEM;
			}
			return TWO_LINE_ITEM;
		}
		
		public CharSequence getHeader() {
			return this.header;
		}
		
		public TimeInterval getTimeInterval() {
			return this.timeInterval;
		}

		public long getSum() {
			return this.sum;
		}

		public boolean hasLunch() {
			return this.lunch;
		}
	}
	
	private static class TimeIntervalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public interface OnTimeIntervalClickListener {
			void onTimeIntervalClick(TimeInterval timeInterval);
		}

		public static class HeaderViewHolder extends RecyclerView.ViewHolder {
			
			public TextView header;
			
			public HeaderViewHolder(View view) {
				super(view);
				header = view.findViewById(R.id.text_view_header);
			}
		}

		/**
		 * The bound interval is assigned in onBindViewHolder, not in the constructor, so a
		 * recycled holder always reports the interval it currently shows.
		 */
		public static class SingleLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			
			public TextView header;
			public TextView sum;
			public TimeInterval timeInterval;

			private OnTimeIntervalClickListener onTimeIntervalClickListener;
			
			public SingleLineViewHolder(View view, OnTimeIntervalClickListener onTimeIntervalClickListener) {
				super(view);
				view.setOnClickListener(this);
				this.onTimeIntervalClickListener = onTimeIntervalClickListener;
				header = view.findViewById(R.id.text_view_header);
				sum = view.findViewById(R.id.text_view_sum);
			}

			@Override
			public void onClick(View view) {
				// Nothing happens before binding, or when the holder was built with a null
				// listener, as SumViewHolder is.
				if (timeInterval != null) {
					if (onTimeIntervalClickListener != null) {
						onTimeIntervalClickListener.onTimeIntervalClick(timeInterval);
					}
				}
			}
		}

		/**
		 * Extends the single-line holder to reuse its header, sum and click handling, adding only
		 * the comment view.
		 */
		public static class TwoLineViewHolder extends SingleLineViewHolder {
			
			public TextView comment;
			
			public TwoLineViewHolder(View view, OnTimeIntervalClickListener onTimeIntervalClickListener) {
				super(view, onTimeIntervalClickListener);
				comment = view.findViewById(R.id.text_view_comment);
			}
		}

		/**
		 * Reuses the header, sum and comment views; its listener is null and its interval is never
		 * bound, so tapping a sum row does nothing.
		 */
		public static class SumViewHolder extends TwoLineViewHolder {

			public TextView sumDecimal;

			public SumViewHolder(View view) {
				super(view, null);
				sumDecimal = view.findViewById(R.id.text_view_sum_decimal);
			}
		}
		
		private SharedPreferences preferences;
		private List<TimeIntervalItem> timeIntervalItems;

		private OnTimeIntervalClickListener onTimeIntervalClickListener;

		/**
		 * The list reference is stored as given, so items added or cleared by the owner show up
		 * after a notify call.
		 */
		public TimeIntervalAdapter(SharedPreferences preferences, List<TimeIntervalItem> timeIntervalItems, OnTimeIntervalClickListener clickListener) {
			this.preferences = preferences;
			this.timeIntervalItems = timeIntervalItems;
			this.onTimeIntervalClickListener = clickListener;
		}
		
		@Override
		@NonNull
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// The view types come from getItemViewType, that is TimeIntervalItem constants; any
			// value other than the first three gets the sum layout.
			if (viewType == TimeIntervalItem.HEADER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
				return new HeaderViewHolder(view);
			} else if (viewType == TimeIntervalItem.SINGLE_LINE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_line, parent, false);
				return new SingleLineViewHolder(view, onTimeIntervalClickListener);
			} else if (viewType == TimeIntervalItem.TWO_LINE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_two_line, parent, false);
				return new TwoLineViewHolder(view, onTimeIntervalClickListener);
			} else {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sum, parent, false);
				return new SumViewHolder(view);
			}
		}
		
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// Each branch casts to the holder class that onCreateViewHolder created for the same
			// view type.
			if (holder.getItemViewType() == TimeIntervalItem.HEADER) {
				HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
				headerViewHolder.header.setText(timeIntervalItems.get(position).getHeader());
			} else if (holder.getItemViewType() == TimeIntervalItem.SINGLE_LINE_ITEM) {
				SingleLineViewHolder singleLineViewHolder = (SingleLineViewHolder)holder;
				TimeIntervalItem item = timeIntervalItems.get(position);
				// Storing the interval on the holder is what lets onClick pass the tapped row's
				// interval to the listener.
				singleLineViewHolder.timeInterval = item.getTimeInterval();
				singleLineViewHolder.header.setText(item.getHeader());
				// The duration from getInterval is formatted as hours and minutes, with the
				// preferences handed to TimePresentation.
				TimePresentation timePresentation = new TimePresentation(singleLineViewHolder.header.getContext(), preferences, singleLineViewHolder.timeInterval.getInterval());
				singleLineViewHolder.sum.setText(timePresentation.getHoursAndMinutes());
			} else if (holder.getItemViewType() == TimeIntervalItem.TWO_LINE_ITEM) {
				TwoLineViewHolder twoLineViewHolder = (TwoLineViewHolder)holder;
				TimeIntervalItem item = timeIntervalItems.get(position);
				twoLineViewHolder.timeInterval = item.getTimeInterval();
				twoLineViewHolder.header.setText(item.getHeader());
				TimePresentation timePresentation = new TimePresentation(twoLineViewHolder.header.getContext(), preferences, twoLineViewHolder.timeInterval.getInterval());
				twoLineViewHolder.sum.setText(timePresentation.getHoursAndMinutes());
				// The comment is non-null here, because getType returns TWO_LINE_ITEM only when
				// getComment is not null.
				twoLineViewHolder.comment.setText(twoLineViewHolder.timeInterval.getComment());
			} else if (holder.getItemViewType() == TimeIntervalItem.SUM_ITEM) {
				SumViewHolder sumViewHolder = (SumViewHolder)holder;
				TimeIntervalItem item = timeIntervalItems.get(position);
				sumViewHolder.header.setText(item.getHeader());
				// Sum rows format the total precomputed in setTimeIntervalItems instead of an
				// interval's duration.
				TimePresentation timePresentation = new TimePresentation(sumViewHolder.header.getContext(), preferences, item.getSum());
				sumViewHolder.sum.setText(timePresentation.getHoursAndMinutes());
				// With lunch deduction switched on, the comment line states whether lunch was
				// deducted for this day; otherwise it is cleared so a recycled holder keeps no old
				// text.
				boolean deductLunch = preferences.getBoolean("lunch_deduction", false);
				if (deductLunch) {
					Context context = sumViewHolder.comment.getContext();
					sumViewHolder.comment.setText(context.getText(item.hasLunch() ? R.string.lunch_deducted : R.string.lunch_not_deducted));
				} else {
					sumViewHolder.comment.setText("");
				}
				boolean decimalTime = preferences.getBoolean("decimal_time", false);
				// The decimal total appears only when the decimal_time preference is on and is
				// blanked otherwise, for the same recycling reason.
				sumViewHolder.sumDecimal.setText(decimalTime ? timePresentation.getDecimal() : "");
			}
		}

		@Override
		public int getItemViewType(int position) {
			return timeIntervalItems.get(position).getType();
		}

		@Override
		public int getItemCount() {
			return timeIntervalItems.size();
		}
		
	}
	
	/**
	 * Fragment without a view, added under the tag "ResultReceiverFragment"; onCreate looks it up
	 * by that tag first, so an existing instance is reused instead of adding a second one.
	 */
	public static class DataFragment extends BaseDataFragment {
		
		private SharedPreferences preferences;
		private DateFormat dateFormat;
		private DateFormat timeFormat;
		
		/**
		 * Package-private so onCreate can hand this exact list to the adapter; it is cleared and
		 * refilled in place, never replaced.
		 */
		List<TimeIntervalItem> timeIntervalItems = new ArrayList<>();
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// Without an attached activity the result is dropped, since there is no view to
			// update.
			DayActivity activity = (DayActivity) getActivity();
			if (activity != null) {
				// An error carries a message for a snackbar. A day result carries the reloaded day,
				// and if that day is null the activity closes.
				if (resultCode == DataService.RESULT_CODE_ERROR) {
					View v = activity.findViewById(R.id.layout);
					String message = resultData.getString(DataService.RESULT_DATA_MESSAGE);
					if (v != null && message != null) {
						Snackbar.make(v, message, Snackbar.LENGTH_LONG).show();
					}
				} else if (resultCode == DataService.RESULT_CODE_DAY) {
					Day day = resultData.getParcelable(DataService.RESULT_DATA_DAY);
					if (day != null) {
						this.setTimeIntervalItems(activity, day);
						activity.notifyTimeIntervals();	
					} else {
						activity.finish();
					}
				}
			}
		}

		@Override
		protected void onUpdate(int type) {
			DayActivity activity = (DayActivity) getActivity();
			if (activity != null) {
				activity.loadDay();
			}
		}
		
		/**
		 * Preferences and formats are created on first use and then kept. The list is cleared and
		 * refilled as header, intervals in getTimeIntervals order, then the sum, so a day with two
		 * intervals yields four items. A null day leaves the list unchanged.
		 */
		private void setTimeIntervalItems(Context context, Day day) {
			if (day != null) {
				if (preferences == null) {
					preferences = PreferenceManager.getDefaultSharedPreferences(context);
				}
				if (dateFormat == null) {
					dateFormat = Tools.getDateFormat(context);
				}
				if (timeFormat == null) {
					timeFormat = Tools.getTimeFormat(context);
				}
				timeIntervalItems.clear();
				timeIntervalItems.add(new TimeIntervalItem(Tools.upperCaseFirst(dateFormat.format(day.getDate()))));
				for (TimeInterval timeInterval : day.getTimeIntervals()) {
					timeIntervalItems.add(new TimeIntervalItem(timeInterval, timeFormat));
				}
				// The total is computed by the Day itself from the preferences, and the sum row
				// shows it unchanged.
				long sum = day.getTimeInterval(preferences);
				boolean hasLunch = day.hasLunch();
				timeIntervalItems.add(new TimeIntervalItem(context.getText(R.string.sum), sum, hasLunch));
			}
		}
	}
	
	private DataFragment dataFragment;
	private TimeIntervalAdapter timeIntervalAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day);
		
		// With readAgain false, default setting values are written only if they were never applied
		// before, so user changes are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		FragmentManager fragmentManager = this.getSupportFragmentManager();		
		dataFragment = (DataFragment) fragmentManager.findFragmentByTag("ResultReceiverFragment");
		if (dataFragment == null) {
			dataFragment = new DataFragment();
			fragmentManager.beginTransaction().add(dataFragment, "ResultReceiverFragment").commit();
		}

		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Taps on interval rows are forwarded to startTimeIntervalActivity.
		timeIntervalAdapter = new TimeIntervalAdapter(preferences, dataFragment.timeIntervalItems, this::startTimeIntervalActivity);
		recyclerView.setAdapter(timeIntervalAdapter);
		
		// Only on a fresh start is the list built straight from the intent's Day, so rows show
		// before any reload arrives.
		if (savedInstanceState == null) {
			Day day = getIntent().getParcelableExtra(EXTRA_DAY);
			dataFragment.setTimeIntervalItems(this, day);
			dataFragment.updated();
		}

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
            Tools.setElevation(this, actionBar);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (dataFragment != null) {
			// The day is reloaded only when the fragment reports that an update is needed.
			if (dataFragment.updateNeeded()) {
				loadDay();
			}
		}
	}

	/**
	 * Requests the day again by the intent Day's date in milliseconds; the answer arrives in
	 * DataFragment.onReceiveResult, and nothing is requested without a Day extra.
	 */
	private void loadDay() {
		Day day = getIntent().getParcelableExtra(EXTRA_DAY);
		if (day != null) {
			dataFragment.loading = true;
			DataService.startActionGetDay(this, dataFragment.getResultReceiver(), day.getDate().getTime()); 
		}
	}
	
	private void notifyTimeIntervals() {
		// The whole list is rebuilt on every result, so the adapter is told that all rows changed.
		timeIntervalAdapter.notifyDataSetChanged();
	}

	/**
	 * The tapped interval goes into the extra under TimeIntervalActivity's key, but the activity
	 * started is TimeIntervalEditActivity.
	 */
	private void startTimeIntervalActivity(TimeInterval timeInterval) {
		Intent intent = new Intent(this, TimeIntervalEditActivity.class);
		intent.putExtra(TimeIntervalActivity.EXTRA_TIME_INTERVAL, timeInterval);
		startActivity(intent);
	}
}
