/*
 * Background task that asks the OpenWeatherMap current-weather endpoint for one widget's data.
 * Query parameters come from the ContentValues passed in. OkHttp sends the request asynchronously
 * and the response body goes to DailyWeatherWidgetService.updateWidget, with the coordinates added
 * when the widget uses GPS. On a network failure it swaps the widget's progress bar for the
 * refresh icon. doInBackground only queues the request; the result arrives later on an OkHttp
 * thread.
 */
package com.sytarix.weather.weatherforecast.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.sytarix.weather.weatherforecast.R;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RetrieveData extends AsyncTask<Void, Void, String> {
    /**
     * Views changed and pushed to the widget only on network failure.
     */
    RemoteViews remoteViews;
    private DailyWeatherWidgetService dailyWeatherWidgetService;
    private int appWidgetId;
    /**
     * Picks which updateWidget overload is called; lat and lon are passed on only when this is
     * true.
     */
    boolean isGPS;
    private ContentValues cParams;
    String lat, lon;

    public RetrieveData(DailyWeatherWidgetService dailyWeatherWidgetService, int appWidgetId, ContentValues cParams, boolean isGPS, RemoteViews remoteViews, String lat, String lon) {
        this.remoteViews = remoteViews;
        this.dailyWeatherWidgetService = dailyWeatherWidgetService;
        this.appWidgetId = appWidgetId;
        this.isGPS = isGPS;
        this.cParams = cParams;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    protected String doInBackground(Void... strings) {
        return POST();
    }

    public String POST() {
        try {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse("https://api.openweathermap.org/data/2.5/weather")).newBuilder();

            // Null params become an empty set, so the request goes out with no query string.
            if (cParams == null)
                cParams = new ContentValues();

            // Connect timeout 100 seconds, read timeout 300 seconds.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build();

            // Each key becomes a query parameter and a null value becomes empty, so {q=London,
            // lat=null} adds q=London and lat= to the URL.
            for (Map.Entry<String, Object> pair : cParams.valueSet()) {
                String key = pair.getKey();
                String value = pair.getValue() != null ? pair.getValue().toString() : "";
                Log.e(key, value);
                urlBuilder.addQueryParameter(key, value);
            }
            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .build();

            // A one-element array lets the anonymous callback write a value that the method holds
            // in a final local.
            final String[] myResponse = {""};
            // enqueue returns at once; the callbacks run later on OkHttp's dispatcher thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {

                    call.cancel();
                    // On a network failure, hide the progress bar and show the refresh icon in the
                    // RemoteViews held here, and push them to the widget.
                    remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
                    remoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
                    AppWidgetManager.getInstance(dailyWeatherWidgetService).updateAppWidget(appWidgetId, remoteViews);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    // The whole body is read as text, and any status, including an error reply, is
                    // passed on the same way.
                    myResponse[0] = response.body().string();
                    if (isGPS)
                        dailyWeatherWidgetService.updateWidget(myResponse[0], appWidgetId, isGPS, lat, lon);
                    else
                        dailyWeatherWidgetService.updateWidget(myResponse[0], appWidgetId, isGPS);
                }
            });
            // Read straight after enqueue, so results reach the widget through the callbacks, not
            // through this return value.
            return myResponse[0];
        } catch (Exception e) {
            // Exceptions from building the URL or client are logged and fall through to the fixed
            // error string.
            Log.e("ExceptionAPI", e.toString());
        }

        // Returned only when an exception was caught before the return above.
        return "{'Status':'ERROR','Message':''An ERROR occurred while processing your request'}";

    }
}
