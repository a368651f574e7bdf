/*
 * Shows the day's working time as hours and minutes, with a start/stop button, in every instance
 * of this home-screen widget. `update` builds the views, and `onReceive` turns button taps and
 * alarm ticks into `DataService` requests. `onUpdate` asks for a refresh and starts a repeating
 * one-minute alarm, which `onDisabled` cancels. Both alarm methods rebuild the same broadcast
 * `PendingIntent`, so the cancel matches the alarm that was set.
 */
package net.lantafen.android.workingtime.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.activities.MainActivity;
import net.lantafen.android.workingtime.content.Day;
import net.lantafen.android.workingtime.content.TimePresentation;
import net.lantafen.android.workingtime.services.DataService;

public class WorkingTimeWidget extends AppWidgetProvider {

    private static final String ACTION_WIDGET_BUTTON = "net.lantafen.android.workingtime.widgets.action.WIDGET_BUTTON";
    private static final String ACTION_UPDATE_WIDGETS = "net.lantafen.android.workingtime.widgets.action.UPDATE_WIDGETS";

    private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * Targets the provider's `ComponentName` rather than widget ids, so every placed instance gets
     * identical views; `running` picks the stop icon, otherwise the play icon.
     */
    public static void update(Context context, Day day, boolean running) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int id = R.drawable.ic_play_arrow_white_24dp;

        if (running) {
            id = R.drawable.ic_stop_white_24dp;
        }

        long timeInterval = 0;

        // With no day the interval stays 0, so the widget shows a zero time in
        // `TimePresentation`'s format rather than failing.
        if (day != null) {
            timeInterval = day.getTimeInterval(sharedPreferences);
        }

        TimePresentation timePresentation = new TimePresentation(context, sharedPreferences, timeInterval);
        String text = timePresentation.getHoursAndMinutes();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_working_time);

        views.setTextViewText(R.id.text_view_widget_time, text);
        views.setImageViewResource(R.id.button_widget, id);

        // Launcher button.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(new ComponentName(context, MainActivity.class));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = 0;
        // `FLAG_IMMUTABLE` exists only from API 23 (M); on older releases the flags stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        // A tap anywhere on the widget layout opens `MainActivity` in a new task, since a widget
        // has no activity context to start from.
        views.setOnClickPendingIntent(R.id.layout_widget, PendingIntent
                .getActivity(context, 0, launchIntent, flags));

        // Button
        Intent buttonIntent = new Intent(context, WorkingTimeWidget.class);
        buttonIntent.setAction(ACTION_WIDGET_BUTTON);
        // The button broadcast comes back to this provider's `onReceive`, which hands it to
        // `DataService`.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, flags);
        views.setOnClickPendingIntent(R.id.button_widget, pendingIntent);

        AppWidgetManager.getInstance(context)
                .updateAppWidget(new ComponentName(context, WorkingTimeWidget.class), views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Only the two custom actions are handled here; any other action goes straight to the base
        // class.
        if (ACTION_WIDGET_BUTTON.equals(action)) {
            DataService.startActionWidgetButton(context);
        } else if (ACTION_UPDATE_WIDGETS.equals(action)) {
            DataService.startUpdateWidgets(context);
        }

        // The base class still dispatches standard widget broadcasts to `onUpdate` and
        // `onDisabled`, so this call must stay.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        DataService.startUpdateWidgets(context);

        setUpdateAlarm(context);
    }

    @Override
    public void onDisabled(Context context) {
        cancelUpdateAlarm(context);
    }

    private void setUpdateAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getUpdatePendingIntent(context);

        // `ELAPSED_REALTIME` counts from boot, so a one-minute trigger time has normally already
        // passed and the first alarm fires soon. Alarms are inexact and do not wake a sleeping
        // device.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                UPDATE_INTERVAL, UPDATE_INTERVAL, pendingIntent);
    }

    private void cancelUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getUpdatePendingIntent(context);
        // Cancelling works only because `getUpdatePendingIntent` rebuilds an equal intent, with
        // the same class, action and request code 0.
        alarmManager.cancel(pendingIntent);
    }

    private PendingIntent getUpdatePendingIntent(Context context) {

        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        Intent workingTimeWidgetIntent = new Intent(context, WorkingTimeWidget.class);
        workingTimeWidgetIntent.setAction(ACTION_UPDATE_WIDGETS);
        return PendingIntent
                .getBroadcast(context, 0, workingTimeWidgetIntent, flags);
    }
}
