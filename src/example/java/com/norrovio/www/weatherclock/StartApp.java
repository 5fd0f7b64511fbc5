package com.norrovio.www.weatherclock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (not a test): plays the phone under Robolectric. It grants the location permission,
 * gives a GPS fix (latitude and longitude from the arguments, London otherwise) and a connected
 * Wi-Fi, launches Main, prints what the dial shows and draws it into target/start-main.png. It
 * taps the weather, chooses a city (third argument, Cairo otherwise) and the Kilometer face in the
 * settings, prints the restarted Main and a Main drawn from the saved values, then places a
 * ClockWidget, starts the service that the widget asks for, and prints and draws the
 * widget into target/start-widget.png. The weather comes from the proxy set on the command line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * JUnitCore builds the test class itself and takes no arguments, so the arguments reach
     * start() through system properties. Latitude and longitude are used only when both are given.
     */
    public static void main(String[] args) {
        System.setProperty("start.lat", args.length > 1 ? args[0] : "51.5074");
        System.setProperty("start.lng", args.length > 1 ? args[1] : "-0.1278");
        System.setProperty("start.city", args.length > 2 ? args[2] : "Cairo");
        // Runs the class under its RobolectricTestRunner, so the Android environment exists only
        // inside start().
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when start() passed; any failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before Main is built, because GeoLocation expects its caller to hold the
        // location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("start.lat")));
        fix.setLongitude(Double.parseDouble(System.getProperty("start.lng")));
        // A last known fix makes GeoLocation answer at once, so no location update has to be
        // delivered.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A phone names its networks; Robolectric's own NetworkInfos have no type name.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // Both networks are connected, so update's rules let a fetch through whether WIFI is "yes"
        // or "no".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));

        System.out.println("Launching Main at " + fix.getLatitude() + ", " + fix.getLongitude());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // "WDATAC" is the same preference file UpdateServiceClock reads.
        final SharedPreferences prefs = app.getSharedPreferences("WDATAC", 0);
        // 0 is also the default when UpdateTime is absent, so only a stored positive time ends the
        // wait.
        waitFor(() -> prefs.getLong("UpdateTime", 0) > 0);
        System.out.println("Main: " + text(main.findViewById(R.id.CurrentTemp)) + text(main.findViewById(R.id.type))
                + " | " + text(main.findViewById(R.id.Date)).replace('\n', ' ')
                + " | city " + prefs.getString("CityName", ""));
        // setup() has laid the activity out, so the view has a size to draw; the widget below does
        // not.
        draw(main.findViewById(R.id.mainView), "target/start-main.png");

        // The weather tap fetches again; the stand-in prints the coordinates that it is asked for.
        final long fetched = prefs.getLong("UpdateTime", 0);
        // Lets the clock move on, so the refresh can store an UpdateTime greater than fetched.
        Thread.sleep(5);
        main.findViewById(R.id.moonsun4).performClick();
        waitFor(() -> prefs.getLong("UpdateTime", 0) > fetched);
        System.out.println("Refresh: " + text(main.findViewById(R.id.CurrentTemp)) + text(main.findViewById(R.id.type)));

        // Settings: the city from the arguments (Cairo otherwise) and the Kilometer face; Add restarts Main.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The same intent is used to build ConfigMain and to match receiveResult below.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        ConfigMain config = Robolectric.buildActivity(ConfigMain.class, settings).setup().get();
        Host.search(config, System.getProperty("start.city"));
        ((Spinner) config.findViewById(R.id.VisibilityUnit)).setSelection(1);
        // In VisibilityUnit, selection 1 is the Kilometer face.
        config.findViewById(R.id.add_button).performClick();
        // Robolectric does not return the result by itself; Main gets it here and starts the
        // restarted Main.
        shadowOf(main).receiveResult(settings, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        // Read before the restarted Main exists, so the wait below needs that Main's own fetch.
        final long saved = prefs.getLong("UpdateTime", 0);
        Main restarted = Robolectric.buildActivity(Main.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> prefs.getLong("UpdateTime", 0) > saved);
        System.out.println("Main after the settings: " + text(restarted.findViewById(R.id.CurrentTemp))
                + text(restarted.findViewById(R.id.type)) + " | city " + prefs.getString("CityName", ""));
        // Built without an intent and with no wait, so it shows only what Main reads from the
        // saved values.
        Main cached = Robolectric.buildActivity(Main.class).setup().get();
        // The face is named by the resource the background drawable was created from.
        System.out.println("Main from the saved values: " + text(cached.findViewById(R.id.CurrentTemp))
                + text(cached.findViewById(R.id.type)) + " | face " + app.getResources().getResourceEntryName(
                shadowOf(((ImageView) cached.findViewById(R.id.background)).getDrawable()).getCreatedFromResId()));

        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(ClockWidget.class, R.layout.clock);
        // The service intent comes from the widget's creation, not from this code.
        Intent asked = shadowOf(app).getNextStartedService();
        final ServiceController<UpdateServiceClock> service =
                Robolectric.buildService(UpdateServiceClock.class, asked).create().startCommand(0, 1);
        // The service stops itself after onPostExecute, or at once when no network qualifies. Once
        // it has stopped, the widget's views are final.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        View widget = shadowOf(awm).getViewFor(id);
        System.out.println("Widget: " + text(widget.findViewById(R.id.CurrentTemp)) + text(widget.findViewById(R.id.type))
                + " | " + text(widget.findViewById(R.id.Date)).replace('\n', ' '));
        // The widget's view is not laid out. Without measure and layout its size is 0 and
        // createBitmap throws.
        widget.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 360, 360);
        draw(widget, "target/start-widget.png");
    }

    /**
     * A connected, available NetworkInfo. Its type name is set by reflection because update()
     * compares getTypeName().
     */
    private static NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Runs the main looper until the condition holds, for up to 30 seconds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 50 ms is at least 30 seconds. The condition is checked once more after the
        // loop, so the last idle still counts.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("no weather arrived: is the weather service stand-in running?");
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void draw(View view, String file) throws Exception {
        // Uses the view's current size. A width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew " + file);
    }
}
