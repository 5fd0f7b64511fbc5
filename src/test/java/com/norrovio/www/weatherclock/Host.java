/*
 * Base class for Robolectric tests that plays everything outside the app. Before each test it
 * starts a MockWebServer, points the HTTP proxy properties at it, and leaves Wi-Fi disconnected
 * with mobile connected; after each test it clears the proxy and shuts the server down. The server
 * answers city lookups with the city field and all other requests with the weather field, and
 * records each request line so tests can count fetches. Tests change these fields, the networks,
 * the GPS fix and the saved preferences, then drive the main looper with waitFor and search until
 * the app reacts.
 */
package com.norrovio.www.weatherclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's part for the tests: the weather service (a MockWebServer that the app reaches
 * as its HTTP proxy, answering each test's own JSON), the networks, the GPS fix, the saved city.
 */
public abstract class Host {

    /**
     * Today's date at class load, in the form used by the dates inside weather(); a run that
     * crosses midnight keeps the old day.
     */
    static final String DAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * One-element city arrays in the form the city lookup returns; tests assign one of them to
     * city.
     */
    static final String LONDON = "[{\"name\":\"London\",\"latitude\":\"51.5\",\"longitude\":\"-0.12\",\"country\":\"GB\","
            + "\"GMT\":\"0\",\"ArabicName\":\"x\",\"timeZoneId\":\"Europe/London\"}]";
    static final String PARIS = "[{\"name\":\"Paris\",\"latitude\":\"48.85\",\"longitude\":\"2.35\",\"country\":\"FR\",\"GMT\":\"1\","
            + "\"ArabicName\":\"x\",\"timeZoneId\":\"Europe\\\\/Paris\"}]";

    MockWebServer server;
    Application app;
    /**
     * Volatile because the dispatcher reads these on the server's thread while the test thread
     * swaps them.
     */
    volatile String city = LONDON;
    volatile String weather = weather(8, "light rain");
    /**
     * Both lists are guarded by the lock on weatherRequests, which the dispatcher and
     * weatherRequestCount share.
     */
    final List<String> cityRequests = new ArrayList<String>();
    final List<String> weatherRequests = new ArrayList<String>();

    /** Weather for today: sun 6:05 to 18:15, moon 10:00 to 22:30, aged 12.7 days. */
    static String weather(double celsius, String description) {
        // Times are written unpadded, as in 6:5:00, which the "H:m:ss" pattern in lightRainIcon
        // still parses; the temperature is passed in as Celsius.
        return "[{\"SkyCondition\":\"overcast\",\"WeatherDescription\":\"" + description + "\",\"Altitude\":\"11\","
                + "\"SunRise\":\"" + DAY + " 6:5:00\",\"SunSet\":\"" + DAY + " 18:15:00\","
                + "\"MoonRise\":\"" + DAY + " 10:0:00\",\"MoonSet\":\"" + DAY + " 22:30:00\","
                + "\"FullMoon\":\"2026-12-24 5:4:00\",\"MoonAge\":12.7,\"MoonPhase\":0.93,\"A,B,C,D\":\"0\","
                + "\"RelativeHumidity\":87,\"Pressure\":1012,\"Temperature\":" + celsius + ","
                + "\"WindSpeed\":\"SW at 14 mph\",\"Visibility\":\"6 miles\"}]";
    }

    /** The icon of weather(...) now: day between its sunrise and sunset, as the parser decides. */
    static int lightRainIcon() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:ss");
        Date now = new Date();
        // The bounds are strict: at exactly 6:05:00 or 18:15:00 the night icon aaa10n is expected.
        boolean day = now.after(format.parse(DAY + " 6:5:00")) && now.before(format.parse(DAY + " 18:15:00"));
        return day ? R.drawable.aaa10d : R.drawable.aaa10n;
    }

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The support FileProvider caches its roots statically, and each test has new folders.
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Request lines that contain /geo-name/ get the city body; any other path gets the
                // weather body.
                if (request.getRequestLine().contains("/geo-name/")) {
                    synchronized (weatherRequests) {
                        cityRequests.add(request.getRequestLine());
                    }
                    return new MockResponse().setBody(city);
                }
                synchronized (weatherRequests) {
                    weatherRequests.add(request.getRequestLine());
                }
                return new MockResponse().setBody(weather);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        // Mobile only by default, so a saved WIFI of "yes" makes UpdateServiceClock stop without
        // fetching, while "no" lets it fetch.
        network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true);
    }

    @After
    public void stopHost() throws Exception {
        // Cleared before shutdown so later code does not reach a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    int weatherRequestCount() {
        synchronized (weatherRequests) {
            return weatherRequests.size();
        }
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("WDATAC", 0);
    }

    /** A phone names its networks; Robolectric's own NetworkInfos have no type name. */
    void network(int type, String name, boolean connected) {
        // The detailed state and the connected flag follow the same argument, so isConnected
        // matches the state UpdateServiceClock checks.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // UpdateServiceClock compares getTypeName with "WIFI" and "MOBILE", so the name must be
        // one of these for the network to count.
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }

    void gpsFix(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a last known fix, so GeoLocation hands that fix over at once
        // instead of waiting for an update.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** A city saved as the settings screen saves it, with Main's defaults. */
    void savedCity(String wifi) {
        // Keys match what UpdateServiceClock.update reads (lat, long, GMT1, TimeZone, WIFI), and
        // the Celsius DegreeType makes the widget show Celsius.
        prefs().edit().putString("City", "London").putString("CityName", "London, GB").putString("lat", "51.5")
                .putString("long", "-0.12").putString("GMT1", "0.0").putString("TimeZone", "Europe/London")
                .putString("WIFI", wifi).putString("UnitOfMeasure", "Mile").putString("WindSpeedUnit", "Mile per hour")
                .putString("ShowSun", "yes").putString("ShowMoon", "yes").putString("DegreeType", " \u2103").commit();
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs the queued main-thread work, such as AsyncTask results, then sleeps; the
        // check after the loop lets a condition met in the final round pass.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    static void waitForLookup() throws Exception {
        // Takes the latest dialog at the moment of the call, which is the one opened by the find
        // tap, so call this straight after that tap.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** Types a name into a settings screen's city dialog and waits for the lookup. */
    static void search(Activity screen, String name) throws Exception {
        // The order matters: the first tap opens the city dialog, which becomes the latest dialog,
        // and the find tap then opens the dialog that waitForLookup watches.
        screen.findViewById(R.id.CityCountry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.City)).setText(name);
        dialog.findViewById(R.id.findCity).performClick();
        waitForLookup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
