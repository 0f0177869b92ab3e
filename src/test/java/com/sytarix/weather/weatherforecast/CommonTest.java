/*
 * Runs under Robolectric and checks the static helpers of Common against known values: unit
 * conversions, compass points, dew point and heat index, UTC offsets turned into zone text and
 * formatted times, text rules and the weather icon lookup. A last test filters a SearchAdapter by
 * a typed prefix and drains the main looper before reading the result.
 */
package com.sytarix.weather.weatherforecast;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ImageView;

import com.sytarix.weather.weatherforecast.searchview.SearchAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unitConversions() {
        // 100 °C × 9/5 + 32 = 212 °F; 10 m/s × 3.6 = 36 km/h; 1013.25 hPa is one standard
        // atmosphere, which is 29.92 inHg, 14.70 psi and 760 mmHg.
        assertEquals(212f, Common.convertCelciusToFahrenheit(100f), 1e-4);
        assertEquals(-40.0, Common.convertFahrenheitToCelcius(-40), 1e-9);
        assertEquals(36f, Common.convertMStoKmH(10f), 1e-4);
        assertEquals(2.54, Common.convertMMtoCM(25.4), 1e-9);
        assertEquals(1.0, Common.convertMMtoInches(25.4), 1e-9);
        assertEquals(1.0, Common.convertMMtoFeet(304.8), 1e-9);
        assertEquals(1013.25, Common.converthPatoMBar(1013.25), 1e-9);
        assertEquals(29.92, Common.converthPatoInHg(1013.25), 0.01);
        assertEquals(14.70, Common.converthPatoPsi(1013.25), 0.01);
        assertEquals(1.01325, Common.converthPatoBar(1013.25), 1e-9);
        assertEquals(76.0, Common.converthPatoCMHG(1013.25), 0.01);
        assertEquals(760.0, Common.converthPatoMMHG(1013.25), 0.1);
    }

    @Test
    public void windDirectionRoundsToTheNearestOfSixteenPoints() {
        assertEquals("N", Common.convertWindDirection(0));
        // Points are 22.5° apart, so 355 lies within 11.25° of north and 340 lies within 11.25° of
        // NNW at 337.5.
        assertEquals("N", Common.convertWindDirection(355));
        assertEquals("NNE", Common.convertWindDirection(22.5));
        assertEquals("E", Common.convertWindDirection(95));
        assertEquals("SW", Common.convertWindDirection(225));
        assertEquals("NNW", Common.convertWindDirection(340));
    }

    @Test
    public void dewPointAndHeatIndex() {
        // At 100% humidity the dew point equals the air temperature; 68 °F is 20 °C and the 12 °C
        // result is 53.6 °F, so the flag switches between Celsius and Fahrenheit.
        assertEquals(20.0, Common.findDewPoint(20, 100, true), 0.01);
        assertEquals(12.0, Common.findDewPoint(20, 60, true), 0.1);
        assertEquals(53.6, Common.findDewPoint(68, 60, false), 0.2);
        // Below 80°F the simple formula; above, the regression: 90°F at 60% feels like about 100°F.
        assertEquals(69.05, Common.heatIndex(70, 50), 0.01);
        // The 69.05 above is 0.5 × (70 + 61 + (70 − 68) × 1.2 + 50 × 0.094); 90 °F takes the
        // regression, hence the wider tolerance.
        assertEquals(100.0, Common.heatIndex(90, 60), 0.6);
    }

    @Test
    public void offsetsBecomeValidZoneIds() {
        // 19800 s is 5 h 30 min; negative offsets gain a minus sign, while positive ones get no
        // plus sign.
        assertEquals("05:30", Common.timeConversion(19800));
        assertEquals("-04:30", Common.timeConversion(-16200));
        assertEquals("-12:00", Common.timeConversion(-43200));
        assertEquals("00:00", Common.timeConversion(0));
        // getCalculatedDate builds "GMT-03:30" from a negative offset; it must not fall back to GMT.
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT-03:30"));
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String expected = Common.Epoch2DateStringEnglish(tomorrow.getTimeInMillis() / 1000, "EEE, MMM d", -12600);
        assertEquals(expected, LocationDetailActivity.getCalculatedDate("EEE, MMM d", 1, -12600));
        // Epoch 0 with an offset of −1800 s falls half an hour before midnight.
        assertEquals("23:30", Common.Epoch2DateString(0, "HH:mm", -1800));
        assertEquals("05:30", Common.Epoch2DateString(0, "HH:mm", 19800));
    }

    @Test
    public void textRules() {
        assertEquals("Light Rain", Common.ConvertString("light rain"));
        assertEquals("Calm", Common.getWindCondition(context, 0.1));
        assertEquals("Moderate breeze", Common.getWindCondition(context, 6));
        assertEquals("Hurricane", Common.getWindCondition(context, 40));
        ImageView icon = new ImageView(context);
        Common.getIcon("10n", icon);
        assertEquals(R.drawable.icon_rain_n, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void suggestionsFilterByNamePrefix() {
        ArrayList<information> places = new ArrayList<>();
        for (String name : new String[]{"Paris", "Aparecida", "Parma"}) {
            information place = new information();
            place.setName(name);
            places.add(place);
        }
        SearchAdapter adapter = new SearchAdapter(context, places, null, true);
        // Prefix matching ignores case and skips Aparecida, whose "par" sits inside the name;
        // Paris and Parma keep their order, so Parma is item 1.
        adapter.getFilter().filter("par");
        // Filter results are delivered on the main looper, so it is idled before counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getCount());
        assertEquals("Parma", ((information) adapter.getItem(1)).getName());
    }
}
