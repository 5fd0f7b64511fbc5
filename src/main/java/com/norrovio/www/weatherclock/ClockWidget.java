/*
 * Home-screen clock widget provider. Whenever the widget updates or is resized, it reads an
 * interval choice from the "WDATAC" preferences, turns it into minutes, and schedules a repeating
 * RTC alarm that starts the UpdateServiceClock service. It then pushes the bare "clock" layout to
 * each widget id. The service is stopped and restarted at most once per provider object, guarded
 * by widgetupdate. The alarm's PendingIntent is kept in service so that later calls on the same
 * object cancel and reuse it. When the last widget is removed, onDisabled cancels that alarm,
 * stops the service and deletes the cache directory.
 */
package com.norrovio.www.weatherclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

/*ClockWidget*/
public class ClockWidget extends AppWidgetProvider {
    /**
     * Per-object flag that limits the service restart in onUpdate and onEnabled to the first call
     * on this provider object.
     */
    private boolean widgetupdate = false;
    public String WIDGET_BUTTON = "UPDATE_WEATHER_BUTTON.WIDGET_BUTTON_CLOCK";
    /**
     * Alarm PendingIntent, created once and then reused; onUpdate and update_widget cancel it
     * before rescheduling, so this object keeps a single repeating alarm.
     */
    private PendingIntent service = null;
    /**
     * Alarm period in minutes; it stays 30 unless the stored interval matches one of the switch
     * cases.
     */
    private int interval = 30;
    private String SharedPreference = "WDATAC";
    private String LayoutName = "clock";
    private String ClassName = "com.norrovio.www.weatherclock.ClockWidget";
    /**
     * Resolved with Class.forName in each method that needs it; a lookup failure is only printed.
     */
    private String UpdateClass = "com.norrovio.www.weatherclock.UpdateServiceClock";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        SharedPreferences sharedPref = context.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
        String intervalText = sharedPref.getString("Interval", "");
        if (!intervalText.equals("")) {
            // The first space-separated word of the stored text must be an integer, or parseInt
            // throws out of this method. 1, 2, 3, 6, 9, 12 and 24 are read as hours, and 15 and 30
            // as minutes. For example, text starting "6 " gives 360, and any other number keeps
            // the previous interval.
            switch (Integer.parseInt(intervalText.split(" ")[0])) {
                case 1:
                    interval = 60;
                    break;
                case 2:
                    interval = 120;
                    break;
                case 3:
                    interval = 180;
                    break;
                case 6:
                    interval = 360;
                    break;
                case 9:
                    interval = 540;
                    break;
                case 12:
                    interval = 720;
                    break;
                case 15:
                    interval = 15;
                    break;
                case 24:
                    interval = 1440;
                    break;
                case 30:
                    interval = 30;
                    break;
                default:
                    break;
            }
        }

        /*Repeat the update every "interval" minutes*/
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm this object set earlier with the cached intent, before the new
        // schedule is registered.
        if (service != null) {
            alarmManager.cancel(service);
        }
        Calendar TIME = Calendar.getInstance();
        // Sets the MINUTE field of the current hour to the interval, and the lenient Calendar
        // carries any overflow into later hours. At 10:47, an interval of 120 gives 12:00:00.000
        // and 1440 gives 10:00 the next day, while 15 gives 10:15, which is earlier than now.
        TIME.set(Calendar.MINUTE, interval);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);

        Class<?> activityClass = null;
        try {
            activityClass = Class.forName(UpdateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Intent i = new Intent(context, activityClass);

        if (service == null) {
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any matching PendingIntent already
            // registered, including one made by another provider object.
            service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        }


        // The period is an int number of milliseconds; the largest interval, 1440, gives
        // 86,400,000, well inside int range. RTC alarms do not wake the device.
        alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), interval * 1000 * 60, service);

        /******************************************/
        if (!widgetupdate) {
            // Stopping before starting makes the service begin again from scratch on the first
            // update this object handles.
            context.stopService(new Intent(context, activityClass));
            context.startService(new Intent(context, activityClass));
            widgetupdate = true;
        }
        /**********************************/

        final int N = appWidgetIds.length;

        // Each listed id gets the same static layout; nothing specific to one widget is read.
        for (int i1 = 0; i1 < N; i1++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i1]);
        }

    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize reruns onUpdate with a one-element array, which reschedules the alarm and
        // redraws only the resized widget.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});


        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Class<?> activityClass = null;
        try {
            activityClass = Class.forName(UpdateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the service when the provider is enabled, without scheduling the alarm.
        if (!widgetupdate) {
            context.stopService(new Intent(context, activityClass));
            context.startService(new Intent(context, activityClass));
            widgetupdate = true;
        }

    }

    /**
     * Uses the same interval parsing and alarm scheduling as onUpdate, but for one widget id and
     * without restarting the service.
     */
    public void update_widget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences sharedPref = context.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
        Class<?> activityClass = null;
        try {
            activityClass = Class.forName(UpdateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String intervalText = sharedPref.getString("Interval", "");
        if (!intervalText.equals("")) {
            switch (Integer.parseInt(intervalText.split(" ")[0])) {
                case 1:
                    interval = 60;
                    break;
                case 2:
                    interval = 120;
                    break;
                case 3:
                    interval = 180;
                    break;
                case 6:
                    interval = 360;
                    break;
                case 9:
                    interval = 540;
                    break;
                case 12:
                    interval = 720;
                    break;
                case 15:
                    interval = 15;
                    break;
                case 24:
                    interval = 1440;
                    break;
                case 30:
                    interval = 30;
                    break;
                default:
                    break;
            }
        }

        /*Repeat the update every "interval" minutes*/
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (service != null) {
            alarmManager.cancel(service);
        }
        Calendar TIME = Calendar.getInstance();
        TIME.set(Calendar.MINUTE, interval);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);

        final Intent i = new Intent(context, activityClass);
        if (service == null) {
            service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), interval * 1000 * 60, service);

        updateAppWidget(context, appWidgetManager, appWidgetId);
    }


    /**
     * Runs when the last widget is removed: cancels the alarm, stops the service and empties the
     * cache directory. The host makes a new provider per broadcast, so the alarm's pending intent
     * is looked up again when this instance does not hold it.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Class<?> activityClass = null;
        try {
            activityClass = Class.forName(UpdateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (service == null) {
            // FLAG_NO_CREATE returns the existing matching PendingIntent, or null if there is
            // none, so nothing new is created just to cancel it.
            service = PendingIntent.getService(context, 0, new Intent(context, activityClass), PendingIntent.FLAG_NO_CREATE);
        }
        if (service != null) {
            alarmManager.cancel(service);
        }

        /*Stop Service*/
        context.stopService(new Intent(context, activityClass));
        /**************** Clear Cache Data *****************************/
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                // Exceptions raised while clearing, including those from deleteDir, are caught
                // here and do not leave onDisabled.
                deleteDir(dir);
            }
        }catch (Exception e){}
        /***************************************************************/
    }

    /**
     * Deletes depth-first: all children first, returning false at the first deletion that fails,
     * and then dir itself, so passing the cache directory removes the directory too. dir must be
     * non-null because dir.delete() also runs for a plain file.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId) {


        /*Clock*/
        final int id = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + LayoutName, null, null);
        final RemoteViews views = new RemoteViews(context.getPackageName(), id);
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
