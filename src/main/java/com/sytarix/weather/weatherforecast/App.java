package com.sytarix.weather.weatherforecast;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the ad SDK once per process, before any activity requests an ad.
        AudienceNetworkAds.initialize(this);
        // The widget service sends this key with every request, also when no screen was opened.
        getSharedPreferences("Info", MODE_PRIVATE).edit().putString("WeatherKey", Common.OPEN_WEATHER_API_KEY).apply();
    }
}
