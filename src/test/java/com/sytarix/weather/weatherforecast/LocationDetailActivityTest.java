/*
 * Opens LocationDetailActivity the way the main screen does, by tapping the first row for a given
 * city and launching the captured intent, then checks what the screen shows and where it leads.
 * Current conditions are compared with the reply the main screen saved in the "Info" preferences,
 * and forecast tests wait for the days list to get an adapter. Other tests open a day's sheet, tap
 * the map through to WebviewActivity, repeat the tap and a pull while offline, and follow the home
 * item and the back button.
 */
package com.sytarix.weather.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailActivityTest extends StandInTest {

    /**
     * Fails early if the row led anywhere but the detail screen.
     */
    private LocationDetailActivity openFromRow(String city) throws Exception {
        Intent intent = tapFirstRow(mainWith(city));
        assertEquals(LocationDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationDetailActivity.class, intent).setup().get();
    }

    private static String text(LocationDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsCurrentConditionsInTheCitysOwnTimeAndTheUnitsSettingsShow() throws Exception {
        LocationDetailActivity a = openFromRow(TOKYO);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llCurrent).getVisibility());
        // The saved reply gives the expected sunrise, pressure and temperature, so the test does
        // not depend on fixed weather values.
        JSONObject reply = new JSONObject(context.getSharedPreferences("Info", 0).getString("Id1850147", ""));
        // Nothing was chosen in Settings: its pre-selected 12 h and hPa apply.
        SimpleDateFormat hhmm = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        // Tokyo is nine hours ahead of UTC, and sunrise is in epoch seconds, hence the × 1000.
        hhmm.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        assertEquals(hhmm.format(new Date(reply.getJSONObject("sys").getLong("sunrise") * 1000)), text(a, R.id.tvSunrise));
        // Pressure keeps one decimal in hPa, formatted with the default locale so that it matches
        // the screen's own text.
        assertEquals(String.format("%.1f", reply.getJSONObject("main").getDouble("pressure")) + " hPa", text(a, R.id.tvPressure));
        assertTrue(text(a, R.id.tvCity).startsWith("Tokyo"));
        // Temperature shows as a whole number, with the unit in its own view.
        assertEquals(Math.round(reply.getJSONObject("main").getDouble("temp")) + "", text(a, R.id.tvTemperature));
        assertEquals("°C", text(a, R.id.tvDegree));
        assertTrue(text(a, R.id.tvFeelsLike).startsWith("Feels like "));
        // Day length reads as hours and minutes, such as 43200 s shown as "12 hrs 0 mins".
        assertTrue(text(a, R.id.tvDurationDay).matches("\\d+ hrs \\d+ mins"));
    }

    @Test
    public void forecastFillsHoursAndUpcomingDays() throws Exception {
        System.clearProperty("http.proxyHost"); // weather requests go over HTTPS
        LocationDetailActivity a = openFromRow(PARIS);
        RecyclerView rvDays = a.findViewById(R.id.rvDays);
        RecyclerView rvHours = a.findViewById(R.id.rvHours);
        waitFor(() -> rvDays.getAdapter() != null);
        // The forecast reply is cached per city under ResponseDetail plus the id.
        assertTrue(context.getSharedPreferences("Info", 0).getString("ResponseDetail2988507", "").contains("\"list\""));
        // Forty 3-hour entries from now: at least four later days, and today's hours filled to nine.
        assertTrue(rvDays.getAdapter().getItemCount() >= 4);
        assertTrue(rvHours.getAdapter().getItemCount() >= 8);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llUpcoming).getVisibility());
        assertTrue(a.iMax1 >= a.iMin1);
    }

    @SuppressWarnings("unchecked")
    private static information first(RecyclerView list) throws Exception {
        // Reads the adapter's private alData by reflection, so renaming that field breaks these
        // tests.
        Field data = list.getAdapter().getClass().getDeclaredField("alData");
        data.setAccessible(true);
        return ((List<information>) data.get(list.getAdapter())).get(0);
    }

    @Test
    @Config(qualifiers = "ru")
    public void inRussianTodaysEntriesStartTheHoursAndTomorrowStartsTheDays() throws Exception {
        assertEquals("ru", Locale.getDefault().getLanguage());
        // A city where it is now before 9 AM, so today still has 3-hour entries and a midday one.
        long now = System.currentTimeMillis() / 1000;
        // Skips the header row of stubs/cities.tsv; columns 0–3 fill the row JSON and column 7 is
        // an offset in seconds. Only whole-hour offsets qualify, and the local hour must be below
        // 9: with offset 3600 at 05:00 UTC, (now + 3600) / 3600 % 24 is 6, so that city qualifies.
        // If none does, get() throws.
        String[] city = Files.readAllLines(Paths.get("stubs/cities.tsv")).stream().skip(1).map(line -> line.split("\t"))
                .filter(c -> Long.parseLong(c[7]) % 3600 == 0 && (now + Long.parseLong(c[7])) / 3600 % 24 < 9).findFirst().get();
        LocationDetailActivity a = openFromRow("{\"location\":\"" + city[0] + "\",\"city\":\"" + city[1]
                + "\",\"province\":\"" + city[2] + "\",\"country\":\"" + city[3] + "\"}");
        RecyclerView rvDays = a.findViewById(R.id.rvDays);
        waitFor(() -> rvDays.getAdapter() != null);
        long offset = Long.parseLong(city[7]);
        // Dates are compared as month and day in the city's own offset: the first hour entry falls
        // today and the first day row falls tomorrow, 86400 s later.
        assertEquals(Common.Epoch2DateString(now, "MM/d", offset),
                Common.Epoch2DateString(Long.parseLong(first(a.findViewById(R.id.rvHours)).getDate()), "MM/d", offset));
        assertEquals(Common.Epoch2DateString(now + 86400, "MM/d", offset),
                Common.Epoch2DateString(Long.parseLong(first(rvDays).getDate()), "MM/d", offset));
    }

    @Test
    public void dayRowOpensItsThreeHourEntries() throws Exception {
        LocationDetailActivity a = openFromRow(PARIS);
        RecyclerView rvDays = a.findViewById(R.id.rvDays);
        waitFor(() -> rvDays.getChildCount() > 0);
        // Tapping the first day row opens a BottomSheetDialog holding exactly alDay1's entries,
        // headed by the first entry's date at an offset of 3600 s.
        rvDays.getChildAt(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        RecyclerView entries = sheet.findViewById(R.id.rvDays);
        assertEquals(a.alDay1.size(), entries.getAdapter().getItemCount());
        waitFor(() -> entries.getChildCount() > 0);
        assertEquals(Common.Epoch2DateString(Long.parseLong(a.alDay1.get(0).getDate()), "EEE, MMM d", 3600),
                ((TextView) sheet.findViewById(R.id.tvDate)).getText().toString());
    }

    private static void tapMap(LocationDetailActivity a) throws Exception {
        // A lone ACTION_UP at (5, 5) is enough for the map to react; idling for 100 ms runs
        // whatever the tap posted.
        a.findViewById(R.id.webView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void mapTapOpensRadarForTheSamePlace() throws Exception {
        LocationDetailActivity a = openFromRow(PARIS);
        tapMap(a);
        Intent radar = shadowOf(a).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), radar.getComponent().getClassName());
        // The radar intent carries the latitude as a string.
        assertEquals("48.85341", radar.getStringExtra("lat"));
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, radar).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        // Starting a page shows a ProgressBox, and finishing it dismisses the box.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box instanceof ProgressBox && box.isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertFalse(box.isShowing());
    }

    @Test
    public void offlineMapTapAndPullOnlyWarn() throws Exception {
        LocationDetailActivity a = openFromRow(PARIS);
        goOffline();
        tapMap(a);
        // Offline, the tap starts nothing and only shows a toast.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeToRefresh);
        // The refresh listener is private, so it is read by reflection and called as a pull would
        // call it; the spinner must be off afterwards.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeItemAndWidgetBackReturnToTheMainScreen() throws Exception {
        Intent fromRow = tapFirstRow(mainWith(PARIS));
        LocationDetailActivity a = Robolectric.buildActivity(LocationDetailActivity.class, fromRow).setup().get();
        shadowOf(a).clickMenuItem(R.id.mHome);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings back the existing main screen rather than stacking another one, and the
        // detail screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());

        // The Widget extra changes how back is handled: the first press only shows a toast, and
        // the second finishes the screen.
        ActivityController<LocationDetailActivity> widgetLaunch = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(fromRow).putExtra("Widget", "Widget")).setup();
        LocationDetailActivity fromWidget = widgetLaunch.get();
        // Opening the map pauses the screen; it is still there on the way back.
        tapMap(fromWidget);
        // pause and stop mimic leaving for the map; the screen must survive this and resume.
        widgetLaunch.pause().stop();
        assertFalse(fromWidget.isFinishing());
        widgetLaunch.start().resume();
        fromWidget.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(fromWidget.isFinishing());
        fromWidget.onBackPressed();
        assertTrue(fromWidget.isFinishing());
    }
}
