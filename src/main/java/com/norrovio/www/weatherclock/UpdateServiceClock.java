/*
 * Refreshes the home-screen clock widgets. onStartCommand may log an analytics screen view, then
 * update checks the connected networks against the saved WIFI choice and either starts a
 * background weather fetch or stops the service. The fetch result becomes one RemoteViews with
 * temperature, icon, date and the click intents built by buildButtonPendingIntent and Messages,
 * which is pushed to every ClockWidget. Location and unit settings come from the "WDATAC"
 * preferences, and the service stops itself on every path, so each start does at most one refresh.
 */
package com.norrovio.www.weatherclock;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norrovio.www.weatherclock.model.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * The widget's update service, started by ClockWidget, ClockWidgetConfigureActivity and the
 * refresh tap: fetches the weather of the saved city in the background, fills every ClockWidget
 * with it, sets the widget's taps and stops.
 */
public class UpdateServiceClock extends Service {
    private String SharedPreference = "WDATAC";
    private String ClassName = "com.norrovio.www.weatherclock.ClockWidget";
    private String LayoutName = "clock";
    private String News = "com.norrovio.www.ShowNews";
    private String UpdateClass = "com.norrovio.www.weatherclock.UpdateServiceClock";

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId){
        SharedPreferences sharedPref = this.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
        // The analytics hit is sent only once the preferences hold a StartService key; any failure
        // in it is printed and does not block the refresh that follows.
        if (sharedPref.contains("StartService")){
            try{
                try{

                    Tracker t = ((AnalyticsNorroVio) this.getApplication()).getTracker(AnalyticsNorroVio.TrackerName.APP_TRACKER);
                    t.setScreenName("UpdateServiceClock");
                    t.send(new HitBuilders.ScreenViewBuilder().build());

                    System.gc();
                }catch (Exception c){
                    c.printStackTrace();
                }
            }catch (RuntimeException e){
                e.printStackTrace();
            }}
        update(sharedPref);
        // Not sticky: if the process is killed during the fetch, the system does not recreate the
        // service on its own.
        return START_NOT_STICKY;
    }
    /**
     * Builds the refresh tap as a broadcast that carries the names of this widget's preferences,
     * class, layout, news and update service. Request code 0 is shared with Messages; their
     * different actions keep the PendingIntents apart, and FLAG_UPDATE_CURRENT replaces the extras
     * of an existing one with the same action.
     */
    public PendingIntent buildButtonPendingIntent(Context context) {
        // initiate widget update request
        Intent intent = new Intent();
        intent.putExtra("SharedPreference", SharedPreference);
        intent.putExtra("ClassName", ClassName);
        intent.putExtra("LayoutName", LayoutName);
        intent.putExtra("News", News);
        intent.putExtra("UpdateClass",UpdateClass);
        intent.setAction("UPDATE_WEATHER_BUTTON.WIDGET_BUTTONCLOCK");
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_RECEIVER_FOREGROUND);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    public PendingIntent Messages(Context context, String object,String rise,String set,String fullMoon,
                                  double moonAge) {
        // initiate widget update request
        Intent intent = new Intent();
        intent.putExtra("SharedPreference", SharedPreference);
        intent.putExtra("ClassName", ClassName);
        intent.putExtra("LayoutName", LayoutName);
        intent.putExtra("News", News);
        intent.putExtra("UpdateClass",UpdateClass);
        // Any object other than "sun" takes the moon branch.
        if (object.equals("sun")) {
            intent.putExtra("Object","sun");
            intent.putExtra("SunRise", rise);
            intent.putExtra("SunSet", set);
            intent.setAction("UPDATE_WEATHER_BUTTON.WIDGET_SUN");
        }
        else {
            intent.putExtra("Object","moon");
            intent.putExtra("MoonRise",rise);
            intent.putExtra("MoonSet",set);
            intent.putExtra("FullMoon",fullMoon);
            // Moon age travels as text, so 12.7 becomes "12.7 " with a trailing space.
            intent.putExtra("MoonAge",moonAge+" ");
            intent.setAction("UPDATE_WEATHER_BUTTON.WIDGET_MOON");
        }
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_RECEIVER_FOREGROUND);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fetches only as Main.onCreate allows it: with WIFI "yes" over a connected Wi-Fi, with "no"
     * over any connected network. Otherwise the service stops at once.
     */
    void update(SharedPreferences sharedPref) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is checked, so a connected Wi-Fi and a connected mobile network can both
        // count at once.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected())
                haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected())
                haveConnectedMobile = true;
        }
        String wifi = sharedPref.getString("WIFI", "");
        // Example: WIFI "yes" with only mobile connected stops at once, "no" with the same network
        // fetches, and an empty or any other value never fetches.
        if ((wifi.equals("yes") && haveConnectedWifi) || (wifi.equals("no") && (haveConnectedWifi || haveConnectedMobile))) {
            // Arguments in the order JSONWeatherTask reads them: latitude, longitude, GMT offset,
            // time zone; a missing key passes an empty string.
            new JSONWeatherTask().execute(sharedPref.getString("lat", ""), sharedPref.getString("long", ""),
                    sharedPref.getString("GMT1", ""), sharedPref.getString("TimeZone", ""));
        } else {
            stopSelf();
        }
    }

    /**
     * params are latitude, longitude, GMT offset and time zone, as Main's JSONWeatherTask reads
     * them. A temperature of 0 is taken as no reading and leaves the widgets as they are.
     */
    private class JSONWeatherTask extends AsyncTask<String, Void, Weather> {

        @Override
        protected Weather doInBackground(String... params) {
            Weather weather = new Weather();
            // The request always asks for English; on a JSONException the fresh Weather is
            // returned, and its temperature of 0 makes onPostExecute skip the update.
            try {
                String data = (new WeatherHttpClient()).getWeatherData(params[0], params[1], "en", params[2], params[3]);
                weather = JSONWeatherParser.getWeather(data, params[2]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return weather;
        }

        @Override
        protected void onPostExecute(Weather weather) {
            if (weather.temperature.getTemp() != 0) {
                SharedPreferences sh = getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
                // The layout is found by name, so LayoutName must match a layout resource; "clock"
                // resolves to R.layout.clock.
                int id = getResources().getIdentifier("com.norrovio.www.weatherclock:layout/" + LayoutName, null, null);
                RemoteViews views = new RemoteViews(getPackageName(), id);
                // Kelvin to Celsius, then Fahrenheit unless the Celsius label is chosen, as Main
                // shows it.
                String temp = "" + Math.round(weather.temperature.getTemp() - 273.15);
                if (sh.getString("DegreeType", "").equals(" \u2103")) {
                    views.setTextViewText(R.id.CurrentTemp, temp);
                    views.setTextViewText(R.id.type, " \u2103");
                } else {
                    // Fahrenheit is computed from the already rounded Celsius: 281.15 K gives "8",
                    // then 8 × 1.8 + 32 = 46.4, shown as 46.
                    views.setTextViewText(R.id.CurrentTemp, "" + Math.round(Float.parseFloat(temp) * 1.8 + 32));
                    views.setTextViewText(R.id.type, " \u2109");
                }
                // The drawable name is "aaa" plus the parsed icon code, so code 10d selects
                // aaa10d.
                views.setImageViewResource(R.id.imageView2, getResources().getIdentifier(
                        "com.norrovio.www.weatherclock:drawable/" + "aaa" + weather.currentCondition.getIcon(), null, null));
                // Day name on one line, then month and day of month on the next, in the device's
                // default locale.
                views.setTextViewText(R.id.Date, new SimpleDateFormat("E\nMMM dd").format(new Date()));

                views.setOnClickPendingIntent(R.id.moonsun4, buildButtonPendingIntent(UpdateServiceClock.this));
                // Sun and moon taps are set only when the settings say "yes"; otherwise this
                // update gives those views no tap.
                if (sh.getString("ShowSun", "").equals("yes")) {
                    views.setOnClickPendingIntent(R.id.sunrise, Messages(UpdateServiceClock.this, "sun",
                            weather.solar.getSunRise(), weather.solar.getSunSet(), "", -1));
                }
                if (sh.getString("ShowMoon", "").equals("yes")) {
                    views.setOnClickPendingIntent(R.id.moonrise, Messages(UpdateServiceClock.this, "moon",
                            weather.solar.getMoonRise(), weather.solar.getMoonSet(), weather.solar.getFullMoon(),
                            weather.solar.getMoonAge()));
                }
                AppWidgetManager wm = AppWidgetManager.getInstance(UpdateServiceClock.this);
                // One RemoteViews goes to every ClockWidget id; with no widget placed the array is
                // empty and nothing changes.
                wm.updateAppWidget(wm.getAppWidgetIds(new ComponentName(UpdateServiceClock.this, ClassName)), views);
            }
            // Stops whether or not the widgets were updated.
            stopSelf();
        }
    }
}
