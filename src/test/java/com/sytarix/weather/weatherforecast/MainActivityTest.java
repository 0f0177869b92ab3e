/*
 * Drives MainActivity through Robolectric against the local WeatherStandIn server set up by
 * StandInTest. Each test seeds locations.txt through mainWith, then reads rows of the rvCities
 * RecyclerView, toasts, started intents and the "Info" shared preferences. The tests cover listing
 * cities with fetched weather, offline rows drawn from kept replies, a search that adds a city
 * only once, a left swipe that deletes for good, the first-run GuideView hint, and the Settings
 * and About menu items. The search helper opens the toolbar's add action and picks the first
 * suggestion once suggestions arrive.
 */
package com.sytarix.weather.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    @Test
    public void listsSavedCitiesWithTheirWeather() throws Exception {
        System.clearProperty("http.proxyHost"); // weather requests go over HTTPS
        // mainWith has already waited for one child per saved city, so both row indexes exist here
        // and follow the file order.
        MainActivity activity = mainWith(PARIS, TOKYO);
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        assertEquals("Paris", ((TextView) rv.getChildAt(0).findViewById(R.id.tvCity)).getText().toString());
        assertEquals("Tokyo", ((TextView) rv.getChildAt(1).findViewById(R.id.tvCity)).getText().toString());
        String weather = ((TextView) rv.getChildAt(0).findViewById(R.id.tvWeather)).getText().toString();
        // The weather line must be an optional minus sign, whole degrees, "°C", two spaces and a
        // description starting with a capital; for example "-3°C  Light snow" matches.
        assertTrue(weather, weather.matches("-?\\d+°C  [A-Z].+"));
        // The fetched reply is kept in "Info" under "Id" plus the location id as JSON with the
        // city name. The offline test draws its row from that entry.
        assertTrue(context.getSharedPreferences("Info", 0).getString("Id2988507", "").contains("\"name\":\"Paris\""));
    }

    @Test
    public void offlineRowsComeFromKeptRepliesAndTapOnlyWarns() throws Exception {
        // The first launch is online and stores Paris's reply. After goOffline, the second launch
        // must draw the row from that stored reply alone.
        mainWith(PARIS);
        goOffline();
        MainActivity activity = mainWith(PARIS);
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        assertEquals("Paris", ((TextView) rv.getChildAt(0).findViewById(R.id.tvCity)).getText().toString());
        rv.getChildAt(0).performClick();
        // Offline, the tap starts no activity and only shows the toast.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the search through the toolbar's add action, types the text, waits within waitFor's
     * limit for a non-empty suggestion list and clicks its first entry. The city picked depends on
     * what the server answers for that text.
     */
    private static void search(MainActivity activity, String text) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
        assertTrue(activity.searchView.isSearchOpen());
        ((EditText) activity.findViewById(R.id.searchTextView)).setText(text);
        ListView suggestions = activity.findViewById(R.id.suggestion_list);
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
        suggestions.performItemClick(null, 0, 0);
    }

    @Test
    public void searchAddsACityOnceToFileAndList() throws Exception {
        MainActivity activity = mainWith();
        // With no saved cities, "Mar" is expected to put Marseille first among the suggestions.
        search(activity, "Mar");
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        waitFor(() -> rv.getChildCount() == 1);
        assertEquals("Marseille", ((TextView) rv.getChildAt(0).findViewById(R.id.tvCity)).getText().toString());
        // The new city's location id must show up in readLocations, so the add is written to the
        // file as well as shown in the list.
        assertTrue(activity.readLocations().toString().contains("\"location\":\"2995469\""));
        // A second search in other letter case picks Marseille again. The add is refused with a
        // toast, and the file still holds one entry.
        search(activity, "mars");
        assertEquals("'Marseille' was already added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.readLocations().length());
    }

    @Test
    public void leftSwipeRemovesTheCityForGood() throws Exception {
        MainActivity activity = mainWith(PARIS, TOKYO);
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        // The ItemTouchHelper is expected as the list's first item decoration. Its private
        // mCallback is read by reflection so onSwiped can be called directly instead of simulating
        // a drag.
        ItemTouchHelper helper = (ItemTouchHelper) rv.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // The row view is kept before the swipe so it can still be tapped after its item has left
        // alData.
        View removed = rv.getChildAt(0);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals(1, activity.alData.size());
        // A tap on the row while it leaves opens nothing.
        removed.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A fresh activity reads locations.txt again, so only Tokyo remaining proves the removal
        // reached the file.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv2 = again.findViewById(R.id.rvCities);
        waitFor(() -> rv2.getChildCount() == 1);
        assertEquals("Tokyo", ((TextView) rv2.getChildAt(0).findViewById(R.id.tvCity)).getText().toString());
    }

    @Test
    public void firstRunHintIsDismissedByTappingTheRow() throws Exception {
        MainActivity activity = mainWith(PARIS);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The hint is added on top of the decor view, so the wait polls until the decor's last
        // child is a GuideView.
        waitFor(() -> decor.getChildAt(decor.getChildCount() - 1) instanceof GuideView);
        View guide = decor.getChildAt(decor.getChildCount() - 1);
        View row = ((RecyclerView) activity.findViewById(R.id.rvCities)).getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP is sent to the guide five pixels inside the row's top-left corner on
        // screen. The asserts then expect FirstTime stored as "NO" and the guide detached.
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        assertEquals("NO", context.getSharedPreferences("Info", 0).getString("FirstTime", ""));
        assertFalse(guide.isAttachedToWindow());
    }

    @Test
    public void menuOpensSettingsAndAbout() throws Exception {
        MainActivity activity = mainWith();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true when the item is handled. Each item must start its
        // own activity, checked by component class name.
        assertTrue(menu.performIdentifierAction(R.id.mSettings, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.performIdentifierAction(R.id.mAbout, 0));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Started intents are only recorded, so AboutActivity is built directly to check its
        // version text.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version: 1.0.20.1.21", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        // The ad stand-in answers the interstitial request with an error; the screen stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Weather").stream().anyMatch(log -> log.msg.startsWith("Interstitial ad failed to load")));
        assertFalse(about.isFinishing());
    }
}
