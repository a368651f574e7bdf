/*
 * Models one start-to-stop span of work with an optional comment and a database id. NOT_SET marks
 * an id that has never been assigned, and inside a parcel it also marks a missing date. Both
 * setters pass dates through Tools.truncateToMinutes before storing them. A null stop means the
 * span is still running: getInterval then measures up to the current time, and Day.getMaxStop
 * treats the day as open.
 */
package net.lantafen.android.workingtime.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TimeInterval implements Parcelable {

  private final static long NOT_SET = -1L;
  
  private long id;
  private Date start;
  private Date stop;
  private CharSequence comment;
  
  public TimeInterval() {
    this.id = NOT_SET;
    this.start = null;
    this.stop = null;
    this.comment = null;
  }
  
  /**
   * Stays true until setId stores a value other than -1.
   */
  public boolean isNew() {
    return id == NOT_SET;
  }
  
  public long getId() {
    return id;
  }
  
  public void setId(final long id) {
    this.id = id;
  }
  
  public Date getStart() {
    return start;
  }
  
  public void setStart(final Date start) {
    this.start = Tools.truncateToMinutes(start);
  }
  
  public Date getStop() {
    return stop;
  }

  public void setStop(final Date stop) {
    this.stop = Tools.truncateToMinutes(stop);
  }

  public CharSequence getComment() {
    return comment;
  }

  public void setComment(final CharSequence comment) {
    this.comment = comment;
  }

  /**
   * Returns milliseconds, 0 without a start, e.g. 08:00-12:30 gives 16,200,000. A running span
   * uses the current time, so repeated calls grow.
   */
  public long getInterval() {
    long interval = 0L;
    if (start != null) {
      final long endTimeMillis = (stop != null ?
                                 stop.getTime() :
                                 Tools.getCalendarInstance().getTimeInMillis());
      interval = endTimeMillis - start.getTime();
    }
    return interval;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * The field order here must match the parcel constructor: id, start, stop, comment.
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeLong(id);
    dest.writeLong(start == null ? NOT_SET : start.getTime());
    dest.writeLong(stop == null ? NOT_SET : stop.getTime());
    // writeValue writes the comment's type along with it and accepts null, which readValue turns
    // back into null.
    dest.writeValue(comment);
  }
  
  public static final Parcelable.Creator<TimeInterval> CREATOR = new Parcelable.Creator<TimeInterval>() {
    @Override
    public TimeInterval createFromParcel(final Parcel in) {
      return new TimeInterval(in);
    }

    @Override
    public TimeInterval[] newArray(final int size) {
      return new TimeInterval[size];
    }
  };
  
  /**
   * Dates are restored without truncation because they were already truncated when set.
   */
  private TimeInterval(final Parcel in) {
    id = in.readLong();
    final long startMillis = in.readLong();
    start = (startMillis == NOT_SET ? null : new Date(startMillis));
    final long stopMillis = in.readLong();
    stop = (stopMillis == NOT_SET ? null : new Date(stopMillis));
    comment = (CharSequence) in.readValue(CharSequence.class.getClassLoader());
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("TimeInterval{");
    sb.append("id=").append(id);
    sb.append(", start=").append(start);
    sb.append(", stop=").append(stop);
    sb.append('}');
    return sb.toString();
  }
  
}
