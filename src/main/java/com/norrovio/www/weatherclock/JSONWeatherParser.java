/*
 * Turns JSON text from the weather and city services into model objects. getWeather reads the
 * first element of a JSON array into a Weather: sky, moon, sun, humidity, pressure, temperature,
 * wind and visibility. It also derives an icon code from the lower-cased description and sky text,
 * plus a 'd' or 'n' suffix based on sunrise and sunset. getCityJson fills a CityData in the same
 * way. Both catch the errors raised inside their try blocks and return a partly filled object
 * instead.
 */
package com.norrovio.www.weatherclock;

import com.norrovio.www.weatherclock.model.CityData;
import com.norrovio.www.weatherclock.model.Weather;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {


    private static HashMap<String, HashMap<String, String>> myArray = new HashMap<String, HashMap<String, String>>();
    private static HashMap<String, HashMap<String, String>> myArray2 = new HashMap<String, HashMap<String, String>>();
    private static HashMap<String, HashMap<String, String>> maxmin = new HashMap<String, HashMap<String, String>>();
    private static SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
    private static SimpleDateFormat formatdate2 = new SimpleDateFormat("yyyy-MM-dd", new Locale("en"));
    private static SimpleDateFormat formatdate3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
    private static SimpleDateFormat formatdate3x = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
    private static SimpleDateFormat formatdatex1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
    private static final String PREFS_NAME = "NewAppWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";

    /**
     * Keys read with getString, getDouble or getInt are required. A missing key throws inside the
     * try, is caught at the end, and the Weather comes back holding only what was set before that
     * key. SkyCondition and WeatherDescription are optional.
     */
    public static Weather getWeather(String data, String GMT) throws JSONException {
        Weather weather = new Weather();

        try {

            JSONArray jArr = new JSONArray(data);
            // Only the first array element is read; an empty array ends parsing here.
            JSONObject jObj = jArr.getJSONObject(0);


            if (jObj.has("SkyCondition"))
                weather.currentCondition.setDescr(jObj.getString("SkyCondition"));

            if (jObj.has("WeatherDescription"))
                weather.currentCondition.setCondition(jObj.getString("WeatherDescription"));

            // Get altitude
            weather.currentCondition.setAltitude(Integer.parseInt(jObj.getString("Altitude")));

            // Get Moon Rise & Moon Set
            weather.solar.setMoonRise(jObj.getString("MoonRise"));
            weather.solar.setMoonSet(jObj.getString("MoonSet"));
            // Get Full Moon
            weather.solar.setFullMoon(jObj.getString("FullMoon"));
            weather.solar.setMoonAge(jObj.getDouble("MoonAge"));
            weather.solar.setMoonPhase(jObj.getDouble("MoonPhase"));
            // Ads
            weather.ads.setAds(jObj.getString("A,B,C,D"));



            // The icon code starts as "01", and each later test that matches overwrites it, so
            // later tests win: thunderstorm beats tornado, dust-like conditions, mist or fog,
            // hail, cloud cover, snow and rain. For example, condition "heavy rain" with sky
            // "thunderstorm" first gives 503 and then "200".
            String icon_source = "01";
            String condition = "null";
            if (jObj.has("WeatherDescription"))
                condition = jObj.getString("WeatherDescription").toLowerCase();
            String skyCondition = "null";
            if (jObj.has("SkyCondition"))
                skyCondition = jObj.getString("SkyCondition").toLowerCase();

            // Absent or empty text becomes the word "null", which the cloud tests below read as no
            // description.
            if (condition.equals(""))
                condition = "null";
            if (skyCondition.equals(""))
                skyCondition = "null";

            // Drizzle or rain: "moderate" gives 501, otherwise "heavy" or "developed" gives 503,
            // otherwise 10. Text holding both "moderate" and "heavy" gives 501, because moderate
            // is tested first.
            if (condition.contains("drizzle") || condition.contains("rain"))
                if (condition.contains("moderate")) {
                    icon_source = "501";
                } else if (condition.contains("heavy") || condition.contains("developed")) {
                    icon_source = "503";
                } else {
                    icon_source = "10";
                }

            if (condition.contains("snow"))
                if (condition.contains("moderate")) {
                    icon_source = "601";
                } else if (condition.contains("heavy") || condition.contains("developed")) {
                    icon_source = "602";
                } else {
                    icon_source = "13";
                }
            // Cloud icons apply only when there is no description, except few clouds, which also
            // accepts "clear". Sky text with "clouds" but not "few", such as "broken clouds",
            // gives 03.
            if ((condition.contains("clear") || condition.contains("null")) && skyCondition.contains("few clouds")) {
                icon_source = "02";//few clouds
            }
            if ((condition.contains("null") && skyCondition.contains("overcast"))) {
                icon_source = "04";//overcast
            }
            if ((condition.contains("null") && skyCondition.contains("scattered")) || (condition.contains("null") && (skyCondition.contains("clouds") && !skyCondition.contains("few")))) {
                icon_source = "03";//scattered clouds
            }
            if (condition.contains("hail")) {
                icon_source = "212";//hail
            }
            // Mist or haze counts only when the description mentions no rain or snow, while fog
            // always counts. For example, "light rain and mist" keeps its rain code 10.
            if (((condition.contains("mist") || condition.contains("haze")) && !condition.contains("rain") && (condition.contains("mist") || condition.contains("haze")) && !condition.contains("snow"))
                    || (condition.contains("fog"))) {
                icon_source = "741";
            }

            if (condition.contains("dust") || condition.contains("sand") || condition.contains("smoke") || condition.contains("ash")) {
                icon_source = "7411";
            }
            if (condition.contains("tornado") || skyCondition.contains("waterspout") || skyCondition.contains("funnel cloud") || condition.contains("funnel cloud") || skyCondition.contains("tornado") || condition.contains("waterspout") || condition.contains("whirls")) {
                icon_source = "900";
            }

            // Thunderstorm in either text: rain in either text gives 200, otherwise heavy or
            // moderate in either gives 212, otherwise 11.
            if (condition.contains("thunderstorm") || skyCondition.contains("thunderstorm")) {
                if (condition.contains("rain") || skyCondition.contains("rain"))
                    icon_source = "200";
                else if (condition.contains("heavy") || skyCondition.contains("moderate") || condition.contains("moderate") || skyCondition.contains("heavy"))
                    icon_source = "212";
                else
                    icon_source = "11";
            }

            // The single H and m accept unpadded hours and minutes, and parsing uses the device's
            // default time zone.
            SimpleDateFormat sunFormat = new SimpleDateFormat("yyyy-MM-dd H:m:ss", new Locale("en"));


            Date sunrise, sunset;
            Calendar rightNow;
            try {

                // A missing SunRise or SunSet key throws JSONException rather than ParseException,
                // so it escapes this catch and ends the whole parse. An unparseable value only
                // skips the stored times and the day/night suffix.
                sunrise = sunFormat.parse(jObj.getString("SunRise"));
                sunset = sunFormat.parse(jObj.getString("SunSet"));
                /*Sun Rise*/
                weather.solar.setSunRise(jObj.getString("SunRise"));
                /*Sun Set*/
                weather.solar.setSunSet(jObj.getString("SunSet"));
                /*Date Now*/
                rightNow = Calendar.getInstance();
                Date now = rightNow.getTime();

                // It counts as day only when now lies strictly between sunrise and sunset, so "10"
                // becomes "10d"; otherwise 'n' is appended.
                if (now.after(sunrise) && now.before(sunset))
                    icon_source += 'd';
                else
                    icon_source += 'n';

            } catch (ParseException e) {
            }


            weather.currentCondition.setIcon(icon_source);
            /*Humidity*/
            weather.currentCondition.setHumidity(jObj.getInt("RelativeHumidity"));

            /*Pressure*/
            weather.currentCondition.setPressure(jObj.getInt("Pressure"));

            // Adds 273.15, the Celsius-to-Kelvin offset, through a string round trip; for example,
            // 20 becomes 293.15.
            weather.temperature.setTemp(Float.valueOf(jObj.getDouble("Temperature") + 273.15 + ""));

            String wind;
            String digits;
            float windspeed = 0;
            float winddirection = 0;
            wind = jObj.getString("WindSpeed").replace("\n", "").replace("\r", "");
            // Wind text without any digit, such as a bare "calm", leaves speed and direction at 0.
            digits = wind.replaceAll("[^0-9]", "");
            try {
                if (!digits.equals("")) {
                    // Keeps digits, and dots that are followed by a digit, so "NW at 12.5 mph."
                    // yields 12.5.
                    windspeed = Float.valueOf(wind.replaceAll("[^\\d.]+|\\.(?!\\d)", ""));
                    // With "variable" and a positive speed, the speed is multiplied by 0.539957,
                    // so 10 becomes about 5.4. "calm" then overrides any parsed number with 2.5.
                    if (wind.toLowerCase().contains("variable") && windspeed > 0) {
                        windspeed = windspeed * 0.539957f;
                    }

                    if (wind.toLowerCase().contains("calm")) {
                        windspeed = 2.5f;
                    }

                    // The direction is the text before the first " at". Only all-upper or
                    // all-lower compass names match, the i-th of the 16 points from N mapping to i
                    // × 22.5 + 11.25 degrees. Mixed case or any other text leaves 0.
                    switch (wind.split(" at")[0]) {
                        case "N":
                        case "n":
                            winddirection = 11.25f;
                            break;
                        case "NNE":
                        case "nne":
                            winddirection = 33.75f;
                            break;
                        case "NE":
                        case "ne":
                            winddirection = 56.25f;
                            break;
                        case "ENE":
                        case "ene":
                            winddirection = 78.75f;
                            break;

                        case "E":
                        case "e":
                            winddirection = 101.25f;
                            break;
                        case "ESE":
                        case "ese":
                            winddirection = 123.75f;
                            break;
                        case "SE":
                        case "se":
                            winddirection = 146.25f;
                            break;
                        case "SSE":
                        case "sse":
                            winddirection = 168.75f;
                            break;

                        case "S":
                        case "s":
                            winddirection = 191.25f;
                            break;
                        case "SSW":
                        case "ssw":
                            winddirection = 213.75f;
                            break;
                        case "SW":
                        case "sw":
                            winddirection = 236.25f;
                            break;
                        case "WSW":
                        case "wsw":
                            winddirection = 258.75f;
                            break;

                        case "W":
                        case "w":
                            winddirection = 281.25f;
                            break;
                        case "WNW":
                        case "wnw":
                            winddirection = 303.75f;
                            break;
                        case "NW":
                        case "nw":
                            winddirection = 326.25f;
                            break;
                        case "NNW":
                        case "nnw":
                            winddirection = 348.75f;
                            break;


                        case "variable":
                        case "Variable":
                            winddirection = 0;
                            break;

                    }
                } else {
                    windspeed = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every nonzero direction is shifted by 90, so results run from 101.25 to 438.75; SW
            // gives 236.25 + 90 = 326.25.
            if (winddirection > 0)
                winddirection = (winddirection + 90);

            weather.wind.setSpeed(windspeed);
            weather.wind.setDeg(winddirection);

            /*Visibility*/
            try {
                // Drops fractions such as "1/2" and keeps the whole number, e.g. "1 1/2 km" gives
                // 1; a decimal such as "0.5 km" is kept. Checks for "k" come before "m", and any
                // value containing "k" is read as kilometres; "mile" does not count as "m".
                float vis = Float.parseFloat(jObj.getString("Visibility").replaceAll("[^0-9/ .]", "").replaceAll("[0-9]/[0-9]", "").replaceAll(" ", ""));
                float visibility;
                // Kilometre values are multiplied by 0.621371 and metre values by 0.000621371,
                // giving miles, while other values are kept as parsed. For example, "10 km" gives
                // 6.21371 and "800 m" about 0.497.
                if (jObj.getString("Visibility").toLowerCase().contains("kilo") || jObj.getString("Visibility").toLowerCase().contains("k"))
                    visibility = vis * 0.621371f;
                else if (jObj.getString("Visibility").toLowerCase().contains("meter") || jObj.getString("Visibility").toLowerCase().replace("mile", "").contains("m"))
                    visibility = vis * 0.000621371f;
                else
                    visibility = vis;
                // Rounds to one decimal with Locale.US so that the separator is a dot parseFloat
                // accepts; 6.21371 becomes 6.2. A failure anywhere in this block leaves visibility
                // unset without ending the parse.
                weather.wind.setVisibility(Float.parseFloat(String.format(Locale.US, "%.1f", visibility)));

            } catch (Exception e) {


            }

        } catch (Throwable c) {
            c.printStackTrace();
        }

        return weather;
    }

    /**
     * All seven keys on the first array element are required, and GMT must be numeric text. Errors
     * inside the try stop at the failing key and return the CityData with the earlier fields set.
     */
    public static CityData getCityJson(String data) throws JSONException {

        CityData city = new CityData();
        try {
            JSONArray jArr = new JSONArray(data);

            // Parse JSON data
            JSONObject jCity = jArr.getJSONObject(0);

            city.citydata.CityName = jCity.getString("name");
            city.citydata.lat = jCity.getString("latitude");
            city.citydata.lng = jCity.getString("longitude");
            city.citydata.Country = jCity.getString("country");
            city.citydata.GMT = Float.valueOf(jCity.getString("GMT"));
            city.citydata.Arabic = jCity.getString("ArabicName");
            // Removes every backslash left after JSON decoding.
            city.citydata.TimeZone = jCity.getString("timeZoneId").replace("\\","");

        } catch (Throwable c) {
            c.printStackTrace();
        }
        return city;
    }

    /**
     * Thin private wrappers over the JSONObject getters; each throws JSONException when the key is
     * missing or cannot be read as that type.
     */
    private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getJSONObject(tagName);
    }

    private static String getString(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getString(tagName);
    }

    private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
        return (float) jObj.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getInt(tagName);
    }
}
