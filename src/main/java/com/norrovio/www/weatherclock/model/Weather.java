/*
 * Carries one reading as five nested parts, each created together with the Weather, so none is
 * null even before a parse fills it. Unset numbers stay 0 and unset strings stay null, and
 * UpdateServiceClock relies on a temperature of 0 to recognise a reading that never arrived. The
 * parts are inner classes, so each instance belongs to the Weather that made it.
 */
package com.norrovio.www.weatherclock.model;

/**
 * One weather reading as JSONWeatherParser fills it. Temperature is kept in kelvin.
 */
public class Weather {

    public CurrentCondition currentCondition = new CurrentCondition();
    public Temperature temperature = new Temperature();
    public Wind wind = new Wind();
    public Solar solar = new Solar();
    public Ads ads = new Ads();

    /**
     * Condition text, icon and readings; in UpdateServiceClock only the icon reaches the widget.
     */
    public class CurrentCondition {
        private int weatherId;
        private String condition;
        private String descr;
        /**
         * Icon code from the service; UpdateServiceClock puts "aaa" in front of it to find the
         * drawable, so it must match the end of a drawable name.
         */
        private String icon;
        private int humidity;
        private int pressure;
        private int altitude;
        private float glevel;
        private float slevel;

        public int getWeatherId() {
            return weatherId;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public String getDescr() {
            return descr;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public int getHumidity() {
            return humidity;
        }

        public void setHumidity(int humidity) {
            this.humidity = humidity;
        }

        public int getPressure() {
            return pressure;
        }

        public void setPressure(int pressure) {
            this.pressure = pressure;
        }

        public int getAltitude() {
            return altitude;
        }

        public void setAltitude(int altitude) {
            this.altitude = altitude;
        }

        public float getGlevel() {
            return glevel;
        }

        public float getSlevel() {
            return slevel;
        }
    }

    public class Temperature {
        /**
         * UpdateServiceClock converts by subtracting 273.15, so 281.15 shows as 8 ℃, and exactly 0
         * is read as no reading at all.
         */
        private float temp;

        public float getTemp() {
            return temp;
        }

        public void setTemp(float temp) {
            this.temp = temp;
        }
    }

    public class Wind {
        private float speed;
        private float deg;
        private float visibility;

        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public float getDeg() {
            return deg;
        }

        public void setDeg(float deg) {
            this.deg = deg;
        }

        public float getVisibility() {
            return visibility;
        }

        public void setVisibility(float visibility) {
            this.visibility = visibility;
        }
    }

    public class Solar {
        /**
         * Rise and set times are kept as text as parsed and passed unchanged into the widget's sun
         * and moon tap intents.
         */
        private String sunRise;
        private String sunSet;
        private String moonRise;
        private String moonSet;
        private String fullMoon;
        /**
         * Sent to the moon tap as text with a trailing space.
         */
        private double moonAge;
        private double moonPhase;

        public String getSunRise() {
            return sunRise;
        }

        public void setSunRise(String sunRise) {
            this.sunRise = sunRise;
        }

        public String getSunSet() {
            return sunSet;
        }

        public void setSunSet(String sunSet) {
            this.sunSet = sunSet;
        }

        public String getMoonRise() {
            return moonRise;
        }

        public void setMoonRise(String moonRise) {
            this.moonRise = moonRise;
        }

        public String getMoonSet() {
            return moonSet;
        }

        public void setMoonSet(String moonSet) {
            this.moonSet = moonSet;
        }

        public String getFullMoon() {
            return fullMoon;
        }

        public void setFullMoon(String fullMoon) {
            this.fullMoon = fullMoon;
        }

        public double getMoonAge() {
            return moonAge;
        }

        public void setMoonAge(double moonAge) {
            this.moonAge = moonAge;
        }

        public double getMoonPhase() {
            return moonPhase;
        }

        public void setMoonPhase(double moonPhase) {
            this.moonPhase = moonPhase;
        }
    }

    public class Ads {
        private String ads;

        public String getAds() {
            return ads;
        }

        public void setAds(String ads) {
            this.ads = ads;
        }
    }
}
