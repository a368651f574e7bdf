/*
 * Collects the time intervals recorded on one calendar day, keyed by a date whose time fields are
 * cleared, so any timestamp from that day matches through isSameDay, equals and hashCode.
 * getTimeInterval adds up the interval lengths and, when the lunch_deduction preference is on,
 * subtracts lunch using the lunch_length and day_length settings. It records whether it subtracted
 * lunch in the lunch flag, which hasLunch reads afterwards. Parceling writes the date and the
 * intervals but not the lunch flag.
 */
package net.lantafen.android.workingtime.content;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Day implements Parcelable {

  private final Date date;
  /**
   * getTimeIntervals hands out this list itself, so callers fill it directly; getMinStart reads
   * element 0, so the list order decides the start of the day.
   */
  private final List<TimeInterval> timeIntervals;
  /**
   * Holds a value only after getTimeInterval has run, which resets it on every call.
   */
  private boolean lunch;
  
  public Day(final Date date) {
    this.date = getPlainDate(date);
    this.timeIntervals = new ArrayList<>();
    this.lunch = false;
  }
  
  public Date getDate() {
    return date;
  }
  
  public List<TimeInterval> getTimeIntervals() {
    return timeIntervals;
  }
  
  public TimeInterval getFirstTimeInterval() {
    return timeIntervals.isEmpty() ? null : timeIntervals.get(0);
  }
  
  public TimeInterval getLastTimeInterval() {
    return timeIntervals.isEmpty() ? null : timeIntervals.get(timeIntervals.size() - 1);
  }

  /**
   * Sums all intervals in milliseconds and may deduct lunch; as a side effect it sets lunch to
   * whether lunch was deducted.
   */
  public long getTimeInterval(final SharedPreferences preferences) {
    final boolean lunchDeduction = preferences.getBoolean("lunch_deduction", false);
    // Cleared first so a stale true from an earlier call never survives a call that deducts
    // nothing.
    lunch = false;
    
    long timeInterval = 0L;
    for (final TimeInterval ti : timeIntervals) {
      timeInterval += ti.getInterval();
    }
    
    if (lunchDeduction) {
      final String lunchLengthSetting = preferences.getString("lunch_length", "");
      final long lunchLength = parseLength(lunchLengthSetting);
      
      // A day whose tracked total is shorter than the lunch length is returned unchanged.
      if (timeInterval >= lunchLength) {
        final String dayLengthSetting = preferences.getString("day_length", "");
        final long dayLength = parseLength(dayLengthSetting);

        // With several intervals, gaps between them count as lunch already taken. For example,
        // 08:00-12:00 and 12:30-17:00 give 8h30 tracked over a 9h span, so 30 minutes are
        // untracked; with a 45-minute lunch and a 6h day length, only 15 minutes are deducted,
        // giving 8h15.
        if (timeIntervals.size() > 1) {
          Date maxStop = getMaxStop();
          if (maxStop == null) {
            // an interval is still running, simulate a stop = now
            maxStop = Tools.getCalendarInstance().getTime();
          }
          Date minStart = getMinStart();
          // A first interval without a start makes the span zero, so the clamp below brings the
          // total to zero.
          if (minStart == null) {
            minStart = new Date(maxStop.getTime());
          }
          final long wholeDayInterval = maxStop.getTime() - minStart.getTime();
          
          // Stops the untracked time from going negative when intervals overlap or are out of
          // order.
          if (timeInterval > wholeDayInterval) {
            // sanity check
            timeInterval = wholeDayInterval;
          }
          
          final long untrackedDayInterval = wholeDayInterval - timeInterval;
          if (timeInterval > dayLength && untrackedDayInterval < lunchLength) {
            final long lunchToDeduct = lunchLength - untrackedDayInterval;
            timeInterval -= lunchToDeduct;
            
            lunch = true;
          }
        }
        else if (timeInterval > dayLength) {
          timeInterval -= lunchLength;

          lunch = true;
        }
      }
    }
    
    return timeInterval;
  }

  /**
   * Converts an "H:MM" setting to milliseconds, e.g. "7:30" becomes 450 minutes, or 27,000,000 ms.
   * An empty or null setting gives 0, a value without exactly one colon throws
   * IllegalArgumentException, and non-numeric parts throw NumberFormatException.
   */
  private long parseLength(final String lengthSetting) {
    long length = 0L;
    
    if (!TextUtils.isEmpty(lengthSetting)) {
      String[] split = lengthSetting.split(":");
      if (split.length != 2) {
        throw new IllegalArgumentException("Invalid time value: " + lengthSetting);
      }
      
      int hours = Integer.parseInt(split[0]);
      int minutes = Integer.parseInt(split[1]);
      length = TimeUnit.MINUTES.toMillis(hours * 60 + minutes);
    }
    
    return length;
  }
  
  public boolean hasLunch() {
    return lunch;
  }
  
  public boolean isSameDay(final Date otherDate) {
    return date.equals(getPlainDate(otherDate));
  }
  
  public Date getMinStart() {
    final TimeInterval ti = getFirstTimeInterval();
    return (ti != null) ? ti.getStart() : null;
  }
  
  /**
   * Returns null as soon as any interval has no stop, otherwise the latest stop; an empty day also
   * gives null.
   */
  public Date getMaxStop() {
    Date maxStop = null;
    for (final TimeInterval ti : timeIntervals) {
      if (ti.getStop() == null) {
        // there is at least one timeinterval still running on this day
        return null;
      }
      if (maxStop == null || ti.getStop().after(maxStop)) {
        maxStop = ti.getStop();
      }
    }
    return maxStop;
  }
  
  private Date getPlainDate(final Date date) {
    if (date == null) {
      throw new IllegalArgumentException("Date cannot be null");
    }
    
    final Calendar cal = Tools.getCalendarInstance(date);
    Tools.clearTimeFields(cal);
    return cal.getTime();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeLong(date.getTime());
    dest.writeTypedList(timeIntervals);
  }
  
  public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
    @Override
    public Day createFromParcel(final Parcel in) {
      return new Day(in);
    }

    @Override
    public Day[] newArray(final int size) {
      return new Day[size];
    }
  };
  
  /**
   * The date was already cleared when it was written, so it is read back as is; lunch keeps its
   * default false.
   */
  private Day(final Parcel in) {
    date = new Date(in.readLong());
    timeIntervals = new ArrayList<>();
    in.readTypedList(timeIntervals, TimeInterval.CREATOR);
  }
  
  /**
   * Compares only the date, so two Days with different intervals on the same day are equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    
    final Day day = (Day) o;
    return (date != null ? date.equals(day.date) : day.date == null);
  }
  
  @Override
  public int hashCode() {
    return (date != null ? date.hashCode() : 0);
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Day{");
    sb.append("date=").append(date);
    sb.append(", timeIntervals=").append(timeIntervals);
    sb.append(", lunch=").append(lunch);
    sb.append('}');
    return sb.toString();
  }
  
}
