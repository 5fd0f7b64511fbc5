/*
 * Runs a weather clock screen that turns saved or freshly downloaded weather into rotated dial
 * needles, sun and moon markers, a condition icon and text. onCreate checks the saved Wi-Fi rule
 * against live connectivity. If the last save in the WDATAC preferences is more than half an hour
 * old, JSONWeatherTask downloads through WeatherHttpClient and JSONWeatherParser, saves the values
 * and draws them; otherwise FillData draws from the preferences alone. Each needle is drawn with
 * RotateMetrics, written as a private PNG by ImagetoDesk and loaded back through a FileProvider
 * URI. On first run, a location fix goes to updateCityData, which stores the city and starts a
 * fetch, while a ticker thread moves the second hand every second until onDestroy interrupts it.
 */
package com.norrovio.www.weatherclock;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.norrovio.www.weatherclock.geoLocation.GeoLocation;
import com.norrovio.www.weatherclock.model.CityData;
import com.norrovio.www.weatherclock.model.Weather;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * The fields below hold the last known weather. FillData and JSONWeatherTask.onPostExecute both
 * fill them and read them, and the click listeners read them later, so the latest render decides
 * what the panels show.
 */
public class Main extends AppCompatActivity {
    /**
     * Weather values kept as text. FillData loads them from preferences. A fresh download
     * overwrites them, and onPostExecute writes them back under the same keys.
     */
    private String condDescr;
    private String temp;
    private String hum;
    private String press;
    private String windSpeed;
    private String windDeg;
    private String code;
    /**
     * Copied from the download and saved to preferences, but nothing on this screen draws them.
     */
    private float glevel;
    private float slevel;
    private int altitude;
    private String sunRise;
    private String sunSet;
    private String moonRise;
    private String moonSet;
    private String moonFull;
    /**
     * The moon age picks the moon artwork. Rounded, it names the drawable "days<N>" for the dial;
     * truncated, it names "day<N>" for the detail panel. For example, 14.6 gives days15 on the
     * dial and day14 in the panel.
     */
    private double moonAge;
    private double moonPhase;
    private String moonCurrent;
    private int currentDay;
    Weather weather;
    private String forecastDaysNum = "5";

    /**
     * Passed as the fourth argument of every JSONWeatherTask call after lat, lng and GMT1. It is
     * loaded from "TimeZone" in onCreate and replaced by updateCityData.
     */
    private String timeZone;
    /**
     * GMT offset as text, from the "GMT1" preference. It is sent as the third fetch argument, and
     * JSONWeatherParser.getWeather also receives it.
     */
    private String GMT1;
    /**
     * Day of month parsed from the "ForcastDay" preference. updateCityData stores that preference
     * with the "d" pattern, so it holds values such as "7".
     */
    int ForcastDay;
    /**
     * Temperature unit label from "DegreeType". An exact " ℃" shows the rounded Celsius value; any
     * other non-null value shows it converted to Fahrenheit.
     */
    private String degree;
    private Bitmap widget;
    private String interval;
    /**
     * Read from preference "m"; onCreate replaces an empty value with "25".
     */
    private String m;
    /**
     * Coordinates kept as text from preferences "lat" and "long". updateCityData replaces them,
     * and the refresh tap sends them back to the fetch.
     */
    private String lat;
    private String lng;
    private String ads;
    /**
     * Name from the "City" preference. When it is empty, onCreate skips reading CityName and
     * ForcastDay.
     */
    String city ="";
    String cityName = "";
    private String cityText;
    private String lang = "en";
    String[][] temp1 = new String[5][3];
    /**
     * Visibility in feed units. The dial angle is visibility × 30 + 180 for the first unit of
     * measure, or visibility × 15 × 1.60934 + 180 for any other.
     */
    private float visibility;
    /**
     * Screen width in pixels. It is used as both the requested width and height when sampling the
     * dial and arrow bitmaps, so both are decoded at close to screen width.
     */
    private int screenx;
    private int screeny;
    /**
     * Condition strings sent as an extra by changeForcast. onCreate copies them into
     * condition_backup before clearing them for a fresh load, and a failed render restores them
     * from the backup.
     */
    private ArrayList<String> condition = new ArrayList<String>();
    private String appKey = "YOUR_APPODEAL_APP_KEY";
    private boolean dusttest;
    /**
     * Snapshot of condition taken in onCreate before it is cleared. Both render paths copy it back
     * when drawing throws, so a failed refresh keeps the earlier list.
     */
    private ArrayList<String> condition_backup = new ArrayList<String>();
    private boolean ss;
    private boolean uvtest;
    /**
     * Parsed solar and lunar times used by the detail panels. The listeners reach MoonRiseDate and
     * MoonSetDate through Main.this, because local TextViews with the same names shadow these
     * fields in FillData and onPostExecute.
     */
    Date SunRiseDate = null;
    Date SunSetDate = null;
    Date MoonFullDate = null;
    Date MoonRiseDate = null;
    Date MoonSetDate = null;
    /**
     * Reset to 1 in onCreate before each load.
     */
    private int container = 1;
    private boolean socialX = true;
    private boolean uvX = true;
    /**
     * Set true after a successful parse in doInBackground and false on a JSONException or when
     * drawing throws. onPostExecute reads it on the UI thread to decide whether to draw. It also
     * gates the temperature text.
     */
    private boolean currentX = true;
    private boolean forecastX = true;
    private boolean fivedaysX = true;
    /**
     * Set from the "ForecastProvider" preference in onCreate and then forced to true there.
     */
    private boolean forecastprovider = false;
    private boolean Arabic = false;
    /**
     * Name of the one preferences file that every read and write here uses. changeForcast also
     * sends it as an extra, so the receiving side opens the same file.
     */
    private String SharedPreference = "WDATAC";
    /**
     * Class and layout names sent as string extras by changeForcast; nothing here reads them back.
     */
    private String ClassName = "com.norrovio.www.weatherclock.ClockWidget";
    private String LayoutName = "clock";
    private String News = "com.norrovio.www.ShowNews";
    private String ConfigClassName = "com.norrovio.www.weatherclock.ClockWidgetConfigureActivity";
    private String UpdateClass = "com.norrovio.www.weatherclock.UpdateServiceClock";
    private String WeatherConditions_Forecast = "com.norrovio.www.WeatherConditions";
    private int steps = 0;
    private BroadcastReceiver sReceiver = new ScreenStatus();
    /**
     * Ticker thread started in onCreate; onDestroy interrupts it so the loop in counter ends.
     */
    Thread mythread = null;
    Runnable seconds = null;
    private float fullmoonday=0;
    /**
     * Request code for the location permission prompt. onRequestPermissionsResult matches on it,
     * and both GPSLocation and GetGPSlocation send it.
     */
    private final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0;
    /**
     * Spinner shared by every location and fetch path. onCreate creates it before GPSLocation can
     * call open(). The callbacks and JSONWeatherTask.onPostExecute dismiss it.
     */
    private ProgressDialog progress=null;
    /**
     * True while the spinner opened by open() is up. The dismiss listener set in open() clears it
     * on any dismissal, so GPSLocation and GetGPSlocation open one spinner at a time.
     */
    private boolean dialogShown=false;

    /**
     * Redraws the whole screen from the values last saved in the preferences, with no network use.
     * The steps run in order inside one try: needles, sun and moon, icon, flag, date and
     * temperature, then the tap panels. If any step throws, the later steps are skipped, currentX
     * is cleared and condition is restored from condition_backup. FillData is called only from
     * onCreate, after degree, lat, lng, GMT1 and timeZone were read.
     */
    public void FillData() {
        SharedPreferences sharedPref = this.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
        // Replaces the content view, so every findViewById below finds newly inflated views rather
        // than the ones from onCreate.
        setContentView(R.layout.activity_main);
        condDescr = sharedPref.getString("condDescr", "");
        temp = sharedPref.getString("temp", "");
        hum = sharedPref.getString("hum", "");
        press = sharedPref.getString("press", "");
        windSpeed = sharedPref.getString("windSpeed", "");
        windDeg = sharedPref.getString("windDeg", "");
        code = sharedPref.getString("code", "");
        // Numeric values default to 0 when never saved. The string values default to "", which
        // makes the later parsing throw and ends in the catch at the bottom.
        glevel = sharedPref.getFloat("glevel", 0);
        slevel = sharedPref.getFloat("slevel", 0);
        altitude = sharedPref.getInt("altitude", 0);
        sunRise = sharedPref.getString("sunRise", "");
        sunSet = sharedPref.getString("sunSet", "");
        moonRise = sharedPref.getString("moonRise", "");
        moonSet = sharedPref.getString("moonSet", "");
        moonFull = sharedPref.getString("moonFull", "");
        // moonAge and moonPhase are saved with putFloat and widened back to double here.
        moonAge = sharedPref.getFloat("moonAge", 0);
        moonPhase = sharedPref.getFloat("moonPhase", 0);
        visibility = sharedPref.getFloat("visibility", 0);

        try {
            // Decoded at about screen width, then copied into a mutable ARGB_8888 bitmap. The same
            // dial bitmap is rotated separately for wind speed, visibility and humidity.
            Bitmap workingBitmap3 = decodeSampledBitmapFromResource(this.getResources(), R.drawable.dail,screenx,screenx);
            Bitmap bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);
            String[] UnitsOfMeasure = getApplication().getResources().getStringArray(R.array.Unit);
            // Only the first entry of R.array.Unit selects the clocknew face; any other value,
            // including an unset preference, selects clocknewkm.
            if (sharedPref.getString("UnitOfMeasure","").equals(UnitsOfMeasure[0])){
                ((ImageView) findViewById(R.id.background)).setImageResource(R.drawable.clocknew);
            }else  {
                ((ImageView) findViewById(R.id.background)).setImageResource(R.drawable.clocknewkm);
            }
            String[] WindSpeedUnits = getApplication().getResources().getStringArray(R.array.WindUnit);
            // openFileOutput in ImagetoDesk writes into getFilesDir(). This File therefore names
            // the same PNG that ImagetoDesk writes as "WindSpeed", and getUriForFile can build its
            // URI.
            File imagePath = new File(getFilesDir(), ".");
            File file = new File(imagePath, "WindSpeed");
            ImageView WindSpeed = (ImageView)findViewById(R.id.ClockWindSpeed);
            // The regex keeps only digits and dots, and drops a dot not followed by a digit, so
            // "12.5 xyz." becomes "12.5". With the first wind unit the angle is 12.5 × 6 + 180 =
            // 255°. If the saved unit matches none of the four entries, no new PNG is written and
            // the view reloads whatever file already exists.
            if (sharedPref.getString("WindSpeedUnit","").equals(WindSpeedUnits[0])) {
                ImagetoDesk(RotateMetrics(bm3, Float.valueOf(this.windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6+180), this, "WindSpeed");
            } else if (sharedPref.getString("WindSpeedUnit","").equals(WindSpeedUnits[1])) {
                // Second wind unit: the speed is scaled by 1.60934 before the 6° per unit step, so
                // 12.5 gives 12.5 × 6 × 1.60934 + 180 ≈ 300.7°.
                ImagetoDesk(RotateMetrics(bm3, Float.valueOf(this.windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6 * 1.60934f+180), this, "WindSpeed");
            } else if (sharedPref.getString("WindSpeedUnit","").equals(WindSpeedUnits[2])) {
                // Third and fourth units use the factors 0.44704 and 0.868976 in the same formula;
                // 12.5 gives about 213.5° and 245.2°.
                ImagetoDesk(RotateMetrics(bm3, Float.valueOf(this.windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6 * 0.44704f+180), this, "WindSpeed");
            } else if (sharedPref.getString("WindSpeedUnit","").equals(WindSpeedUnits[3])) {
                ImagetoDesk(RotateMetrics(bm3, Float.valueOf(this.windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6 * 0.868976f+180), this, "WindSpeed");
            }

            // setImageURI reloads the file just written. The authority string must match the
            // FileProvider declared for the app, or getUriForFile throws and the catch ends the
            // render.
            WindSpeed.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file));
            if (sharedPref.getString("UnitOfMeasure", "").equals(UnitsOfMeasure[0])) {
                File imagePath1 = new File(getFilesDir(), ".");
                File file1 = new File(imagePath1, "Visibility");
                // First unit of measure: 30° per visibility unit past the 180° base, so a
                // visibility of 4 gives 300°.
                ImagetoDesk(RotateMetrics(bm3, visibility *30+180), this, "Visibility");
                ImageView ClockVisibility = (ImageView)findViewById(R.id.ClockVisibility);
                ClockVisibility.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file1));
            } else {
                File imagePath1 = new File(getFilesDir(), ".");
                File file1 = new File(imagePath1, "Visibility");
                ImageView Visibility = (ImageView)findViewById(R.id.ClockVisibility);
                // Other units: 15 × 1.60934 ≈ 24.14° per unit, so a visibility of 4 gives about
                // 276.6°.
                ImagetoDesk(RotateMetrics(bm3, visibility * 15*1.60934f+180), this, "Visibility");
                Visibility.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file1));
            }

            File imagePath1 = new File(getFilesDir(), ".");
            File file1 = new File(imagePath1, "Humidity");
            ImageView Humidiy = (ImageView)findViewById(R.id.ClockHumidity);
            // 3° per humidity point from a 205° base, so 50 gives 355°. An empty saved value makes
            // parseFloat throw, which ends the render in the catch.
            ImagetoDesk(RotateMetrics(bm3, Float.parseFloat(hum) * 3+205), this, "Humidity");
            Humidiy.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file1));
            Resources resources = getResources();

            // Every saved sun and moon time must match "yyyy-MM-dd H:m:ss", parsed with an English
            // locale. A ParseException here skips the rest of the render.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:ss", new Locale("en"));
            Date currentTime = Calendar.getInstance().getTime();

            // The sun marker is decoded at full size, with no sampling, unlike the dial and arrow
            // bitmaps.
            workingBitmap3 = Bitmap.createBitmap(BitmapFactory.decodeResource(resources, R.drawable.sun));
            bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);

            Date SunRise = df.parse(sunRise);
            Date SunSet = df.parse(sunSet);
            Date MoonRise1 = df.parse(moonRise);
            Date MoonSet1 = df.parse(moonSet);
            // DaySpan is the daylight span and MoonSpan the moonrise-to-moonset span, both in
            // milliseconds. MoonSpan is negative when the moon sets before it rises on the same date.
            long DaySpan = SunSet.getTime() - SunRise.getTime();
            // These spans are divisors below. A zero span would give a non-finite angle rather
            // than an exception, because the division is done in float.
            long MoonSpan = MoonSet1.getTime() - MoonRise1.getTime();
            // Only the exact value "yes" draws the sun; updateCityData stores "yes" when the
            // preference is empty.
            if (sharedPref.getString("ShowSun","").equals("yes")){
                if (currentTime.after(SunRise) && currentTime.before(SunSet)) {

                    File imagePath2 = new File(getFilesDir(), ".");
                    file1 = new File(imagePath2, "sun");
                    ImageView Sun = (ImageView)findViewById(R.id.sun);

                    // The angle is the share of daylight already passed, times 180°. With sunrise
                    // at 06:00, sunset at 18:00 and now 12:00, it is 0.5 × 180 = 90°.
                    ImagetoDesk(RotateMetrics(bm3, (float) (currentTime.getTime() - SunRise.getTime()) / DaySpan * 180), this, "sun");
                    Sun.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file1));
                } else {
                    File imagePath2 = new File(getFilesDir(), ".");
                    file1 = new File(imagePath2, "sun");
                    // Outside daylight the sun PNG is written unrotated.
                    ImagetoDesk(bm3, this, "sun");
                    ImageView Sun = (ImageView)findViewById(R.id.sun);
                    Sun.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file1));
                }
            }
            // The moon artwork is chosen by name from the rounded age, for example days15 for
            // 14.6. getIdentifier returns 0 when no such drawable exists.
            int id = resources.getIdentifier("com.norrovio.www.weatherclock:drawable/" + "days" + (Math.round(moonAge)), null, null);
            if (sharedPref.getString("ShowMoon","").equals("yes")){
                workingBitmap3 = Bitmap.createBitmap(BitmapFactory.decodeResource(resources, id));
                bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);
                File imagePath2 = new File(getFilesDir(), ".");
                file1 = new File(imagePath2, "moon");

                // First case: on the parsed dates the moon sets before it rises, and now is still
                // before the set. A fixed 43200000 ms (12 h) stands for half the arc. With the set
                // at 03:00 and now at 00:00, 3/12 × 180 = 45, so the angle is 315°.
                if (MoonSet1.before(MoonRise1) && currentTime.before(MoonSet1)) {
                    ImagetoDesk(RotateMetrics(bm3, 360 - ((float) (MoonSet1.getTime() - currentTime.getTime()) / 43200000) * 180), this, "moon");

                } else if (currentTime.after(MoonRise1) && currentTime.before(MoonSet1)) {
                    // Second case: now lies between rise and set. The angle runs from 180° at
                    // moonrise to 360° at moonset. With rise 10:00, set 22:00 and now 16:00, it is
                    // 180 + 0.5 × 180 = 270°.
                    ImagetoDesk(RotateMetrics(bm3, 180 + (float) (currentTime.getTime() - MoonRise1.getTime()) / MoonSpan * 180), this, "moon");

                } else if (currentTime.after(MoonRise1) && currentTime.after(MoonSet1) && MoonRise1.after(MoonSet1)) {
                    // Third case: now is after both times and the rise is later than the set, so
                    // the next set is estimated as rise + (rise − set) + 3000000 ms (50 min). With
                    // set 09:00, rise 21:00 and now 23:00, the span is 12 h 50 min and 10 h 50 min
                    // remain, so the angle is 360 − 650/770 × 180 ≈ 208°.
                    long NextMoonSpan = (MoonRise1.getTime() - MoonSet1.getTime()) + 3000000;
                    Date MoonSet = new Date(MoonRise1.getTime() + NextMoonSpan);
                    if (MoonSet.getTime() - currentTime.getTime() > 0) {
                        ImagetoDesk(RotateMetrics(bm3, 360 - (float) (MoonSet.getTime() - currentTime.getTime()) / NextMoonSpan * 180), this, "moon");
                    } else {
                        // When the estimated set has already passed, the moon is written
                        // unrotated.
                        ImagetoDesk(bm3, this, "moon");
                    }
                } else {
                    // Any other timing, such as before moonrise, writes the moon unrotated.
                    ImagetoDesk(bm3, this, "moon");
                }
                ImageView Moon = (ImageView)findViewById(R.id.moon);
                Moon.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file1));
            }

            // Condition icon drawable named "aaa" plus the saved icon code, which onPostExecute
            // may have remapped.
            id = resources.getIdentifier("com.norrovio.www.weatherclock:drawable/" + "aaa" + code, null, null);
            ImageView WeatherIcon = (ImageView)findViewById(R.id.imageView2);
            WeatherIcon.setImageResource(id);
            WeatherIcon.setVisibility(View.VISIBLE);

            workingBitmap3 = decodeSampledBitmapFromResource(this.getResources(), R.drawable.arrow,screenx,screenx);
            bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);
            File imagePath2 = new File(getFilesDir(), ".");
            File file2 = new File(imagePath2, "arrow");
            ImageView Arrow = (ImageView)findViewById(R.id.arrow);
            // The wind arrow is rotated by the raw wind direction in degrees, with no offset,
            // unlike the dial needles.
            ImagetoDesk(RotateMetrics(bm3, Float.parseFloat(windDeg)), this, "arrow");
            Arrow.setImageURI(FileProvider.getUriForFile(this, "com.norrovio.www.weatherclock.FileProvider", file2));

            ImageView Flag = (ImageView) this.findViewById(R.id.flag);
            // The flag is shown only when both FlagCode and FlagChecked are non-empty; the code is
            // lowercased to form the drawable name. Otherwise resource 0 clears the image.
            if (!sharedPref.getString("FlagCode", "").isEmpty()&&!sharedPref.getString("FlagChecked","").isEmpty()) {
                id = resources.getIdentifier("com.norrovio.www.weatherclock:drawable/" + sharedPref.getString("FlagCode", "").toLowerCase(), null, null);
                Flag.setImageResource(id);
            }else  Flag.setImageResource(0);

            // Uses the default locale, unlike the parsers above, so the weekday and month names
            // follow the device language across two lines.
            SimpleDateFormat f3 = new SimpleDateFormat("E\nMMM dd");
            TextView DateText = (TextView) Main.this.findViewById(R.id.Date);
            TextView CurrentTemp = (TextView) Main.this.findViewById(R.id.CurrentTemp);
            TextView TempType = (TextView) Main.this.findViewById(R.id.type);

            DateText.setText(f3.format(new Date()));
            if (currentX) {
                // A saved temperature of "-273" leaves the temperature text unset.
                if (!temp.equals("-273")) {
                    if (degree.equals(" ℃")) {
                        CurrentTemp.setText(temp);
                        TempType.setText(" ℃");
                    }else {
                        // The Celsius value is converted and rounded: 20 becomes 20 × 1.8 + 32 =
                        // 68.
                        CurrentTemp.setText("" + Math.round(Float.parseFloat(temp) * 1.8 + 32));
                        TempType.setText(" ℉");
                    }
                }
            }

            // The panels format times as "MMM dd, H:m:ss" with an English locale, so minutes and
            // seconds are not zero-padded.
            SimpleDateFormat DisplayFormat = new SimpleDateFormat("MMM dd, H:m:ss", new Locale("en"));
            try {
                // The same strings are parsed again into the fields the listeners read. A failure
                // only logs, and a field left null makes the later getTime call throw into the
                // outer catch.
                SunRiseDate = df.parse(sunRise);
                SunSetDate = df.parse(sunSet);
                MoonFullDate = df.parse(moonFull);
                MoonRiseDate = df.parse(moonRise);
                MoonSetDate = df.parse(moonSet);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Day and night lengths come from the sunrise-to-sunset gap. For 06:12 to 18:47 the
            // gap is 12 h 35 min, so dayh=12 and daym=35. The night is 24 h minus that, so
            // nighth=11 and nightm=25. Minutes are shown unpadded, as in "12:5".
            long jSeconds = 1000;
            long jMinutes = jSeconds * 60;
            long jHours = jMinutes * 60;
            long jDays = jHours * 24;
            long difference = (SunSetDate.getTime() - SunRiseDate.getTime());
            int dayh = (int) (difference / jHours);
            int daym = (int) ((difference / jMinutes) % 60);

            int nighth = (int) ((jDays - difference) / jHours);
            int nightm = (int) (((jDays - difference) / jMinutes) % 60);


            final ImageView SunRiseMain = (ImageView) Main.this.findViewById(R.id.sunrise);
            final ImageView moonsun1 = (ImageView) Main.this.findViewById(R.id.moonsun1);
            final ImageView moonsun2 = (ImageView) Main.this.findViewById(R.id.moonsun2);
            final ImageView moonsun3 = (ImageView) Main.this.findViewById(R.id.moonsun3);
            final ImageView moonsun = (ImageView) Main.this.findViewById(R.id.moonsun);
            final TextView Daylength = (TextView) Main.this.findViewById(R.id.DayLength);
            final TextView SunRiseDate1 = (TextView) Main.this.findViewById(R.id.SunRiseDate);
            final TextView SunRiseTitle = (TextView) Main.this.findViewById(R.id.SunRiseTitle);

            final ImageView MoonRiseMain = (ImageView) Main.this.findViewById(R.id.moonrise);
            final TextView SunSetDate1 = (TextView) Main.this.findViewById(R.id.SunSetDate);
            final TextView SunSetTitle = (TextView) Main.this.findViewById(R.id.SunSetTitle);
            final TextView NightLength = (TextView) Main.this.findViewById(R.id.NightLength);

            final TextView MoonRiseDate = (TextView) Main.this.findViewById(R.id.MoonRiseDate);
            final TextView MoonRiseTitle = (TextView) Main.this.findViewById(R.id.MoonRiseTitle);
            final TextView MoonSetTitle = (TextView) Main.this.findViewById(R.id.MooSetTitle);
            final TextView MoonSetDate = (TextView) Main.this.findViewById(R.id.MoonSetDate);
            final TextView MoonAge = (TextView) Main.this.findViewById(R.id.MoonAgeTitle);
            final TextView FullMoon = (TextView) Main.this.findViewById(R.id.FullmoonTitle);
            final ImageView MoonPhase = (ImageView) Main.this.findViewById(R.id.MoonPhase);
            // Moon panel: a tap shows rise, set, age, next full moon and phase, and disables the
            // sunrise button. moonsun3 then closes the panel and enables the sunrise button again.
            MoonRiseMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moonsun3.setVisibility(View.VISIBLE);
                    moonsun.setImageResource(R.drawable.moonbackground);
                    MoonRiseDate.setText(DisplayFormat.format(Main.this.MoonRiseDate));
                    MoonRiseDate.setVisibility(View.VISIBLE);
                    MoonRiseTitle.setVisibility(View.VISIBLE);
                    MoonSetTitle.setVisibility(View.VISIBLE);
                    MoonSetDate.setText(DisplayFormat.format(Main.this.MoonSetDate));
                    MoonSetDate.setVisibility(View.VISIBLE);
                    MoonAge.setText(getText(R.string.Age) + " " + (float) moonAge);
                    MoonAge.setVisibility(View.VISIBLE);
                    FullMoon.setText(getResources().getText(R.string.FullMoon1) + "\n" + DisplayFormat.format(MoonFullDate));
                    FullMoon.setVisibility(View.VISIBLE);
                    // The panel phase image uses the truncated age ("day" + (int) moonAge), so
                    // 14.6 shows day14, while the dial uses the rounded days15.
                    int resID = getResources().getIdentifier("day" + (int) moonAge, "drawable", getPackageName());
                    MoonPhase.setImageResource(resID);
                    MoonPhase.setVisibility(View.VISIBLE);
                    moonsun.setImageResource(R.drawable.moonbackground);
                    moonsun.setVisibility(View.VISIBLE);
                    SunRiseMain.setClickable(false);
                    moonsun3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SunRiseMain.setClickable(true);
                            moonsun3.setVisibility(View.INVISIBLE);
                            moonsun.setVisibility(View.INVISIBLE);
                            MoonRiseDate.setVisibility(View.INVISIBLE);
                            MoonRiseTitle.setVisibility(View.INVISIBLE);
                            MoonSetDate.setVisibility(View.INVISIBLE);
                            MoonSetTitle.setVisibility(View.INVISIBLE);
                            MoonPhase.setVisibility(View.INVISIBLE);
                            MoonAge.setVisibility(View.INVISIBLE);
                            FullMoon.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });

            // Sun panel in three taps: sunrise opens day length and sunrise time; moonsun1 swaps
            // in sunset and night length; moonsun2 closes it. Each step sets the listener for the
            // next tap, and the moon button stays disabled until the close.
            SunRiseMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoonRiseMain.setClickable(false);
                    moonsun.setVisibility(View.VISIBLE);
                    moonsun.setImageResource(R.drawable.sunrise);
                    Daylength.setText(getResources().getText(R.string.DayLength) + "\n" + dayh + ":" + daym);
                    Daylength.setVisibility(View.VISIBLE);
                    SunRiseDate1.setText(DisplayFormat.format(SunRiseDate));
                    SunRiseDate1.setVisibility(View.VISIBLE);
                    SunRiseTitle.setVisibility(View.VISIBLE);
                    moonsun1.setVisibility(View.VISIBLE);
                    moonsun1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Daylength.setVisibility(View.INVISIBLE);
                            SunRiseDate1.setVisibility(View.INVISIBLE);
                            SunRiseTitle.setVisibility(View.INVISIBLE);
                            moonsun.setImageResource(R.drawable.sunset);
                            SunSetDate1.setText(DisplayFormat.format(SunSetDate));
                            SunSetDate1.setVisibility(View.VISIBLE);
                            SunSetTitle.setVisibility(View.VISIBLE);
                            NightLength.setText(nighth + ":" + nightm + "\n" + getResources().getText(R.string.NightLength));
                            NightLength.setVisibility(View.VISIBLE);
                            moonsun1.setVisibility(View.INVISIBLE);
                            moonsun2.setVisibility(View.VISIBLE);
                            // The close step enables MoonRiseMain again, which the opening step
                            // disabled; skipping it would leave the moon panel unreachable.
                            moonsun2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moonsun.setVisibility(View.INVISIBLE);
                                    moonsun2.setVisibility(View.INVISIBLE);
                                    SunSetDate1.setVisibility(View.INVISIBLE);
                                    SunSetTitle.setVisibility(View.INVISIBLE);
                                    NightLength.setVisibility(View.INVISIBLE);
                                    MoonRiseMain.setClickable(true);
                                }
                            });
                        }
                    });
                }
            });

            final ImageView MainData = (ImageView) Main.this.findViewById(R.id.moonsun4);
            MainData.setVisibility(View.VISIBLE);
            // Tapping moonsun4 starts a new download with the current coordinates. The listener
            // object is passed as a fifth argument, but doInBackground reads only the first four.
            MainData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Main.JSONWeatherTask task1;
                        task1 = new Main.JSONWeatherTask();
                        task1.execute("" + lat, "" + lng, GMT1, timeZone, this, view);
                    } catch (IllegalThreadStateException x) {
                        x.printStackTrace();
                    }
                }
            });
        }catch (Throwable ex){
            ex.printStackTrace();
            currentX = false;
            if (!condition_backup.isEmpty()) {
                condition.clear();
                for (int wi = 0; wi < condition_backup.size(); wi++) {
                    condition.add(condition_backup.get(wi));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the banner view id is given to Appodeal and before any
        // findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The banner view id is set before initialize and show, so the banner goes into that view.
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.disableNetwork(this, "cheetah");
        Appodeal.initialize(this, appKey, Appodeal.BANNER_VIEW);
        Appodeal.show(this, Appodeal.BANNER_VIEW);
        // The spinner is created here because GPSLocation, called just below on first run, shows
        // it through open().
        progress = new ProgressDialog(this);
        View view =findViewById(R.id.mainView);
        boolean parsedata = false;
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        SharedPreferences sharedPref = this.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // First run: with neither "lat" nor "city" saved, ForecastProvider is stored as "true" and
        // a location lookup starts. Its result reaches updateCityData, which saves the city and
        // then fetches weather.
        if (sharedPref.getString("lat","").equals("")&&sharedPref.getString("city","").equals("")){
            editor.putString("ForecastProvider","true");
            editor.commit();
            GPSLocation();
        }
        Context context = this.getApplicationContext();
        // This starts the background ticker that animates the second hand. It is kept in the
        // mythread field, and onDestroy stops it.
        Runnable runnable = new counter();
        mythread = new Thread(runnable);
        mythread.start();
        // The screen size is read after the ticker starts but before any bitmap is decoded, since
        // both decoders pass screenx as the target size.
        screenx = context.getResources().getDisplayMetrics().widthPixels;
        screeny = context.getResources().getDisplayMetrics().heightPixels;
        //GPSLocation
        if (sharedPref.getString("AutoGPS","").equals("yes")){
            GPSLocation();
        }
        // Whatever this reads, forecastprovider ends true below and the preference is saved again
        // as "true".
        if (!sharedPref.getString("ForecastProvider","").isEmpty()) {
            if (sharedPref.getString("ForecastProvider","").equals("true")) {
                forecastprovider = true;
            } else forecastprovider = false;
        }
        forecastprovider=true;
        editor.putString("ForecastProvider","true");
        editor.commit();
        timeZone = sharedPref.getString("TimeZone", "");
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworkInfo is scanned by type name; a connected "WIFI" or "MOBILE" entry sets the
        // flag for that type.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        // "yes" loads only over a connected Wi-Fi network; "no" loads over Wi-Fi or mobile. Any
        // other value, including the empty value before updateCityData stores a default, loads and
        // draws nothing here.
        if(sharedPref.getString("WIFI","").equals("yes") && haveConnectedWifi){
            parsedata = true;
        }else if(sharedPref.getString("WIFI","").equals("no") && (haveConnectedWifi||haveConnectedMobile)){
            parsedata = true;
        }else{
            parsedata = false;
        }

        // Before a load, the current conditions are backed up and then cleared, so both render
        // paths can restore them if drawing fails.
        if (parsedata) {
            if (!condition.isEmpty()) {
                condition_backup.clear();
                for (int wi = 0; wi < condition.size(); wi++) {
                    condition_backup.add(condition.get(wi));
                }
            }
            condition.clear();
            container = 1;


            city = sharedPref.getString("City", "");
            interval = sharedPref.getString("Interval", "");
            degree = sharedPref.getString("DegreeType", "");
            GMT1 = sharedPref.getString("GMT1", "");
            lat = sharedPref.getString("lat", "");
            lng = sharedPref.getString("long", "");
            m = sharedPref.getString("m", "");
            // An empty "m" becomes "25".
            if (m.equals("")) {
                m = "25";
            }
            // With no saved City, CityName and ForcastDay are not read and keep their defaults.
            if (city.isEmpty()) {
            } else {
                cityName = sharedPref.getString("CityName", "");
                if (!sharedPref.getString("ForcastDay","").equals("")){
                    // The saved value is a day-of-month string such as "7"; a non-numeric value
                    // would make parseInt throw here in onCreate.
                    ForcastDay=Integer.parseInt(sharedPref.getString("ForcastDay",""));
                }
            }

            // Same choice of clock face as in FillData, made here so the face appears before any
            // weather is drawn.
            ImageView background  = (ImageView) findViewById(R.id.background);
            String[] UnitsOfMeasure = getApplication().getResources().getStringArray(R.array.Unit);
            if (sharedPref.getString("UnitOfMeasure","").equals(UnitsOfMeasure[0])){
                background.setImageResource(R.drawable.clocknew);
            }else  {
                background.setImageResource(R.drawable.clocknewkm);
            }
            // UpdateTime defaults to 0, so before the first successful download the test time is
            // far in the past and a fetch always runs.
            Calendar calendar = Calendar.getInstance();
            Calendar testcal = Calendar.getInstance();
            long TestTime = sharedPref.getLong("UpdateTime", 0) + (1800000); //add half hour
            testcal.setTimeInMillis(TestTime);
            Date currentTime1 = calendar.getTime();
            // A saved UpdateTime of 10:00 gives a test time of 10:30. Opening at 10:20 draws from
            // preferences through FillData; opening at 10:40 downloads again.
            if (currentTime1.after(testcal.getTime())) {
                try {
                    Main.JSONWeatherTask task1;
                    task1 = new Main.JSONWeatherTask();
                    // The application context and the root view go in as fifth and sixth
                    // arguments; doInBackground reads only lat, lng, GMT1 and timeZone.
                    task1.execute("" + lat, "" + lng, GMT1, timeZone, context, view);

                } catch (IllegalThreadStateException x) {
                    x.printStackTrace();
                }
            } else {
                FillData();
            }
        }


    }

    /**
     * Called about once a second by the counter thread. The work is posted to the UI thread
     * because views may only be changed there.
     */
    public void SecondHandRotaion(){
        this.runOnUiThread(new Runnable(){
            public void run(){
                try {
                    // Each degree step is 6°, so the hand moves 360° in 60 seconds.
                    int seconds= Calendar.getInstance().get(Calendar.SECOND);
                    ImageView secondhand  = (ImageView) findViewById(R.id.seconds);
                    // Animates from the previous second's angle to the current one around the
                    // view's centre. At second 15 it turns from 84° to 90°; at second 0 it starts
                    // from −6°.
                    RotateAnimation rotate = new RotateAnimation((seconds-1)*6 , (seconds)*6, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setInterpolator(new LinearInterpolator());
                    // fillAfter keeps the hand at the end angle until the next tick starts from
                    // there.
                    rotate.setFillAfter(true);
                    secondhand.startAnimation(rotate);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Any OK result, such as saved settings from ConfigMain, restarts this activity so onCreate
     * reloads every preference. The request code is not checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            finish();
            Intent i = new Intent(this, Main.class);
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings opens ConfigMain for a result; its RESULT_OK comes back to onActivityResult
            // above.
            Intent launchNewIntent = new Intent(Main.this, ConfigMain.class);

            startActivityForResult(launchNewIntent, 0);  //new activity code is 0

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a broadcast PendingIntent whose action is x, with extras naming the preferences file,
     * widget classes, layout and the current condition list.
     */
    public PendingIntent changeForcast(Context context, String x) {
        // initiate widget update request
        Intent intent = new Intent();
        // Intents that differ only in extras are equal for PendingIntent matching. With request
        // code 0 and FLAG_UPDATE_CURRENT, a second call with the same action reuses one
        // PendingIntent and replaces its extras.
        intent.setAction(x);
        intent.putExtra("SharedPreference", SharedPreference);
        intent.putExtra("ClassName", ClassName);
        intent.putExtra("LayoutName", LayoutName);
        intent.putExtra("News", News);
        intent.putExtra("UpdateClass",UpdateClass);
        intent.putStringArrayListExtra("condition",condition);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rotates bm2 about its centre onto a canvas of its own size, with width and height swapped at
     * exactly 90° or 270°. It then draws that result over a copy of bm, offset by half the size
     * difference between bm and bm2. Any exception leaves bmOverlay null, and null is returned.
     */
    public Bitmap WindDegree(Bitmap bm,Bitmap bm2, float degree) {
        Bitmap bmOverlay=null;
        try {
            int w = bm2.getWidth(), h = bm2.getHeight();
            int newW = w, newH = h;
            // Only exact right angles swap the canvas size; at any other angle the canvas keeps w
            // × h and corners that turn outside it are clipped.
            if (degree == 90 || degree == 270) {
                newW = h;
                newH = w;
            }
            // The rotated bitmap keeps bm2's config so both drawings use the same pixel format.
            Bitmap rotatedBitmap = Bitmap.createBitmap(newW, newH, bm2.getConfig());
            Canvas canvas = new Canvas(rotatedBitmap);

            Rect rect = new Rect(0, 0, newW, newH);

            final Matrix matrix = new Matrix();
            float px = rect.exactCenterX();
            float py = rect.exactCenterY();
            matrix.postTranslate(-bm2.getWidth() / 2, -bm2.getHeight() / 2); // just in case your bitmap is not already centered, its very likely though
            matrix.postRotate(degree);
            // The order matters: move the image centre to the origin, rotate, then move to the
            // canvas centre; rotating first would turn it around its top-left corner.
            matrix.postTranslate(px, py);
            canvas.drawBitmap(bm2, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            matrix.reset();
            // The result takes bm's size and config, and bm is drawn first so the rotated image
            // lies on top.
            bmOverlay = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
            Canvas canvas1 = new Canvas(bmOverlay);
            canvas1.drawBitmap(bm, new Matrix(), null);
            // With a 400×400 bm and a 100×100 bm2, the rotated image is drawn at (150, 150),
            // centred.
            canvas1.drawBitmap(rotatedBitmap, (bm.getWidth()-bm2.getWidth())/2, (bm.getHeight()-bm2.getHeight())/2, null);

        } catch (Exception e) {
        }
        return bmOverlay;
    }

    /**
     * Rotates bm2 by degree about its centre and returns a new bitmap of the same size, with the
     * size swapped only at exactly 90° or 270°. Every dial needle, the sun, moon and arrow come
     * from here. On an exception null is returned, and ImagetoDesk's own catch then logs the
     * failed compress.
     */
    public Bitmap RotateMetrics(Bitmap bm2, float degree) {
        Bitmap bmOverlay=null;
        try {
            int w = bm2.getWidth(), h = bm2.getHeight();
            int newW = w, newH = h;
            // At 45° a 200×200 needle still goes onto a 200×200 canvas, so the corners that turn
            // outside are cut off.
            if (degree == 90 || degree == 270) {
                newW = h;
                newH = w;
            }
            // The output keeps bm2's config; callers pass ARGB_8888 copies, so corners left empty
            // by the rotation stay transparent.
            bmOverlay = Bitmap.createBitmap(newW, newH, bm2.getConfig());
            Canvas canvas = new Canvas(bmOverlay);

            Rect rect = new Rect(0, 0, newW, newH);

            final Matrix matrix = new Matrix();
            float px = rect.exactCenterX();
            float py = rect.exactCenterY();
            // Integer division: a width of 201 moves by −100, not −100.5, so odd-sized images are
            // shifted by half a pixel.
            matrix.postTranslate(-bm2.getWidth() / 2, -bm2.getHeight() / 2); // just in case your bitmap is not already centered, its very likely though
            matrix.postRotate(degree);
            // px and py are the centre of the output canvas, which at 90° and 270° differs from
            // bm2's centre because of the swapped size.
            matrix.postTranslate(px, py);
            canvas.drawBitmap(bm2, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            matrix.reset();
        } catch (Exception e) {
        }
        // Callers pass this straight to ImagetoDesk without a null check.
        return bmOverlay;
    }

    /**
     * Returns the largest power of two that still keeps both halved dimensions above the requested
     * size. The values come from a bounds-only decode.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image no larger than the request in both directions keeps a sample size of 1 and
        // decodes at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // For a 2000×2000 image and a 500×500 request, both halves are 1000. 1000/1 > 500
            // doubles the size to 2, and 1000/2 = 500 is not > 500, so it stops at 2 and the image
            // decodes at 1000×1000.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        // The loop stops as soon as either dimension would reach the request, so the decoded image
        // is never smaller than requested in both directions.
        return inSampleSize;
    }
    /**
     * Two-pass decode: the first pass reads only the image size, and the second decodes at the
     * computed sample size, so the full-size image is never allocated.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource returns no bitmap and fills only outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // The flag must be cleared before the second decode, or it would again return only the
        // bounds.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
    /**
     * Scales a bitmap to a height given in dp and keeps its aspect ratio.
     */
    public static Bitmap resize(Bitmap photo, int newHeight, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The compound assignment multiplies by the float density and truncates back to int: 50 at
        // density 1.5 gives 75 px.
        newHeight *= density;
        // The width follows the ratio: a 200×100 photo scaled to 100 px high becomes 200 px wide.
        int newWidth = (int)((double)(photo.getWidth() * newHeight)/(double)photo.getHeight());
        return Bitmap.createScaledBitmap(photo, newWidth, newHeight, true);
    }
    /**
     * Writes the bitmap as a PNG into the app's private files under filename, replacing any
     * earlier file of that name. The FileProvider URIs built elsewhere point at these files.
     */
    public void ImagetoDesk(Bitmap image,Context context,String filename){
        FileOutputStream fileoutput;
        try {
            // MODE_PRIVATE truncates an existing file, so each redraw fully replaces the previous
            // image.
            fileoutput = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument 0 is ignored. A null image throws here, and
            // the catch below logs it.
            image.compress(Bitmap.CompressFormat.PNG, 0, fileoutput);
            fileoutput.flush();
            fileoutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Ticker loop for the second hand: one rotation step, then a sleep of one second, until the
     * thread is interrupted.
     */
    class counter implements Runnable {
        public void run() {
            // Checked each pass so that onDestroy's interrupt ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    SecondHandRotaion();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the flag as it throws, so it is set again
                    // here; otherwise the while test would never see it and the loop would go on.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached before MultiDex.install, which then makes the classes
        // in the secondary dex files loadable for the rest of startup.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * Downloads current weather in the background, then on the UI thread saves it to preferences
     * and redraws the screen with the same steps as FillData. Its arguments are, in order,
     * latitude, longitude, GMT offset and time zone as strings; extra arguments are ignored.
     */
    private class JSONWeatherTask extends AsyncTask<Object, Void,Weather> {
        DateFormat df1 = new SimpleDateFormat("MMM, d yyyy, HH:mm:ss");
        Calendar cal1 = Calendar.getInstance();

        /**
         * Runs off the UI thread. The language sent to getWeatherData is always "en".
         */
        @Override
        protected Weather doInBackground(Object... params) {
            // An empty Weather is returned when parsing fails, and currentX=false makes
            // onPostExecute skip all drawing.
            Weather weather1 = new Weather();
            try {

                // Exceptions other than JSONException, such as a failed cast of an argument, are
                // not caught here.
                String data = ( new WeatherHttpClient() ).getWeatherData((String)params[0], (String)params[1],"en", (String)params[2], (String)params[3]);

                weather1 = JSONWeatherParser.getWeather(data,(String)params[2]);
                // currentX is written on the background thread and read in onPostExecute on the UI
                // thread after this returns.
                currentX = true;

            } catch (JSONException e) {
                e.printStackTrace();
                currentX = false;
            }
            return weather1;
        }

        @Override
        protected void onPostExecute(Weather weather) {
            // The spinner is dismissed before the success check, so it closes after both
            // successful and failed fetches; the dismiss listener also clears dialogShown.
            progress.dismiss();
            dialogShown=false;
            super.onPostExecute(weather);

            // When the parse failed, nothing is drawn or saved, and the screen and preferences
            // keep their previous values.
            if (currentX) {
                //Temperature
                float temp = weather.temperature.getTemp();

                try {
                    if (temp != 0) {
                        condDescr =weather.currentCondition.getCondition() + "("
                                + weather.currentCondition.getDescr() + ")";
                        // The feed temperature is converted by subtracting 273.15 and rounding:
                        // 293.4 gives round(20.25) = 20.
                        Main.this.temp = "" + Math.round(weather.temperature.getTemp() - 273.15);
                        hum = "" + weather.currentCondition.getHumidity() ;
                        press = "" + weather.currentCondition.getPressure() ;
                        // The in-memory speed gets the Wind label appended, while the preference
                        // below stores the bare number; the regex in both render paths strips the
                        // label before parsing.
                        windSpeed = weather.wind.getSpeed() + " "+ getResources().getString(R.string.Wind);
                        windDeg = "" + weather.wind.getDeg() ;
                        code = weather.currentCondition.getIcon();
                        glevel = weather.currentCondition.getGlevel();
                        slevel = weather.currentCondition.getSlevel();
                        altitude = weather.currentCondition.getAltitude();
                        sunRise = weather.solar.getSunRise();
                        sunSet = weather.solar.getSunSet();
                        moonRise = weather.solar.getMoonRise();
                        moonSet = weather.solar.getMoonSet();
                        moonFull = weather.solar.getFullMoon();
                        moonAge = weather.solar.getMoonAge();
                        moonPhase = weather.solar.getMoonPhase();
                        ads = weather.ads.getAds();
                        visibility = weather.wind.getVisibility();
                        // Opened here because the code mapping below and the drawing after it both
                        // read and write this file.
                        SharedPreferences sh = Main.this.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sh.edit();

                        // Sunrise and sunset are committed at once, before the code mapping and
                        // the larger save below.
                        editor.putString("sunRise", sunRise);
                        editor.putString("sunSet", sunSet);
                        editor.commit();

                        // Map the weather condition id to the app's icon code
                        switch (weather.currentCondition.getWeatherId()) {

                            // Each case group in this switch collapses several ids into one icon
                            // code. Ids not listed keep the icon code from the feed.
                            case 200:
                            case 201:
                            case 202:
                                code = "200";
                                break;
                            case 212:
                            case 221:
                            case 232:
                                code = "212";
                                break;

                            // For these groups the day or night variant depends on whether the
                            // feed's icon code contains "d". For example, id 502 with an icon code
                            // without "d" becomes "503n".
                            case 501:
                                if (code.contains("d")) {
                                    code = "501d";
                                } else {
                                    code = "501n";
                                }
                                break;
                            case 601:
                            case 621:
                                if (code.contains("d")) {
                                    code = "601d";
                                } else {
                                    code = "601n";
                                }
                                break;
                            case 602:
                            case 622:
                                if (code.contains("d")) {
                                    code = "602d";
                                } else {
                                    code = "602n";
                                }
                                break;
                            case 502:
                            case 503:
                            case 504:
                            case 522:
                            case 313:
                            case 314:
                                if (code.contains("d")) {
                                    code = "503d";
                                } else {
                                    code = "503n";
                                }
                                break;

                            // Ids 701, 711, 721 and 741 all map to the same "701" icon.
                            case 701:
                            case 711:
                                code = "701";
                                break;

                            case 721:
                            case 741:
                                code = "701";
                                break;

                            // These ids, including 781 and the 900-range ids listed, share the
                            // "900" icon.
                            case 781:
                            case 900:
                            case 902:
                            case 959:
                            case 960:
                            case 961:
                            case 962:
                                code = "900";
                                break;
                        }
                        // Every shown value is saved under the keys FillData reads, so a reopen
                        // within half an hour draws the same screen without a fetch.
                        editor.putString("condDescr", condDescr);
                        editor.putString("temp", Main.this.temp);
                        editor.putString("hum", hum);
                        editor.putString("press", press);
                        // The saved speed is the plain number without the label that the windSpeed
                        // field carries.
                        editor.putString("windSpeed", weather.wind.getSpeed()+"");
                        editor.putString("windDeg", windDeg);
                        editor.putString("code", code);
                        editor.putFloat("glevel", glevel);
                        editor.putFloat("slevel", slevel);
                        editor.putInt("altitude", altitude);
                        editor.putString("sunRise", sunRise);
                        editor.putString("sunSet", sunSet);
                        editor.putString("moonRise", moonRise);
                        editor.putString("moonSet", moonSet);
                        editor.putString("moonFull", moonFull);
                        editor.putFloat("moonAge", (float) moonAge);
                        editor.putFloat("moonPhase", (float) moonPhase);
                        editor.putFloat("visibility", visibility);
                        // Saving the current time starts a new 30-minute period in which onCreate
                        // uses FillData instead of fetching.
                        editor.putLong("UpdateTime", Calendar.getInstance().getTimeInMillis());
                        editor.commit();

                        // From here the drawing follows FillData step for step, but it writes the
                        // files through getApplicationContext(), which uses the same private files
                        // directory.
                        Bitmap workingBitmap3 = decodeSampledBitmapFromResource(getResources(), R.drawable.dail,screenx,screenx);
                        Bitmap bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);
                        String[] UnitsOfMeasure = getApplication().getResources().getStringArray(R.array.Unit);
                        String[] WindSpeedUnits = getApplication().getResources().getStringArray(R.array.WindUnit);
                        File imagePath = new File(getFilesDir(), ".");
                        File file = new File(imagePath, "WindSpeed");
                        ImageView WindSpeed = (ImageView)findViewById(R.id.ClockWindSpeed);
                        if (sh.getString("WindSpeedUnit","").equals(WindSpeedUnits[0])) {
                            ImagetoDesk(RotateMetrics(bm3, Float.valueOf(windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6+180), getApplicationContext(), "WindSpeed");
                        } else if (sh.getString("WindSpeedUnit","").equals(WindSpeedUnits[1])) {
                            ImagetoDesk(RotateMetrics(bm3, Float.valueOf(windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6 * 1.60934f+180), getApplicationContext(), "WindSpeed");
                        } else if (sh.getString("WindSpeedUnit","").equals(WindSpeedUnits[2])) {
                            ImagetoDesk(RotateMetrics(bm3, Float.valueOf(windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6 * 0.44704f+180), getApplicationContext(), "WindSpeed");
                        } else if (sh.getString("WindSpeedUnit","").equals(WindSpeedUnits[3])) {
                            ImagetoDesk(RotateMetrics(bm3, Float.valueOf(windSpeed.replaceAll("[^\\d.]+|\\.(?!\\d)", "")) * 6 * 0.868976f+180), getApplicationContext(), "WindSpeed");
                        }

                        WindSpeed.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file));
                        if (sh.getString("UnitOfMeasure", "").equals(UnitsOfMeasure[0])) {
                            File imagePath1 = new File(getFilesDir(), ".");
                            File file1 = new File(imagePath1, "Visibility");
                            // Visibility and humidity angles come directly from the weather object
                            // here, not from the text fields, using the same formulas as FillData.
                            ImagetoDesk(RotateMetrics(bm3, weather.wind.getVisibility() * 30+180), getApplicationContext(), "Visibility");
                            ImageView ClockVisibility = (ImageView)findViewById(R.id.ClockVisibility);
                            ClockVisibility.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file1));
                        } else {
                            File imagePath1 = new File(getFilesDir(), ".");
                            File file1 = new File(imagePath1, "Visibility");
                            ImageView Visibility = (ImageView)findViewById(R.id.ClockVisibility);
                            ImagetoDesk(RotateMetrics(bm3, weather.wind.getVisibility() * 15*1.60934f+180), getApplicationContext(), "Visibility");
                            Visibility.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file1));
                        }

                        File imagePath1 = new File(getFilesDir(), ".");
                        File file1 = new File(imagePath1, "Humidity");
                        ImageView Humidiy = (ImageView)findViewById(R.id.ClockHumidity);
                        // Humidity 65 gives 65 × 3 + 205 = 400°, which the rotation treats as 40°.
                        ImagetoDesk(RotateMetrics(bm3, weather.currentCondition.getHumidity() * 3+205), getApplicationContext(), "Humidity");
                        Humidiy.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file1));
                        Resources resources = getResources();

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:ss", new Locale("en"));
                        Date currentTime = Calendar.getInstance().getTime();

                        workingBitmap3 = Bitmap.createBitmap(BitmapFactory.decodeResource(resources, R.drawable.sun));
                        bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);

                        Date SunRise = df.parse(sunRise);
                        Date SunSet = df.parse(sunSet);
                        Date MoonRise1 = df.parse(moonRise);
                        Date MoonSet1 = df.parse(moonSet);
                        long DaySpan = SunSet.getTime() - SunRise.getTime();
                        long MoonSpan = MoonSet1.getTime() - MoonRise1.getTime();
                        // The ShowSun and ShowMoon defaults from updateCityData are already
                        // committed here, so on first run both markers are drawn.
                        if (sh.getString("ShowSun","").equals("yes")){
                            if (currentTime.after(SunRise) && currentTime.before(SunSet)) {

                                File imagePath2 = new File(getFilesDir(), ".");
                                file1 = new File(imagePath2, "sun");
                                ImageView Sun = (ImageView)findViewById(R.id.sun);

                                ImagetoDesk(RotateMetrics(bm3, (float) (currentTime.getTime() - SunRise.getTime()) / DaySpan * 180), getApplicationContext(), "sun");
                                Sun.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file1));
                            } else {
                                File imagePath2 = new File(getFilesDir(), ".");
                                file1 = new File(imagePath2, "sun");
                                ImagetoDesk(bm3, getApplicationContext(), "sun");
                                ImageView Sun = (ImageView)findViewById(R.id.sun);
                                Sun.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file1));
                            }
                        }
                        // The rounded moon age names the dial drawable, for example days15 for an
                        // age of 14.6.
                        int id = resources.getIdentifier("com.norrovio.www.weatherclock:drawable/" + "days" + (Math.round(moonAge)), null, null);
                        if (sh.getString("ShowMoon","").equals("yes")){
                            workingBitmap3 = Bitmap.createBitmap(BitmapFactory.decodeResource(resources, id));
                            bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);
                            File imagePath2 = new File(getFilesDir(), ".");
                            file1 = new File(imagePath2, "moon");
                            // Same three moon timing cases and angles as in FillData, computed
                            // from the newly downloaded rise and set times.
                            if (MoonSet1.before(MoonRise1) && currentTime.before(MoonSet1)) {
                                ImagetoDesk(RotateMetrics(bm3, 360 - ((float) (MoonSet1.getTime() - currentTime.getTime()) / 43200000) * 180), getApplicationContext(), "moon");

                            } else if (currentTime.after(MoonRise1) && currentTime.before(MoonSet1)) {
                                ImagetoDesk(RotateMetrics(bm3, 180 + (float) (currentTime.getTime() - MoonRise1.getTime()) / MoonSpan * 180), getApplicationContext(), "moon");

                            } else if (currentTime.after(MoonRise1) && currentTime.after(MoonSet1) && MoonRise1.after(MoonSet1)) {
                                long NextMoonSpan = (MoonRise1.getTime() - MoonSet1.getTime()) + 3000000;
                                Date MoonSet = new Date(MoonRise1.getTime() + NextMoonSpan);
                                if (MoonSet.getTime() - currentTime.getTime() > 0) {
                                    ImagetoDesk(RotateMetrics(bm3, 360 - (float) (MoonSet.getTime() - currentTime.getTime()) / NextMoonSpan * 180), getApplicationContext(), "moon");
                                } else {
                                    ImagetoDesk(bm3, getApplicationContext(), "moon");
                                }
                            } else {
                                ImagetoDesk(bm3, getApplicationContext(), "moon");
                            }
                            ImageView Moon = (ImageView)findViewById(R.id.moon);
                            Moon.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file1));
                        }

                        // Uses the icon code as remapped by the switch above.
                        id = resources.getIdentifier("com.norrovio.www.weatherclock:drawable/" + "aaa" + code, null, null);
                        ImageView WeatherIcon = (ImageView)findViewById(R.id.imageView2);
                        WeatherIcon.setImageResource(id);
                        WeatherIcon.setVisibility(View.VISIBLE);

                        workingBitmap3 = decodeSampledBitmapFromResource(getResources(), R.drawable.arrow,screenx,screenx);
                        bm3 = workingBitmap3.copy(Bitmap.Config.ARGB_8888, true);
                        File imagePath2 = new File(getFilesDir(), ".");
                        File file2 = new File(imagePath2, "arrow");
                        ImageView Arrow = (ImageView)findViewById(R.id.arrow);
                        // The arrow is rotated by the downloaded wind direction; a direction that
                        // is not numeric ends the render in the catch.
                        ImagetoDesk(RotateMetrics(bm3, Float.parseFloat(windDeg)), getApplicationContext(), "arrow");
                        Arrow.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.norrovio.www.weatherclock.FileProvider", file2));

                        ImageView Flag = (ImageView) findViewById(R.id.flag);
                        if (!sh.getString("FlagCode", "").isEmpty()&&!sh.getString("FlagChecked","").isEmpty()) {
                            id = resources.getIdentifier("com.norrovio.www.weatherclock:drawable/" + sh.getString("FlagCode", "").toLowerCase(), null, null);
                            Flag.setImageResource(id);
                        }else  Flag.setImageResource(0);

                        SimpleDateFormat f3 = new SimpleDateFormat("E\nMMM dd");
                        TextView DateText = (TextView) findViewById(R.id.Date);
                        TextView CurrentTemp = (TextView) findViewById(R.id.CurrentTemp);
                        TextView TempType = (TextView) findViewById(R.id.type);

                        DateText.setText(f3.format(new Date()));
                        if (currentX) {
                            // degree is assigned only in onCreate's loading branch or when
                            // updateCityData fills a missing DegreeType, so it can still be null
                            // here; then the temperature text is left unchanged.
                            if (!Main.this.temp.equals("-273")&&degree!=null) {
                                if (degree.equals(" ℃")) {
                                    CurrentTemp.setText(Main.this.temp);
                                    TempType.setText(" ℃");
                                }else {
                                    CurrentTemp.setText("" + Math.round(Float.parseFloat(Main.this.temp) * 1.8 + 32));
                                    TempType.setText(" ℉");
                                }
                            }
                        }

                        // The panel fields are parsed again from the downloaded strings, so the
                        // tap panels show the new times.
                        SimpleDateFormat DisplayFormat = new SimpleDateFormat("MMM dd, H:m:ss", new Locale("en"));
                        try {
                            SunRiseDate = df.parse(sunRise);
                            SunSetDate = df.parse(sunSet);
                            MoonFullDate = df.parse(moonFull);
                            MoonRiseDate = df.parse(moonRise);
                            MoonSetDate = df.parse(moonSet);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        long jSeconds = 1000;
                        long jMinutes = jSeconds * 60;
                        long jHours = jMinutes * 60;
                        long jDays = jHours * 24;
                        // Day and night lengths are computed as in FillData; a 12 h 35 min day
                        // gives a night of 11 h 25 min.
                        long difference = (SunSetDate.getTime() - SunRiseDate.getTime());
                        int dayh = (int) (difference / jHours);
                        int daym = (int) ((difference / jMinutes) % 60);

                        int nighth = (int) ((jDays - difference) / jHours);
                        int nightm = (int) (((jDays - difference) / jMinutes) % 60);


                        final ImageView SunRiseMain = (ImageView) findViewById(R.id.sunrise);
                        final ImageView moonsun1 = (ImageView) findViewById(R.id.moonsun1);
                        final ImageView moonsun2 = (ImageView) findViewById(R.id.moonsun2);
                        final ImageView moonsun3 = (ImageView) findViewById(R.id.moonsun3);
                        final ImageView moonsun = (ImageView) findViewById(R.id.moonsun);
                        final TextView Daylength = (TextView) findViewById(R.id.DayLength);
                        final TextView SunRiseDate1 = (TextView) findViewById(R.id.SunRiseDate);
                        final TextView SunRiseTitle = (TextView) findViewById(R.id.SunRiseTitle);

                        final ImageView MoonRiseMain = (ImageView) findViewById(R.id.moonrise);

                        final TextView SunSetDate1 = (TextView) findViewById(R.id.SunSetDate);
                        final TextView SunSetTitle = (TextView) findViewById(R.id.SunSetTitle);
                        final TextView NightLength = (TextView) findViewById(R.id.NightLength);

                        final TextView MoonRiseDate = (TextView) findViewById(R.id.MoonRiseDate);
                        final TextView MoonRiseTitle = (TextView) findViewById(R.id.MoonRiseTitle);
                        final TextView MoonSetTitle = (TextView) findViewById(R.id.MooSetTitle);
                        final TextView MoonSetDate = (TextView) findViewById(R.id.MoonSetDate);
                        final TextView MoonAge = (TextView) findViewById(R.id.MoonAgeTitle);
                        final TextView FullMoon = (TextView) findViewById(R.id.FullmoonTitle);
                        final ImageView MoonPhase = (ImageView) findViewById(R.id.MoonPhase);
                        // The panel listeners are set again on the same views and replace the ones
                        // FillData may have set, so they capture the new lengths and times.
                        MoonRiseMain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moonsun3.setVisibility(View.VISIBLE);
                                moonsun.setImageResource(R.drawable.moonbackground);
                                MoonRiseDate.setText(DisplayFormat.format(Main.this.MoonRiseDate));
                                MoonRiseDate.setVisibility(View.VISIBLE);
                                MoonRiseTitle.setVisibility(View.VISIBLE);
                                MoonSetTitle.setVisibility(View.VISIBLE);
                                MoonSetDate.setText(DisplayFormat.format(Main.this.MoonSetDate));
                                MoonSetDate.setVisibility(View.VISIBLE);
                                MoonAge.setText(getText(R.string.Age) + " " + (float) moonAge);
                                MoonAge.setVisibility(View.VISIBLE);
                                FullMoon.setText(getResources().getText(R.string.FullMoon1) + "\n" + DisplayFormat.format(MoonFullDate));
                                FullMoon.setVisibility(View.VISIBLE);
                                int resID = getResources().getIdentifier("day" + (int) moonAge, "drawable", getPackageName());
                                MoonPhase.setImageResource(resID);
                                MoonPhase.setVisibility(View.VISIBLE);
                                moonsun.setImageResource(R.drawable.moonbackground);
                                moonsun.setVisibility(View.VISIBLE);
                                SunRiseMain.setClickable(false);
                                moonsun3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SunRiseMain.setClickable(true);
                                        moonsun3.setVisibility(View.INVISIBLE);
                                        moonsun.setVisibility(View.INVISIBLE);
                                        MoonRiseDate.setVisibility(View.INVISIBLE);
                                        MoonRiseTitle.setVisibility(View.INVISIBLE);
                                        MoonSetDate.setVisibility(View.INVISIBLE);
                                        MoonSetTitle.setVisibility(View.INVISIBLE);
                                        MoonPhase.setVisibility(View.INVISIBLE);
                                        MoonAge.setVisibility(View.INVISIBLE);
                                        FullMoon.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        });

                        // Same three-tap sun panel; the captured dayh, daym, nighth and nightm
                        // come from this download.
                        SunRiseMain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MoonRiseMain.setClickable(false);
                                moonsun.setVisibility(View.VISIBLE);
                                moonsun.setImageResource(R.drawable.sunrise);
                                Daylength.setText(getResources().getText(R.string.DayLength) + "\n" + dayh + ":" + daym);
                                Daylength.setVisibility(View.VISIBLE);
                                SunRiseDate1.setText(DisplayFormat.format(SunRiseDate));
                                SunRiseDate1.setVisibility(View.VISIBLE);
                                SunRiseTitle.setVisibility(View.VISIBLE);
                                moonsun1.setVisibility(View.VISIBLE);
                                moonsun1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Daylength.setVisibility(View.INVISIBLE);
                                        SunRiseDate1.setVisibility(View.INVISIBLE);
                                        SunRiseTitle.setVisibility(View.INVISIBLE);
                                        moonsun.setImageResource(R.drawable.sunset);
                                        SunSetDate1.setText(DisplayFormat.format(SunSetDate));
                                        SunSetDate1.setVisibility(View.VISIBLE);
                                        SunSetTitle.setVisibility(View.VISIBLE);
                                        NightLength.setText(nighth + ":" + nightm + "\n" + getResources().getText(R.string.NightLength));
                                        NightLength.setVisibility(View.VISIBLE);
                                        moonsun1.setVisibility(View.INVISIBLE);
                                        moonsun2.setVisibility(View.VISIBLE);
                                        moonsun2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                moonsun.setVisibility(View.INVISIBLE);
                                                moonsun2.setVisibility(View.INVISIBLE);
                                                SunSetDate1.setVisibility(View.INVISIBLE);
                                                SunSetTitle.setVisibility(View.INVISIBLE);
                                                NightLength.setVisibility(View.INVISIBLE);
                                                MoonRiseMain.setClickable(true);
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        // The refresh tap starts another JSONWeatherTask with the coordinates held
                        // in the fields, which updateCityData may have replaced.
                        final ImageView MainData = (ImageView) findViewById(R.id.moonsun4);
                        MainData.setVisibility(View.VISIBLE);
                        MainData.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Main.JSONWeatherTask task1;
                                    task1 = new Main.JSONWeatherTask();
                                    task1.execute("" + lat, "" + lng, GMT1, timeZone, this,view);
                                } catch (IllegalThreadStateException x) {
                                    x.printStackTrace();
                                }
                            }
                        });

                    }
                }catch (Throwable ex) {
                    ex.printStackTrace();
                    currentX = false;
                    if (!condition_backup.isEmpty()) {
                        condition.clear();
                        for (int wi = 0; wi < condition_backup.size(); wi++) {
                            condition.add(condition_backup.get(wi));
                        }
                    }
                }
            }
        }
    }
    /**
     * Resolves coordinates to a city, saves it with default settings and then starts a weather
     * fetch for it. GPSLocation and onRequestPermissionsResult start it with an empty first
     * argument followed by latitude and longitude.
     */
    private class updateCityData extends AsyncTask<Object, Void,CityData> {

        /**
         * On a JSONException a new empty CityData is returned, and onPostExecute then finds no
         * city name.
         */
        @Override
        protected CityData doInBackground(Object... params) {
            CityData citydata = new CityData();
            try {
                // The three arguments go to getCity in the order given; the callers here pass an
                // empty first argument.
                String data = ( new WeatherHttpClient() ).getCity((String)params[0], (String)params[1], (String)params[2]);
                citydata = JSONWeatherParser.getCityJson(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return citydata;
        }

        /**
         * Runs on the UI thread, and the lat, lng, GMT1 and timeZone fields it changes are the
         * ones later refresh taps use.
         */
        @Override
        protected void onPostExecute(CityData cityData) {
            // The "d" pattern gives the day of month without padding, such as "7", which onCreate
            // later parses into ForcastDay.
            DateFormat df = new SimpleDateFormat("d");
            String currentTime = df.format(Calendar.getInstance().getTime());  // Current date
            super.onPostExecute(cityData);
            try {
                String foundCity = cityData.citydata.CityName;
                // No city came back: the catch below closes the spinner and the saved city stays.
                if (foundCity == null) throw new JSONException("no city");
                SharedPreferences sh = Main.this.getSharedPreferences(SharedPreference, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sh.edit();
                // The display name joins city and country, for example "Paris, France", while City
                // keeps the bare name.
                editor.putString("CityName", foundCity + ", " + cityData.citydata.Country);
                editor.putString("City", cityData.citydata.CityName);
                editor.putString("Day", "1");
                editor.putString("type", "1");
                // Stores the day of month of this lookup, as described above.
                editor.putString("ForcastDay", currentTime);

                editor.putString("lat", cityData.citydata.lat);
                editor.putString("long", cityData.citydata.lng);
                editor.putString("GMT1", cityData.citydata.GMT + "");//get and save setting
                editor.putString("TimeZone", cityData.citydata.TimeZone);
                // The fields are updated together with the preferences so the refresh tap uses the
                // new place without a restart.
                lat = cityData.citydata.lat;
                lng = cityData.citydata.lng;
                GMT1 = cityData.citydata.GMT + "";
                timeZone = cityData.citydata.TimeZone;
                // Each default is written only when that preference is empty, so choices the user
                // already made survive a new location. The empty WIFI rule becomes "yes", which
                // lets onCreate load on later starts.
                if(sh.getString("WIFI","").equals("")){
                    editor.putString("WIFI", "yes");//get and save setting
                }
                if(sh.getString("UnitOfMeasure","").equals("")){
                    editor.putString("UnitOfMeasure", "Mile");//get and save setting
                }
                if(sh.getString("WindSpeedUnit","").equals("")){
                    editor.putString("WindSpeedUnit", "Mile per hour");//get and save setting
                }
                // ForecastProvider is set to "true" every time, unlike the defaults around it.
                editor.putString("ForecastProvider","true");
                if(sh.getString("ShowSun","").equals("")){
                    editor.putString("ShowSun","yes");//get and save setting
                }
                if(sh.getString("ShowMoon","").equals("")){
                    editor.putString("ShowMoon","yes");//get and save setting
                }
                // The field is set together with the preference so the fetch started below can
                // show the temperature; if DegreeType was already set, degree keeps the value read
                // in onCreate, if any.
                if(sh.getString("DegreeType","").equals("")){
                    editor.putString("DegreeType"," ℃");//get and save setting
                    degree=" ℃";
                }

                // The commit runs before the fetch starts, so the drawing in onPostExecute reads
                // these defaults.
                editor.commit();
                try {
                    Main.JSONWeatherTask task1;
                    task1 = new Main.JSONWeatherTask();
                    // The fetch takes the coordinates straight from the lookup; the empty fifth
                    // argument is ignored.
                    task1.execute("" + cityData.citydata.lat, "" + cityData.citydata.lng, "" + cityData.citydata.GMT, cityData.citydata.TimeZone, "");
                } catch (Exception x) {
                    x.printStackTrace();
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
                progress.dismiss();
                dialogShown=false;
            }
        }
    }

    /**
     * Shows the wait spinner once, then either requests location permission or starts a location
     * lookup that resolves the city. The AlertDialog tells when no location provider is on.
     */
    void GPSLocation() {
        // The alert is built up front but shown only when GeoLocation.getLocation reports that it
        // could not start.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        dialog.setTitle(getApplication().getResources().getString(R.string.GPS_Location));
        dialog.setMessage("The GPS is disabled. Please enable the GPS from settings");
        dialog.setNegativeButton("OK", null);
        //Show Progress Dialog
        if (!dialogShown) {
            open();
            dialogShown=true;
        }
        // Without permission the request goes out and this method returns;
        // onRequestPermissionsResult then runs the lookup.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation is shown: after an earlier denial the permission is asked again.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_FINE_LOCATION);
        }else{
            // The callback passes the fix to updateCityData; a null location closes the spinner,
            // and its dismiss listener clears dialogShown.
            GeoLocation.LocationResult locationResult = new GeoLocation.LocationResult(){
                @Override
                public void gotLocation(Location location){
                    try {
                        if (location != null) {
                            updateCityData task1;
                            task1 = new updateCityData();
                            // The coordinates are sent as text in the second and third positions,
                            // after an empty first argument.
                            task1.execute("", "" + (location.getLatitude()), "" + (location.getLongitude()));
                        }else progress.dismiss();
                    }catch (Throwable e){
                        e.printStackTrace();
                        progress.dismiss();
                        dialogShown=false;
                    }
                }
            };
            GeoLocation myLocation = new GeoLocation();
            // A false return closes the spinner and shows the alert built above.
            if (!myLocation.getLocation(this, locationResult)) {
                progress.dismiss();
                dialogShown=false;
                dialog.show();
            }}
    }
    /**
     * Shows the shared indeterminate spinner and attaches the listener that clears dialogShown
     * whenever it is dismissed.
     */
    public void open(){
        progress.setMessage(getApplication().getResources().getString(R.string.Please_Wait));

        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);

        // The dismiss listener is attached after show(), so a dismissal before that line would not
        // clear dialogShown.
        progress.show();
        // Every dismiss path, whether a callback, a fetch result or the user, goes through this
        // listener and allows a later open().
        progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dialogShown=false;
            }
        });

        // The progress value rises by 5 every 200 ms and stops at 100 after 20 steps, about 4
        // seconds, whether or not the spinner is still up.
        Thread t=new Thread(){
            public void run(){
                int jumpTime = 0;

                // An interrupt only logs and does not end the loop, so the thread always runs its
                // 20 steps.
                while(jumpTime < 100)
                {
                    try {
                        sleep(200);
                        jumpTime += 5;
                        progress.setProgress(jumpTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();}

    /**
     * Same flow as GPSLocation, but the location goes straight to a weather fetch, with an empty
     * GMT offset and time zone.
     */
    public void GetGPSlocation(){
        // Same spinner and permission check as GPSLocation, but the fix goes straight to
        // JSONWeatherTask. Unlike GPSLocation, no alert is shown when the lookup cannot start.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        dialog.setTitle(getApplication().getResources().getString(R.string.GPS_Location));
        dialog.setMessage("The GPS is disabled. Please enable the GPS from settings");
        dialog.setNegativeButton("OK", null);
        //Show Progress Dialog
        if (!dialogShown) {
            open();
            dialogShown=true;
        }
        // When the platform says a rationale should be shown, no request is made and no lookup
        // runs, and the spinner opened above stays up.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }}else {
            // With a fix, the coordinates are sent to the weather fetch; a null location only
            // closes the spinner.
            GeoLocation.LocationResult locationResult = new GeoLocation.LocationResult(){
                @Override
                public void gotLocation(Location location){
                    try {
                        if (location != null) {
                            JSONWeatherTask task1;
                            task1 = new Main.JSONWeatherTask();
                            // Empty GMT offset and time zone go into the third and fourth
                            // positions, and the empty fifth argument is ignored.
                            task1.execute("" + (location.getLatitude()), "" + (location.getLongitude()), "", "", "");
                        }
                        else progress.dismiss();
                    }catch (Throwable e){
                        e.printStackTrace();
                        progress.dismiss();
                        dialogShown=false;
                    }
                }
            };
            GeoLocation myLocation = new GeoLocation();
            // Only the spinner is closed here; the alert built above is never shown on this path.
            if (!myLocation.getLocation(this, locationResult)) {
                progress.dismiss();
                dialogShown=false;
            }}
    }

    /**
     * Handles the answer to the location permission prompt that GPSLocation and GetGPSlocation
     * send.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only this request code is handled; any other falls out of the switch with no action.
        switch (requestCode) {
            // Once granted, GPSLocation's city lookup that was skipped while permission was missing
            // runs now.
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:{
                // An empty results array means the prompt was interrupted and is treated like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The lookup leads to updateCityData as in GPSLocation, even when
                    // GetGPSlocation sent the prompt.
                    GeoLocation.LocationResult locationResult = new GeoLocation.LocationResult(){
                        @Override
                        public void gotLocation(Location location){
                            try {
                                if (location != null) {
                                    updateCityData task1;
                                    task1 = new updateCityData();
                                    task1.execute("", "" + (location.getLatitude()), "" + (location.getLongitude()));
                                }else progress.dismiss();
                            }catch (Throwable e){
                                e.printStackTrace();
                                progress.dismiss();
                                dialogShown=false;
                            }
                        }
                    };
                    GeoLocation myLocation = new GeoLocation();
                    // If the lookup cannot start, the spinner closes, but no alert is shown as it
                    // is in GPSLocation.
                    if (!myLocation.getLocation(this, locationResult)) {
                        progress.dismiss();
                        dialogShown=false;
                    }
                } else {
                    // On denial the spinner closes, and its dismiss listener clears dialogShown so
                    // a later attempt can open it.
                    progress.dismiss();
                    System.out.println("GPS LOCATION PERMISSION NOT GRANTED");
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the banner placement shown in onCreate, so the ad view follows this activity's
        // life cycle.
        Appodeal.onResume(this, Appodeal.BANNER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the ticker ends counter's loop; without it the thread would go on posting
        // second-hand updates after the activity is destroyed.
        mythread.interrupt();
    }
}
