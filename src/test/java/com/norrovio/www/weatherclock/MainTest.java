/*
 * Drives the Main activity under Robolectric through several flows: first launch with a GPS fix,
 * relaunches that either draw saved weather or fetch depending on age and network, the sun and
 * moon panels, a tap refresh, a settings round trip through ConfigMain, the second-hand thread and
 * the flag setting. It uses state inherited from Host: the fake answers city and weather, the
 * recorded cityRequests and weatherRequests, prefs and savedCity, network and GPS setup, and
 * waitFor, which polls until a condition holds. A test changes a fake answer before the launch
 * that should see it. The weather request count then tells a fetch apart from a redraw of saved
 * values.
 */
package com.norrovio.www.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Host {

    private Main launch() {
        // Returns right after setup without waiting for a fetch, so it suits checks that no
        // request was made or that saved values were drawn.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * The count waited for is the running total of weather requests in the whole test, not in this
     * launch, so calls within one test pass 1, 2, 3 as fetches accumulate. The temperature text
     * must also be non-empty.
     */
    private Main launchAndFetch(int requests) throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> weatherRequestCount() == requests && text(main, R.id.CurrentTemp).length() > 0);
        return main;
    }

    /**
     * Returns the resource id the ImageView's drawable was created from. The view must be an
     * ImageView holding a resource-based drawable.
     */
    private static int drawnFrom(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Nothing saved: the permission is asked and granted, and a GPS fix in London is given. */
    private Main firstLaunch() throws Exception {
        // The fix is set before the activity is built. After the grant, the permission callback is
        // called directly with PERMISSION_GRANTED. A nonzero UpdateTime in prefs marks the end of
        // the first fetch.
        gpsFix(51.5, -0.12);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With nothing saved, Main asks for fine location during setup.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> prefs().getLong("UpdateTime", 0) > 0);
        return main;
    }

    @Test
    public void firstLaunchAsksLocationThenShowsTheWeatherOfTheFixCity() throws Exception {
        Main main = firstLaunch();
        // The city lookup uses the raw fix coordinates. The weather request adds the GMT offset
        // and time zone taken from the city answer.
        assertTrue(cityRequests.get(0), cityRequests.get(0).contains("lat=51.5&long=-0.12"));
        assertTrue(weatherRequests.get(0), weatherRequests.get(0).contains("lat=51.5&long=-0.12&GMT=0.0&TimeZone=Europe/London"));
        assertEquals("London, GB", prefs().getString("CityName", ""));
        // A first launch also stores the WIFI setting as "yes".
        assertEquals("yes", prefs().getString("WIFI", ""));
        assertEquals("8", text(main, R.id.CurrentTemp));
        assertEquals(" \u2103", text(main, R.id.type));
        // The date line uses the pattern "E\nMMM dd", the short weekday, then month and day on a
        // second line.
        assertEquals(new SimpleDateFormat("E\nMMM dd").format(new Date()), text(main, R.id.Date));
        assertEquals(lightRainIcon(), drawnFrom(main.findViewById(R.id.imageView2)));
        // Each dial is written to a non-empty file of that name in the files directory and also
        // set on its ImageView.
        for (String dial : new String[]{"WindSpeed", "Visibility", "Humidity", "arrow", "sun", "moon"}) {
            assertTrue(dial, new File(main.getFilesDir(), dial).length() > 0);
        }
        for (int dial : new int[]{R.id.ClockWindSpeed, R.id.ClockVisibility, R.id.ClockHumidity, R.id.arrow, R.id.sun, R.id.moon}) {
            assertNotNull(((ImageView) main.findViewById(dial)).getDrawable());
        }
    }

    @Test
    public void firstLaunchWhereTheLookupFindsNoCityClosesTheSpinnerAndSavesNothing() throws Exception {
        // An empty city answer means one lookup, no weather request and no saved CityName.
        city = "[]";
        gpsFix(51.5, -0.12);
        Main main = launch();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForLookup();
        assertEquals(1, cityRequests.size());
        assertEquals(0, weatherRequestCount());
        assertEquals("", prefs().getString("CityName", ""));
    }

    @Test
    public void deniedLocationClosesTheSpinnerAndTheNextLaunchAsksAgain() throws Exception {
        Main main = launch();
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Denial closes the progress dialog. With the rationale flag set, the next launch asks for
        // the permission again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Main next = launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(next).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void laterLaunchDrawsYoungWeatherFromTheSavedValuesAndFetchesOldWeatherOverTheAllowedNetwork() throws Exception {
        // savedCity stores the test city with the given WIFI setting.
        savedCity("no");
        launchAndFetch(1);

        // The answer changes to 30 °C, but a young UpdateTime makes the next launch draw the saved
        // 8 with no new request.
        weather = weather(30, "clear");
        Main cached = launch();
        assertEquals(1, weatherRequestCount());
        assertEquals("8", text(cached, R.id.CurrentTemp));

        // Backdating UpdateTime by 31 minutes puts it just past the 30-minute default interval
        // (see SettingsTest), so the launch fetches again.
        prefs().edit().putLong("UpdateTime", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        assertEquals("30", text(launchAndFetch(2), R.id.CurrentTemp));

        // WIFI "yes" with UpdateTime 0 makes a fetch due. Before the network is switched to Wi-Fi,
        // no request is made and the temperature stays empty.
        prefs().edit().putString("WIFI", "yes").putLong("UpdateTime", 0).commit();
        Main mobileOnly = launch();
        assertEquals(2, weatherRequestCount());
        assertEquals("", text(mobileOnly, R.id.CurrentTemp));

        network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        assertEquals("30", text(launchAndFetch(3), R.id.CurrentTemp));
    }

    @Test
    public void sunPanelShowsSunriseThenSunsetThenCloses() throws Exception {
        savedCity("no");
        Main main = launchAndFetch(1);

        // Sunrise 6:05 and sunset 18:15 give a day length of 12:10 and a night length of 24:00 −
        // 12:10 = 11:50. Times keep their unpadded form, as in "6:5:00".
        main.findViewById(R.id.sunrise).performClick();
        assertTrue(shown(main, R.id.SunRiseTitle) && shown(main, R.id.moonsun));
        assertTrue(text(main, R.id.SunRiseDate).endsWith(", 6:5:00"));
        assertEquals("Day length\n12:10", text(main, R.id.DayLength));
        // While the sun panel is open the moon button is not clickable. Closing the panel restores
        // it.
        assertFalse(main.findViewById(R.id.moonrise).isClickable());

        main.findViewById(R.id.moonsun1).performClick();
        assertFalse(shown(main, R.id.SunRiseTitle) || shown(main, R.id.DayLength));
        assertTrue(text(main, R.id.SunSetDate).endsWith(", 18:15:00"));
        assertEquals("11:50\nNight length", text(main, R.id.NightLength));
        assertEquals(R.drawable.sunset, drawnFrom(main.findViewById(R.id.moonsun)));

        main.findViewById(R.id.moonsun2).performClick();
        assertFalse(shown(main, R.id.moonsun) || shown(main, R.id.SunSetTitle) || shown(main, R.id.NightLength));
        assertTrue(main.findViewById(R.id.moonrise).isClickable());
    }

    @Test
    public void moonPanelShowsMoonTimesAgeAndPhaseThenCloses() throws Exception {
        savedCity("no");
        launchAndFetch(1);
        // The second launch draws from saved values, so the moon panel here is filled without a
        // new fetch.
        Main main = launch();

        main.findViewById(R.id.moonrise).performClick();
        assertTrue(text(main, R.id.MoonRiseDate).endsWith(", 10:0:00"));
        assertTrue(text(main, R.id.MoonSetDate).endsWith(", 22:30:00"));
        assertEquals("Age 12.7", text(main, R.id.MoonAgeTitle));
        assertEquals("Full moon\nDec 24, 5:4:00", text(main, R.id.FullmoonTitle));
        assertEquals(R.drawable.day12, drawnFrom(main.findViewById(R.id.MoonPhase)));
        assertTrue(shown(main, R.id.MoonPhase) && shown(main, R.id.MooSetTitle) && shown(main, R.id.moonsun3));

        main.findViewById(R.id.moonsun3).performClick();
        assertFalse(shown(main, R.id.MoonPhase) || shown(main, R.id.MoonRiseDate) || shown(main, R.id.moonsun));
        assertTrue(main.findViewById(R.id.sunrise).isClickable());
    }

    @Test
    public void tapOnTheWeatherAfterAFirstLaunchFetchesTheFixCityAndRedraws() throws Exception {
        Main main = firstLaunch();
        // The first fetch is waited for before the answer is changed, so the redraw to -3 can only
        // come from the tap.
        waitFor(() -> text(main, R.id.CurrentTemp).equals("8"));
        weather = weather(-3, "heavy snow");

        main.findViewById(R.id.moonsun4).performClick();
        waitFor(() -> text(main, R.id.CurrentTemp).equals("-3"));
        assertEquals(2, weatherRequestCount());
        // The refresh reuses the fix city's coordinates, GMT and time zone.
        assertTrue(weatherRequests.get(1), weatherRequests.get(1).contains("lat=51.5&long=-0.12&GMT=0.0&TimeZone=Europe/London"));
    }

    @Test
    public void settingsSavedInConfigMainRestartMainWithTheNewCityAndFace() throws Exception {
        savedCity("no");
        Main main = launchAndFetch(1);
        // Settings open with startActivityForResult. ConfigMain's result is handed back with
        // receiveResult, after which Main finishes itself and starts a fresh Main.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ConfigMain.class.getName(), settings.getComponent().getClassName());

        ConfigMain config = Robolectric.buildActivity(ConfigMain.class, settings).setup().get();
        city = PARIS;
        // Degree index 1 is Fahrenheit and visibility index 1 is Kilometer, as the reopened
        // spinners in SettingsTest show.
        search(config, "paris");
        ((Spinner) config.findViewById(R.id.DegreeType)).setSelection(1);
        ((Spinner) config.findViewById(R.id.VisibilityUnit)).setSelection(1);
        config.findViewById(R.id.add_button).performClick();
        shadowOf(main).receiveResult(settings, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());

        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        weather = weather(20, "clear");
        Main restarted = Robolectric.buildActivity(Main.class, restart).setup().get();
        // With Fahrenheit saved, 20 °C is shown as 20 × 9/5 + 32 = 68.
        waitFor(() -> text(restarted, R.id.CurrentTemp).equals("68"));
        assertTrue(weatherRequests.get(1), weatherRequests.get(1).contains("lat=48.85&long=2.35&GMT=1.0&TimeZone=Europe/Paris"));
        assertEquals(" \u2109", text(restarted, R.id.type));

        // A third launch finds young saved weather: no request, 68 is drawn again, and the
        // kilometre visibility choice selects the clocknewkm background.
        Main fromTheSavedValues = launch();
        assertEquals(2, weatherRequestCount());
        assertEquals("68", text(fromTheSavedValues, R.id.CurrentTemp));
        assertEquals(R.drawable.clocknewkm, drawnFrom(fromTheSavedValues.findViewById(R.id.background)));
    }

    @Test
    public void secondHandTicksUntilTheScreenIsDestroyed() throws Exception {
        savedCity("no");
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        View hand = screen.get().findViewById(R.id.seconds);
        // The first RotateAnimation shows the ticker is running. Clearing it and seeing a new one
        // shows it keeps ticking.
        waitFor(() -> hand.getAnimation() instanceof RotateAnimation);
        hand.clearAnimation();
        waitFor(() -> hand.getAnimation() != null);

        // The thread is read before destroy. Destroying the activity must end it within five
        // seconds.
        Thread ticker = screen.get().mythread;
        screen.destroy();
        ticker.join(5000);
        assertFalse(ticker.isAlive());
    }

    @Test
    public void chosenCountryFlagShowsOnTheDial() throws Exception {
        savedCity("no");
        ConfigMain config = Robolectric.buildActivity(ConfigMain.class).setup().get();
        Spinner flags = config.findViewById(R.id.Flag);
        // The flag is chosen by its label's position in the adapter, so the test follows the
        // label, not a fixed index.
        flags.setSelection(((ArrayAdapter<String>) flags.getAdapter()).getPosition("State of Palestine"));
        ((CheckBox) config.findViewById(R.id.FlagEnabled)).setChecked(true);
        config.findViewById(R.id.add_button).performClick();

        assertEquals(R.drawable.ps, drawnFrom(launchAndFetch(1).findViewById(R.id.flag)));
    }
}
