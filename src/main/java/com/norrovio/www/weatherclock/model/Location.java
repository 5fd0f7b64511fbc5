package com.norrovio.www.weatherclock.model;

/**
 * The location of a weather reading; JSONWeatherParser creates one and sets nothing on it.
 */
public class Location {
}
