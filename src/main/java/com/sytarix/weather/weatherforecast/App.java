package com.sytarix.weather.weatherforecast;

import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.ads.AudienceNetworkAds;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the ad SDK once per process, before any activity requests an ad.
        AudienceNetworkAds.initialize(this);
        // The widget service sends this key with every request, also when no screen was opened.
        SharedPreferences info = getSharedPreferences("Info", MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit().putString("WeatherKey", Common.OPEN_WEATHER_API_KEY);
        // Until a tab is tapped, the screens read the units that SettingsActivity shows as chosen.
        for (String[] unit : new String[][]{{"UnitWind", "ms"}, {"UnitTemp", "C"}, {"UnitSnowfall", "mm"}, {"VisibilityUnit", "m"}, {"TimeFormat", "12"}, {"PressureUnit", "hpa"}}) {
            if (!info.contains(unit[0])) {
                editor.putString(unit[0], unit[1]);
            }
        }
        editor.apply();
    }
}
