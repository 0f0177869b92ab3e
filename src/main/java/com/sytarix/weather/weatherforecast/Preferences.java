/*
 * Wraps one SharedPreferences file in which each widget's values are stored under a prefix plus
 * its widget id, so "CityId" for widget 7 is "CityId7". Getters read committed values straight
 * from prefs. Setters and removePreferences write only to the single shared editor, so a change is
 * invisible to getters until commit() is called on the same instance.
 */
package com.sytarix.weather.weatherforecast;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-widget settings, each key suffixed with the widget id. Setters stage their change and
 * commit() writes what has been staged.
 */
public class Preferences {
    private static final String NAME = "WidgetPreferences";
    /**
     * Every prefix a setter uses, so removePreferences can clear all of a widget's keys.
     */
    private static final String[] KEYS = {"Configured", "Gps", "CityId", "CityName", "Latitude", "Longitude", "Response"};
    private final SharedPreferences prefs;
    /**
     * Created once and kept, so changes staged by several setters go out together in one commit.
     */
    private final SharedPreferences.Editor editor;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean isConfigured(int appWidgetId) {
        return prefs.getBoolean("Configured" + appWidgetId, false);
    }

    public void setConfigured(int appWidgetId, boolean configured) {
        editor.putBoolean("Configured" + appWidgetId, configured);
    }

    public boolean getGps(int appWidgetId) {
        return prefs.getBoolean("Gps" + appWidgetId, false);
    }

    public void setGps(boolean gps, int appWidgetId) {
        editor.putBoolean("Gps" + appWidgetId, gps);
    }

    /** Null for a widget that has no city. */
    public String getCityId(int appWidgetId) {
        // Unlike the other string getters, this one defaults to null rather than an empty string,
        // which lets callers tell that no city is set.
        return prefs.getString("CityId" + appWidgetId, null);
    }

    public void setCityId(String cityId, int appWidgetId) {
        editor.putString("CityId" + appWidgetId, cityId);
    }

    public String getCityName(int appWidgetId) {
        return prefs.getString("CityName" + appWidgetId, "");
    }

    public void setCityName(String cityName, int appWidgetId) {
        editor.putString("CityName" + appWidgetId, cityName);
    }

    public String getLatitude(int appWidgetId) {
        return prefs.getString("Latitude" + appWidgetId, "");
    }

    public void setLatitude(String latitude, int appWidgetId) {
        editor.putString("Latitude" + appWidgetId, latitude);
    }

    public String getLongitude(int appWidgetId) {
        return prefs.getString("Longitude" + appWidgetId, "");
    }

    public void setLongitude(String longitude, int appWidgetId) {
        editor.putString("Longitude" + appWidgetId, longitude);
    }

    public String getResponse(int appWidgetId) {
        return prefs.getString("Response" + appWidgetId, "");
    }

    public void setResponse(String response, int appWidgetId) {
        editor.putString("Response" + appWidgetId, response);
    }

    /** Stages the removal of every key of one widget. */
    public void removePreferences(int appWidgetId) {
        for (String key : KEYS) {
            editor.remove(key + appWidgetId);
        }
    }

    public void commit() {
        // commit writes synchronously on the calling thread, so the values are stored by the time
        // it returns.
        editor.commit();
    }
}
