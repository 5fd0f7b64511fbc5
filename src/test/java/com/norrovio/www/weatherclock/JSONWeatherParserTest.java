/*
 * Checks how JSONWeatherParser turns a weather answer into a Weather and a city answer into a
 * CityData. The parse helpers build a one-element JSON array. Its moon, humidity, pressure and
 * temperature fields are fixed, and each test varies only the sky, description, wind, visibility
 * and the sunrise/sunset pair. The tests pin the icon codes, wind speed and direction, visibility
 * in miles, and which fields stay unset when the answer is partial, empty or null.
 */
package com.norrovio.www.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norrovio.www.weatherclock.model.CityData;
import com.norrovio.www.weatherclock.model.Weather;

import org.junit.Test;

public class JSONWeatherParserTest {

    /**
     * Sunrise is at midnight and sunset one second before the next midnight of Host.DAY, so every
     * test time falls in daytime and icons get the "d" suffix, as in "10d" below.
     */
    private static final String ALL_DAY = "\"SunRise\":\"" + Host.DAY + " 0:0:00\",\"SunSet\":\"" + Host.DAY + " 23:59:59\",";

    /**
     * The JSON is built by plain concatenation, so arguments must hold no quotes or backslashes.
     * sun is inserted raw and must end with a comma, because RelativeHumidity follows it directly.
     * The "0" passed to getWeather is what weather.ads.getAds() later returns.
     */
    private static Weather parse(String sky, String description, String wind, String visibility, String sun) throws Exception {
        return JSONWeatherParser.getWeather("[{\"SkyCondition\":\"" + sky + "\",\"WeatherDescription\":\"" + description + "\","
                + "\"Altitude\":\"11\",\"MoonRise\":\"a\",\"MoonSet\":\"b\",\"FullMoon\":\"c\",\"MoonAge\":12.7,\"MoonPhase\":0.9,"
                + "\"A,B,C,D\":\"0\"," + sun + "\"RelativeHumidity\":87,\"Pressure\":1012,\"Temperature\":20,"
                + "\"WindSpeed\":\"" + wind + "\",\"Visibility\":\"" + visibility + "\"}]", "0");
    }

    private static Weather parse(String sky, String description) throws Exception {
        // The short form fixes the wind at NE 10 mph, the visibility at 10 miles and the sun
        // window at ALL_DAY, so only the sky and description decide the icon.
        return parse(sky, description, "NE at 10 mph", "10 miles", ALL_DAY);
    }

    @Test
    public void fullAnswerFillsTheWeather() throws Exception {
        Weather weather = parse("overcast", "light rain");
        assertEquals("10d", weather.currentCondition.getIcon());
        assertEquals("overcast", weather.currentCondition.getDescr());
        assertEquals("light rain", weather.currentCondition.getCondition());
        assertEquals(11, weather.currentCondition.getAltitude());
        assertEquals(87, weather.currentCondition.getHumidity());
        assertEquals(1012, weather.currentCondition.getPressure());
        // The answer's Temperature of 20 comes back as 20 + 273.15 = 293.15. The NE wind gives
        // speed 10 and the degree 146.25.
        assertEquals(293.15f, weather.temperature.getTemp(), 0.001);
        assertEquals(10f, weather.wind.getSpeed(), 0.001);
        assertEquals(146.25f, weather.wind.getDeg(), 0.001);
        assertEquals(10f, weather.wind.getVisibility(), 0.001);
        assertEquals(12.7, weather.solar.getMoonAge(), 0.001);
        assertEquals("c", weather.solar.getFullMoon());
        assertEquals(Host.DAY + " 0:0:00", weather.solar.getSunRise());
        assertEquals("0", weather.ads.getAds());
    }

    @Test
    public void iconCodeRulesLastMatchWins() throws Exception {
        // Each row is sky, description and expected icon code without suffix. Several rows pin
        // cases where more than one keyword appears: "few clouds" with "clear" still gives 02,
        // "rain mist" gives 10 rather than the 741 of "mist", and a "thunderstorm" sky with no
        // description gives 11.
        String[][] rules = {
                {"", "", "01"}, {"few clouds", "", "02"}, {"few clouds", "clear", "02"}, {"scattered clouds", "", "03"},
                {"broken clouds", "", "03"}, {"overcast", "", "04"}, {"", "light drizzle", "10"}, {"", "moderate rain", "501"},
                {"", "heavy rain", "503"}, {"", "light snow", "13"}, {"", "moderate snow", "601"}, {"", "heavy snow", "602"},
                {"", "hail", "212"}, {"", "mist", "741"}, {"", "rain mist", "10"}, {"", "snow fog", "741"},
                {"", "dust", "7411"}, {"funnel cloud", "", "900"}, {"", "thunderstorm with rain", "200"},
                {"", "heavy thunderstorm", "212"}, {"thunderstorm", "", "11"}};
        for (String[] rule : rules) {
            // The message rule[0]/rule[1] names the failing row.
            assertEquals(rule[0] + "/" + rule[1], rule[2] + "d", parse(rule[0], rule[1]).currentCondition.getIcon());
        }
        // The sunrise and sunset are on a past date, so the current time is after sunset and the
        // icon gets "n". When the times cannot be read as dates, the icon gets no suffix at all.
        String night = "\"SunRise\":\"2000-01-01 6:0:00\",\"SunSet\":\"2000-01-01 18:0:00\",";
        assertEquals("10n", parse("", "rain", "", "", night).currentCondition.getIcon());
        assertEquals("10", parse("", "rain", "", "", "\"SunRise\":\"soon\",\"SunSet\":\"later\",").currentCondition.getIcon());
    }

    @Test
    public void windSpeedAndDirectionRules() throws Exception {
        // Rows are wind text, expected speed and expected degree. "Variable" and "Calm" each give
        // their own fixed speed. Text without a compass word gives degree 0, and text without a
        // number gives speed 0.
        String[][] winds = {{"NNW at 5 mph", "5", "438.75"}, {"Variable at 10 mph", "5.39957", "0"},
                {"Calm at 0 mph", "2.5", "0"}, {"12.5 mph.", "12.5", "0"}, {"no wind", "0", "0"}};
        for (String[] wind : winds) {
            Weather weather = parse("", "", wind[0], "", ALL_DAY);
            assertEquals(wind[0], Float.parseFloat(wind[1]), weather.wind.getSpeed(), 0.0001);
            assertEquals(wind[0], Float.parseFloat(wind[2]), weather.wind.getDeg(), 0.0001);
        }
    }

    @Test
    public void visibilityIsReadInMiles() throws Exception {
        // Rows are visibility text and the expected value in miles. Unreadable text gives 0
        // instead of an exception.
        String[][] visibilities = {{"10 miles", "10"}, {"1 1/2 km", "0.6"}, {"800 meters", "0.5"}, {"unknown", "0"}};
        for (String[] visibility : visibilities) {
            assertEquals(visibility[0], Float.parseFloat(visibility[1]),
                    parse("", "", "", visibility[0], ALL_DAY).wind.getVisibility(), 0.0001);
        }
    }

    @Test
    public void failedOrPartialAnswersGiveAPartlyFilledWeather() throws Exception {
        // A sparse answer keeps the sky description read from it. The temperature stays 0 even
        // though Temperature is present, and the icon stays null.
        Weather noAltitude = JSONWeatherParser.getWeather("[{\"SkyCondition\":\"overcast\",\"Temperature\":20}]", "0");
        assertEquals("overcast", noAltitude.currentCondition.getDescr());
        assertEquals(0f, noAltitude.temperature.getTemp(), 0);
        assertNull(noAltitude.currentCondition.getIcon());

        // A null answer and an empty array both return a Weather with temperature 0 rather than
        // throwing.
        assertEquals(0f, JSONWeatherParser.getWeather(null, "0").temperature.getTemp(), 0);
        assertEquals(0f, JSONWeatherParser.getWeather("[]", "0").temperature.getTemp(), 0);
    }

    @Test
    public void cityAnswerFillsTheCityAndAFailedOneLeavesItEmpty() throws Exception {
        // In the JSON text, timeZoneId is Asia\\/Tehran. JSON decoding leaves Asia\/Tehran, and
        // the expected "Asia/Tehran" shows the parser also drops that remaining backslash. GMT
        // arrives as the string "3.5" and is stored as the float 3.5.
        CityData tehran = JSONWeatherParser.getCityJson("[{\"name\":\"Tehran\",\"latitude\":\"35.69\",\"longitude\":\"51.39\","
                + "\"country\":\"IR\",\"GMT\":\"3.5\",\"ArabicName\":\"t\",\"timeZoneId\":\"Asia\\\\/Tehran\"}]");
        assertEquals("Tehran", tehran.citydata.CityName);
        assertEquals("35.69", tehran.citydata.lat);
        assertEquals("51.39", tehran.citydata.lng);
        assertEquals("IR", tehran.citydata.Country);
        assertEquals(3.5f, tehran.citydata.GMT, 0);
        assertEquals("t", tehran.citydata.Arabic);
        assertEquals("Asia/Tehran", tehran.citydata.TimeZone);

        // An empty array leaves citydata with a null name. A partial entry keeps the fields it
        // has, and longitude stays null.
        assertNull(JSONWeatherParser.getCityJson("[]").citydata.CityName);
        CityData partial = JSONWeatherParser.getCityJson("[{\"name\":\"Nowhere\",\"latitude\":\"1\"}]");
        assertEquals("Nowhere", partial.citydata.CityName);
        assertNull(partial.citydata.lng);
    }
}
