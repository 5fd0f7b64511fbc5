package com.norrovio.www.weatherclock.model;

/**
 * A city as the city service describes it; JSONWeatherParser.getCityJson fills citydata.
 */
public class CityData {

    public City citydata = new City();

    /**
     * An inner class, so a City exists only through a CityData, as citydata.
     */
    public class City {
        public String CityName;
        public String lat;
        public String lng;
        public String Country;
        public float GMT;
        public String Arabic;
        public String TimeZone;
    }
}
