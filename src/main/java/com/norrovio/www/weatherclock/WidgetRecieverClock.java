/*
 * Handles broadcasts for a clock widget: it restarts a weather update service on request and
 * toggles an overlay panel that shows sun or moon details. Each incoming intent carries identity
 * extras: the preference file name, the widget provider class name, the layout name, a News value
 * and the update service class name. onReceive copies these extras into fields, and the action
 * string picks a branch. Each display branch resolves the provider class and layout by name,
 * builds a RemoteViews and partially updates every instance of that provider. The sun branch arms
 * a tap target that sends the sunset action, sunset arms sunsetexit, and moon arms moonexit;
 * Messages builds these next-step intents from the fields, so it depends on onReceive having
 * filled them first.
 */
package com.norrovio.www.weatherclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WidgetRecieverClock extends BroadcastReceiver {

    /**
     * Identity extras are overwritten on every broadcast and read back by Messages, which copies
     * them into each next-step intent so the chain keeps pointing at the same widget, layout and
     * service.
     */
    String SharedPreference;
    String ClassName;
    String LayoutName;
    String News;
    String UpdateClass;

    /**
     * Holds the day of the month, taken from the stored preference when one exists and from
     * today's date otherwise.
     */
    private int currentDay;

    private String forecastDaysNum = "5";
    String city = "";
    String cityName = "";
    private String lang = "en";

    String[][] temp1 = new String[5][3];
    ArrayList condition = new ArrayList();
    private ComponentName WidgetID = null;
    DateFormat df = new SimpleDateFormat("d");
    Calendar cal = Calendar.getInstance();
    /**
     * Day of the month without padding, for example "7" rather than "07", fixed when the receiver
     * object is created.
     */
    String currentTime = df.format(Calendar.getInstance().getTime());

    public WidgetRecieverClock() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        SharedPreference = intent.getStringExtra("SharedPreference");
        ClassName = intent.getStringExtra("ClassName");
        LayoutName = intent.getStringExtra("LayoutName");
        News = intent.getStringExtra("News");
        UpdateClass = intent.getStringExtra("UpdateClass");

        // The preference file name comes from the intent, so each widget type can keep its own
        // stored state.
        SharedPreferences sharedPref = context.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);

        // An empty stored value means no day has been saved yet; a non-empty value must parse as
        // an integer.
        if (!sharedPref.getString("currentDay", "").equals("")){
            currentDay = Integer.parseInt(sharedPref.getString("currentDay", ""));

        }else
        {
            currentDay = Integer.parseInt(currentTime);

        }
        SharedPreferences.Editor editor = sharedPref.edit();

        // Refresh request: the toast appears first, then the service named by the UpdateClass
        // extra is stopped and started again so it runs from a fresh start.
        if (intent.getAction().equals("UPDATE_WEATHER_BUTTON.WIDGET_BUTTONCLOCK")) {
            Class<?> c = null;
            try {
                c = Class.forName(UpdateClass);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Toast.makeText(context, context.getResources().getString(R.string.UpdatingWeather), Toast.LENGTH_SHORT).show();
            context.stopService(new Intent(context, c));
            context.startService(new Intent(context, c));
        }

        // These display branches need both the matching action and a matching Object extra; every
        // intent built by Messages sets both.
        if (intent.getAction().equals("UPDATE_WEATHER_BUTTON.WIDGET_SUN") &&
                intent.getStringExtra("Object").equals("sun")) {

            String SunRise = intent.getStringExtra("SunRise");
            String SunSet = intent.getStringExtra("SunSet");

            // Incoming times must match this parse pattern, hour and minute unpadded; the display
            // pattern also leaves hour and minute unpadded.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd H:m:ss");
            SimpleDateFormat DisplayFormat = new
                    SimpleDateFormat("MMM dd, H:m:ss");

            Date SunRiseDate = null;
            Date SunSetDate = null;

            try {
                SunRiseDate = dateFormat.parse(SunRise);
                SunSetDate = dateFormat.parse(SunSet);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Units in milliseconds, matching Date.getTime().
            long second = 1000;
            long minute = 60 * second;
            long hour = 60 * minute;
            long day = 24 * hour;

            // Length of daylight in milliseconds, from sunrise to sunset.
            long difference = SunSetDate.getTime() - SunRiseDate.getTime();

            // Worked example: a difference of 48,600,000 ms gives 13 hours and 48,600,000 %
            // 3,600,000 = 1,800,000 ms, or 30 minutes, so daylight reads "13:30".
            int dayh = (int) (difference / hour);
            int daym = (int) (difference % hour / minute);

            // Night is whatever remains of a 24-hour day: 86,400,000 − 48,600,000 = 37,800,000 ms
            // gives "10:30". Minutes are not zero-padded, so 5 minutes shows as "10:5".
            int nighth = (int) ((day - difference) / hour);
            int nightm = (int) ((day - difference) % hour / minute);

            // The provider class comes from the ClassName extra, and its ComponentName selects
            // which widget instances receive the update.
            ComponentName thisWidget = null;
            try {
                Class<?> Widget = Class.forName(ClassName);
                thisWidget = new ComponentName(context, Widget);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            // The layout is looked up by name at runtime because it comes from the LayoutName
            // extra; getIdentifier returns 0 when no layout has that name.
            int id = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + LayoutName, null, null);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);

            // The next tap on moonsun1 sends the sunset action, passing the night length in the
            // "SunRise" extra and the raw sunset string in "SunSet".
            remoteViews.setOnClickPendingIntent(R.id.moonsun1, Messages(context, "sunset", nighth + ":" + nightm, SunSet, "", -1));

            remoteViews.setViewVisibility(R.id.DayLength, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.moonsun1, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.moonsun, View.VISIBLE);
            remoteViews.setTextViewText(R.id.SunRiseDate, DisplayFormat.format(SunRiseDate));
            remoteViews.setTextViewText(R.id.DayLength,
                    context.getResources().getText(R.string.DayLength) + "\n" + dayh + ":" + daym);
            remoteViews.setViewVisibility(R.id.SunRiseTitle, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.SunRiseDate, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.moonsun, R.drawable.sunrise);

            // A partial update changes only the views set above, and it applies to every widget
            // instance of this provider class.
            int CurrentWidgetId[] = wm.getAppWidgetIds(thisWidget);
            wm.partiallyUpdateAppWidget(CurrentWidgetId, remoteViews);

        }

        if (intent.getAction().equals("UPDATE_WEATHER_BUTTON.WIDGET_SUNSET") &&
                intent.getStringExtra("Object").equals("sunset")) {

            // SunSet is still in the parse format, but "SunRise" now holds the preformatted night
            // length, not a date.
            String SunSet = intent.getStringExtra("SunSet");
            String NightLength = intent.getStringExtra("SunRise");

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd H:m:ss");
            SimpleDateFormat DisplayFormat = new
                    SimpleDateFormat("MMM dd, H:m:ss");

            Date SunSetDate = null;

            try {
                SunSetDate = dateFormat.parse(SunSet);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ComponentName thisWidget = null;
            try {
                Class<?> Widget = Class.forName(ClassName);
                thisWidget = new ComponentName(context, Widget);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppWidgetManager wm = AppWidgetManager.getInstance(context.getApplicationContext());

            int id = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + LayoutName, null, null);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);

            // The tap target is re-armed so the following tap sends sunsetexit, which closes the
            // panel.
            remoteViews.setOnClickPendingIntent(R.id.moonsun1, Messages(context, "sunsetexit", "", "", "", -1));
            remoteViews.setTextViewText(R.id.SunSetDate, DisplayFormat.format(SunSetDate));
            remoteViews.setViewVisibility(R.id.SunRiseTitle, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.SunRiseDate, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.DayLength, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.SunSetTitle, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.NightLength, View.VISIBLE);
            // NightLength is the text placed in the "SunRise" extra by the sun branch, for
            // example "11:30".
            remoteViews.setTextViewText(R.id.NightLength, NightLength + "\n" + context.getResources().getText(R.string.NightLength));
            remoteViews.setViewVisibility(R.id.SunSetDate, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.moonsun, R.drawable.sunset);

            int CurrentWidgetId[] = wm.getAppWidgetIds(thisWidget);
            wm.partiallyUpdateAppWidget(CurrentWidgetId, remoteViews);
        }

        if (intent.getAction().equals("UPDATE_WEATHER_BUTTON.WIDGET_SUNSETEXIT") &&
                intent.getStringExtra("Object").equals("sunsetexit")) {


            ComponentName thisWidget = null;
            try {
                Class<?> Widget = Class.forName(ClassName);
                thisWidget = new ComponentName(context, Widget);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppWidgetManager wm = AppWidgetManager.getInstance(context.getApplicationContext());
            int id = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + LayoutName, null, null);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);

            // Closing hides every sun and shared panel view, so the widget's other views show
            // through again.
            remoteViews.setViewVisibility(R.id.SunRiseTitle, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.SunRiseDate, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.SunSetTitle, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.SunSetDate, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.NightLength, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.moonsun, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.moonsun1, View.INVISIBLE);
            // The image is reset to sunrise while hidden, so the next sun display starts from that
            // picture.
            remoteViews.setImageViewResource(R.id.moonsun, R.drawable.sunrise);

            int CurrentWidgetId[] = wm.getAppWidgetIds(thisWidget);
            wm.partiallyUpdateAppWidget(CurrentWidgetId, remoteViews);
        }

        if (intent.getAction().equals("UPDATE_WEATHER_BUTTON.WIDGET_MOON") &&
                intent.getStringExtra("Object").equals("moon")) {

            // MoonAge is a decimal number in text form; it is shown as given and also used below
            // to choose the phase picture.
            String MoonRise = intent.getStringExtra("MoonRise");
            String MoonSet = intent.getStringExtra("MoonSet");
            String FullMoon = intent.getStringExtra("FullMoon");
            String MoonAge = intent.getStringExtra("MoonAge");

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd H:m:ss");
            SimpleDateFormat DisplayFormat = new
                    SimpleDateFormat("MMM dd, H:m:ss");

            Date MoonRiseDate = null;
            Date MoonSetDate = null;
            Date FullMoonDate = null;

            try {
                MoonRiseDate = dateFormat.parse(MoonRise);
                MoonSetDate = dateFormat.parse(MoonSet);
                FullMoonDate = dateFormat.parse(FullMoon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ComponentName thisWidget = null;
            try {
                Class<?> Widget = Class.forName(ClassName);
                thisWidget = new ComponentName(context, Widget);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppWidgetManager wm = AppWidgetManager.getInstance(context.getApplicationContext());

            int id = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + LayoutName, null, null);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);

            // The next tap sends moonexit; the moonexit branch reads none of the time extras
            // passed here.
            remoteViews.setOnClickPendingIntent(R.id.moonsun1, Messages(context,
                    "moonexit", MoonRise, MoonSet, "", -1));
            remoteViews.setViewVisibility(R.id.moonsun1, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.moonsun, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.moonsun, R.drawable.moonbackground);

            remoteViews.setTextViewText(R.id.MoonRiseDate, DisplayFormat.format(MoonRiseDate));
            remoteViews.setTextViewText(R.id.MoonSetDate, DisplayFormat.format(MoonSetDate));
            remoteViews.setTextViewText(R.id.FullmoonTitle,
                    context.getResources().getText(R.string.FullMoon1) + "\n" + DisplayFormat.format(FullMoonDate));
            remoteViews.setTextViewText(R.id.MoonAgeTitle,
                    context.getResources().getText(R.string.Age) + " " + MoonAge);
            remoteViews.setViewVisibility(R.id.MoonRiseDate, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.MoonRiseTitle, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.MoonSetDate, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.MooSetTitle, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.MoonAgeTitle, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.FullmoonTitle, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.MoonPhase, View.VISIBLE);

            // The phase drawable name is "day" plus the whole part of the age: "14.7" becomes
            // (int) 14.7 = 14, so the name is "day14". getIdentifier returns 0 if no such drawable
            // exists.
            int resID = context.getResources().getIdentifier("day" + (int) Float.parseFloat(MoonAge), "drawable",
                    context.getPackageName());
            remoteViews.setImageViewResource(R.id.MoonPhase, resID);

            int CurrentWidgetId[] = wm.getAppWidgetIds(thisWidget);
            wm.partiallyUpdateAppWidget(CurrentWidgetId, remoteViews);
        }

        if (intent.getAction().equals("UPDATE_WEATHER_BUTTON.WIDGET_MOONEXIT") &&
                intent.getStringExtra("Object").equals("moonexit")) {

            ComponentName thisWidget = null;
            try {
                Class<?> Widget = Class.forName(ClassName);
                thisWidget = new ComponentName(context, Widget);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppWidgetManager wm = AppWidgetManager.getInstance(context.getApplicationContext());

            int id = context.getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + LayoutName, null, null);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);

            // Hides the moon panel and both shared image views, the reverse of the moon branch.
            remoteViews.setViewVisibility(R.id.moonsun1, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.moonsun, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.MoonRiseDate, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.MoonRiseTitle, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.MoonSetDate, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.MooSetTitle, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.MoonAgeTitle, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.FullmoonTitle, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.MoonPhase, View.INVISIBLE);

            int CurrentWidgetId[] = wm.getAppWidgetIds(thisWidget);
            wm.partiallyUpdateAppWidget(CurrentWidgetId, remoteViews);
        }
    }

    /**
     * Writes the bitmap as a PNG to an app-private file with the given name, replacing any earlier
     * content; PNG is lossless, so the quality argument of 0 has no effect on the output. Any
     * exception is printed and then swallowed.
     */
    public void ImagetoDesk(Bitmap image, Context context, String filename) {

        try {

            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            image.compress(Bitmap.CompressFormat.PNG, 0 , outputStream);
            outputStream.flush();
            outputStream.close();


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds the broadcast PendingIntent for the next step of the panel chain. It forwards the
     * identity fields so the receiving onReceive can find the same preferences, provider, layout
     * and service. Object selects the action and extras, and a value other than the three handled
     * here leaves the intent without an action.
     */
    public PendingIntent Messages(Context context, String Object, String FirstData,
                                  String SecondData, String ThirdData, double FourthData){

        Intent UpdateIntent = new Intent();
        UpdateIntent.putExtra("SharedPreference", SharedPreference);
        UpdateIntent.putExtra("ClassName", ClassName);
        UpdateIntent.putExtra("LayoutName", LayoutName);
        UpdateIntent.putExtra("News", News);
        UpdateIntent.putExtra("UpdateClass", UpdateClass);

        // For the sunset step, FirstData becomes the "SunRise" extra; the sun branch fills it with
        // the night length.
        if (Object.equals("sunset"))
        {
            UpdateIntent.putExtra("Object", "sunset");
            UpdateIntent.putExtra("SunRise", FirstData);
            UpdateIntent.putExtra("SunSet", SecondData);
            UpdateIntent.setAction("UPDATE_WEATHER_BUTTON.WIDGET_SUNSET");
        }
        else
        if (Object.equals("sunsetexit"))
        {
            // The exit steps carry moon-style extras, but neither exit branch in onReceive reads
            // them.
            UpdateIntent.putExtra("Object", "sunsetexit");
            UpdateIntent.putExtra("MoonRise", FirstData);
            UpdateIntent.putExtra("MoonSet", SecondData);
            UpdateIntent.putExtra("FullMoon", ThirdData);
            // The double is turned into text with a trailing space, so the −1 passed by the
            // callers becomes "-1.0 ".
            UpdateIntent.putExtra("MoonAge", FourthData+" ");
            UpdateIntent.setAction("UPDATE_WEATHER_BUTTON.WIDGET_SUNSETEXIT");
        }
        else
        if (Object.equals("moonexit"))
        {
            UpdateIntent.putExtra("Object", "moonexit");
            UpdateIntent.putExtra("MoonRise", FirstData);
            UpdateIntent.putExtra("MoonSet", SecondData);
            UpdateIntent.putExtra("FullMoon", ThirdData);
            UpdateIntent.putExtra("MoonAge", FourthData+" ");
            UpdateIntent.setAction("UPDATE_WEATHER_BUTTON.WIDGET_MOONEXIT");
        }

        // Setting the package limits delivery of the broadcast to receivers inside this app.
        UpdateIntent.setPackage(context.getPackageName());
        // Foreground delivery gives the tap a faster response; REPLACE_PENDING lets a newer
        // broadcast of the same intent replace one that has not yet been delivered.
        UpdateIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_RECEIVER_REPLACE_PENDING);

        // Every call uses request code 0, so PendingIntents are told apart by their action. Extras
        // do not count for matching, so FLAG_UPDATE_CURRENT overwrites the extras of an existing
        // PendingIntent that has the same action.
        return PendingIntent.getBroadcast(context, 0, UpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
