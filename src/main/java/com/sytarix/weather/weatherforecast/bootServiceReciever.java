/*
 * Starts DailyWeatherWidgetService through ContextCompat.startForegroundService whenever this
 * receiver gets a broadcast. The intent's action is not checked, so every broadcast routed here
 * has the same effect.
 */
package com.sytarix.weather.weatherforecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.sytarix.weather.weatherforecast.widgets.DailyWeatherWidgetService;

public class bootServiceReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("BootReciever", "Recieved");
        ContextCompat.startForegroundService(context, new Intent(context, DailyWeatherWidgetService.class));
    }
}
