package com.sytarix.weather.weatherforecast;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the ad SDK once per process, before any activity requests an ad.
        AudienceNetworkAds.initialize(this);
    }
}
