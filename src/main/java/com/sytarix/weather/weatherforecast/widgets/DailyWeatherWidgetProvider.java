/*
 * Home-screen widget provider that hands weather refresh work to DailyWeatherWidgetService. On a
 * system update it starts the service for configured widgets. On a refresh broadcast it starts it
 * again with a refresh flag and the ids carried by that broadcast. Both paths first register the
 * "WEATHERAPP" notification channel on Android O and later, because a foreground service must show
 * a notification. Deleting widgets removes their stored settings through Preferences.
 */
package com.sytarix.weather.weatherforecast.widgets;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.sytarix.weather.weatherforecast.Preferences;

public class DailyWeatherWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "WidgetProvider";

    /**
     * Extra key read by the service; every start from this class sets it to true.
     */
    public static final String FETCH_FRESH_CLIENT_RAW = "com.sytarix.weather.weatherforecast.fetchFreshClientRaw";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e(TAG, "onUpdate()");
        Preferences prefs = new Preferences(context);
        if (appWidgetIds != null) {
            // For each configured id the whole id array is sent, so two configured widgets start
            // the service twice with the same ids.
            for (int appWidgetId : appWidgetIds) {
                if (prefs.isConfigured(appWidgetId)) {
                    Log.e(TAG, "configured");
                    callUpdateService(context, appWidgetIds);
                }
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void callUpdateService(Context context, int[] appWidgetIds) {
        // The channel is created before each start; creating a channel whose id already exists is
        // allowed on Android and does not fail.
        createchannel(context);
        Intent intentWithData = new Intent(context.getApplicationContext(), DailyWeatherWidgetService.class);
        intentWithData.putExtra("appWidgetIds", appWidgetIds);
        intentWithData.putExtra(DailyWeatherWidgetProvider.FETCH_FRESH_CLIENT_RAW, true);
        // ContextCompat uses startForegroundService on API 26+ and startService below; if it
        // throws IllegalStateException, the catch repeats the same choice by version.
        try {
            ContextCompat.startForegroundService(context, intentWithData);
            Log.e("ServiceStart", "Start");
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intentWithData);
                Log.e("ServiceStart", "Foreground");
            } else {
                context.startService(intentWithData);
                Log.e("ServiceStart", "Start");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The base call already routes standard widget broadcasts to onUpdate, onDeleted and
        // onEnabled; only the refresh action gets extra handling here.
        if (DailyWeatherWidgetService.ACTION_APPWIDGET_REFRESH.equals(intent.getAction())) {
            if (intent != null) {
                Log.e("onRecieve", "onRecieve");
                createchannel(context);
                Intent intentWithData = new Intent(context.getApplicationContext(), DailyWeatherWidgetService.class);
                // Ids come from the broadcast itself and are not checked against Preferences,
                // unlike the onUpdate path.
                intentWithData.putExtra("appWidgetIds", intent.getIntArrayExtra("appWidgetIds"));
                intentWithData.putExtra(DailyWeatherWidgetProvider.FETCH_FRESH_CLIENT_RAW, true);
                // Only this path sets "refresh"; starts from onUpdate omit it.
                intentWithData.putExtra("refresh", true);
                try {
                    // A plain start from the background on Android 8+ throws
                    // IllegalStateException, and the catch then retries as a foreground start.
                    context.startService(intentWithData);
                    Log.e("ServiceStart", "Start");
                } catch (IllegalStateException e) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        Log.e("ServiceStart", "Foreground");
                        context.startForegroundService(intentWithData);
                    } else {
                        Log.e("ServiceStart", "Start");
                        context.startService(intentWithData);
                    }
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        deletePreferences(context, appWidgetIds);
        Log.e("Deleted", "deleted");
        super.onDeleted(context, appWidgetIds);
    }

    private void deletePreferences(Context context, int[] appWidgetIds) {
        Preferences prefs = new Preferences(context);
        // Each deleted id's settings are removed, then a single commit saves the whole batch.
        for (int appWidgetId : appWidgetIds) {
            prefs.removePreferences(appWidgetId);
        }
        prefs.commit();
    }

    private void createchannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String name = "WEATHER";
            String description = "DESCRIPTION";
            // Low importance, so notifications on this channel make no sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Notifications posted to this channel must use the id "WEATHERAPP".
            NotificationChannel mChannel = new NotificationChannel("WEATHERAPP", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.e("onEnabled", "onEnabled");
    }
}
