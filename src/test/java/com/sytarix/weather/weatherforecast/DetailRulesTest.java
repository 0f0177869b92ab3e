/*
 * Each test writes unit choices into the "Info" preferences, then starts LocationDetailActivity
 * with a hand-built current-weather reply in its extras and reads back the text and visibility of
 * its views. The reply is fixed except for temperature, humidity, visibility and an optional
 * precipitation block, and the last test passes an empty reply instead.
 */
package com.sytarix.weather.weatherforecast;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The bands and unit branches of the detail screen, from replies handed in as the widget does. */
@RunWith(RobolectricTestRunner.class)
public class DetailRulesTest extends StandInTest {

    private LocationDetailActivity detail(double temp, int humidity, int visibility, String precipitation) {
        // precipitation is spliced in right after clouds, so it must be empty or begin with a
        // comma.
        String reply = "{\"coord\":{\"lon\":0,\"lat\":0},\"weather\":[{\"main\":\"Snow\",\"description\":\"light snow\",\"icon\":\"13d\"}],"
                + "\"main\":{\"temp\":" + temp + ",\"pressure\":1000,\"humidity\":" + humidity + ",\"grnd_level\":990},"
                + "\"visibility\":" + visibility + ",\"wind\":{\"speed\":3,\"deg\":90},\"clouds\":{\"all\":100}" + precipitation + ","
                + "\"dt\":0,\"sys\":{\"country\":\"FR\",\"sunrise\":21600,\"sunset\":64800},\"timezone\":0,\"id\":1,\"name\":\"Nowhere\"}";
        Intent intent = new Intent(context, LocationDetailActivity.class).putExtra("id", "1").putExtra("Check", "Check")
                .putExtra("Response", reply).putExtra("TimeZone", "3600").putExtra("lat", "").putExtra("lon", "");
        return Robolectric.buildActivity(LocationDetailActivity.class, intent).setup().get();
    }

    private static String text(LocationDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void visibilityAndDewPointBands() {
        // commit writes synchronously, so the activity sees the unit when it is created.
        context.getSharedPreferences("Info", 0).edit().putString("VisibilityUnit", "m").commit();
        LocationDetailActivity a = detail(-2, 95, 15, "");
        // With the metre unit the raw visibility shows unchanged; 15 m and 150 m fall in the two
        // fog bands, while 5000 m falls in none, so the condition line is hidden.
        assertEquals("15 m", text(a, R.id.tvVisibility));
        assertEquals("Dense fog", text(a, R.id.tvVisibilityCondition));
        assertEquals("A bit dry", text(a, R.id.tvDewPointCondition));
        a = detail(20, 60, 150, "");
        assertEquals("Fog", text(a, R.id.tvVisibilityCondition));
        assertEquals("Dry and comfortable", text(a, R.id.tvDewPointCondition));
        a = detail(30, 80, 5000, "");
        assertEquals(View.GONE, a.findViewById(R.id.tvVisibilityCondition).getVisibility());
        assertEquals("Very uncomfortable", text(a, R.id.tvDewPointCondition));
    }

    @Test
    public void unitBranchesForPressureSnowAndTime() {
        context.getSharedPreferences("Info", 0).edit().putString("PressureUnit", "bar").putString("UnitSnowfall", "in")
                .putString("UnitWind", "kh").putString("TimeFormat", "24").commit();
        LocationDetailActivity a = detail(-2, 95, 800, ",\"snow\":{\"1h\":25.4,\"3h\":50.8}");
        // 1000 and 990 hPa divided by 1000 give the bar figures; 25.4 mm and 50.8 mm are 1 and 2
        // inches.
        assertEquals("1.000 bar", text(a, R.id.tvPressure));
        assertEquals("Ground level: 0.990 bar", text(a, R.id.tvGroundLevel));
        assertEquals("Snow depth (1 h): 1.00 in", text(a, R.id.tv1HourSnow));
        assertEquals("Snow depth (3 h): 2.00 in", text(a, R.id.tv3HourSnow));
        assertEquals(View.GONE, a.findViewById(R.id.llRain).getVisibility());
        // 3 m/s × 3.6 = 10.80 km/h, and 90° is due east.
        assertEquals("10.80 km/h", text(a, R.id.tvWind));
        assertEquals("E", text(a, R.id.tvWindDirection));
        assertEquals("Light breeze", text(a, R.id.tvWindCondition));
        // Sunrise at 21600 s is 06:00 UTC; the TimeZone extra of 3600 s, not the reply's timezone
        // of 0, moves it to 07:00, and 64800 − 21600 = 43200 s gives the 12-hour day.
        assertEquals("07:00", text(a, R.id.tvSunrise));
        assertEquals("12 hrs 0 mins", text(a, R.id.tvDurationDay));
    }

    @Test
    public void forecastErrorReplyOnlyWarns() throws Exception {
        // An empty Response with the LocationOff extra must only warn: the upcoming days stay
        // hidden and nothing is stored under ResponseDetail1.
        Intent intent = new Intent(context, LocationDetailActivity.class).putExtra("id", "1").putExtra("Check", "Check")
                .putExtra("Response", "").putExtra("lat", "").putExtra("lon", "").putExtra("LocationOff", "Location");
        LocationDetailActivity a = Robolectric.buildActivity(LocationDetailActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Internal server error, please try again after a few moments", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.llUpcoming).getVisibility());
        assertEquals("", context.getSharedPreferences("Info", 0).getString("ResponseDetail1", ""));
    }
}
