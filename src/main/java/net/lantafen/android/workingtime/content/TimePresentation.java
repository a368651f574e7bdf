/*
 * Turns a duration in milliseconds into whole hours with minutes rounded up, plus decimal hours
 * whose minutes are rounded to a step size taken from preferences. Both values are computed once
 * in the constructor and formatted on request.
 */
package net.lantafen.android.workingtime.content;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import net.lantafen.android.workingtime.R;

public class TimePresentation {
  
  @SuppressWarnings("unused")
  private static final String TAG = "TimePresentation";

  private static final NumberFormat DECIMAL_FORMATTER = new DecimalFormat("0.00");
  
  private final Context context;
  private final long hours;
  private final long minutes;
  private final float decimal;
  
  public TimePresentation(final Context context, final SharedPreferences prefs, final long milliseconds) {
    this.context = context;
    
    long h = TimeUnit.MILLISECONDS.toHours(milliseconds);
    // Any partial minute rounds up, and 60 carries into the hour, e.g. 8h 59m 30s becomes 9h 0m.
    long m = (long) Math.ceil((milliseconds - TimeUnit.HOURS.toMillis(h)) / 60000.0f);
    if (m >= 60L) {
      ++h;
      m = 0L;
    }
    hours = h;
    minutes = m;
    
    // The step size in minutes; an unparsable setting leaves it at 1.
    float decimalTimeRounding = 1.0f;
    try {
      decimalTimeRounding = Float.parseFloat(prefs.getString("decimal_time_rounding", "1"));
    }
    catch (Exception e) {
      // keep the default rounding on an invalid setting
    }
    
    double d = hours;
    // With 7h20 and a 15-minute step, 20/15 = 1.33 steps: rounding up gives 2 steps, so 7.50,
    // while plain rounding gives 1 step, so 7.25.
    double steps = minutes / decimalTimeRounding;
    steps = prefs.getBoolean("decimal_time_round_up", true) ? Math.ceil(steps) : Math.round(steps);
    d += steps * decimalTimeRounding / 60.0d;
    decimal = (float) d;
  }
  
  public String getHoursAndMinutes() {
    return String.format(context.getString(R.string.hours_minutes), hours, minutes);
  }
  
  public String getDecimal() {
    return DECIMAL_FORMATTER.format(decimal);
  }
  
}
