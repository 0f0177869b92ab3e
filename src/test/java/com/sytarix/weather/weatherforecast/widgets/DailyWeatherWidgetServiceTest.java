/*
 * Exercises the home-screen widget path. A widget is created in the shadow AppWidgetManager and
 * marked configured in Preferences, then DailyWeatherWidgetService runs with the extras the
 * configuration screen sends. The tests poll the widget's views and the reply stored per widget id
 * in Preferences. They cover the API key stored by App, the drawn text and tap intents, several
 * widgets updated together, the refresh icon after a failed request, redrawing offline in a new
 * unit, GPS widgets, cleanup in onDeleted and the boot broadcast.
 */
package com.sytarix.weather.weatherforecast.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytarix.weather.weatherforecast.App;
import com.sytarix.weather.weatherforecast.Common;
import com.sytarix.weather.weatherforecast.LocationDetailActivity;
import com.sytarix.weather.weatherforecast.Preferences;
import com.sytarix.weather.weatherforecast.R;
import com.sytarix.weather.weatherforecast.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DailyWeatherWidgetServiceTest extends StandInTest {

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    /** Configures a widget as the configuration screen's Done does and runs the service for it. */
    private int configured(String cityId, String cityName, boolean gps) {
        // createWidget returns the new widget id, which keys every Preferences entry used below.
        int id = widgets().createWidget(DailyWeatherWidgetProvider.class, R.layout.widget_today);
        Preferences prefs = new Preferences(context);
        prefs.setConfigured(id, true);
        prefs.commit();
        // The extras carry the id array, the city id, the GPS flag, language "en" and the city
        // name. The service runs at once instead of going through a recorded start intent.
        runService(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})
                .putExtra("CityId", cityId).putExtra("GPS", gps).putExtra("lang", "en").putExtra("CityName", cityName));
        return id;
    }

    private static void runService(Intent intent) {
        // create and startCommand with flags 0 and start id 1 run onCreate and onStartCommand in
        // the test thread. Network replies still arrive later, which is why the tests wait
        // afterwards.
        Robolectric.buildService(DailyWeatherWidgetService.class, intent).create().startCommand(0, 1);
    }

    private String widgetText(int id, int view) {
        // getViewFor builds the widget's view from its latest remote views, so each call reads
        // what was pushed most recently.
        TextView tv = widgets().getViewFor(id).findViewById(view);
        return tv.getText().toString();
    }

    @Test
    public void appStoresTheKeyThatWidgetRequestsCarry() throws Exception {
        System.clearProperty("http.proxyHost"); // weather requests go over HTTPS
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The key App stored in the "Info" preferences must equal Common.OPEN_WEATHER_API_KEY.
        assertEquals(Common.OPEN_WEATHER_API_KEY, context.getSharedPreferences("Info", 0).getString("WeatherKey", ""));
        // The stand-in answers 401 without a key, which would leave the widget undrawn.
        int id = configured("2988507", "Paris", false);
        // The city name appears only after a successful reply, so this wait is what checks that
        // requests carry the key.
        waitFor(() -> widgetText(id, R.id.tvCity).equals("Paris"));
    }

    @Test
    public void serviceDrawsTheWidgetAndItsTapOpensTheDetail() throws Exception {
        int id = configured("1850147", "Tokyo", false);
        waitFor(() -> widgetText(id, R.id.tvCity).equals("Tokyo"));
        // The raw reply is read back from Preferences, so the asserts compare the drawn text with
        // that same JSON rather than fixed numbers.
        JSONObject reply = new JSONObject(new Preferences(context).getResponse(id));
        // The temperature is rounded and suffixed with "°": a main.temp of 12.6 must be drawn as
        // "13°".
        assertEquals(Math.round(reply.getJSONObject("main").getDouble("temp")) + "°", widgetText(id, R.id.tvTemperature));
        assertEquals(reply.getJSONObject("main").getString("humidity") + "%", widgetText(id, R.id.tvHumidity));
        assertTrue(widgetText(id, R.id.tvUpdated).startsWith("Updated: "));
        // Tapping llCurrent is expected to start LocationDetailActivity with a TimeZone extra and
        // "Widget" in the Widget extra.
        widgets().getViewFor(id).findViewById(R.id.llCurrent).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("32400", detail.getStringExtra("TimeZone"));
        assertEquals("Widget", detail.getStringExtra("Widget"));
        // The tap on llUpdate is idled on the main looper before the started service is read. That
        // intent must ask for a refresh and carry this widget's id first in its id array.
        widgets().getViewFor(id).findViewById(R.id.llUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(refresh.getBooleanExtra("refresh", false));
        assertEquals(id, refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    @Test
    public void widgetsUpdatedTogetherEachKeepTheirOwnCity() throws Exception {
        int paris = configured("2988507", "Paris", false);
        int tokyo = configured("1850147", "Tokyo", false);
        Preferences prefs = new Preferences(context);
        // Both first replies are stored before they are blanked, so the next wait can pass only on
        // replies from the onUpdate run.
        waitFor(() -> !prefs.getResponse(paris).isEmpty() && !prefs.getResponse(tokyo).isEmpty());
        prefs.setResponse("", paris);
        prefs.setResponse("", tokyo);
        prefs.commit();
        new DailyWeatherWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{paris, tokyo});
        // onUpdate records a service intent without running it, so that recorded intent is run
        // directly.
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        waitFor(() -> !prefs.getResponse(paris).isEmpty() && !prefs.getResponse(tokyo).isEmpty());
        // After both replies are stored, extra time and a looper idle let remaining drawing posts
        // run before the widget text is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{paris, tokyo}) {
            JSONObject reply = new JSONObject(prefs.getResponse(id));
            // Each widget's stored reply must carry that widget's own city id, so replies are not
            // swapped between the two widgets.
            assertEquals(prefs.getCityId(id), reply.getString("id"));
            assertEquals(Math.round(reply.getJSONObject("main").getDouble("temp")) + "°", widgetText(id, R.id.tvTemperature));
        }
    }

    @Test
    public void refreshThatFailsEndsWithTheRefreshIcon() throws Exception {
        // With the server stopped, the refresh request below cannot get a reply.
        server.stop();
        int id = widgets().createWidget(DailyWeatherWidgetProvider.class, R.layout.widget_today);
        Preferences prefs = new Preferences(context);
        prefs.setConfigured(id, true);
        prefs.commit();
        // A refresh for a configured Paris widget. After it fails, the wait expects ivRefresh
        // visible and the progress bar gone.
        runService(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})
                .putExtra("CityId", "2988507").putExtra("refresh", true));
        waitFor(() -> widgets().getViewFor(id).findViewById(R.id.ivRefresh).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void drawnWeatherOutlastsTheRequestTimeout() throws Exception {
        int id = configured("2988507", "Paris", false);
        waitFor(() -> widgetText(id, R.id.tvCity).equals("Paris"));
        // Fifteen seconds of main-looper time pass after drawing, so anything timed against the
        // request has run before the widget is rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The widget is built again from what was last pushed, as after a rotation.
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("Paris", widgetText(id, R.id.tvCity));
    }

    @Test
    public void offlineTheWidgetIsDrawnAgainFromTheStoredReply() throws Exception {
        int id = configured("2988507", "Paris", false);
        waitFor(() -> widgetText(id, R.id.tvCity).equals("Paris"));
        // The Celsius value is read before the server stops so the expected Fahrenheit text can be
        // computed from it.
        double celsius = new JSONObject(new Preferences(context).getResponse(id)).getJSONObject("main").getDouble("temp");
        server.stop();
        goOffline();
        context.getSharedPreferences("Info", 0).edit().putString("UnitTemp", "F").commit();
        // Run offline with only the widget id, the service must redraw from the stored reply using
        // the newly stored "F" unit.
        runService(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The conversion works in doubles before rounding: a stored 20.0 gives round(20 * 9 / 5 +
        // 32) = 68, shown as "68°".
        assertEquals(Math.round(celsius * 9 / 5 + 32) + "°", widgetText(id, R.id.tvTemperature));
    }

    @Test
    public void gpsWidgetTakesItsPlaceFromTheDeviceLocation() throws Exception {
        // Coarse location is granted and a network-provider position is simulated, so the widget's
        // place comes from these coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.7);
        here.setLongitude(139.6);
        shadowOf(lm).simulateLocation(here);
        // The city id "GPS" comes with an empty name and the GPS flag, so "Tokyo" can only come
        // from the lookup by coordinates.
        int id = configured("GPS", "", true);
        waitFor(() -> widgetText(id, R.id.tvCity).equals("Tokyo"));
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.ivLocation).getVisibility());
        // The latitude is stored per widget as the string "35.7".
        assertEquals("35.7", new Preferences(context).getLatitude(id));
    }

    @Test
    public void deletedWidgetLosesItsPreferences() throws Exception {
        int id = configured("2988507", "Paris", false);
        waitFor(() -> !new Preferences(context).getResponse(id).isEmpty());
        // onDeleted is called on a new provider instance. A fresh Preferences must then show the
        // widget unconfigured, with no city id and an empty reply.
        new DailyWeatherWidgetProvider().onDeleted(context, new int[]{id});
        Preferences prefs = new Preferences(context);
        assertEquals(false, prefs.isConfigured(id));
        assertNull(prefs.getCityId(id));
        assertEquals("", prefs.getResponse(id));
    }

    @Test
    public void bootStartsTheWidgetService() {
        // The broadcast is limited to the app's package, and idling the main looper delivers it to
        // the receiver.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DailyWeatherWidgetService.class.getName(), started.getComponent().getClassName());
    }
}
