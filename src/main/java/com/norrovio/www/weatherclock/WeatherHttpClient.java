/*
 * Builds query URLs for three endpoints of one weather service and returns each response body as a
 * String, or null when the request fails or returns nothing. getWeatherData and getCity go through
 * run, which uses the shared OkHttp client, while getcurrentWeather opens a URLConnection itself.
 */
package com.norrovio.www.weatherclock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WeatherHttpClient {

    private static final int READ_TIMEOUT_MS = 5000;

    private String BASE_URL = "http://weather-service.example/current/?";
    private String CITY_URL = "http://weather-service.example/geo-name/?";
    private String CURRENT_WEATHER = "http://weather-service.example/current/geo.php?";
    private  String response = "";
    private  String cityResponse = "";

    /**
     * Taken once at construction, so every request from the same object sends the same t value.
     */
    private Timestamp currentTimestamp = new Timestamp(Calendar.getInstance().getTime().getTime());
    OkHttpClient m_client = new OkHttpClient.Builder().
            connectTimeout(85, TimeUnit.SECONDS).
            writeTimeout(10, TimeUnit.SECONDS).
            readTimeout(50, TimeUnit.SECONDS).build();

    public String getWeatherData(String lat, String lng, String lang,String GMT,String TimeZone) {
        // Coordinates, GMT and TimeZone are joined without URL encoding. lang is added only when
        // non-null, and only after the URL has been printed.
        String url = this.BASE_URL + "lat=" + lat + "&long=" + lng +"&GMT="+ GMT +"&TimeZone=" + TimeZone + "&t="+currentTimestamp.toString() ;
        System.out.println(url);
        if (lang!=null)
            url =  url + "&lang=" + lang;
        try {
            response = run(url);
            System.out.println(response);
        }catch (Exception e){e.printStackTrace(); response = "";}
        // An empty body and any exception both give null.
        return (!response.isEmpty() ? response :null);
    }

    String run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // A blocking call that returns the body for any HTTP status, error codes included; network
        // failures surface as IOException.
        Response response = m_client.newCall(request).execute();
        return response.body().string();
    }

    public String getcurrentWeather(String lat,String lng) {

        String line = null;

        InputStream is = null;
        try {

            String url = this.CURRENT_WEATHER + "lat=" + lat + "&long=" + lng + "&t="+currentTimestamp.toString();
            URL weatherUrl = new URL(url);
            URLConnection con = weatherUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.connect();

            StringBuffer buffer = new StringBuffer();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null)
                buffer.append(line + "\r\n");

            is.close();
            return buffer.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            // If the connection failed before is was assigned, the NullPointerException from close
            // is swallowed here.
            try{is.close();}catch (Throwable c){}
        }
        return null;
    }

    public String getCity(String name,String lat,String lng) {
        String url = "";
        try {

            // An empty lat or lng selects a search by the UTF-8 URL-encoded name, without the t
            // parameter; otherwise coordinates are sent. If building the URL throws, url stays
            // empty, run then fails, and null is returned.
            if (lat.equals("") || lng.equals("")) {
                url = this.CITY_URL + "name=" + URLEncoder.encode(name,"utf-8");
            } else {
                url = this.CITY_URL + "lat=" + lat + "&long=" + lng + "&t="+currentTimestamp.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cityResponse  = run(url);
        }catch (Exception e){e.printStackTrace(); cityResponse = "";}
        return (!cityResponse.isEmpty() ? cityResponse :null);

    }
}
