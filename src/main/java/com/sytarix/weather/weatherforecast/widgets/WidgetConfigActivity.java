/*
 * Runs the setup screen the system opens when a daily weather widget is placed. It shows a "use
 * GPS" row, then cities saved in a JSON file, and the user picks one by radio button or adds a new
 * one through a search box backed by a remote place lookup. On Done it marks the widget configured
 * and starts the widget service with the chosen city. The adapter's click handler, the suggestion
 * listener and the Done button all read and write sCityId, sCityName, isGPS and
 * lastSelectedPosition, which together describe the current choice. The result is preset to
 * cancelled and becomes OK only on a successful Done, so leaving any other way reports the widget
 * as not configured.
 */
package com.sytarix.weather.weatherforecast.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.weather.weatherforecast.Common;
import com.sytarix.weather.weatherforecast.Preferences;
import com.sytarix.weather.weatherforecast.R;
import com.sytarix.weather.weatherforecast.information;
import com.sytarix.weather.weatherforecast.searchview.MaterialSearchView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mumayank.com.airlocationlibrary.AirLocation;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigActivity extends AppCompatActivity {
    AdView adView;
    private InterstitialAd interstitialAd;
    public AirLocation airLocation;
    /**
     * Time of the last Back press that showed the exit hint; onBackPressed exits only if the next
     * press comes within 2000 ms of it. Being static, it is shared by every instance of this
     * screen.
     */
    private static long back;
    /**
     * Carries the widget id back to the host; the same intent is returned with RESULT_CANCELED at
     * start and with RESULT_OK after Done.
     */
    private Intent resultValue;
    private int appWidgetId;
    Toolbar toolbar;
    ArrayList<information> alData = new ArrayList<>();
    RecyclerView rvCities;
    RVRadioButton rvRadioButton;
    /**
     * Index into alData of the checked row: -1 means none is checked and 0 is the GPS row. Binding
     * derives every radio's checked state from this value alone.
     */
    private int lastSelectedPosition = -1;
    /**
     * An empty string means nothing is chosen and Done refuses it. "GPS" marks a confirmed
     * location fix; any other value is a city id from the saved file or a search result.
     */
    String sCityId = "";
    /**
     * Sent to the widget service as the "GPS" extra. It is true only after a successful location
     * fix and is cleared by every city choice or failure.
     */
    boolean isGPS = false;
    /**
     * Set in onCreate to one of the supported languages or the default. It is used as the lang
     * parameter of place searches and passed to the service.
     */
    String sLangKeyword = "";
    String sCityName = "";
    /**
     * Shows alData as a single-choice list. Row 0 is always the GPS entry that GetLocationsList
     * puts first, so its clicks take a separate path from city rows.
     */
    public class RVRadioButton extends RecyclerView.Adapter<RVRadioButton.ViewHolder>
    {
        /**
         * Ids of every existing widget of this provider. Clicks use them to refuse a GPS or city
         * choice that another widget already uses.
         */
        int[] appWidgetIds;
        /**
         * Both the row view and its radio button route to onClick, so tapping either one selects
         * the row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView tvCity;
            public TextView tvState;
            public RadioButton rbCheck;
            Context context;
            ArrayList<information> aData;
            public ViewHolder(View v, Context ctx, ArrayList<information> aData) {
                super(v);
                context = ctx;
                this.aData = aData;
                rbCheck = v.findViewById(R.id.rbCheck);
                v.setOnClickListener(this);
                rbCheck.setOnClickListener(this);
                tvCity = v.findViewById(R.id.tvCity);
                tvState = v.findViewById(R.id.tvState);
            }

            @Override
            public void onClick(View view) {

                // Row 0 is the GPS entry: choosing it starts a location request instead of using a
                // stored city id.
                if(getAdapterPosition() == 0)
                {
                    Preferences preferences = new Preferences(context);

                    // Only one widget may use GPS. If any existing widget has the GPS flag stored,
                    // the choice is refused.
                    if(appWidgetIds != null && appWidgetIds.length > 0)
                    {
                        for (int appWidgetId : appWidgetIds)
                        {
                            if(preferences.getGps(appWidgetId))
                            {
                                Common.showToast(context, getString(R.string.thisLocationWasAlready));
                                // Rebinding resets the radio the user just tapped, because the
                                // checked state comes from lastSelectedPosition, which has not
                                // changed here.
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }

                    // The GPS row is marked as the selection before the fix arrives, and sCityId
                    // stays "" until onSuccess. Pressing Done in the meantime is therefore
                    // rejected with pleaseChoose.
                    sCityId = "";
                    lastSelectedPosition = getAdapterPosition();
                    Common.showToast(context, getString(R.string.initialize));
                    // The helper is created with this activity, and its permission and settings
                    // results come back through onActivityResult and onRequestPermissionsResult,
                    // which forward them here.
                    airLocation = new AirLocation(WidgetConfigActivity.this, true, true, new AirLocation.Callbacks() {
                        @Override
                        public void onSuccess(Location location)
                        {
                            // After a 700 ms delay the GPS choice is committed: sCityId becomes
                            // "GPS", which Done accepts. Only the coordinates are logged; no city
                            // id or name is taken from the fix.
                            new Handler().postDelayed(() -> {
                                isGPS = true;
                                sCityId = "GPS";
                                lastSelectedPosition = getAdapterPosition();
                                notifyDataSetChanged();
                                Log.e("Airtime", location.getLatitude() + " : " + location.getLongitude());
                            }, 700);
                        }
                        @Override
                        public void onFailed(AirLocation.LocationFailedEnum locationFailedEnum)
                        {
                            // A failed or denied fix clears the whole choice, so the GPS row shows
                            // unchecked and Done asks the user to choose.
                            isGPS = false;
                            sCityId = "";
                            lastSelectedPosition = -1;
                            notifyDataSetChanged();
                            Common.showToast(context, getString(R.string.grantLocationPermission));
                        }
                    });
                }
                else
                {
                    Preferences preferences = new Preferences(context);
                    if(appWidgetIds != null && appWidgetIds.length > 0)
                    {
                        for (int appWidgetId : appWidgetIds)
                        {
                            String sId = preferences.getCityId(appWidgetId);
                            // Stored city ids are compared without regard to case, and widgets
                            // with no stored city id are skipped. A match refuses the row, so two
                            // widgets never share a saved city through this path.
                            if(sId != null && sId.equalsIgnoreCase(aData.get(getAdapterPosition()).getCityId()))
                            {
                                Common.showToast(context, getString(R.string.thisLocationWasAlready));
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    // A city row clears any earlier GPS choice and records both the id and the
                    // display name that Done will send.
                    isGPS = false;
                    sCityId = aData.get(getAdapterPosition()).getCityId();
                    sCityName = aData.get(getAdapterPosition()).getCity();
                    lastSelectedPosition = getAdapterPosition();
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Keeps a reference to the list it is given, not a copy, so rows appended to alData appear
         * after notifyDataSetChanged.
         */
        public RVRadioButton(Context context, ArrayList<information> data, int[] appWidgetIds) {
            aData = data;
            this.context = context;
            this.appWidgetIds = appWidgetIds;
        }
        private ArrayList<information> aData;
        private Context context;

        @Override
        public RVRadioButton.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View mView = inflater.inflate(R.layout.rv_radiobutton_item, parent, false);
            // Each holder gets the adapter's context and list, which it needs to look up the
            // clicked row by adapter position.
            return new ViewHolder(mView, context, aData);
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull final ViewHolder holder, int position) {
            // Row 0 joins province and country with no separator. Because GPS has an empty
            // country, it shows only the location-service text. City rows read as "Province,
            // Country".
            if(position == 0)
            {
                holder.tvCity.setText(aData.get(position).getCity());
                holder.tvState.setText(aData.get(position).getAdminName1() + aData.get(position).getCountryName());
            }
            else
            {
                holder.tvCity.setText(aData.get(position).getCity());
                holder.tvState.setText(aData.get(position).getAdminName1() + ", " + aData.get(position).getCountryName());
            }
            // Setting the checked state on every bind stops recycled views from keeping a stale
            // check from another row.
            holder.rbCheck.setChecked(lastSelectedPosition == position);
        }

        @Override
        public int getItemCount() {
            return aData.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only ru, fr and de are kept as the app language; any other device language, such as es,
        // falls back to Common.DEFAULT_LANG. The same keyword drives both the UI strings and the
        // search language.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        String sLocale = Locale.getDefault().getLanguage().toLowerCase();
        if(sLocale.equalsIgnoreCase("ru"))
        {
            conf.setLocale(new Locale(sLocale));
            sLangKeyword = sLocale;
        }
        else if(sLocale.equalsIgnoreCase("fr"))
        {
            conf.setLocale(new Locale(sLocale));
            sLangKeyword = sLocale;
        }
        else if(sLocale.equalsIgnoreCase("de"))
        {
            conf.setLocale(new Locale(sLocale));
            sLangKeyword = sLocale;
        }
        else
        {
            conf.setLocale(new Locale(Common.DEFAULT_LANG));
            sLangKeyword = Common.DEFAULT_LANG;
        }
        // The locale is applied before setContentView so the inflated layout and later getString
        // calls use the chosen language.
        res.updateConfiguration(conf, dm);

        setContentView(R.layout.activity_widget_config);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Preset cancelled, so closing the screen by Cancel, Back or the widget limit tells the
        // host not to keep the widget.
        setResult(RESULT_CANCELED, resultValue);

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Context context = getApplicationContext();
        final ComponentName provider = new ComponentName(context, DailyWeatherWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // When the provider already reports three widget ids, the screen shows a toast and closes
        // without configuring.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
        if (appWidgetIds.length == 3)
        {
            Common.showToast(this, getString(R.string.youCannotAdd));
            finish();
        }

        rvCities = findViewById(R.id.rvCities);
        searchView = findViewById(R.id.search_view);
        btnCancel = findViewById(R.id.btnCancel);
        btnDone = findViewById(R.id.btnDone);

        btnCancel.setOnClickListener(v -> finish());

        // One handler serves every keystroke, so removing its callbacks cancels the previous
        // pending search.
        final Handler handler = new Handler();
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting with no network returns false without a toast, unlike the delayed
                // search below.
                if (!Common.isNetworkAvailable(WidgetConfigActivity.this))
                    return false;
                else
                    GetLocation(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Remove any pending delayed search
                handler.removeCallbacksAndMessages(null);

                // Execute the query 1 second after the user stops typing
                handler.postDelayed(() -> {
                    // If the delayed search fires with no network, a toast replaces the request.
                    // For example, typing "Par" then "Pari" within a second searches only "Pari",
                    // one second after the last key.
                    if (!Common.isNetworkAvailable(WidgetConfigActivity.this))
                        Common.showToast(WidgetConfigActivity.this, getString(R.string.no_internet));
                    else
                        GetLocation(newText);
                }, 1000);

                return true;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {

            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
            }
        });
        searchView.setVoiceSearch(true);
        // Builds alData and creates rvRadioButton. This must happen before the suggestion listener
        // or Done button can call notifyDataSetChanged on it.
        GetLocationsList(appWidgetIds);

        // A chosen suggestion is checked against every row by city id, case-insensitively. A match
        // only warns; otherwise the place is appended and selected at once.
        searchView.setOnDataRecieverListener(suggestion -> {
            searchView.closeSearch();

            boolean isSelected = false;
            for(int i = 0; i < alData.size(); i++)
            {
                if(alData.get(i).getCityId().equalsIgnoreCase(suggestion.getCityId()))
                {
                    isSelected = true;
                    break;
                }
            }

            if(isSelected)
            {
                Common.showToast(WidgetConfigActivity.this, "'" + suggestion.getName() + "' " + getString(R.string.wasAlreadyAdded));
                return;
            }

            Log.e("SaveCalled", suggestion.getCityId() +  " " + suggestion.getName() + " " + suggestion.getAdminName1() + " "+ suggestion.getCountryName());
            information aData = new information();
            aData.setCityId(suggestion.getCityId());
            aData.setCity(suggestion.getName());
            aData.setAdminName1(suggestion.getAdminName1());
            aData.setCountryName(suggestion.getCountryName());

            alData.add(aData);
            // The new row is the last index. For example, the GPS row plus two saved cities puts
            // the new city at index 3.
            lastSelectedPosition = alData.size() - 1;
            isGPS = false;
            sCityId = suggestion.getCityId();
            sCityName = suggestion.getName();
            rvRadioButton.notifyDataSetChanged();
        });

        btnDone.setOnClickListener(v -> {
            // An empty id covers both "nothing picked" and a GPS fix still pending.
            if(sCityId.equalsIgnoreCase(""))
            {
                Common.showToast(WidgetConfigActivity.this, getString(R.string.pleaseChoose));
                return;
            }

            // GPS must still be usable when Done is pressed. If location services are off, the
            // choice is reset and the user must pick again.
            if(lastSelectedPosition == 0)
            {
                if (!Common.isLocationEnabled(WidgetConfigActivity.this))
                {
                    Common.showToast(WidgetConfigActivity.this, getString(R.string.pleaseEnableLocation));
                    isGPS = false;
                    sCityId = "";
                    lastSelectedPosition = -1;
                    rvRadioButton.notifyDataSetChanged();
                    return;
                }
            }


            if(!Common.isNetworkAvailable(WidgetConfigActivity.this))
            {
                Common.showToast(WidgetConfigActivity.this, getString(R.string.no_internet));
                return;
            }

            // The configured flag is stored and committed before the OK result is set and the
            // service starts.
            Preferences pref = new Preferences(getApplicationContext());
            pref.setConfigured(appWidgetId, true);
            pref.commit();

            setResult(RESULT_OK, resultValue);

            // The service gets only this widget's id plus the choice: CityId, the GPS flag,
            // language and CityName. The FETCH_FRESH_CLIENT_RAW flag set to true is also passed.
            Intent serviceIntent = new Intent(this, DailyWeatherWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            serviceIntent.putExtra(DailyWeatherWidgetProvider.FETCH_FRESH_CLIENT_RAW, true);
            serviceIntent.putExtra("CityId", sCityId);
            serviceIntent.putExtra("GPS", isGPS);
            serviceIntent.putExtra("lang", sLangKeyword);
            serviceIntent.putExtra("CityName", sCityName);
            // From API 26 a service started this way must use startForegroundService, which
            // requires the service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);

            finish();
        });


        // The banner is placed in the layout's banner container and loaded at once.
        adView = new AdView(this, getString(R.string.facebook_banner_ads), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();


        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_ads));
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e("Weather", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("Weather", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("Weather", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            // The interstitial is shown as soon as it loads, so it can appear over this screen
            // while the user is choosing.
            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.e("Weather", "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.e("Weather", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.e("Weather", "Interstitial ad impression logged!");
            }
        });

        // Loading starts last in onCreate, after all listeners are set, so the listener above
        // receives the result.
        interstitialAd.loadAd();
    }

    MaterialSearchView searchView;
    Button btnCancel;
    Button btnDone;

    /**
     * Rebuilds alData from the app-private file locations.txt. The file holds a JSON array of
     * objects with "location" (city id), "city", "province" and "country". The GPS row always
     * comes first. A missing file or malformed JSON leaves only that row, and a new adapter bound
     * to the given widget ids replaces any earlier one.
     */
    void GetLocationsList(int[] appWidgetIds)
    {
        try
        {
            InputStream inputStream = openFileInput("locations.txt");

            String ret = "";

            if (inputStream != null)
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined with no separator. JSON needs no line breaks, so a file split
                // across lines still parses.
                while ((receiveString = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }

            // Clearing first keeps the GPS row at index 0, which every position check in this
            // class relies on.
            alData.clear();
            information aData = new information();
            aData.setCityId("");
            aData.setCity(getString(R.string.useGps));
            aData.setAdminName1(getString(R.string.locationService));
            aData.setCountryName("");

            alData.add(aData);

            // An empty or missing-content file gives "" here, which throws and falls through to
            // the GPS-only fallback.
            JSONArray mainResponse = new JSONArray(ret);
            for(int i = 0; i < mainResponse.length();i++)
            {
                // The stored "location" value becomes the city id that clicks and the duplicate
                // check compare against.
                String sCityId = mainResponse.getJSONObject(i).getString("location");
                String sCityName = mainResponse.getJSONObject(i).getString("city");
                String sAdmin = mainResponse.getJSONObject(i).getString("province");
                String sCountryName = mainResponse.getJSONObject(i).getString("country");

                information savedCity = new information();
                savedCity.setCountryName(sCountryName);
                savedCity.setAdminName1(sAdmin);
                savedCity.setCityId(sCityId);
                savedCity.setCity(sCityName);

                alData.add(savedCity);
            }

            rvCities.setLayoutManager(new LinearLayoutManager(this));
            rvRadioButton = new RVRadioButton(this, alData, appWidgetIds);
            rvCities.setAdapter(rvRadioButton);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("IOexception", e.toString());

            alData.clear();
            information aData = new information();
            aData.setCityId("");
            aData.setCity(getString(R.string.useGps));
            aData.setAdminName1(getString(R.string.locationService));
            aData.setCountryName("");

            alData.add(aData);

            rvCities.setLayoutManager(new LinearLayoutManager(this));
            rvRadioButton = new RVRadioButton(this, alData, appWidgetIds);
            rvCities.setAdapter(rvRadioButton);
            rvRadioButton.notifyDataSetChanged();
        }
        catch (JSONException e)
        {
            // Any entry missing a key also ends here. Since the list is cleared, cities parsed
            // before the bad entry are dropped too.
            e.printStackTrace();

            alData.clear();
            information aData = new information();
            aData.setCityId("");
            aData.setCity(getString(R.string.useGps));
            aData.setAdminName1(getString(R.string.locationService));
            aData.setCountryName("");

            alData.add(aData);

            rvCities.setLayoutManager(new LinearLayoutManager(this));
            rvRadioButton = new RVRadioButton(this, alData, appWidgetIds);
            rvCities.setAdapter(rvRadioButton);
            rvRadioButton.notifyDataSetChanged();
            Log.e("JSONexception", e.toString());
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // airLocation only exists once the GPS entry has been chosen
        if (airLocation != null)
        {
            airLocation.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runtime permission answers for the location request reach the helper only through this
     * forwarding; with no helper yet, they are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (airLocation != null)
        {
            airLocation.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Queries the GeoNames searchJSON endpoint for places whose names start with the text, limited
     * to cities1000 and 16 rows, in the UI language. Results go to the search view as suggestions,
     * not into the saved list. An empty string does nothing.
     */
    private void GetLocation(String sLocation)
    {
        if(!sLocation.equalsIgnoreCase(""))
        {
            // This local list shadows the field, so a search never changes the saved-city rows.
            final ArrayList<information> alData = new ArrayList<>();
            searchView.progressBar.setVisibility(View.VISIBLE);
            searchView.frameLayout.setVisibility(View.VISIBLE);

            String url = "http://api.geonames.org/searchJSON";
            // A connect timeout of 100 seconds and a read timeout of 300 seconds let the spinner
            // stay up that long on a stalled connection.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build();
            HttpUrl.Builder httpBuider = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder();
            httpBuider.addQueryParameter("name_startsWith", sLocation);
            httpBuider.addQueryParameter("username", Common.GEONAMES_API_KEY);
            httpBuider.addQueryParameter("cities", "cities1000");
            httpBuider.addQueryParameter("maxRows", "16");
            httpBuider.addQueryParameter("lang", sLangKeyword);

            Request request = new Request.Builder()
                    .url(httpBuider.build())
                    .build();

            // The request runs asynchronously. Both callbacks run off the main thread, so every
            // view change is posted with runOnUiThread.
            client.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    call.cancel();

                    runOnUiThread(() -> {
                        try
                        {
                            searchView.progressBar.setVisibility(View.GONE);
                            searchView.frameLayout.setVisibility(View.GONE);
                            Common.showToast(WidgetConfigActivity.this, getString(R.string.somethingWentWrong));

                        }
                        catch (Exception ex)
                        {
                            searchView.progressBar.setVisibility(View.GONE);
                            searchView.frameLayout.setVisibility(View.GONE);
                            Common.showToast(WidgetConfigActivity.this, getString(R.string.somethingWentWrong));
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on the background thread, because reading it is blocking
                    // I/O; only the finished string is handed to the UI thread.
                    final String myResponse = response.body().string();

                    runOnUiThread(()-> {
                        Log.e("Response", myResponse);
                        try {
                            JSONObject json = new JSONObject(myResponse);
                            // A response without a "geonames" array, such as an error reply,
                            // throws here and lands in the catch block, which ends the search
                            // as a failed request does.
                            JSONArray jArray = json.getJSONArray("geonames");

                            // Every result must have all six keys, or the whole parse fails into
                            // the catch and no suggestions are shown.
                            for(int i = 0; i < jArray.length(); i++)
                            {
                                String sName = jArray.getJSONObject(i).getString("name");
                                String sCountryName = jArray.getJSONObject(i).getString("countryName");
                                String sAdminName1 = jArray.getJSONObject(i).getString("adminName1");
                                String sLat = jArray.getJSONObject(i).getString("lat");
                                String sLng = jArray.getJSONObject(i).getString("lng");
                                // The geonameId becomes the city id that the suggestion listener
                                // compares against existing rows.
                                String sCityId = jArray.getJSONObject(i).getString("geonameId");

                                information aData = new information();
                                aData.setName(sName);
                                aData.setCityId(sCityId);
                                aData.setCountryName(sCountryName);
                                aData.setAdminName1(sAdminName1);
                                aData.setLat(sLat);
                                aData.setLng(sLng);
                                alData.add(aData);
                            }

                            searchView.progressBar.setVisibility(View.GONE);
                            searchView.frameLayout.setVisibility(View.GONE);
                            searchView.setSuggestions(alData);
                        }
                        catch (JSONException e) {
                            Log.e("Exception",e.toString());
                            e.printStackTrace();
                            searchView.progressBar.setVisibility(View.GONE);
                            searchView.frameLayout.setVisibility(View.GONE);
                            Common.showToast(WidgetConfigActivity.this, getString(R.string.somethingWentWrong));
                        }
                    });
                }
            });
        }
    }

    /**
     * The add menu item is attached to the search view, so tapping it opens the search box.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menus, menu);

        MenuItem item = menu.findItem(R.id.add);

        searchView.setMenuItem(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The add item is handled by the search view itself, so it is consumed here; other items
        // go to the default handling.
        if (id != R.id.add)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Back first closes an open search. Otherwise a second press within 2000 ms exits, and a first
     * press with no fragment back stack shows a hint and records the time. For example, presses at
     * 0 and 1500 ms exit, while a second press at 2500 ms shows the hint again.
     */
    @Override
    public void onBackPressed()
    {
        if (searchView.isSearchOpen())
        {
            searchView.closeSearch();
        }
        else if (back + 2000 > System.currentTimeMillis())
        {
            finish();
            super.onBackPressed();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            Common.showToast(getApplicationContext(), getString(R.string.pressBackAgain));
            back = System.currentTimeMillis();
        }
        else
        {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Both ad views are released before the activity is torn down; each is checked for null first.
     */
    @Override
    protected void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }

        if (interstitialAd != null)
        {
            interstitialAd.destroy();
        }

        super.onDestroy();
    }
}
