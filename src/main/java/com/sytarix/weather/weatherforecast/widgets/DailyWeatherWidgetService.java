/*
 * Keeps home-screen weather widgets current as a foreground service that runs for a short time.
 * onStartCommand reads the widget ids and extras from its intent and stores the GPS flag, city id
 * and city name for each widget in Preferences. Offline, it redraws each widget from the last
 * saved response. Online, it asks for new data for each configured widget through update and
 * requestUpdatedClientRaw: city widgets by city id, GPS widgets by a fresh location fix or by
 * stored coordinates. The two updateWidget overloads parse the JSON weather response, fill a
 * RemoteViews, wire its tap intents through updateClickConfigIntent, push it to AppWidgetManager
 * and stop the service. appWidgetIds, refresh and sLang are shared fields that onStartCommand sets
 * before any request reads them.
 */
package com.sytarix.weather.weatherforecast.widgets;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sytarix.weather.weatherforecast.AirLocationNew;
import com.sytarix.weather.weatherforecast.Common;
import com.sytarix.weather.weatherforecast.LocationDetailActivity;
import com.sytarix.weather.weatherforecast.MainActivity;
import com.sytarix.weather.weatherforecast.Preferences;
import com.sytarix.weather.weatherforecast.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyWeatherWidgetService extends Service {
    private static final String TAG = "WidgetService";
    /**
     * Broadcast action that the refresh tap target sends to DailyWeatherWidgetProvider, both from
     * updateClickConfigIntent and from offlineClick.
     */
    public static final String ACTION_APPWIDGET_REFRESH = "com.sytarix.weather.weatherforecast.ACTION_APPWIDGET_REFRESH";
    /**
     * Holds the most recent location request; it is reassigned for each GPS widget in the loop, so
     * after the loop only the last widget's request is kept in this field.
     */
    AirLocationNew airLocationNew;
    /**
     * Sent as the "lang" query value for every widget; it stays empty until a start intent carries
     * "lang", and keeps its value across later starts of the same service instance.
     */
    String sLang = "";
    /**
     * Chooses between the spinner and the refresh icon when a request starts; it is set from the
     * intent, and cleared when the network is down and after each widget redraw.
     */
    boolean refresh = false;
    /**
     * Widget ids from the latest start intent; while it is null, update() does nothing and every
     * per-widget loop in onStartCommand is skipped.
     */
    int[] appWidgetIds;
    /**
     * Channel id shared by createNotificationChannel and the foreground notification built in
     * onStartCommand; on API 26+ both must use the same id for the notification to post.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used through start
        // intents.
        return null;
    }

    /**
     * The coordinates are saved and committed for the given widget only. It gets a request only
     * when configured.
     */
    void update(int appWidgetId, String strLat, String strLon, boolean isGPS, String sCityId) {
        // Location callbacks also reach this method, so it depends on onStartCommand having
        // already stored the ids; with null ids nothing is stored or requested.
        if (appWidgetIds != null) {
            Context context = getApplicationContext();
            Preferences preferences = new Preferences(context);
            preferences.setLatitude(strLat, appWidgetId);
            preferences.setLongitude(strLon, appWidgetId);
            // The coordinates are committed before the request, so the offline path and the
            // onFailed fallback later read these same values back for this widget.
            preferences.commit();

            if (preferences.isConfigured(appWidgetId)) {
                Log.e("Request2", "done");
                requestUpdatedClientRaw(appWidgetId, preferences, strLat, strLon, isGPS, sCityId);
            }
        }
    }

    /**
     * Runs only on API 26+, where posting a notification needs a channel. The channel starts at
     * default importance and is lowered to low before it is registered; sound, lights, vibration
     * and badge are turned off so the progress notification stays quiet. The method is called on
     * every start, and registering the same id again does not create a second channel.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setSound(null, null);
            serviceChannel.setShowBadge(false);
            serviceChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entry point for each start: set up the foreground notification, read the extras, store
        // per-widget settings, then either redraw offline or send a request for each configured
        // widget.
        Log.e("onStartCommand", "Start");
        Handler handler = new Handler();
        // Each start posts its own stop 15 s later, whatever happens, which bounds how long the
        // foreground notification stays up; an earlier stopSelf in updateWidget may already have
        // ended the service.
        handler.postDelayed(this::stopSelf, 15000);

        // With a null intent, only the delayed stop above happens: no foreground notification, no
        // widget work.
        if (intent != null) {

            // The channel must exist before startForeground posts a notification on API 26+.
            createNotificationChannel();
            Log.e("ServiceStarted", "Widget");
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.updateWeather))
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSound(null)
                    .setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setProgress(0, 0, true)
                    .build();
            // The notification shows an indeterminate progress bar (setProgress(0, 0, true)) and
            // opens MainActivity when tapped; id 1 is reused on every start, so each start
            // replaces the previous notification.
            startForeground(1, notification);


            // The ids come straight from the intent; if the extra is missing, the value is null
            // and all widget work below is skipped.
            appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Whether the widget shows the progress indicator while loading
            if (intent.hasExtra("refresh")) {
                refresh = intent.getBooleanExtra("refresh", false);
            }
            if (intent.hasExtra("lang")) {
                sLang = intent.getStringExtra("lang");
            }
            boolean isInternetAvailable = Common.isNetworkAvailable(getApplicationContext());
            // Offline path: for each widget, first push a view that has only the refresh tap
            // target, then redraw it from the stored response. GPS widgets use the overload that
            // takes their stored coordinates, so the label can come from a geocoder lookup; other
            // widgets use the shorter overload, which shows the stored city name.
            if (!isInternetAvailable) {
                if (appWidgetIds != null) {
                    Context context = getApplicationContext();
                    Preferences preference = new Preferences(context);
                    for (int appWidgetId : appWidgetIds) {
                        offlineClick(appWidgetId);
                        if (preference.getGps(appWidgetId)) {
                            updateWidget(preference.getResponse(appWidgetId), appWidgetId, preference.getGps(appWidgetId), preference.getLatitude(appWidgetId), preference.getLongitude(appWidgetId));
                        } else {
                            updateWidget(preference.getResponse(appWidgetId), appWidgetId, preference.getGps(appWidgetId));
                        }
                    }
                }
            } else {
                // The same GPS flag is written to every widget id in this intent, and each one is
                // committed on its own.
                if (intent.hasExtra("GPS")) {
                    boolean isGPS = intent.getBooleanExtra("GPS", false);
                    if (appWidgetIds != null) {
                        Context context = getApplicationContext();
                        Preferences preferences = new Preferences(context);
                        for (int appWidgetId : appWidgetIds) {
                            preferences.setGps(isGPS, appWidgetId);
                            preferences.commit();
                        }
                    }
                }
                // Like the GPS flag, one city id is applied to all widget ids in the intent.
                if (intent.hasExtra("CityId")) {
                    String cityId = intent.getStringExtra("CityId");
                    if (appWidgetIds != null) {
                        Context context = getApplicationContext();
                        Preferences preferences = new Preferences(context);
                        for (int appWidgetId : appWidgetIds) {
                            preferences.setCityId(cityId, appWidgetId);
                            preferences.commit();
                        }
                    }
                }
                // The city name stored here is what the shorter updateWidget overload and the
                // detail-screen tap intent later show for the widget.
                if (intent.hasExtra("CityName")) {
                    String cityName = intent.getStringExtra("CityName");
                    if (appWidgetIds != null) {
                        Context context = getApplicationContext();
                        Preferences preferences = new Preferences(context);
                        for (int appWidgetId : appWidgetIds) {
                            preferences.setCityName(cityName, appWidgetId);
                            preferences.commit();
                        }
                    }
                }
                // City widgets are refreshed straight away by city id, without waiting for a
                // location check; GPS widgets are left for the location step below.
                if (appWidgetIds != null) {
                    Context context = getApplicationContext();
                    Preferences preferences = new Preferences(context);
                    for (int appWidgetId : appWidgetIds) {
                        if (preferences.isConfigured(appWidgetId)) {
                            boolean isGPS = preferences.getGps(appWidgetId);
                            String sCityId = preferences.getCityId(appWidgetId);
                            if (!isGPS) {
                                // Writes empty lat/lon for this widget and requests its own city.
                                update(appWidgetId, "", "", isGPS, sCityId);
                            }
                        }
                    }
                }
                // When location services are off, this loop does not check the GPS flag: each
                // configured widget, city-based ones included, is requested again with its stored
                // coordinates. For a city widget those coordinates are the empty strings that
                // update() just wrote.
                final boolean isGPSEnabled = Common.isLocationEnabled(getApplicationContext());
                if (!isGPSEnabled) {
                    if (appWidgetIds != null) {
                        Context context = getApplicationContext();
                        Preferences preferences = new Preferences(context);
                        for (int appWidgetId : appWidgetIds) {
                            if (preferences.isConfigured(appWidgetId)) {
                                boolean isGPS = preferences.getGps(appWidgetId);
                                String sCityId = preferences.getCityId(appWidgetId);
                                Log.e("Request1", "done");
                                requestUpdatedClientRaw(appWidgetId, preferences, preferences.getLatitude(appWidgetId), preferences.getLongitude(appWidgetId), isGPS, sCityId);
                            }
                        }
                    }
                } else {
                    // Only coarse location permission is checked; without it, GPS widgets get no
                    // request during this start, and the service still stops after 15 s.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (appWidgetIds != null) {
                            Context context = getApplicationContext();
                            Preferences preferences = new Preferences(context);
                            for (int appWidgetId : appWidgetIds) {
                                if (preferences.isConfigured(appWidgetId)) {
                                    boolean isGPS = preferences.getGps(appWidgetId);
                                    String sCityId = preferences.getCityId(appWidgetId);
                                    if (isGPS) {
                                        Log.e("isGPS", "isGPS");
                                        // A new location request is made for each GPS widget. The
                                        // callbacks capture this iteration's widget id, GPS flag
                                        // and city id, so each result updates the right widget.
                                        // They run after onStartCommand has returned.
                                        airLocationNew = new AirLocationNew(getApplicationContext(), true, true, new AirLocationNew.Callbacks() {
                                            @Override
                                            public void onSuccess(@NonNull Location location) {
                                                // A fresh fix is stored for this widget and
                                                // requested, because update() both commits the
                                                // coordinates and calls requestUpdatedClientRaw.
                                                update(appWidgetId, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), isGPS, sCityId);
                                                Log.e("AirtimeNew", location.getLatitude() + " : " + location.getLongitude());
                                            }

                                            @Override
                                            public void onFailed(@NonNull AirLocationNew.LocationFailedEnum locationFailedEnum) {
                                                // When the fix fails, the widget's last stored
                                                // coordinates are sent instead, so a request is
                                                // still made.
                                                update(appWidgetId, String.valueOf(preferences.getLatitude(appWidgetId)), String.valueOf(preferences.getLongitude(appWidgetId)), isGPS, sCityId);
                                                Log.e("AirtimeFailNew", "AirtimeFail");
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service until the
        // next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This shows the loading state, builds the query and hands it to RetrieveData. GPS widgets
     * query by lat/lon and the others by city id. The key comes from the "Info" preferences, where
     * App.onCreate stores it.
     */
    private void requestUpdatedClientRaw(final int appWidgetId, final Preferences preferences, final String strLat, final String strLon, boolean isGPS, String sCityId) {
        // A fresh view set built from widget_today, so only the settings made in this method are
        // sent with the loading push.
        final RemoteViews remoteViews = getRemoteViews();
        // When the network is down, a stop is requested and the spinner is suppressed, but the
        // method carries on and still builds and runs the query below.
        if (!Common.isNetworkAvailable(getApplicationContext())) {
            stopSelf();
            refresh = false;
        }
        // Example: a start intent with "refresh" set to true shows the progress bar and hides the
        // refresh icon until the response redraw or the 15 s timeout below.
        if (refresh) {
            remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.ivRefresh, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
            remoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
        }
        Handler handler = new Handler();
        // After 15 s the spinner is hidden and the refresh icon shown. This is a partial update,
        // so the weather drawn in the meantime and its tap targets stay.
        handler.postDelayed(() -> {
            remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
            remoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
            AppWidgetManager.getInstance(getApplicationContext()).partiallyUpdateAppWidget(appWidgetId, remoteViews);
        }, 15000);

        SharedPreferences sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
        ContentValues contentValues = new ContentValues();
        // GPS widgets are queried by "lat"/"lon" and city widgets by "id"; both kinds always send
        // "lang", "units" and "APPID".
        if (isGPS) {
            contentValues.put("lat", strLat);
            contentValues.put("lon", strLon);
        } else {
            contentValues.put("id", sCityId);
        }
        contentValues.put("lang", sLang);
        // Units are always metric; the Fahrenheit setting is applied later in updateWidget, when
        // the temperature is drawn.
        contentValues.put("units", "metric");
        // If "WeatherKey" has never been stored, the key is sent as an empty string.
        contentValues.put("APPID", sharedPreferences.getString("WeatherKey", ""));
        // RetrieveData gets the service itself, the widget id, the query values, the view set and
        // the coordinates this request used.
        RetrieveData retrieveData = new RetrieveData(this, appWidgetId, contentValues, isGPS, remoteViews, strLat, strLon);
        retrieveData.execute();
        // Pushes the loading state to the widget right after starting RetrieveData.
        pushUpdatesToWidget(appWidgetId, remoteViews);
    }

    private void updateClickConfigIntent(final int appWidgetId, RemoteViews remoteViews, String sCityId, String sResponse, long mTimezone, String sIsGPS, String sLat, String sLon) {
        Context context = getApplicationContext();
        Intent refreshIntent = new Intent(getApplicationContext(), DailyWeatherWidgetProvider.class);
        refreshIntent.setAction(ACTION_APPWIDGET_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        refreshIntent.setData(Uri.withAppendedPath(Uri.parse("customuri://" +
                "widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.llUpdate, refreshPendingIntent);


        Preferences preferences = new Preferences(this);
        // The detail intent carries the whole raw response and the timezone offset as a string,
        // plus the coordinates and the city id taken from the response, and the city name stored
        // for the widget.
        Intent locationClickIntent = new Intent(context, LocationDetailActivity.class);
        locationClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setFlags replaces any existing flags before CLEAR_TOP is added, so these two are the
        // only flags on the intent.
        locationClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        locationClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        locationClickIntent.putExtra("id", sCityId);
        locationClickIntent.putExtra("Check", "Check");
        locationClickIntent.putExtra("Response", sResponse);
        locationClickIntent.putExtra("TimeZone", String.valueOf(mTimezone));
        locationClickIntent.putExtra("Widget", "Widget");
        locationClickIntent.putExtra("lat", sLat);
        locationClickIntent.putExtra("lon", sLon);
        locationClickIntent.putExtra("CityName", preferences.getCityName(appWidgetId));
        // Callers pass "Location" for GPS widgets and "" otherwise, so only GPS widgets get the
        // "Location" extra.
        if (!sIsGPS.equalsIgnoreCase("")) {
            locationClickIntent.putExtra("Location", "Location");
        }
        locationClickIntent.setData(Uri.withAppendedPath(Uri.parse("customuri://" +
                "widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, locationClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.llCurrent, pendingIntent);
    }

    /**
     * Each call builds a new, empty set of actions on the widget_today layout; nothing carries
     * over from earlier views.
     */
    private RemoteViews getRemoteViews() {
        return new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.widget_today);
    }

    /**
     * A full update: the widget is given this view set as a whole, not just changes to the current
     * one.
     */
    private void pushUpdatesToWidget(final int appWidgetId, final RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Redraws a widget from a response and always labels it with the stored city name, whatever
     * the geocoder returns. It is used by the offline path for city widgets. The response is saved
     * before parsing, so even a response that fails to parse is what the next offline redraw
     * reads.
     */
    public void updateWidget(String sResponse, final int appWidgetId, boolean isGPS) {
        Log.e("WidgetResponse1", sResponse);
        // save the raw response
        final SharedPreferences sharedPreferences;
        final Preferences preferences = new Preferences(getApplicationContext());
        preferences.setResponse(sResponse, appWidgetId);
        preferences.commit();

        final RemoteViews remoteViews = getRemoteViews();
        // parse the response to get the data to put in the widget
        try {
            // Without a "weather" key, all of the drawing below is skipped; the method still
            // pushes a view that has only the visibility settings further down and no tap targets.
            JSONObject object = new JSONObject(sResponse);
            if (object.has("weather")) {
                JSONArray array_weather = object.getJSONArray("weather");
                // Each of these lookups throws JSONException when its key is missing; the catch
                // below then skips the push, so the widget keeps whatever it showed before.
                JSONObject object_main = object.getJSONObject("main");
                JSONObject object_sys = object.getJSONObject("sys");
                JSONObject object_coord = object.getJSONObject("coord");
                JSONObject obj_wind = object.getJSONObject("wind");

                // The "Info" preferences supply the temperature unit and the time format; both
                // default to "", which means Celsius and 24-hour time.
                sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                final String sUnitTemp = sharedPreferences.getString("UnitTemp", "");
                String sTemp = object_main.getString("temp");
                String sHumidity = object_main.getString("humidity");
                String sCityName = object.getString("name");
                String sCityId = object.getString("id");
                long mTimezone = Long.valueOf(object.getString("timezone"));
                // The cloud row appears only when the response has "clouds"; for example, "all" of
                // 75 shows "75%".
                if (object.has("clouds")) {
                    JSONObject obj = object.getJSONObject("clouds");
                    remoteViews.setTextViewText(R.id.tvClouds, obj.getString("all") + "%");
                    remoteViews.setViewVisibility(R.id.llClouds, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.llClouds, View.GONE);
                }

                // Only the first weather entry is used. The condition is matched
                // case-insensitively against fixed names; a name that is not listed, or an icon
                // code that is not listed, sets nothing, so the layout's default text or image
                // stays.
                if (array_weather.length() > 0) {
                    String sCondition = array_weather.getJSONObject(0).getString("main");
                    String sIcon = array_weather.getJSONObject(0).getString("icon");
                    if (sCondition.equalsIgnoreCase("Thunderstorm")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.thunderstorm));
                    } else if (sCondition.equalsIgnoreCase("Drizzle")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.drizzle));
                    } else if (sCondition.equalsIgnoreCase("Rain")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.rain));
                    } else if (sCondition.equalsIgnoreCase("Snow")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.snow));
                    } else if (sCondition.equalsIgnoreCase("Mist")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.mist));
                    } else if (sCondition.equalsIgnoreCase("Smoke")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.smoke));
                    } else if (sCondition.equalsIgnoreCase("Haze")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.haze));
                    } else if (sCondition.equalsIgnoreCase("Dust")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.dust));
                    } else if (sCondition.equalsIgnoreCase("Fog")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.fog));
                    } else if (sCondition.equalsIgnoreCase("Sand")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.sand));
                    } else if (sCondition.equalsIgnoreCase("Ash")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.ash));
                    } else if (sCondition.equalsIgnoreCase("Squall")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.squall));
                    } else if (sCondition.equalsIgnoreCase("Tornado")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.tornado));
                    } else if (sCondition.equalsIgnoreCase("Clear")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.clear));
                    } else if (sCondition.equalsIgnoreCase("Clouds")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.clouds));
                    }

                    //Weather icon setting
                    if (sIcon.equalsIgnoreCase("01d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_sun);
                    } else if (sIcon.equalsIgnoreCase("01n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_moon);
                    } else if (sIcon.equalsIgnoreCase("02d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_sun_cloud);
                    } else if (sIcon.equalsIgnoreCase("02n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_moon_cloud);
                    } else if (sIcon.equalsIgnoreCase("03d") || sIcon.equalsIgnoreCase("03n") ||
                            sIcon.equalsIgnoreCase("04d") || sIcon.equalsIgnoreCase("04n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_clouds);
                    } else if (sIcon.equalsIgnoreCase("09d") || sIcon.equalsIgnoreCase("09n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_shower_rain);
                    } else if (sIcon.equalsIgnoreCase("10d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_rain_d);
                    } else if (sIcon.equalsIgnoreCase("10n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_rain_n);
                    } else if (sIcon.equalsIgnoreCase("11d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_thunderstorm_cloud_d);
                    } else if (sIcon.equalsIgnoreCase("11n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_thunderstorm_cloud_n);
                    } else if (sIcon.equalsIgnoreCase("13d") || sIcon.equalsIgnoreCase("13n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_snow);
                    } else if (sIcon.equalsIgnoreCase("50d") || sIcon.equalsIgnoreCase("50n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_mist);
                    }
                }
                // The location icon shows whether location services are on, but it is visible only
                // on GPS widgets, and it is always tinted white.
                boolean isGPSEnabled = Common.isLocationEnabled(getApplicationContext());
                if (!isGPSEnabled) {
                    remoteViews.setImageViewResource(R.id.ivLocation, R.drawable.location_off);
                } else {
                    remoteViews.setImageViewResource(R.id.ivLocation, R.drawable.icon_location);
                }
                if (isGPS) {
                    remoteViews.setViewVisibility(R.id.ivLocation, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.ivLocation, View.GONE);
                }
                remoteViews.setInt(R.id.ivLocation, "setColorFilter", Color.WHITE);
                String sTimeFormat = sharedPreferences.getString("TimeFormat", "");
                String strDate;
                // Example: at 14:05 on 3 March, "12" gives "Mar 3, 02:05 PM" and any other value
                // gives "Mar 3, 14:05", in an English default locale.
                if (sTimeFormat.equalsIgnoreCase("12")) {
                    strDate = "MMM d, hh:mm a";
                } else {
                    strDate = "MMM d, HH:mm";
                }
                // The "Updated" time is the device clock at redraw time, cut to whole seconds, not
                // a time taken from the response.
                long mTimestamp = System.currentTimeMillis() / 1000;
                Date date = new Date(mTimestamp * 1000);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strDate, Locale.getDefault());
                remoteViews.setTextViewText(R.id.tvUpdated, getString(R.string.updated) + ": " + simpleDateFormat.format(date));
                // The response is in metric units, so only "F" needs a conversion; the value is
                // then rounded to a whole number, e.g. 21.6 gives "22°" and -0.5 gives "0°".
                if (sUnitTemp.equalsIgnoreCase("F")) {
                    sTemp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(sTemp)));
                }
                sTemp = String.valueOf((int) Math.round(Double.parseDouble(sTemp)));
                remoteViews.setTextViewText(R.id.tvTemperature, sTemp + "°");
                remoteViews.setTextViewText(R.id.tvHumidity, sHumidity + "%");
                // The city id is stored as tvCity's content description, while the visible text is
                // set below.
                remoteViews.setContentDescription(R.id.tvCity, sCityId);

                String strLat = object.getJSONObject("coord").getString("lat");
                String strLon = object.getJSONObject("coord").getString("lon");
                // Coordinates here come from the response, not from the caller. An empty result
                // list makes get(0) throw, and the catch then shows the stored name, the same text
                // the success path shows.
                if (!(strLat.equalsIgnoreCase("") || strLon.equalsIgnoreCase(""))) {
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                    try {
                        List<Address> listAddresses = geocoder.getFromLocation(Double.parseDouble(strLat),
                                Double.parseDouble(strLon), 1);
                        String strCityName = "";
                        if (listAddresses.get(0).getLocality() != null) {
                            strCityName = listAddresses.get(0).getLocality();
                        }
                        // the stored city name is shown once the lookup succeeds
                        remoteViews.setTextViewText(R.id.tvCity, preferences.getCityName(appWidgetId));
                    } catch (Exception e) {
                        String sSavedCityName = preferences.getCityName(appWidgetId);
                        remoteViews.setTextViewText(R.id.tvCity, sSavedCityName);
                        Log.e("Exception", e.toString() + "cityname: " + sSavedCityName);
                        e.printStackTrace();
                    }
                } else {
                    remoteViews.setTextViewText(R.id.tvCity, preferences.getCityName(appWidgetId));
                }
                // The tap intents use the response's own coordinates and pass "Location" only for
                // GPS widgets.
                updateClickConfigIntent(appWidgetId, remoteViews, sCityId, sResponse, mTimezone, isGPS ? "Location" : "",
                        object_coord.getString("lat"), object_coord.getString("lon"));
            }
            // These settings are applied whether or not the response had "weather": the spinner is
            // cleared, the refresh icon and current-weather block are shown, and the whole view is
            // pushed.
            refresh = false;
            remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
            remoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.llCurrent, View.VISIBLE);
            pushUpdatesToWidget(appWidgetId, remoteViews);
        } catch (JSONException exception) {
            Log.e("ExcepWidget", exception.toString());
        }
        // stopSelf() without a start id stops the service at once, even if other widgets from the
        // same start are still waiting for their response.
        stopSelf();
    }

    /**
     * Same parsing and drawing as the shorter overload, but the label comes from the caller's
     * coordinates (a fresh fix or stored values). It shows the geocoder locality, or the
     * response's "name" when the locality is null, the lookup throws or either coordinate is
     * empty; the stored city name is not used.
     */
    public void updateWidget(String sResponse, final int appWidgetId, boolean isGPS, final String strLat, final String strLon) {
        Log.e("WidgetResponse2", sResponse);
        final SharedPreferences sharedPreferences;
        // save the raw response
        final Preferences preferences = new Preferences(getApplicationContext());
        preferences.setResponse(sResponse, appWidgetId);
        preferences.commit();


        final RemoteViews remoteViews = getRemoteViews();
        try {
            JSONObject object = new JSONObject(sResponse);
            if (object.has("weather")) {
                JSONArray array_weather = object.getJSONArray("weather");
                JSONObject object_main = object.getJSONObject("main");
                JSONObject object_sys = object.getJSONObject("sys");
                JSONObject object_coord = object.getJSONObject("coord");
                JSONObject obj_wind = object.getJSONObject("wind");

                // The time format and temperature unit are read from the same "Info" keys as in
                // the other overload.
                sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                final String sUnitTemp = sharedPreferences.getString("UnitTemp", "");
                String sTemp = object_main.getString("temp");
                String sHumidity = object_main.getString("humidity");
                final String sCityName = object.getString("name");
                String sCityId = object.getString("id");
                long mTimezone = Long.valueOf(object.getString("timezone"));

                if (object.has("clouds")) {
                    JSONObject obj = object.getJSONObject("clouds");
                    remoteViews.setTextViewText(R.id.tvClouds, obj.getString("all") + "%");
                    remoteViews.setViewVisibility(R.id.llClouds, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.llClouds, View.GONE);
                }
                // Condition text and icon mapping are the same as in the other overload: the first
                // entry only, matched case-insensitively, with unlisted values leaving the layout
                // defaults.
                if (array_weather.length() > 0) {
                    String sCondition = array_weather.getJSONObject(0).getString("main");
                    String sIcon = array_weather.getJSONObject(0).getString("icon");
                    if (sCondition.equalsIgnoreCase("Thunderstorm")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.thunderstorm));
                    } else if (sCondition.equalsIgnoreCase("Drizzle")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.drizzle));
                    } else if (sCondition.equalsIgnoreCase("Rain")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.rain));
                    } else if (sCondition.equalsIgnoreCase("Snow")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.snow));
                    } else if (sCondition.equalsIgnoreCase("Mist")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.mist));
                    } else if (sCondition.equalsIgnoreCase("Smoke")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.smoke));
                    } else if (sCondition.equalsIgnoreCase("Haze")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.haze));
                    } else if (sCondition.equalsIgnoreCase("Dust")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.dust));
                    } else if (sCondition.equalsIgnoreCase("Fog")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.fog));
                    } else if (sCondition.equalsIgnoreCase("Sand")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.sand));
                    } else if (sCondition.equalsIgnoreCase("Ash")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.ash));
                    } else if (sCondition.equalsIgnoreCase("Squall")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.squall));
                    } else if (sCondition.equalsIgnoreCase("Tornado")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.tornado));
                    } else if (sCondition.equalsIgnoreCase("Clear")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.clear));
                    } else if (sCondition.equalsIgnoreCase("Clouds")) {
                        remoteViews.setTextViewText(R.id.tvWeather, getString(R.string.clouds));
                    }
                    if (sIcon.equalsIgnoreCase("01d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_sun);
                    } else if (sIcon.equalsIgnoreCase("01n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_moon);
                    } else if (sIcon.equalsIgnoreCase("02d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_sun_cloud);
                    } else if (sIcon.equalsIgnoreCase("02n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_moon_cloud);
                    } else if (sIcon.equalsIgnoreCase("03d") || sIcon.equalsIgnoreCase("03n") ||
                            sIcon.equalsIgnoreCase("04d") || sIcon.equalsIgnoreCase("04n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_clouds);
                    } else if (sIcon.equalsIgnoreCase("09d") || sIcon.equalsIgnoreCase("09n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_shower_rain);
                    } else if (sIcon.equalsIgnoreCase("10d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_rain_d);
                    } else if (sIcon.equalsIgnoreCase("10n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_rain_n);
                    } else if (sIcon.equalsIgnoreCase("11d")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_thunderstorm_cloud_d);
                    } else if (sIcon.equalsIgnoreCase("11n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_thunderstorm_cloud_n);
                    } else if (sIcon.equalsIgnoreCase("13d") || sIcon.equalsIgnoreCase("13n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_snow);
                    } else if (sIcon.equalsIgnoreCase("50d") || sIcon.equalsIgnoreCase("50n")) {
                        remoteViews.setImageViewResource(R.id.ivWeatherIcon, R.drawable.icon_mist);
                    }
                }
                // Location icon state and visibility follow the same rules as in the other
                // overload: shown only for GPS widgets, with its image reflecting whether location
                // services are on.
                final boolean isGPSEnabled = Common.isLocationEnabled(getApplicationContext());
                if (!isGPSEnabled) {
                    remoteViews.setImageViewResource(R.id.ivLocation, R.drawable.location_off);
                } else {
                    remoteViews.setImageViewResource(R.id.ivLocation, R.drawable.icon_location);
                }
                if (isGPS) {
                    remoteViews.setViewVisibility(R.id.ivLocation, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.ivLocation, View.GONE);
                }
                remoteViews.setInt(R.id.ivLocation, "setColorFilter", Color.WHITE);
                String sTimeFormat = sharedPreferences.getString("TimeFormat", "");
                String strDate;
                if (sTimeFormat.equalsIgnoreCase("12")) {
                    strDate = "MMM d, hh:mm a";
                } else {
                    strDate = "MMM d, HH:mm";
                }
                long mTimestamp = System.currentTimeMillis() / 1000;
                Date date = new Date(mTimestamp * 1000);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strDate, Locale.getDefault());
                remoteViews.setTextViewText(R.id.tvUpdated, getString(R.string.updated) + ": " + simpleDateFormat.format(date));
                // As in the other overload, "F" converts the metric value and the result is
                // rounded to a whole number before "°" is added.
                if (sUnitTemp.equalsIgnoreCase("F")) {
                    sTemp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(sTemp)));
                }
                sTemp = String.valueOf((int) Math.round(Double.parseDouble(sTemp)));
                remoteViews.setTextViewText(R.id.tvTemperature, sTemp + "°");
                remoteViews.setTextViewText(R.id.tvHumidity, sHumidity + "%");
                remoteViews.setContentDescription(R.id.tvCity, sCityId);
                // Empty coordinates, such as those written for city widgets, skip the lookup and
                // fall through to the response's name.
                if (!(strLat.equalsIgnoreCase("") || strLon.equalsIgnoreCase(""))) {
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                    try {
                        List<Address> listAddresses = geocoder.getFromLocation(Double.parseDouble(strLat),
                                Double.parseDouble(strLon), 1);
                        boolean isLocalityMissing = false;
                        String strCityName = "";
                        if (listAddresses.get(0).getLocality() != null) {
                            strCityName = listAddresses.get(0).getLocality();
                        } else {
                            isLocalityMissing = true;
                        }
                        // The locality is set first and then replaced by the response's name when
                        // it was null, so the label is never left as the empty placeholder.
                        remoteViews.setTextViewText(R.id.tvCity, strCityName);
                        if (isLocalityMissing) {
                            remoteViews.setTextViewText(R.id.tvCity, sCityName);
                        }
                    } catch (Exception e) {
                        remoteViews.setTextViewText(R.id.tvCity, sCityName);
                        Log.e("Exception", e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Log.e("AddressElse", "Else");
                    remoteViews.setTextViewText(R.id.tvCity, sCityName);
                }
                // As in the other overload, the tap intents use the response's coordinates rather
                // than the ones this method was given.
                updateClickConfigIntent(appWidgetId, remoteViews, sCityId, sResponse, mTimezone, isGPS ? "Location" : "", object_coord.getString("lat"), object_coord.getString("lon"));
            }
            // After this push the redraw is complete, and the service stops as in the other
            // overload.
            refresh = false;
            remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
            remoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.llCurrent, View.VISIBLE);
            pushUpdatesToWidget(appWidgetId, remoteViews);
        } catch (JSONException exception) {
            Log.e("ExcepWidget", exception.toString());
        }
        stopSelf();
    }

    /**
     * Looks through at most 50 running services and returns true if any has exactly this class
     * name; since API 26 the list only includes the app's own services.
     */
    private boolean isServiceRunning(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(50); //here 50 is the maximum number.
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();

        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo runningServiceInfo = i.next();
            if (runningServiceInfo.service.getClassName().equals(serviceName)) {
                serviceRunning = true;
                if (runningServiceInfo.foreground) {
                }
            }
        }
        return serviceRunning;
    }

    /**
     * Pushes a view whose only action is the refresh tap target, so the widget can still trigger a
     * refresh while offline; the redraw that follows sets the same tap target again through
     * updateClickConfigIntent.
     */
    public void offlineClick(final int appWidgetId) {
        final RemoteViews remoteViews = getRemoteViews();
        Intent refreshIntent = new Intent(getApplicationContext(), DailyWeatherWidgetProvider.class);
        refreshIntent.setAction(ACTION_APPWIDGET_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        refreshIntent.setData(Uri.withAppendedPath(Uri.parse("customuri://" +
                "widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The request code and data URI match the ones used in updateClickConfigIntent, so both
        // paths reuse one broadcast PendingIntent per widget.
        remoteViews.setOnClickPendingIntent(R.id.llUpdate, refreshPendingIntent);
        pushUpdatesToWidget(appWidgetId, remoteViews);
    }
}
