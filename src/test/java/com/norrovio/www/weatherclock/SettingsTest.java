/*
 * Runs every settings test on both ConfigMain and ClockWidgetConfigureActivity through the
 * parameterized runner. open() loads the named class by reflection and gives it an intent carrying
 * a freshly created widget id. The tests cover city search by name and by GPS, refusal of Add
 * without a city, saving and reloading of each spinner and checkbox, fallback to defaults for
 * labels the screen does not list, the Arabic and Persian layouts, and when the rate dialog
 * appears.
 */
package com.norrovio.www.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * ConfigMain and ClockWidgetConfigureActivity are the same screen, for the app and for a placed
 * widget: each test runs on both.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SettingsTest extends Host {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each parameter is a simple class name in this package, and "{0}" puts it into the test's
        // display name.
        return Arrays.asList(new Object[][]{{"ConfigMain"}, {"ClockWidgetConfigureActivity"}});
    }

    private final String screen;

    public SettingsTest(String screen) {
        this.screen = screen;
    }

    private Activity open() throws Exception {
        // Every screen gets a real widget id, because ClockWidgetConfigureActivity finishes at
        // once without one (see WidgetTest).
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.clock));
        return Robolectric.buildActivity(Class.forName("com.norrovio.www.weatherclock." + screen)
                .asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void citySearchSavesAKnownCityForTheNextFetchAndKeepsTheLabelForAnUnknownOne() throws Exception {
        Activity screen = open();
        // UpdateTime is set to now before the search. A successful search resets it to 0, so the
        // next screen that checks it fetches at once.
        prefs().edit().putLong("UpdateTime", System.currentTimeMillis()).commit();
        city = PARIS;
        search(screen, "paris");
        assertEquals(0, prefs().getLong("UpdateTime", -1));
        // The lookup URL is pinned with the space that follows the searched name.
        assertTrue(cityRequests.get(0), cityRequests.get(0).contains("/geo-name/?name=paris "));
        assertEquals("Paris, FR", text(screen, R.id.CityCountry));
        assertEquals("Paris", prefs().getString("City", ""));
        assertEquals("48.85", prefs().getString("lat", ""));
        // The GMT offset is stored as text under the key GMT1.
        assertEquals("1.0", prefs().getString("GMT1", ""));
        assertEquals("Europe/Paris", prefs().getString("TimeZone", ""));

        // An empty answer for an unknown name keeps both the label and the saved city from the
        // previous search.
        city = "[]";
        search(screen, "Atlantis");
        assertEquals("Paris, FR", text(screen, R.id.CityCountry));
        assertEquals("Paris", prefs().getString("City", ""));
    }

    @Test
    public void gpsButtonAsksPermissionAgainAfterADenialThenLooksUpTheCityOfTheNextFix() throws Exception {
        // The rationale flag marks an earlier denial, so the GPS button asks for the permission
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Activity screen = open();
        screen.findViewById(R.id.GPSL).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant alone starts no lookup. The lookup waits for the location fix simulated next.
        assertTrue(cityRequests.isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForLookup();
        assertTrue(cityRequests.get(0), cityRequests.get(0).contains("lat=51.5&long=-0.12"));
        assertEquals("London, GB", text(screen, R.id.CityCountry));
        assertEquals("London", prefs().getString("City", ""));
    }

    @Test
    public void gpsButtonWithNoLocationProviderClosesTheSpinner() throws Exception {
        // The permission is granted but both providers are off. The spinner dialog opens and then
        // closes, and no lookup is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity screen = open();
        screen.findViewById(R.id.GPSL).performClick();
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(cityRequests.isEmpty());
    }

    @Test
    public void addIsRefusedWithoutACityAndOtherwiseSavesEverySetting() throws Exception {
        Activity screen = open();
        // Without a saved city, Add shows the Add_City_Message alert, leaves StartService unset
        // and keeps the screen open.
        screen.findViewById(R.id.add_button).performClick();
        assertEquals(app.getString(R.string.Add_City_Message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(prefs().getString("StartService", null));
        assertFalse(screen.isFinishing());

        savedCity("no");
        screen = open();
        ((Spinner) screen.findViewById(R.id.DegreeType)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.UpdateIntervalResult)).setSelection(5);
        ((Spinner) screen.findViewById(R.id.VisibilityUnit)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.WindSpeedUnit)).setSelection(3);
        ((CheckBox) screen.findViewById(R.id.WiFiUpdatesBox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.ShowMoon)).setChecked(false);
        // The chosen indices map to Fahrenheit, "6 hours", Kilometer and Knot, as the reopened
        // spinners show. ShowSun is left untouched and stays checked.
        screen.findViewById(R.id.add_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("6 hours", prefs().getString("Interval", ""));
        assertEquals("Knot", prefs().getString("WindSpeedUnit", ""));
        assertEquals("yes", prefs().getString("WIFI", ""));
        assertEquals("no", prefs().getString("ShowMoon", ""));

        Activity reopened = open();
        assertEquals("London, GB", text(reopened, R.id.CityCountry));
        assertEquals(" \u2109", ((Spinner) reopened.findViewById(R.id.DegreeType)).getSelectedItem());
        assertEquals("6 hours", ((Spinner) reopened.findViewById(R.id.UpdateIntervalResult)).getSelectedItem());
        assertEquals("Kilometer", ((Spinner) reopened.findViewById(R.id.VisibilityUnit)).getSelectedItem());
        assertEquals("Knot", ((Spinner) reopened.findViewById(R.id.WindSpeedUnit)).getSelectedItem());
        assertTrue(((CheckBox) reopened.findViewById(R.id.WiFiUpdatesBox)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.ShowMoon)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.ShowSun)).isChecked());
    }

    @Test
    public void addWithNoSavedDegreeAndLabelsOfAnotherLanguageSavesTheDefaults() throws Exception {
        savedCity("no");
        // None of these saved labels is among the screen's options, so Add saves the defaults:
        // Celsius, 30 minutes, Mile and Mile per hour.
        prefs().edit().remove("DegreeType").putString("Interval", "6 Stunden").putString("UnitOfMeasure", "Meile")
                .putString("WindSpeedUnit", "Knoten").commit();
        Activity screen = open();
        screen.findViewById(R.id.add_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(" \u2103", prefs().getString("DegreeType", ""));
        assertEquals("30 minutes", prefs().getString("Interval", ""));
        assertEquals("Mile", prefs().getString("UnitOfMeasure", ""));
        assertEquals("Mile per hour", prefs().getString("WindSpeedUnit", ""));
    }

    @Test
    public void arabicAndPersianOpenTheirOwnLayout() throws Exception {
        // The default locale is changed for each language and restored in finally, so later tests
        // in the same JVM keep the original one.
        Locale locale = Locale.getDefault();
        try {
            for (String language : new String[]{"ar", "fa"}) {
                Locale.setDefault(new Locale(language));
                assertEquals(app.getString(R.string.City_Country), text(open(), R.id.CityCountry));
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rateDialogAppearsOnTheTenthLaunchAfterSevenDaysAndLaterStartsTheCountOver() throws Exception {
        // The rate counters live in the "RateThisApp" preferences. An install 6 days old shows no
        // dialog even at 20 launches.
        long day = 24L * 60 * 60 * 1000;
        app.getSharedPreferences("RateThisApp", 0).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - 6 * day).putInt("rta_launch_times", 20).commit();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        app.getSharedPreferences("RateThisApp", 0).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - 8 * day).putInt("rta_launch_times", 8).commit();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        open();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_title), shadowOf(rate).getTitle());

        // The neutral button starts the count over. reset() clears the last recorded dialog, so
        // the null check sees only a dialog from the next open.
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !rate.isShowing());
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
