/*
 * Checks SettingsActivity in both directions. Units stored in the "Info" preferences select the
 * matching SwitchMultiButton child when the screen opens, and tapping children writes new unit
 * strings back to those preferences. A LocationDetailActivity built from the intent of the main
 * screen's Paris row must then show its values in the chosen units.
 */
package com.sytarix.weather.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sytarix.weather.weatherforecast.common.SwitchMultiButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StandInTest {

    @Test
    public void switchesShowAndStoreUnitsThatTheDetailScreenUses() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("Info", 0);
        // The preset wind "kh" and pressure "inhg" are expected to select child 2 of their
        // switches when the activity opens.
        prefs.edit().putString("UnitWind", "kh").putString("PressureUnit", "inhg").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchMultiButton wind = settings.findViewById(R.id.smbWind);
        assertTrue(wind.getChildAt(2).isSelected());
        assertFalse(wind.getChildAt(0).isSelected());
        assertTrue(((SwitchMultiButton) settings.findViewById(R.id.smbPressure)).getChildAt(2).isSelected());

        // Each pair is a switch view id and the index of the child to tap. For example,
        // {R.id.smbPressure, 6} taps child 6, which the asserts below expect to store "mmhg".
        int[][] taps = {{R.id.smbTemperature, 1}, {R.id.smbWind, 1}, {R.id.smbSnow, 3}, {R.id.smbVisibility, 1},
                {R.id.smbTime, 0}, {R.id.smbPressure, 6}};
        for (int[] tap : taps) {
            ((SwitchMultiButton) settings.findViewById(tap[0])).getChildAt(tap[1]).performClick();
        }
        assertEquals("F", prefs.getString("UnitTemp", ""));
        assertEquals("mh", prefs.getString("UnitWind", ""));
        assertEquals("ft", prefs.getString("UnitSnowfall", ""));
        assertEquals("km", prefs.getString("VisibilityUnit", ""));
        assertEquals("12", prefs.getString("TimeFormat", ""));
        assertEquals("mmhg", prefs.getString("PressureUnit", ""));

        // tapFirstRow returns the intent the row starts, and the detail activity is built from
        // that same intent with its extras.
        Intent fromRow = tapFirstRow(mainWith(PARIS));
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class, fromRow).setup().get();
        assertEquals("°F", text(detail, R.id.tvDegree));
        assertTrue(text(detail, R.id.tvWind).endsWith(" mph"));
        assertTrue(text(detail, R.id.tvPressure).endsWith(" mmHg"));
        assertTrue(text(detail, R.id.tvVisibility).endsWith(" km"));
        // The 12-hour format must give a two-digit hour and minute followed by AM or PM, for
        // example "06:42 AM".
        assertTrue(text(detail, R.id.tvSunrise).matches("\\d\\d:\\d\\d [AP]M"));
    }

    private static String text(LocationDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
