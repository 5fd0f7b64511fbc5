/*
 * Tests how ClockWidget schedules, starts and stops UpdateServiceClock, how the configure activity
 * returns its result, and how the service and taps redraw the widget. The Launcher shadow applies
 * partial updates to the hosted view, so changes made by partial updates become visible to text
 * and shown. Helpers read the current host view for the id field, so each test must first set id
 * with createWidget. runService starts the service directly and waits until it stops itself.
 */
package com.norrovio.www.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends Host {

    /** The launcher's part: a partial update is applied to the widget's view. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                views.reapply(org.robolectric.RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private AppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    private int id;

    @Before
    public void host() {
        // The fields are set fresh before each test. id stays 0 until createWidget sets it.
        widgets = AppWidgetManager.getInstance(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private View widget() {
        // Returns the view as hosted now. After an update that recreates views, this is a new View
        // object.
        return shadowOf(widgets).getViewFor(id);
    }

    private String text(int view) {
        return ((TextView) widget().findViewById(view)).getText().toString();
    }

    private boolean shown(int view) {
        return widget().findViewById(view).getVisibility() == View.VISIBLE;
    }

    private void tap(int view) {
        widget().findViewById(view).performClick();
        // Idling the main looper runs the broadcasts and updates the click triggers before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    /** The host starts the service that the widget asked for, and waits until it stops itself. */
    private void runService() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<UpdateServiceClock> service = Robolectric.buildService(UpdateServiceClock.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private void placeWidgetWithWeather() throws Exception {
        savedCity("no");
        id = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock);
        // Running the service once fills the widget. Clearing the started-service record means
        // nextStartedService sees only what the test itself triggers.
        runService();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void widgetConfigurationNeedsAWidgetIdAndAddReturnsItSchedulesTheChosenIntervalAndStartsTheService() {
        // Without EXTRA_APPWIDGET_ID the screen finishes at once with RESULT_CANCELED.
        Activity noId = Robolectric.buildActivity(ClockWidgetConfigureActivity.class).setup().get();
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

        savedCity("no");
        id = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock);
        shadowOf(app).clearStartedServices();
        Activity screen = Robolectric.buildActivity(ClockWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        assertFalse(screen.isFinishing());
        ((Spinner) screen.findViewById(R.id.UpdateIntervalResult)).setSelection(3);
        screen.findViewById(R.id.add_button).performClick();
        // Interval index 3 is "2 hours", so the alarm repeats every 120 × 60 × 1000 = 7,200,000
        // ms.
        assertEquals(120 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(UpdateServiceClock.class.getName(), nextStartedService());
    }

    @Test
    public void widgetSchedulesStartsRedrawsOnResizeAndCleansUpWhenTheLastIsRemoved() throws Exception {
        prefs().edit().putString("Interval", "6 hours").commit();
        // The ENABLED broadcast starts the service.
        new ClockWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(UpdateServiceClock.class.getName(), nextStartedService());

        // Placing the widget schedules an RTC alarm whose repeat follows the saved "6 hours" (360
        // minutes) and whose PendingIntent targets the service. The temperature reads "--" until a
        // fetch succeeds.
        id = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(360 * 60 * 1000L, alarm.interval);
        assertEquals(UpdateServiceClock.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(UpdateServiceClock.class.getName(), nextStartedService());
        assertEquals("--", text(R.id.CurrentTemp));

        View before = widget();
        // Views are forced to be recreated, so the options-changed broadcast of a resize must
        // leave a different View in place.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        new ClockWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertNotSame(before, widget());

        // The DISABLED broadcast for the last widget cancels every alarm, stops the service and
        // deletes the cached "weather" file.
        File cached = new File(app.getCacheDir(), "weather");
        assertTrue(cached.createNewFile());
        new ClockWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(UpdateServiceClock.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(cached.exists());
    }

    @Test
    public void intervalSettingSetsTheAlarmPeriod() {
        // Unknown labels, "" and "5 hours", fall back to 30 minutes.
        String[][] minutes = {{"15 minutes", "15"}, {"30 minutes", "30"}, {"1 hour", "60"}, {"2 hours", "120"},
                {"3 hours", "180"}, {"9 hours", "540"}, {"12 hours", "720"}, {"24 hours", "1440"}, {"", "30"}, {"5 hours", "30"}};
        for (String[] interval : minutes) {
            prefs().edit().putString("Interval", interval[0]).commit();
            // An empty id array still reschedules the alarm. getNextScheduledAlarm removes the
            // alarm it returns, so each round reads its own.
            new ClockWidget().onUpdate(app, widgets, new int[0]);
            assertEquals(interval[0], Long.parseLong(interval[1]) * 60 * 1000, alarms.getNextScheduledAlarm().interval);
        }
    }

    @Test
    public void serviceFillsTheWidgetWithTheSavedCityWeatherOverTheAllowedNetwork() throws Exception {
        // With the WIFI setting "yes", the first run makes no request and the widget keeps "--".
        savedCity("yes");
        prefs().edit().putString("DegreeType", " \u2109").commit();
        id = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock);
        runService();
        assertEquals(0, weatherRequestCount());
        assertEquals("--", text(R.id.CurrentTemp));

        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        runService();
        assertTrue(weatherRequests.get(0), weatherRequests.get(0).contains("lat=51.5&long=-0.12&GMT=0.0&TimeZone=Europe/London"));
        // 8 °C in Fahrenheit is 46.4, shown as 46.
        assertEquals("46", text(R.id.CurrentTemp));
        assertEquals(" \u2109", text(R.id.type));
        assertEquals(new java.text.SimpleDateFormat("E\nMMM dd").format(new java.util.Date()), text(R.id.Date));
        assertEquals(lightRainIcon(), shadowOf(((ImageView) widget().findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshTapShowsUpdatingAndRunsTheServiceAgain() throws Exception {
        placeWidgetWithWeather();
        // The refresh tap shows a toast and starts the service again.
        tap(R.id.moonsun4);
        assertEquals("Updating weather", ShadowToast.getTextOfLatestToast());
        assertEquals(UpdateServiceClock.class.getName(), nextStartedService());
    }

    @Test
    public void sunTapsShowSunriseThenSunsetThenClose() throws Exception {
        placeWidgetWithWeather();
        // In the widget, the single moonsun1 button steps from sunrise to sunset to closed.
        tap(R.id.sunrise);
        assertTrue(shown(R.id.SunRiseTitle) && shown(R.id.moonsun1));
        assertTrue(text(R.id.SunRiseDate).endsWith(", 6:5:00"));
        assertEquals("Day length\n12:10", text(R.id.DayLength));

        tap(R.id.moonsun1);
        assertFalse(shown(R.id.SunRiseTitle) || shown(R.id.DayLength));
        assertTrue(shown(R.id.SunSetTitle));
        assertTrue(text(R.id.SunSetDate).endsWith(", 18:15:00"));
        assertEquals("11:50\nNight length", text(R.id.NightLength));

        tap(R.id.moonsun1);
        assertFalse(shown(R.id.SunSetTitle) || shown(R.id.NightLength) || shown(R.id.moonsun) || shown(R.id.moonsun1));
    }

    @Test
    public void moonTapsShowMoonTimesAgeAndPhaseThenClose() throws Exception {
        placeWidgetWithWeather();
        tap(R.id.moonrise);
        assertTrue(text(R.id.MoonRiseDate).endsWith(", 10:0:00"));
        assertTrue(text(R.id.MoonSetDate).endsWith(", 22:30:00"));
        assertEquals("Full moon\nDec 24, 5:4:00", text(R.id.FullmoonTitle));
        // Unlike Main's label, the widget's age label ends with a space.
        assertEquals("Age 12.7 ", text(R.id.MoonAgeTitle));
        assertEquals(R.drawable.day12, shadowOf(((ImageView) widget().findViewById(R.id.MoonPhase)).getDrawable()).getCreatedFromResId());
        assertTrue(shown(R.id.MoonPhase) && shown(R.id.MooSetTitle) && shown(R.id.moonsun1));

        tap(R.id.moonsun1);
        assertFalse(shown(R.id.MoonPhase) || shown(R.id.MoonRiseDate) || shown(R.id.FullmoonTitle) || shown(R.id.moonsun1));
    }
}
