/*
 * Base class for the Robolectric tests. Each test gets a fresh WeatherStandIn built from
 * stubs/cities.tsv, and afterwards all four proxy properties are cleared and the server stopped.
 * Subclasses use waitFor to poll while replies arrive on background threads, mainWith and
 * saveLocations to seed locations.txt, tapFirstRow to capture a row's intent, and goOffline to
 * remove the active network.
 */
package com.sytarix.weather.weatherforecast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.WeatherStandIn;

/** Starts the stand-in server of stubs/ and points the JVM's HTTP proxy at it for each test. */
public abstract class StandInTest {
    protected WeatherStandIn server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Robolectric's log output is sent to standard output, so a failing run shows the app's
        // logs.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new WeatherStandIn(Paths.get("stubs/cities.tsv"), 0);
        server.useAsProxy();
        // The application context shares files and preferences with every activity and service
        // built in the test.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // All four properties are cleared so a later test never routes requests to this stopped
        // server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop();
    }

    /** Runs the main looper until the condition holds, while replies arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 200 rounds of a 25 ms sleep plus 20 ms of main-looper time. A
        // condition therefore gets about 5 s of wall time and 4 s of looper time before the assert
        // fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The condition is checked once more after the loop, so the last round decides.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static final String PARIS = "{\"location\":\"2988507\",\"city\":\"Paris\",\"province\":\"Île-de-France\",\"country\":\"France\"}";
    protected static final String TOKYO = "{\"location\":\"1850147\",\"city\":\"Tokyo\",\"province\":\"Tokyo\",\"country\":\"Japan\"}";

    /** Opens the main screen with the given saved cities and waits for all their rows. */
    protected MainActivity mainWith(String... cities) throws Exception {
        // The arguments are joined into one JSON array: mainWith(PARIS, TOKYO) writes
        // [PARIS,TOKYO], and no arguments write "[]", an empty list with no rows to wait for.
        saveLocations("[" + String.join(",", cities) + "]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        // Returns only once there is one row per city, so callers can read rows by index right
        // away.
        waitFor(() -> rv.getChildCount() == cities.length);
        return activity;
    }

    /** Taps the main screen's first row and returns the intent it starts. */
    protected Intent tapFirstRow(MainActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        rv.getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    protected void goOffline() {
        // Clearing the active network info makes connectivity checks report no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected void saveLocations(String json) throws Exception {
        // MODE_PRIVATE replaces any earlier content, so each call sets the whole saved list.
        try (FileOutputStream out = context.openFileOutput("locations.txt", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
