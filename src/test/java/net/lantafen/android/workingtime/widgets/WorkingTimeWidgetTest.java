/*
 * Creates a home-screen widget under Robolectric with a custom AppWidgetManager shadow that keeps
 * the views the provider last sent. It then shows those views to click the button and the widget
 * body. It checks the one-minute update alarm, the start and stop icons, the shown time and the
 * stored interval, that a tap opens MainActivity, and that disabling the provider cancels the
 * alarm.
 */
package net.lantafen.android.workingtime.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import net.lantafen.android.workingtime.AppTest;
import net.lantafen.android.workingtime.R;
import net.lantafen.android.workingtime.activities.MainActivity;
import net.lantafen.android.workingtime.services.DataServiceHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Installs WidgetHost for AppWidgetManager, so updates from the provider reach this test.
 */
@Config(shadows = WorkingTimeWidgetTest.WidgetHost.class)
public class WorkingTimeWidgetTest extends AppTest {

    /**
     * The widget host's part: keeps the views that the provider gives for all its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Holds only the latest views; each update replaces the previous ones.
         */
        RemoteViews views;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Keeps the views instead of passing them on, so the test can inflate what the widget
            // would show.
            this.views = views;
        }
    }

    private View shown(WidgetHost host) {
        // Inflates the remote views into real views so their click handlers can be run.
        return host.views.apply(context, new FrameLayout(context));
    }

    private static int image(View widget) {
        // Returns the resource id the button's drawable was created from, so icons can be compared
        // by resource.
        return shadowOf(((ImageView) widget.findViewById(R.id.button_widget)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonStartsAndStopsTrackingAndTapOpensApp() {
        WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(context));
        // Creating the widget makes the provider update it; the queued work only finishes in the
        // run call below.
        int id = host.createWidget(WorkingTimeWidget.class, R.layout.widget_working_time);
        DataServiceHost.run();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The first scheduled alarm repeats every 60000 ms, once a minute.
        assertEquals(60000, alarms.getScheduledAlarms().get(0).getIntervalMs());
        View widget = shown(host);
        assertEquals(R.drawable.ic_play_arrow_white_24dp, image(widget));

        // The first click starts tracking: the stop icon shows, the time reads 0:00 and an open
        // interval with no stop is stored.
        widget.findViewById(R.id.button_widget).performClick();
        DataServiceHost.run();
        widget = shown(host);
        assertEquals(R.drawable.ic_stop_white_24dp, image(widget));
        assertEquals("0:00", ((TextView) widget.findViewById(R.id.text_view_widget_time)).getText().toString());
        assertTrue(stored().get(0).endsWith(" - null"));

        // The second click closes the same interval rather than adding one, so there is still one
        // row, now with a stop.
        widget.findViewById(R.id.button_widget).performClick();
        DataServiceHost.run();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, image(shown(host)));
        assertEquals(1, stored().size());
        assertTrue(!stored().get(0).contains(" - "));

        // A tap on the widget body opens MainActivity.
        widget.findViewById(R.id.layout_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Disabling the last widget cancels the repeating alarm.
        host.getAppWidgetProviderFor(id).onDisabled(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
