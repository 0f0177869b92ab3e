package com.sytarix.weather.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    @Test
    public void listsSavedCitiesWithTheirWeather() throws Exception {
        saveLocations("[{\"location\":\"2988507\",\"city\":\"Paris\",\"province\":\"Île-de-France\",\"country\":\"France\"}]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvCities);
        waitFor(() -> rv.getChildCount() == 1);
        TextView city = rv.getChildAt(0).findViewById(R.id.tvCity);
        TextView weather = rv.getChildAt(0).findViewById(R.id.tvWeather);
        assertEquals("Paris", city.getText().toString());
        assertTrue(weather.getText().toString(), weather.getText().toString().matches("-?\\d+°C  .+"));
        assertTrue(context.getSharedPreferences("Info", 0).getString("Id2988507", "").contains("\"name\":\"Paris\""));
    }
}
