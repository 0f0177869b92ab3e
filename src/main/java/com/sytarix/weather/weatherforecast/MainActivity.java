/*
 * Keeps three views of the saved cities in step: jaLocations mirrors locations.txt, hmRows holds
 * the parsed weather row for each city id, and alData is rebuilt from both in file order for the
 * adapter. onCreate reads the file and calls GetWeather for each entry. Each reply, fresh or taken
 * from the "Info" preferences cache, reaches showWeather on the main thread. Search text is
 * debounced and sent to GeoNames by GetLocation. A picked suggestion goes to addCity, and a swipe
 * goes to removeCity, which clears the city from all three.
 */
package com.sytarix.weather.weatherforecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.sytarix.weather.weatherforecast.searchview.MaterialSearchView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved cities of locations.txt with their current weather. Cities are added through the
 * search and removed by a left swipe; a tap on a row opens its detail screen.
 */
public class MainActivity extends AppCompatActivity {

    /** The language of every request and of the map pages: ru, fr, de or Common.DEFAULT_LANG. */
    public static String sLangKeyword = Common.DEFAULT_LANG;
    Toolbar toolbar;
    RecyclerView rvCities;
    RvWeatherCity rvWeatherCity;
    MaterialSearchView searchView;
    AdView adView;
    /** The rows on screen, in the order of locations.txt. */
    ArrayList<information> alData = new ArrayList<>();
    /** The rows that have weather, by city id. */
    HashMap<String, information> hmRows = new HashMap<>();
    /**
     * Objects with "location" (city id), "city", "province" and "country", in the order they were
     * added; saveLocations writes this array as it stands.
     */
    JSONArray jaLocations = new JSONArray();
    /** One client, with the long timeouts the other screens use, for the weather and the search. */
    final OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is fixed before setContentView so the inflated layout and every getString
        // use it.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Only ru, fr and de are kept. Any other language falls back to Common.DEFAULT_LANG.
        String current = Locale.getDefault().getLanguage().toLowerCase();
        if (current.equalsIgnoreCase("ru") || current.equalsIgnoreCase("fr") || current.equalsIgnoreCase("de")) {
            sLangKeyword = current;
        } else {
            sLangKeyword = Common.DEFAULT_LANG;
        }
        conf.setLocale(new Locale(sLangKeyword));
        res.updateConfiguration(conf, dm);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rvCities = findViewById(R.id.rvCities);
        rvCities.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds alData itself, so showWeather refills that same list and then notifies
        // the adapter.
        rvWeatherCity = new RvWeatherCity(this, alData, "");
        rvCities.setAdapter(rvWeatherCity);

        // A left swipe slides the row's foreground over its background, then removes the city.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position is the index into alData that removeCity reads the city id
                // from.
                removeCity(viewHolder.getAdapterPosition());
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only the foreground view is moved, so the row's background stays in place and
                // shows through as the row slides away.
                getDefaultUIUtil().onDraw(c, recyclerView, ((RvWeatherCity.ViewHolder) viewHolder).viewForeground, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Resets the foreground's translation when a swipe ends or is cancelled, so a
                // reused holder is not drawn offset.
                getDefaultUIUtil().clearView(((RvWeatherCity.ViewHolder) viewHolder).viewForeground);
            }
        }).attachToRecyclerView(rvCities);

        searchView = findViewById(R.id.search_view);
        // Each keystroke cancels the pending search and schedules a new one a second later.
        final Handler handler = new Handler();
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Offline, a submit is not handled, and nothing is sent.
                if (!Common.isNetworkAvailable(MainActivity.this))
                    return false;
                GetLocation(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Dropping every pending callback means only the last text typed within a second
                // is searched.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    if (!Common.isNetworkAvailable(MainActivity.this))
                        Common.showToast(MainActivity.this, getString(R.string.no_internet));
                    else
                        GetLocation(newText);
                }, 1000);
                return true;
            }
        });
        searchView.setVoiceSearch(true);
        // The suggestion the user picks arrives here as an information object built by
        // GetLocation.
        searchView.setOnDataRecieverListener(this::addCity);

        adView = new AdView(this, getString(R.string.facebook_banner_ads), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();

        // Rows appear as replies arrive. showWeather restores file order each time, so the order
        // in which replies come back does not matter.
        jaLocations = readLocations();
        for (int i = 0; i < jaLocations.length(); i++) {
            GetWeather(jaLocations.optJSONObject(i).optString("location"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding shows the unit chosen in settings.
        rvWeatherCity.notifyDataSetChanged();
    }

    /** The JSON array of locations.txt; empty when the file is missing or unreadable. */
    JSONArray readLocations() {
        StringBuilder sb = new StringBuilder();
        // The lines are joined without separators, which is harmless for JSON because the file is
        // written as a single line by saveLocations.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("locations.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return new JSONArray(sb.toString());
        } catch (IOException | JSONException e) {
            Log.e("Locations", e.toString());
            return new JSONArray();
        }
    }

    void saveLocations() {
        // MODE_PRIVATE replaces the whole file with the current array each time.
        try (OutputStreamWriter writer = new OutputStreamWriter(openFileOutput("locations.txt", MODE_PRIVATE))) {
            writer.write(jaLocations.toString());
        } catch (IOException e) {
            Log.e("Locations", e.toString());
        }
    }

    /** The position of the city in locations.txt, or -1. */
    int indexOfLocation(String id) {
        for (int i = 0; i < jaLocations.length(); i++) {
            // Ids are matched without regard to case, the same way for duplicates and removals.
            if (jaLocations.optJSONObject(i).optString("location").equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Appends a picked suggestion to locations.txt and the list, unless it is already saved. */
    void addCity(information info) {
        searchView.closeSearch();
        // An id that is already saved is refused, so each city appears at most once in the file
        // and the list.
        if (indexOfLocation(info.getCityId()) >= 0) {
            Common.showToast(this, "'" + info.getName() + "' " + getString(R.string.wasAlreadyAdded));
            return;
        }
        try {
            jaLocations.put(new JSONObject().put("location", info.getCityId()).put("city", info.getName())
                    .put("province", info.getAdminName1()).put("country", info.getCountryName()));
        } catch (JSONException e) {
            Log.e("Locations", e.toString());
            return;
        }
        // The entry must be saved before GetWeather, because showWeather drops any reply whose id
        // is not found in jaLocations.
        saveLocations();
        GetWeather(info.getCityId());
    }

    void removeCity(int position) {
        // The id is read before the row is removed from the adapter.
        String id = alData.get(position).getCityId();
        rvWeatherCity.removeItem(position);
        // Removing the id from jaLocations also keeps showWeather from listing it again, even if a
        // reply for it is still in flight.
        hmRows.remove(id);
        if (indexOfLocation(id) >= 0) {
            jaLocations.remove(indexOfLocation(id));
        }
        saveLocations();
    }

    /**
     * Requests the current weather of one city and keeps the reply under "Id" + id. Offline or on
     * a failed request the row is built from the reply kept before.
     */
    void GetWeather(String id) {
        SharedPreferences prefs = getSharedPreferences("Info", MODE_PRIVATE);
        if (!Common.isNetworkAvailable(this)) {
            // With no cached reply the string is empty, the parse in showWeather fails, and the
            // city gets no row.
            showWeather(id, prefs.getString("Id" + id, ""));
            return;
        }
        HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse("https://api.openweathermap.org/data/2.5/weather")).newBuilder();
        urlBuilder.addQueryParameter("id", id);
        urlBuilder.addQueryParameter("units", "metric");
        urlBuilder.addQueryParameter("lang", sLangKeyword);
        urlBuilder.addQueryParameter("APPID", Common.OPEN_WEATHER_API_KEY);
        client.newCall(new Request.Builder().url(urlBuilder.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                runOnUiThread(() -> showWeather(id, prefs.getString("Id" + id, "")));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's thread, before switching to the UI thread.
                final String myResponse = response.body().string();
                // Only a successful reply replaces the cache. An error status falls back to the
                // last good reply.
                final boolean ok = response.isSuccessful();
                runOnUiThread(() -> {
                    if (ok) {
                        prefs.edit().putString("Id" + id, myResponse).apply();
                    }
                    showWeather(id, ok ? myResponse : prefs.getString("Id" + id, ""));
                });
            }
        });
    }

    /** Fills the city's row from a current-weather reply and lists the rows in file order. */
    void showWeather(String id, String reply) {
        // optJSONObject(-1) returns null, so a reply for a city removed in the meantime is
        // ignored.
        JSONObject location = jaLocations.optJSONObject(indexOfLocation(id));
        if (location == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(reply);
            JSONObject main = json.getJSONObject("main");
            JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
            information info = new information();
            info.setCity(location.getString("city"));
            info.setCityId(id);
            info.setTemp(main.getString("temp"));
            info.setHumidity(main.getString("humidity"));
            info.setWeatherCondition(weather.getString("description"));
            info.setWeatherIcon(weather.getString("icon"));
            // A reply without "clouds" gives an empty cloud value rather than failing the whole
            // row.
            info.setClouds(json.has("clouds") ? json.getJSONObject("clouds").getString("all") : "");
            info.setResponse(reply);
            info.setLat(json.getJSONObject("coord").getString("lat"));
            info.setLng(json.getJSONObject("coord").getString("lon"));
            // Any missing field above throws before this put, so a row is only stored when the
            // reply is complete.
            hmRows.put(id, info);
        } catch (JSONException e) {
            Log.e("Weather", id + " " + e);
            return;
        }
        // alData is rebuilt in file order on every reply. Cities whose reply has not come yet or
        // could not be parsed are left out.
        alData.clear();
        for (int i = 0; i < jaLocations.length(); i++) {
            information row = hmRows.get(jaLocations.optJSONObject(i).optString("location"));
            if (row != null) {
                alData.add(row);
            }
        }
        rvWeatherCity.notifyDataSetChanged();
    }

    /** GeoNames search, as the widget configuration does it; the matches become suggestions. */
    private void GetLocation(String sLocation) {
        // Empty text sends no request, which also covers a search box that has just been cleared.
        if (sLocation.equalsIgnoreCase("")) {
            return;
        }
        searchView.progressBar.setVisibility(View.VISIBLE);
        searchView.frameLayout.setVisibility(View.VISIBLE);
        HttpUrl.Builder httpBuider = Objects.requireNonNull(HttpUrl.parse("http://api.geonames.org/searchJSON")).newBuilder();
        httpBuider.addQueryParameter("name_startsWith", sLocation);
        httpBuider.addQueryParameter("username", Common.GEONAMES_API_KEY);
        httpBuider.addQueryParameter("cities", "cities1000");
        httpBuider.addQueryParameter("maxRows", "16");
        httpBuider.addQueryParameter("lang", sLangKeyword);
        client.newCall(new Request.Builder().url(httpBuider.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                runOnUiThread(() -> {
                    searchView.progressBar.setVisibility(View.GONE);
                    searchView.frameLayout.setVisibility(View.GONE);
                    Common.showToast(MainActivity.this, getString(R.string.somethingWentWrong));
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                runOnUiThread(() -> {
                    searchView.progressBar.setVisibility(View.GONE);
                    searchView.frameLayout.setVisibility(View.GONE);
                    try {
                        // A missing "geonames" array or a single match lacking a field throws, so
                        // no suggestions are set for that reply.
                        JSONArray jArray = new JSONObject(myResponse).getJSONArray("geonames");
                        ArrayList<information> alFound = new ArrayList<>();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject place = jArray.getJSONObject(i);
                            information aData = new information();
                            aData.setName(place.getString("name"));
                            aData.setCityId(place.getString("geonameId"));
                            aData.setCountryName(place.getString("countryName"));
                            aData.setAdminName1(place.getString("adminName1"));
                            aData.setLat(place.getString("lat"));
                            aData.setLng(place.getString("lng"));
                            alFound.add(aData);
                        }
                        searchView.setSuggestions(alFound);
                    } catch (JSONException e) {
                        Log.e("Exception", e.toString());
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus inflate into the same Menu, so the add item and the settings items appear
        // together.
        getMenuInflater().inflate(R.menu.main_menus, menu);
        getMenuInflater().inflate(R.menu.main_settings_menu, menu);
        // Ties the search view to the add item so that tapping it opens the search.
        searchView.setMenuItem(menu.findItem(R.id.add));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.mAbout) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first, and only leaves the screen when no search is open.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
