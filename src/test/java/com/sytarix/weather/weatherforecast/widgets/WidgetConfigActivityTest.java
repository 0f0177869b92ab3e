/*
 * Drives WidgetConfigActivity, where a city is chosen for a widget, with Paris and Tokyo saved.
 * Its list shows three rows: row 0 is the GPS choice, and rows 1 and 2 are Paris and Tokyo. The
 * tests tap rows, press btnDone and read the result code, toasts, the started service intent and
 * Preferences. They cover a valid choice, a search that adds a city, an error reply to a search,
 * refusals for no choice, for a city or GPS already held by another widget, for offline and for
 * disabled location, and the limit on widget count.
 */
package com.sytarix.weather.weatherforecast.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.weather.weatherforecast.Preferences;
import com.sytarix.weather.weatherforecast.R;
import com.sytarix.weather.weatherforecast.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest extends StandInTest {

    private int newWidget() {
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(DailyWeatherWidgetProvider.class, R.layout.widget_today);
    }

    private WidgetConfigActivity configure(int appWidgetId) throws Exception {
        // Two cities are saved before the activity starts, so the wait for three rows counts the
        // extra GPS row.
        saveLocations("[" + PARIS + "," + TOKYO + "]");
        // The widget id travels in EXTRA_APPWIDGET_ID, as in a configure request for a new widget.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        waitFor(() -> rv.getChildCount() == 3);
        return activity;
    }

    private static void tapRow(WidgetConfigActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ((RecyclerView) activity.findViewById(R.id.rvCities)).getChildAt(position).performClick();
    }

    private static String toastAfterDone(WidgetConfigActivity activity) {
        // The toast record is reset first, so the return value is the toast from this Done press,
        // or null if Done shows none.
        ShadowToast.reset();
        activity.findViewById(R.id.btnDone).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void doneStoresTheChosenCityAndStartsTheService() throws Exception {
        int id = newWidget();
        WidgetConfigActivity activity = configure(id);
        // Row 2 is Tokyo, the second saved city.
        tapRow(activity, 2);
        activity.findViewById(R.id.btnDone).performClick();
        // Done is expected to set RESULT_OK, mark the widget configured, start
        // DailyWeatherWidgetService with the chosen city's id and name, and finish.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new Preferences(context).isConfigured(id));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DailyWeatherWidgetService.class.getName(), service.getComponent().getClassName());
        assertEquals("1850147", service.getStringExtra("CityId"));
        assertEquals("Tokyo", service.getStringExtra("CityName"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchAddsAndSelectsACity() throws Exception {
        WidgetConfigActivity activity = configure(newWidget());
        // Only the search item: Settings and About belong to the main screen's menu.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mSettings));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
        ((EditText) activity.findViewById(R.id.searchTextView)).setText("Ber");
        ListView suggestions = activity.findViewById(R.id.suggestion_list);
        // "Ber" must give exactly one suggestion. Clicking it appends Berlin at index 3, making
        // four rows with GPS, Paris and Tokyo.
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(null, 0, 0);
        assertEquals(4, activity.alData.size());
        assertEquals("Berlin", activity.alData.get(3).getCity());
        activity.findViewById(R.id.btnDone).performClick();
        // Done then carries Berlin's location id, so the added row is also the selected one.
        assertEquals("2950159", shadowOf(activity).getNextStartedService().getStringExtra("CityId"));
    }

    @Test
    public void searchAnsweredWithAnErrorEndsWithAMessage() throws Exception {
        WidgetConfigActivity activity = configure(newWidget());
        // A second HTTP server on a free local port answers every path with status 200 and a JSON
        // error body. Only http.proxyPort is switched to it.
        HttpServer limited = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        limited.createContext("/", exchange -> {
            byte[] body = "{\"status\":{\"message\":\"the hourly limit has been exceeded\",\"value\":19}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        limited.start();
        System.setProperty("http.proxyPort", String.valueOf(limited.getAddress().getPort()));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
        ((EditText) activity.findViewById(R.id.searchTextView)).setText("Ber");
        // The error body must end in the generic toast. The search's progress bar and frame layout
        // are then expected hidden.
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
        limited.stop(0);
        assertEquals(View.GONE, activity.searchView.progressBar.getVisibility());
        assertEquals(View.GONE, activity.searchView.frameLayout.getVisibility());
    }

    @Test
    public void checksRefuseWhatCannotBeDone() throws Exception {
        // Another widget is given Paris with GPS off before the screen opens, so Paris is already
        // taken.
        Preferences other = new Preferences(context);
        int otherId = newWidget();
        other.setCityId("2988507", otherId);
        other.setGps(false, otherId);
        other.commit();
        WidgetConfigActivity activity = configure(newWidget());
        // Done with nothing chosen is refused first.
        assertEquals("Please choose a location", toastAfterDone(activity));
        // Row 1 is Paris, held by the other widget, so the tap is refused with a toast.
        tapRow(activity, 1);
        assertEquals("This location is already used by another widget", ShadowToast.getTextOfLatestToast());
        tapRow(activity, 2);
        // Tokyo is chosen, but the network is removed first, so Done is refused and the result
        // stays RESULT_CANCELED.
        goOffline();
        assertEquals("No internet connection", toastAfterDone(activity));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Switching the other widget to GPS makes row 0 the taken one. The toast record is reset
        // so the checked message comes from this tap.
        other.setGps(true, otherId);
        other.commit();
        ShadowToast.reset();
        tapRow(activity, 0);
        assertEquals("This location is already used by another widget", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsRowNeedsLocationOnAtDone() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6);
        here.setLongitude(139.7);
        // Fine location is granted and a last known GPS position is set for the GPS row's lookup.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        WidgetConfigActivity activity = configure(newWidget());
        tapRow(activity, 2);
        tapRow(activity, 0);
        // Until the fix arrives, the city picked before is no longer the choice.
        assertEquals("Please choose a location", toastAfterDone(activity));
        // The wait ends once the location lookup has set sCityId to "GPS".
        waitFor(() -> activity.sCityId.equals("GPS"));
        // With location turned off, Done is refused and the chosen id is cleared to an empty
        // string.
        shadowOf(lm).setLocationEnabled(false);
        assertEquals("Please enable location", toastAfterDone(activity));
        assertEquals("", activity.sCityId);
    }

    @Test
    public void tooManyWidgetsOrNoWidgetIdCloseTheScreen() throws Exception {
        // Two widgets already exist, so the one created for configure is the third. The screen
        // shows the limit toast and finishes.
        newWidget();
        newWidget();
        WidgetConfigActivity third = configure(newWidget());
        assertEquals("You cannot add more than three widgets", ShadowToast.getTextOfLatestToast());
        assertTrue(third.isFinishing());
        // Without the widget id extra, the screen is already finishing right after setup.
        WidgetConfigActivity noId = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        assertTrue(noId.isFinishing());
    }
}
