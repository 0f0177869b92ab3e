/*
 * Shows one location's weather. The current conditions come from a JSON reply that the intent
 * hands in or that is cached in preferences, and a multi-day forecast is fetched on demand from
 * the OpenWeatherMap forecast endpoint. onCreate sets the language, binds the views and starts a
 * poller that renders the current reply through GetWeather; it may also call GetWeatherDetail,
 * whose network callback sorts forecast entries into today's hourly strip, six per-day lists and a
 * list of midday entries for the upcoming days. Both inner adapters read state that the activity
 * holds: the per-day lists and their rounded max and min temperatures. A radar map in a WebView, a
 * banner ad and an interstitial ad complete the screen, and a launch from the widget changes how
 * back and pause behave.
 */
package com.sytarix.weather.weatherforecast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytarix.weather.weatherforecast.common.SunView;
import com.sytarix.weather.weatherforecast.common.WindView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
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
 * Acts as the map WebView's touch listener and as the callback of its own Handler. A tap on the
 * map therefore becomes a message, and handleMessage turns that message into opening the full map
 * screen.
 */
public class LocationDetailActivity extends AppCompatActivity implements View.OnTouchListener, Handler.Callback {

    Toolbar toolbar;
    /**
     * Views of the current-conditions panel. GetWeather fills them, except tvLoadMore, which
     * starts the forecast request when tapped and hides once a forecast has arrived.
     */
    TextView tvTemperature,tvWeatherDescription,tvUpdated,tvWind,tvHumidity,tvDewPoint,
            tvDegree,tvFeelsLike,tvDewPointCondition,tvDays,tvWindDirection,tvVisibility,
            tvVisibilityCondition,tvDurationDay,tvGroundLevel,tvPressure,tvSunrise,tvLoadMore,
            tvSunset,tvClouds,tv1HourRain,tv3HourRain,tv1HourSnow,tv3HourSnow;
    /**
     * Place label, filled by GetWeather from reverse geocoding or from the name and country in the
     * reply.
     */
    AutoScrollTextView tvCity;
    /**
     * The hourly strip and the upcoming-days list. GetWeatherDetail gives them new adapters on
     * every successful forecast reply.
     */
    RecyclerView rvHours,rvDays;
    RvWeatherHours weatherHours;
    RvWeatherDays weatherDays;
    ImageView ivLocation,ivWeatherIcon;
    /**
     * Coordinates from the intent. They feed the map page script, the extras for the full map
     * screen and the reverse geocoding. An absent extra makes them null rather than empty.
     */
    String lat="",lon="";
    SwipeRefreshLayout swipeToRefresh;
    /**
     * Sections that GetWeather shows or hides depending on which keys the current reply has;
     * llCurrent wraps the whole current panel.
     */
    LinearLayout llCurrent,llClouds,llSun,llGroundLevel,llRain,llSnow;
    /**
     * Delay in milliseconds between checks by mStatusChecker while sResponse is still empty.
     */
    private int mInterval = 50;
    WindView windView;
    /**
     * Current-weather JSON that GetWeather parses. onCreate sets it once, from the "Response"
     * extra or from the preference "Id" plus the id.
     */
    String sResponse = "";
    /**
     * City id, sent as the "id" query parameter and used in the preference keys for this location.
     */
    String id = "";
    SunView sunView;
    /**
     * The location's offset from UTC, used for sunrise, sunset and the sun arc. It comes from the
     * "TimeZone" extra when present, otherwise from the reply in GetWeather.
     */
    long lTimeZoneCurrent;
    /**
     * Forecast entries per local day. alDay1 holds tomorrow in the location's zone, alDay2 the day
     * after, and so on up to alDay6. GetWeatherDetail clears and refills them, and RvWeatherDays
     * opens a bottom sheet with one of them when a row is tapped.
     */
    ArrayList<information> alDay1 = new ArrayList<>();
    ArrayList<information> alDay2 = new ArrayList<>();
    ArrayList<information> alDay3 = new ArrayList<>();
    ArrayList<information> alDay4 = new ArrayList<>();
    ArrayList<information> alDay5 = new ArrayList<>();
    ArrayList<information> alDay6 = new ArrayList<>();
    boolean bLoadMore = false;
    AdView adView;
    /**
     * Rounded max and min temperature of alDay1 to alDay6 in the display unit, computed in
     * GetWeatherDetail and read by RvWeatherDays by row position. They are 0 before any load and
     * keep their earlier values when a day list comes back empty.
     */
    int iMax1 = 0,iMin1=0,iMax2 = 0,iMin2=0,
            iMax3 =0,iMin3=0,iMax4=0,iMin4=0,
            iMax5=0,iMin5=0,iMax6=0,iMin6=0;
    /**
     * Epoch seconds of sunrise and sunset, kept as strings. They stay empty until GetWeather has
     * run, and onResume uses that to decide whether it may redraw the sun arc.
     */
    String sSunrise = "",sSunset="";
    /**
     * Language code chosen in onCreate and sent as the "lang" parameter of the forecast request.
     */
    String sLangKeyword = "";
    /**
     * Set while this screen shows the interstitial or opens the map, so that the pause this brings
     * does not close a screen opened from the widget. onResume clears it.
     */
    boolean bInterstitial = false;
    boolean isLocationOn = false;
    private InterstitialAd interstitialAd;
    /**
     * Time in milliseconds of the last unanswered back press on a widget launch. Because it is
     * static, every instance of this screen shares it.
     */
    private static long back;
    private WebViewClient client;
    private WebView webView;
    /**
     * What codes for handler: a lift of the finger on the map view, and a URL load started inside
     * it. handleMessage treats both the same way.
     */
    private static final int CLICK_ON_WEBVIEW = 1;
    private static final int CLICK_ON_URL = 2;
    /**
     * Delivers messages to handleMessage on the thread that created the activity, which is the
     * main thread.
     */
    private final Handler handler = new Handler(this);
    /**
     * Runs the mStatusChecker polling loop. onCreate creates it before the first check, which may
     * post to it.
     */
    private Handler mHandler;
    /**
     * Sets the locale, binds the views and reads the intent extras. It then renders the current
     * reply through the poller, optionally starts the forecast request, builds the radar map page
     * and loads both ads. The order matters: the locale comes before setContentView, and the
     * extras and views come before startRepeatingTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // Only Russian, French and German are kept. Any other device language falls back to
        // Common.DEFAULT_LANG for both the resources and the forecast request. For example, a
        // device set to "de" stays German, while "es" gets the default.
        String current = Locale.getDefault().getLanguage().toLowerCase();

        if(current.equalsIgnoreCase("ru")){
            conf.setLocale(new Locale(current));
            sLangKeyword = current;
        }
        else if(current.equalsIgnoreCase("fr")){
            conf.setLocale(new Locale(current));
            sLangKeyword = current;
        }
        else if(current.equalsIgnoreCase("de")){
            conf.setLocale(new Locale(current));
            sLangKeyword = current;
        }
        else {
            conf.setLocale(new Locale(Common.DEFAULT_LANG));
            sLangKeyword = Common.DEFAULT_LANG;
        }

        // Applies the chosen locale to this activity's resources. It has to happen before
        // setContentView below, or the layout inflates with the old language.
        res.updateConfiguration(conf, dm);

        setContentView(R.layout.activity_location_detail);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull makes start-up fail at once if the theme provides no action bar, rather
        // than later on a null.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        tvFeelsLike = findViewById(R.id.tvFeelsLike);
        tvDurationDay = findViewById(R.id.tvDurationDay);
        tvDewPointCondition = findViewById(R.id.tvDewPointCondition);
        tvVisibilityCondition = findViewById(R.id.tvVisibilityCondition);
        tvDewPoint = findViewById(R.id.tvDewPoint);
        tvDegree = findViewById(R.id.tvDegree);
        // The intent says which location to show. These three values are read before
        // startRepeatingTask because GetWeather may run during that call, and it uses lat and lon.
        id = getIntent().getStringExtra("id");
        lat = getIntent().getStringExtra("lat");
        lon = getIntent().getStringExtra("lon");
        rvHours = findViewById(R.id.rvHours);
        tvDays = findViewById(R.id.tvDays);
        rvDays = findViewById(R.id.rvDays);
        windView = findViewById(R.id.windview);
        tvWindDirection = findViewById(R.id.tvWindDirection);
        ivLocation = findViewById(R.id.ivLocation);
        ivWeatherIcon = findViewById(R.id.ivWeatherIcon);
        llCurrent = findViewById(R.id.llCurrent);
        tvCity = findViewById(R.id.tvCity);
        tvTemperature = findViewById(R.id.tvTemperature);
        tvWeatherDescription = findViewById(R.id.tvWeatherDescription);
        tvUpdated = findViewById(R.id.tvUpdated);
        tvWind = findViewById(R.id.tvWind);
        tvLoadMore = findViewById(R.id.tvLoadMore);
        tvHumidity = findViewById(R.id.tvHumidity);
        ivLocation.setColorFilter(Color.parseColor("#FFFFFF"));
        swipeToRefresh = findViewById(R.id.swipeToRefresh);
        // The current panel stays hidden until GetWeather has parsed a reply completely, so any
        // parse error leaves it hidden.
        llCurrent.setVisibility(View.GONE);
        tvClouds = findViewById(R.id.tvClouds);
        tvPressure = findViewById(R.id.tvPressure);
        tvSunrise = findViewById(R.id.tvSunrise);
        tvSunset = findViewById(R.id.tvSunset);
        llClouds = findViewById(R.id.llClouds);
        llSun = findViewById(R.id.llSun);
        tvVisibility = findViewById(R.id.tvVisibility);
        sunView = findViewById(R.id.sunView);
        llGroundLevel = findViewById(R.id.llGroundLevel);
        tvGroundLevel = findViewById(R.id.tvGroundLevel);
        tv1HourRain = findViewById(R.id.tv1HourRain);
        tv3HourRain = findViewById(R.id.tv3HourRain);
        tv1HourSnow = findViewById(R.id.tv1HourSnow);
        tv3HourSnow = findViewById(R.id.tv3HourSnow);
        llRain = findViewById(R.id.llRain);
        llSnow = findViewById(R.id.llSnow);

        // Settings and cached replies live in the private "Info" preferences file; every unit,
        // time-format and cache key below is read from it.
        SharedPreferences prefs = getSharedPreferences("Info", MODE_PRIVATE);

        // The link text is the string resource wrapped in an underline tag and rendered through
        // Html.fromHtml.
        tvLoadMore.setText(Html.fromHtml("<u>"+getString(R.string.moreDetails)+"</u>"));

        // With the "Check" extra, the caller passes the reply directly. Otherwise the reply cached
        // under "Id" plus the id is used, and an empty value there keeps the poller waiting.
        if(getIntent().hasExtra("Check")) {
            sResponse = getIntent().getStringExtra("Response");
        }
        else {
            sResponse = prefs.getString("Id" + id, "");
        }

        // Long.valueOf throws on non-numeric text. When this extra is present, its offset takes
        // precedence over the reply's own timezone in GetWeather.
        if(getIntent().hasExtra("TimeZone")){
            lTimeZoneCurrent = Long.valueOf(getIntent().getStringExtra("TimeZone"));
        }

        // The icon reflects whether location services are on when the screen opens; it is not
        // updated later.
        if(Common.isLocationEnabled(this)){
            ivLocation.setImageResource(R.drawable.icon_location);
        }
        else {
            ivLocation.setImageResource(R.drawable.location_off);
        }

        // The poller needs mHandler, so the handler is created first. startRepeatingTask runs the
        // first check synchronously, so with a cached reply the panel is filled before the rest of
        // onCreate runs, using only views found above.
        mHandler = new Handler();
        startRepeatingTask();


        // Pulling to refresh reloads nothing here. It stops the indicator and warns only when
        // there is no network.
        swipeToRefresh.setOnRefreshListener(() -> {
            swipeToRefresh.setRefreshing(false);
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(this, getString(R.string.no_internet));
            }
        });

        // Either location extra loads the forecast at once and hides the manual link; the two
        // differ only in whether the location icon shows. Without either extra, the forecast waits
        // for a tap on tvLoadMore.
        if(getIntent().hasExtra("Location")){
            ivLocation.setVisibility(View.VISIBLE);
            tvLoadMore.setVisibility(View.GONE);
            bLoadMore = true;
            isLocationOn = true;
            // The request is asynchronous, so the layout managers set below are in place before
            // its callback attaches the adapters on the main thread.
            GetWeatherDetail();
        }

        if(getIntent().hasExtra("LocationOff")){
            ivLocation.setVisibility(View.GONE);
            tvLoadMore.setVisibility(View.GONE);
            bLoadMore = true;
            isLocationOn = false;
            GetWeatherDetail();
        }

        // The hourly strip scrolls horizontally and the day list vertically, both in normal order.
        rvHours.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvDays.setLayoutManager(new LinearLayoutManager(this));

        // An offline tap only shows a message. An online tap requests the forecast again; a reply
        // that contains a list then hides this link.
        tvLoadMore.setOnClickListener(view -> {

            if (!Common.isNetworkAvailable(LocationDetailActivity.this)) {
                Common.showToast(LocationDetailActivity.this, getString(R.string.no_internet));
            } else {
                bLoadMore = true;
                GetWeatherDetail();
            }

        });



        webView = findViewById(R.id.webView);
        // JavaScript must be on, because the map page is built entirely by its scripts.
        webView.getSettings().setJavaScriptEnabled(true);

        // The page loads the Leaflet and Windy map scripts, centres the map on lat and lon at zoom
        // 10, and sets the map language from MainActivity.sLangKeyword rather than from this
        // screen's choice. lat and lon are pasted into the script as bare numbers, so they must be
        // numeric text for the page to run.
        String html =

                "<html>\n" +
                        "  <head>\n" +
                        "    <script src=\"https://unpkg.com/leaflet@1.4.0/dist/leaflet.js\"></script>\n" +
                        "    <script src=\"https://api4.windy.com/assets/libBoot.js\"></script>\n" +
                        "  \t<style>\n" +
                        "  \t\t#windy {\n" +
                        "  \t\t\twidth: 100%;\n" +
                        "  \t\t\theight: 100%;\n" +
                        "  \t\t}\n" +
                        "  \t</style>\n" +
                        "  </head>\n" +
                        "  <body style='margin:0;padding:0;'>\n" +
                        "    <div id=\"windy\"></div>\n" +
                        "\n" +
                        "    <script>\n" +
                        "\n" +
                        "    const options = {\n" +
                        "\n" +
                        "                // Required: API key\n" +
                        "                key: 'YOUR_WINDY_API_KEY',\n" +
                        "\n" +
                        "                // Put additional console output\n" +
                        "                verbose: true,\n" +
                        "\n" +
                        "                // Optional: Initial state of the map\n" +
                        "lat: "+lat+",\n" +
                        "lon: "+lon+",\n" +
                        "                zoom: 10,\n" +
                                "        }\n" +
                        "\n" +
                        "    // Initialize Windy API\n" +
                        "    windyInit( options, windyAPI => {\n" +
                        "        // windyAPI is ready, and contain 'map', 'store',\n" +
                        "        // 'picker' and other usefull stuff\n" +
                        "\n" +
                        "        const { map } = windyAPI\n" +
                        "        // .map is instance of Leaflet map\n" +
                        "\n" +
                        "W.store.set('lang', '"+MainActivity.sLangKeyword+"')        \n" +
                        "\n" +
                        "    })\n" +
                        "\n" +
                        "    </script>\n" +
                        "\n" +
                        "  </body>\n" +
                        "</html>";


        // This listener returns true for every event, so the WebView never receives the touches
        // itself. The map cannot be panned here; a tap opens the full map screen instead.
        webView.setOnTouchListener(this);

        // Any navigation the page starts is reported to handler as CLICK_ON_URL. It is still
        // allowed to go ahead, because the method returns false.
        client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handler.sendEmptyMessage(CLICK_ON_URL);
                return false;
            }

        };

        webView.setWebViewClient(client);

        webView.setVerticalScrollBarEnabled(false);
        // The page is passed in Base64, so characters such as # and % in the HTML are not read as
        // URL syntax by loadData. getBytes uses the platform default charset.
        String encodedHtml = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        webView.loadData(encodedHtml, "text/html", "base64");
        webView.clearCache(true);
        webView.clearHistory();
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);



        final ProgressBar progressBar = findViewById(R.id.progressBar);

        // Without a network the radar block starts hidden. onPageFinished shows it again if the
        // page finishes later.
        if(!Common.isNetworkAvailable(LocationDetailActivity.this)){
            findViewById(R.id.llRadar).setVisibility(View.GONE);
        }

        // This client drives the progress bar. The map appears only when the page has finished
        // loading, and a load error shows the no-internet label while keeping the radar block
        // visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    findViewById(R.id.llRadar).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                progressBar.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                findViewById(R.id.llRadar).setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.tvInternet).setVisibility(View.VISIBLE);
                    findViewById(R.id.llRadar).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Banner ad in the fixed 50-pixel height, added to banner_container and loaded at once.
        // onDestroy releases it.
        adView = new AdView(this, getString(R.string.facebook_banner_ads), AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();

        // Interstitial ad whose listener shows it automatically Common.TIMEOUT milliseconds after
        // it has loaded. The other callbacks only log.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_ads));
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e("Weather", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("Weather", "Interstitial ad dismissed.");
            }

            // A failed load is only logged; nothing changes on screen.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("Weather", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.e("Weather", "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad after a delay
                new Handler().postDelayed(() -> {

                    // The loaded and invalidated states are checked again when the delay ends,
                    // since they may have changed while waiting. An invalidated ad is dropped
                    // without being shown.
                    if(interstitialAd != null && interstitialAd.isAdLoaded()){
                        if (interstitialAd.isAdInvalidated()) {
                            return;
                        }

                        // Set before show, so that the pause the ad causes does not close a
                        // widget-launched screen in onPause.
                        bInterstitial = true;
                        interstitialAd.show();
                    }

                }, Common.TIMEOUT);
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

        // loadAd returns at once; the listener above handles the result.
        interstitialAd.loadAd();
    }




    /**
     * Only the lift of a finger counts as a tap. It posts CLICK_ON_WEBVIEW to handler after 50 ms,
     * and handleMessage then opens the map screen. Every touch is consumed, whatever view or
     * action it has.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId()==R.id.webView) {
            if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 50);
            }
        }
        return true;
    }

    /**
     * Opens WebviewActivity with this location's lat and lon, and returns true only in that case.
     * When offline it shows a message and returns false, as it does for any other message code.
     */
    @Override
    public boolean handleMessage(Message message) {

        if (message.what == CLICK_ON_URL || message.what == CLICK_ON_WEBVIEW) {
            if (!Common.isNetworkAvailable(LocationDetailActivity.this)) {
                Common.showToast(LocationDetailActivity.this, getString(R.string.no_internet));
            } else {
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                // Marks the coming pause as expected, so onPause does not close a widget launch.
                bInterstitial = true;
                LocationDetailActivity.this.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    /**
     * For a widget launch, back must be pressed twice within 2000 ms: the first press records the
     * time and shows a message, and a second press inside the window finishes. Example: presses at
     * 0 and 1500 ms close the screen, but presses at 0 and 2500 ms only show the message again.
     * While fragments are on the back stack, a first press does nothing.
     */
    @Override
    public void onBackPressed() {

        if(getIntent().hasExtra("Widget")){

            if (back + 2000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                if(getSupportFragmentManager().getBackStackEntryCount()==0){
                    Common.showToast(getApplicationContext(), getString(R.string.pressBackAgain));
                    back = System.currentTimeMillis();
                }
            }

        }
        else {
            super.onBackPressed();
        }

    }


    /**
     * A widget launch closes itself on any pause it did not cause, such as going to the home
     * screen. bInterstitial marks the pauses caused by the ad or by the map screen, and onResume
     * clears it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(getIntent().hasExtra("Widget") && !bInterstitial){
            super.onBackPressed();
        }

    }

    /**
     * Requests the forecast for id in metric units and the chosen language. On the main thread it
     * then sorts the entries by time, routes them by local date and hour, computes each day's
     * rounded max and min, and attaches both adapters. The day lists are cleared first, so a
     * repeated call does not append to old entries.
     */
    void GetWeatherDetail(){
        alDay1.clear();
        alDay2.clear();
        alDay3.clear();
        alDay4.clear();
        alDay5.clear();
        alDay6.clear();
        ArrayList<information> alData = new ArrayList<>();
        ArrayList<String> alDays = new ArrayList<>();

        // The failure callback turns the indicator off, and so does the end of a successful parse.
        swipeToRefresh.setRefreshing(true);

        // Each call builds a new client with long timeouts: up to 100 seconds to connect and 300
        // seconds to read.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build();
        // requireNonNull fails fast if the constant URL cannot be parsed. units=metric makes the
        // service return Celsius and metres per second, which every conversion below assumes.
        HttpUrl.Builder authorizedUrlBuilder = Objects.requireNonNull(HttpUrl.parse("https://api.openweathermap.org/data/2.5/forecast")).newBuilder();
        authorizedUrlBuilder.addQueryParameter("id", id);
        authorizedUrlBuilder.addQueryParameter("units", "metric");
        authorizedUrlBuilder.addQueryParameter("APPID", Common.OPEN_WEATHER_API_KEY);
        authorizedUrlBuilder.addQueryParameter("lang", sLangKeyword);

        Request request = new Request.Builder()
                .url(authorizedUrlBuilder.build())
                .build();

        // enqueue runs the call on an OkHttp worker thread, so both callbacks post their view work
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                runOnUiThread(() -> {
                    try {
                        swipeToRefresh.setRefreshing(false);
                        Common.showToast(LocationDetailActivity.this, getString(R.string.somethingWentWrong));
                    }
                    catch (Exception e1){
                        e1.printStackTrace();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread; string() may throw IOException, which the
                // method declares.
                final String myResponse = response.body().string();
                runOnUiThread(() -> {
                    Log.e("Response", myResponse);
                    try {

                        JSONObject jsonObject = new JSONObject(myResponse);

                        // Only a reply that has a "list" array is treated as a forecast. It is
                        // cached under "ResponseDetail" plus the id, and it reveals the hourly,
                        // daily and upcoming sections.
                        if(jsonObject.has("list")){

                            SharedPreferences.Editor editor = getSharedPreferences("Info", MODE_PRIVATE).edit();
                            editor.putString("ResponseDetail" + id, myResponse);
                            editor.apply();

                            tvLoadMore.setVisibility(View.GONE);

                            findViewById(R.id.tvDays).setVisibility(View.VISIBLE);
                            findViewById(R.id.tvHours).setVisibility(View.VISIBLE);
                            findViewById(R.id.llUpcoming).setVisibility(View.VISIBLE);


                            JSONObject jsonObjectCity = jsonObject.getJSONObject("city");
                            // city.timezone is the location's offset in seconds. It is copied into
                            // every entry so the adapters can format times in the location's zone.
                            long lTimeZone = Long.parseLong(jsonObjectCity.getString("timezone"));

                            JSONArray jsonArray = jsonObject.getJSONArray("list");

                            // Every item must have dt, main.temp, main.humidity and wind.speed, or
                            // a JSONException ends the whole parse. The weather and clouds fields
                            // may be missing, and then default to empty strings.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                String dt = jsonArray.getJSONObject(i).getString("dt");
                                String temp = jsonArray.getJSONObject(i).getJSONObject("main").getString("temp");
                                String humidity = jsonArray.getJSONObject(i).getJSONObject("main").getString("humidity");

                                // The weather field is read as a string and parsed again as an
                                // array; only its first element supplies the description, icon and
                                // main condition.
                                String weather = jsonArray.getJSONObject(i).getString("weather");
                                JSONArray jsonArrayWeather = new JSONArray(weather);
                                String description = "";
                                String icon = "";
                                String main = "";
                                if (jsonArrayWeather.length() > 0) {
                                    description = jsonArrayWeather.getJSONObject(0).getString("description");
                                    icon = jsonArrayWeather.getJSONObject(0).getString("icon");
                                    main = jsonArrayWeather.getJSONObject(0).getString("main");
                                }

                                String clouds = "";
                                if(jsonArray.getJSONObject(i).has("clouds")){
                                    clouds = jsonArray.getJSONObject(i).getJSONObject("clouds").getString("all");
                                }

                                String wind = jsonArray.getJSONObject(i).getJSONObject("wind").getString("speed");

                                information info = new information();
                                info.setHumidity(humidity);
                                info.setDate(dt);
                                info.setTemp(temp);
                                info.setWeatherCondition(description);
                                info.setWeatherIcon(icon);
                                info.setClouds(clouds);
                                info.setWind(wind);
                                info.setShortDescription(main);
                                info.setTimeZone(String.valueOf(lTimeZone));
                                alData.add(info);
                            }

                            // Sorting by dt compared as numbers puts the entries in time order.
                            // The day lists, the hourly fill and the carried minimum below all
                            // depend on that order.
                            Collections.sort(alData, (first, second) -> Long.valueOf(first.getDate()).compareTo(Long.valueOf(second.getDate())));

                            for(int i=0;i<alData.size();i++){

                                alDays.add(Common.Epoch2DateString(Long.parseLong(alData.get(i).getDate()),"EEE, MMM d",lTimeZone));
                            }

                            // This is today's date in the location's zone, in English like the
                            // entries' dates, and is used to route entries to the hourly strip.
                            String sCurrentDate = Common.Epoch2DateStringEnglish(System.currentTimeMillis()/1000,"EEE, MMM d",lTimeZone);
                            ArrayList<information> alHour = new ArrayList<>();
                            ArrayList<information> alDate = new ArrayList<>();

                            // Labels for tomorrow through six days ahead, in the location's zone,
                            // matched below against each entry's own date label.
                            String sDate1 = getCalculatedDate("EEE, MMM d",1,lTimeZone);
                            String sDate2 = getCalculatedDate("EEE, MMM d",2,lTimeZone);
                            String sDate3 = getCalculatedDate("EEE, MMM d",3,lTimeZone);
                            String sDate4 = getCalculatedDate("EEE, MMM d",4,lTimeZone);
                            String sDate5 = getCalculatedDate("EEE, MMM d",5,lTimeZone);
                            String sDate6 = getCalculatedDate("EEE, MMM d",6,lTimeZone);

                            Log.e("CalculateDate",getCalculatedDate("EEE, MMM d",1,lTimeZone));
                            Log.e("CalculateDate",getCalculatedDate("EEE, MMM d",2,lTimeZone));
                            Log.e("CalculateDate",getCalculatedDate("EEE, MMM d",3,lTimeZone));
                            Log.e("CalculateDate",getCalculatedDate("EEE, MMM d",4,lTimeZone));
                            Log.e("CalculateDate",getCalculatedDate("EEE, MMM d",5,lTimeZone));
                            Log.e("CalculateDate",getCalculatedDate("EEE, MMM d",6,lTimeZone));

                            // Carries the temperature of the latest 2 AM entry not dated today, so
                            // a midday entry later that day gets it as its minimum. It is empty
                            // before any such entry, and a day with no 2 AM entry takes the
                            // previous day's value.
                            String sMinTemp = "";

                            for(int i=0;i<alData.size();i++){

                                String sDate = alData.get(i).getDate();

                                // Both labels use the location's zone. The date label routes the
                                // entry to a list, and the hour label picks out the 2 AM and
                                // midday entries.
                                String sEntryDate = Common.Epoch2DateStringEnglish(Long.valueOf(sDate),"EEE, MMM d", lTimeZone);
                                String sHours = Common.Epoch2DateStringEnglish(Long.valueOf(sDate),"h a", lTimeZone);

                                information info = new information();
                                info.setHumidity(alData.get(i).getHumidity());
                                info.setDate(alData.get(i).getDate());
                                info.setTemp(alData.get(i).getTemp());
                                info.setWeatherCondition(alData.get(i).getWeatherCondition());
                                info.setWeatherIcon(alData.get(i).getWeatherIcon());
                                info.setClouds(alData.get(i).getClouds());
                                info.setWind(alData.get(i).getWind());
                                info.setShortDescription(alData.get(i).getShortDescription());
                                info.setTimeZone(alData.get(i).getTimeZone());

                                Log.e("convertDateHours",sHours+" : "+sEntryDate+" : "+sCurrentDate);

                                if(sHours.equalsIgnoreCase("2 AM") && !sEntryDate.equalsIgnoreCase(sCurrentDate)){

                                    sMinTemp = alData.get(i).getTemp();

                                }

                                String sMaxTemp = "";

                                if(sHours.equalsIgnoreCase("11 PM") && !sEntryDate.equalsIgnoreCase(sCurrentDate)){
                                    sMaxTemp = alData.get(i).getTemp();
                                }

                                // An entry on a later day goes to alDate when its local hour is
                                // 12, 1 or 2 PM. It carries its own temperature as the maximum and
                                // the carried 2 AM value as the minimum. Example: for a day with
                                // entries at 11 AM and 2 PM local time, the 2 PM entry is picked.
                                if((sHours.equalsIgnoreCase("2 PM") || sHours.equalsIgnoreCase("1 PM") || sHours.equalsIgnoreCase("12 PM")) && !sEntryDate.equalsIgnoreCase(sCurrentDate)){
                                    info.setMaxTemp(alData.get(i).getTemp());
                                    info.setMinTemp(sMinTemp);
                                    alDate.add(info);
                                    Log.e("WeatherData",alData.get(i).getWeatherIcon() + " : " + alData.get(i).getWeatherCondition()+" : "+
                                            alData.get(i).getClouds()+ " : "+alData.get(i).getWind()+" : " + alData.get(i).getShortDescription()+" : "+
                                            alData.get(i).getTemp()+ " : "+ alData.get(i).getHumidity());
                                }


                                // The hourly test and the six day tests are independent. Today's
                                // entries go only to alHour, and a later day's entries go to at
                                // most one day list.
                                if(sEntryDate.equalsIgnoreCase(sCurrentDate)){
                                    alHour.add(info);
                                }

                                // sEntryDate and sDate1..sDate6 are all formatted with an English
                                // locale in the same pattern, so the string comparisons can match
                                // them.
                                if(sEntryDate.equalsIgnoreCase(sDate1)){
                                    alDay1.add(info);
                                }
                                if(sEntryDate.equalsIgnoreCase(sDate2)){
                                    alDay2.add(info);
                                }
                                if(sEntryDate.equalsIgnoreCase(sDate3)){
                                    alDay3.add(info);
                                }
                                if(sEntryDate.equalsIgnoreCase(sDate4)){
                                    alDay4.add(info);
                                }
                                if(sEntryDate.equalsIgnoreCase(sDate5)){
                                    alDay5.add(info);
                                }
                                if(sEntryDate.equalsIgnoreCase(sDate6)){
                                    alDay6.add(info);
                                }
                            }

                            // Fill the hourly list up to 9 entries with tomorrow's forecasts
                            if(alHour.size()<9){

                                // Example: with 3 entries left today, the first 6 entries of
                                // alDay1 are copied in to reach 9. If alDay1 holds fewer, the
                                // strip stays shorter than 9. Each entry is copied into a new
                                // object instead of being shared with alDay1.
                                for(int i=0;i<alDay1.size();i++){

                                    if(alHour.size()<9){
                                        information info = new information();
                                        info.setHumidity(alDay1.get(i).getHumidity());
                                        info.setDate(alDay1.get(i).getDate());
                                        info.setTemp(alDay1.get(i).getTemp());
                                        info.setWeatherCondition(alDay1.get(i).getWeatherCondition());
                                        info.setWeatherIcon(alDay1.get(i).getWeatherIcon());
                                        info.setClouds(alDay1.get(i).getClouds());
                                        info.setWind(alDay1.get(i).getWind());
                                        info.setShortDescription(alDay1.get(i).getShortDescription());
                                        info.setTimeZone(alDay1.get(i).getTimeZone());

                                        alHour.add(info);
                                    }
                                }
                            }

                            // Rounded temperatures of each day list in the display unit; they feed
                            // the max and min below.
                            ArrayList<Integer> al1 = new ArrayList<>();
                            ArrayList<Integer> al2 = new ArrayList<>();
                            ArrayList<Integer> al3 = new ArrayList<>();
                            ArrayList<Integer> al4 = new ArrayList<>();
                            ArrayList<Integer> al5 = new ArrayList<>();
                            ArrayList<Integer> al6 = new ArrayList<>();

                            for(int i=0;i<alHour.size();i++){

                                // This loop and the similar ones only write the local date and
                                // time of each entry to the log.
                                String sDate = Common.Epoch2DateString(Long.valueOf(alHour.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("today",sDate);
                            }

                            for(int i=0;i<alDay1.size();i++){

                                String sDate = Common.Epoch2DateString(Long.valueOf(alDay1.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("day1",sDate);

                                // The unit is read from preferences for each entry, and "F"
                                // converts the Celsius value before rounding. Example: 18.4, 21.6
                                // and 15.5 °C round to 18, 22 and 16, which gives iMax1 22 and
                                // iMin1 16.
                                SharedPreferences sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                                String sUnit = sharedPreferences.getString("UnitTemp", "");

                                String temp = alDay1.get(i).getTemp();

                                if(sUnit.equalsIgnoreCase("F")){
                                    temp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(temp)));
                                }

                                int iTemp = (int) Math.round(Double.parseDouble(temp));
                                al1.add(iTemp);
                            }

                            for(int i=0;i<alDate.size();i++){

                                String sDate = Common.Epoch2DateString(Long.valueOf(alDate.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("UpcomingDays",sDate);
                            }

                            // The same conversion and rounding for the day after tomorrow,
                            // collected in al2.
                            for(int i=0;i<alDay2.size();i++){

                                String sDate = Common.Epoch2DateString(Long.valueOf(alDay2.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("day2",sDate);

                                SharedPreferences sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                                String sUnit = sharedPreferences.getString("UnitTemp", "");

                                String temp = alDay2.get(i).getTemp();

                                if(sUnit.equalsIgnoreCase("F")){
                                    temp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(temp)));
                                }

                                int iTemp = (int) Math.round(Double.parseDouble(temp));
                                al2.add(iTemp);
                            }

                            // The same for the third day ahead, collected in al3.
                            for(int i=0;i<alDay3.size();i++){

                                String sDate = Common.Epoch2DateString(Long.valueOf(alDay3.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("day3",sDate);

                                SharedPreferences sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                                String sUnit = sharedPreferences.getString("UnitTemp", "");

                                String temp = alDay3.get(i).getTemp();

                                if(sUnit.equalsIgnoreCase("F")){
                                    temp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(temp)));
                                }

                                int iTemp = (int) Math.round(Double.parseDouble(temp));
                                al3.add(iTemp);
                            }

                            // The same for the fourth day ahead, collected in al4.
                            for(int i=0;i<alDay4.size();i++){

                                String sDate = Common.Epoch2DateString(Long.valueOf(alDay4.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("day4",sDate);
                                SharedPreferences sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                                String sUnit = sharedPreferences.getString("UnitTemp", "");

                                String temp = alDay4.get(i).getTemp();

                                if(sUnit.equalsIgnoreCase("F")){
                                    temp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(temp)));
                                }

                                int iTemp = (int) Math.round(Double.parseDouble(temp));
                                al4.add(iTemp);
                            }

                            // The same for the fifth day ahead, collected in al5.
                            for(int i=0;i<alDay5.size();i++){

                                String sDate = Common.Epoch2DateString(Long.valueOf(alDay5.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("day5",sDate);

                                SharedPreferences sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                                String sUnit = sharedPreferences.getString("UnitTemp", "");

                                String temp = alDay5.get(i).getTemp();

                                if(sUnit.equalsIgnoreCase("F")){
                                    temp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(temp)));
                                }

                                int iTemp = (int) Math.round(Double.parseDouble(temp));
                                al5.add(iTemp);
                            }

                            // The same for the sixth day ahead, collected in al6.
                            for(int i=0;i<alDay6.size();i++){

                                String sDate = Common.Epoch2DateString(Long.valueOf(alDay6.get(i).getDate()),"EEE, MMM d, h:mm a", lTimeZone);

                                Log.e("day6",sDate);

                                SharedPreferences sharedPreferences = getSharedPreferences("Info", MODE_PRIVATE);
                                String sUnit = sharedPreferences.getString("UnitTemp", "");

                                String temp = alDay6.get(i).getTemp();

                                if(sUnit.equalsIgnoreCase("F")){
                                    temp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(temp)));
                                }

                                int iTemp = (int) Math.round(Double.parseDouble(temp));
                                al6.add(iTemp);
                            }


                            // Collections.max and min throw on an empty list, so each pair is
                            // computed only when its day has entries. Otherwise the fields keep
                            // their earlier values, or 0 on the first load.
                            if(al1.size()>0){
                                iMax1 = Collections.max(al1);
                                iMin1 = Collections.min(al1);
                            }
                            if(al2.size()>0){
                                iMax2 = Collections.max(al2);
                                iMin2 = Collections.min(al2);
                            }
                            if(al3.size()>0){
                                iMax3 = Collections.max(al3);
                                iMin3 = Collections.min(al3);
                            }
                            if(al4.size()>0){
                                iMax4 = Collections.max(al4);
                                iMin4 = Collections.min(al4);
                            }
                            if(al5.size()>0){
                                iMax5 = Collections.max(al5);
                                iMin5 = Collections.min(al5);
                            }
                            if(al6.size()>0){
                                iMax6 = Collections.max(al6);
                                iMin6 = Collections.min(al6);
                            }

                            Log.e("MinMax",iMax1 + " "+iMin1+" "+iMax2+" "+iMin2+" "+ iMax3 +" "+iMin3+" "+ iMax4+" "+iMin4+" "+iMax5+" "+iMin5+" "+ iMax6 +" "+iMin6);



                                // New adapters replace the old ones on every successful reply. The
                                // hourly adapter gets alHour, and the daily one gets alDate, whose
                                // row positions RvWeatherDays maps to the iMax and iMin pairs and
                                // to the day lists.
                                weatherHours = new RvWeatherHours(LocationDetailActivity.this, alHour, "");
                                rvHours.setAdapter(weatherHours);

                                weatherDays = new RvWeatherDays(LocationDetailActivity.this, alDate, "");
                                rvDays.setAdapter(weatherDays);
                                // With nested scrolling off, the day list moves with its scrolling
                                // parent rather than scrolling on its own.
                                rvDays.setNestedScrollingEnabled(false);


                        }
                        else {
                            // A reply without "list", such as an error object, only shows this
                            // message. The day lists stay cleared and the adapters keep their old
                            // data.
                            Common.showToast(LocationDetailActivity.this, "Internal server error, please try again after a few moments");
                        }

                        swipeToRefresh.setRefreshing(false);

                    } catch (JSONException e) {
                        Log.e("Exception1", e.toString());
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    // Formats today plus the given number of days in the location's GMT offset
    public static String getCalculatedDate(String dateFormat, int days,long lTimeZone) {

        // Common.timeConversion turns the offset into the text after "GMT". A "+" is added only
        // for zero or positive offsets, so for a negative offset the converted text must carry its
        // own sign. TimeZone.getTimeZone falls back to GMT for an ID it does not understand.
        String sTimeZone = "GMT"+ Common.timeConversion(lTimeZone);

        if(lTimeZone>=0) {
            sTimeZone = "GMT+"+ Common.timeConversion(lTimeZone);
        }

        // The calendar starts at the current instant in the device's zone, and the days are added
        // there; only the formatter uses the location's zone. Example: days = 1 gives the label
        // one calendar day after now, in the EEE, MMM d pattern.
        Calendar cal = Calendar.getInstance();

        // The English locale keeps day and month names in the same language as the entry labels
        // compared against them in GetWeatherDetail.
        SimpleDateFormat s = new SimpleDateFormat(dateFormat, new Locale("en"));

        s.setTimeZone(TimeZone.getTimeZone(sTimeZone));
        cal.add(Calendar.DAY_OF_YEAR, days);
        return s.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Releases both ad objects and removes any status check still queued on mHandler.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
        stopRepeatingTask();
    }

    /**
     * Clears the flag set before the ad or the map screen was shown. Once GetWeather has stored
     * sunrise and sunset, it redraws the sun arc so the current-time marker matches the moment of
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        bInterstitial = false;

        if(!sSunrise.equalsIgnoreCase("") && !sSunset.equalsIgnoreCase("")){
            long time = System.currentTimeMillis() / 1000;

            sunView.setStartTime(Common.Epoch2DateString(Long.parseLong(sSunrise), "HH:mm", lTimeZoneCurrent));
            sunView.setEndTime(Common.Epoch2DateString(Long.parseLong(sSunset), "HH:mm", lTimeZoneCurrent));
            sunView.setCurrentTime(Common.Epoch2DateString(time, "HH:mm", lTimeZoneCurrent));
            sunView.setArcSolidColor(Color.parseColor("#20FFFFFF"));
            sunView.setArcColor(Color.WHITE);
            sunView.setBottomLineColor(Color.parseColor("#50FFFFFF"));
            sunView.setTimeTextColor(Color.WHITE);
            sunView.setSunColor(Color.parseColor("#e0c818"));
        }
    }

    /**
     * Parses sResponse as a current-weather reply and fills the panel, each value in the units
     * chosen in preferences: visibility, rain, snow, icon, temperature, feels-like, dew point,
     * wind, pressure, sunrise and sunset, day length and place name. The weather, main, sys and
     * wind objects are required. A missing one throws a JSONException, which is logged and leaves
     * the panel hidden.
     */
    void GetWeather() {
        try {
            JSONObject jsonObject = new JSONObject(sResponse);

            JSONArray jsonArray = jsonObject.getJSONArray("weather");
            JSONObject jsonObjectMain = jsonObject.getJSONObject("main");
            JSONObject jsonObjectSys = jsonObject.getJSONObject("sys");
            JSONObject jsonObjectWind = jsonObject.getJSONObject("wind");

            SharedPreferences prefs = getSharedPreferences("Info", MODE_PRIVATE);

            // Visibility is in metres. With the unit set to "m" the raw value is shown; otherwise
            // it is shown in kilometres to two decimals, so 350 becomes "0.35 km".
            if(jsonObject.has("visibility")){

                String sVisibilityUnit = prefs.getString("VisibilityUnit", "");
                String sVisibility = "";
                if(sVisibilityUnit.equalsIgnoreCase("m")){
                    sVisibility = jsonObject.getString("visibility");
                    tvVisibility.setText(sVisibility+" m");
                }
                else {
                    double dVisibility = Double.valueOf(jsonObject.getString("visibility"));
                    tvVisibility.setText(String.format("%.2f",(dVisibility/1000)) +" km");
                }

                int iVisibility = Integer.valueOf(jsonObject.getString("visibility"));
                // Only visibility of 1000 m or less gets a fog label: up to 20 is dense fog, up to
                // 100 thick fog, up to 200 fog, up to 400 moderate fog and up to 1000 very poor.
                // Example: 350 falls in the moderate band. Above 1000 the label is hidden.
                if(iVisibility<=1000){

                    if(iVisibility<=20){
                        tvVisibilityCondition.setText(getString(R.string.denseFog));
                    }
                    else if(iVisibility>20 && iVisibility<=100){
                        tvVisibilityCondition.setText(getString(R.string.thickFog));
                    }
                    else if(iVisibility>100 && iVisibility<=200){
                        tvVisibilityCondition.setText(getString(R.string.fog));
                    }
                    else if(iVisibility>200 && iVisibility<=400){
                        tvVisibilityCondition.setText(getString(R.string.moderateFog));
                    }
                    else if(iVisibility>400 && iVisibility<=1000){
                        tvVisibilityCondition.setText(getString(R.string.veryPoor));
                    }

                    tvVisibilityCondition.setVisibility(View.VISIBLE);
                }
                else {
                    tvVisibilityCondition.setVisibility(View.GONE);
                }
            }
            else {
                tvVisibility.setText("N/A");
                tvVisibilityCondition.setVisibility(View.GONE);
            }

            // Rain amounts arrive in millimetres. They are shown as is for "mm" and converted for
            // ft, in and cm, using the "UnitSnowfall" preference. The 1h and 3h lines each show
            // only when their key exists, and a unit outside the four leaves that line visible
            // with its previous text.
            if(jsonObject.has("rain")){
                Log.e("Rain", jsonObject.getJSONObject("rain").toString());
                JSONObject jsonObjectRain = jsonObject.getJSONObject("rain");
                String sSnowfallUnit = prefs.getString("UnitSnowfall", "");
                llRain.setVisibility(View.VISIBLE);

                if(jsonObjectRain.has("1h")){
                    tv1HourRain.setVisibility(View.VISIBLE);
                    if(sSnowfallUnit.equalsIgnoreCase("mm")){
                        tv1HourRain.setText(getString(R.string.rainfall1h)+ ": "+String.format("%.2f",Float.valueOf(jsonObjectRain.getString("1h")))+" "+getString(R.string.mm));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("ft")){
                        tv1HourRain.setText(getString(R.string.rainfall1h)+ ": "+String.format("%.2f",Common.convertMMtoFeet(Double.valueOf(jsonObjectRain.getString("1h"))))+" "+getString(R.string.ft));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("in")){
                        tv1HourRain.setText(getString(R.string.rainfall1h)+ ": "+String.format("%.2f",Common.convertMMtoInches(Double.valueOf(jsonObjectRain.getString("1h"))))+" "+getString(R.string.in));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("cm")){
                        tv1HourRain.setText(getString(R.string.rainfall1h)+ ": "+String.format("%.2f",Common.convertMMtoCM(Double.valueOf(jsonObjectRain.getString("1h"))))+" "+getString(R.string.cm));
                    }
                }
                else {
                    tv1HourRain.setVisibility(View.GONE);
                }

                if(jsonObjectRain.has("3h")){
                    tv3HourRain.setVisibility(View.VISIBLE);
                    if(sSnowfallUnit.equalsIgnoreCase("mm")){
                        tv3HourRain.setText(getString(R.string.rainfall3h)+ ": "+String.format("%.2f",Float.valueOf(jsonObjectRain.getString("3h")))+" "+getString(R.string.mm));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("ft")){
                        tv3HourRain.setText(getString(R.string.rainfall3h)+ ": "+String.format("%.2f",Common.convertMMtoFeet(Double.valueOf(jsonObjectRain.getString("3h"))))+" "+getString(R.string.ft));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("in")){
                        tv3HourRain.setText(getString(R.string.rainfall3h)+ ": "+String.format("%.2f",Common.convertMMtoInches(Double.valueOf(jsonObjectRain.getString("3h"))))+" "+getString(R.string.in));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("cm")){
                        tv3HourRain.setText(getString(R.string.rainfall3h)+ ": "+String.format("%.2f",Common.convertMMtoCM(Double.valueOf(jsonObjectRain.getString("3h"))))+" "+getString(R.string.cm));
                    }
                }
                else {
                    tv3HourRain.setVisibility(View.GONE);
                }
            }
            else {
                llRain.setVisibility(View.GONE);
            }

            // The same scheme as rain, applied to the snow object, with the snowfall captions.
            if(jsonObject.has("snow")){
                JSONObject jsonObjectSnow = jsonObject.getJSONObject("snow");
                llSnow.setVisibility(View.VISIBLE);
                String sSnowfallUnit = prefs.getString("UnitSnowfall", "");

                if(jsonObjectSnow.has("1h")){
                    tv1HourSnow.setVisibility(View.VISIBLE);
                    if(sSnowfallUnit.equalsIgnoreCase("mm")){
                        tv1HourSnow.setText(getString(R.string.snowfall1hmm)+ ": "+String.format("%.2f",Float.valueOf(jsonObjectSnow.getString("1h")))+" "+getString(R.string.mm));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("ft")){
                        tv1HourSnow.setText(getString(R.string.snowfall1hft)+ ": "+String.format("%.2f",Common.convertMMtoFeet(Double.valueOf(jsonObjectSnow.getString("1h"))))+" "+getString(R.string.ft));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("in")){
                        tv1HourSnow.setText(getString(R.string.snowfall1hft)+ ": "+String.format("%.2f",Common.convertMMtoInches(Double.valueOf(jsonObjectSnow.getString("1h"))))+" "+getString(R.string.in));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("cm")){
                        tv1HourSnow.setText(getString(R.string.snowfall1hft)+ ": "+String.format("%.2f",Common.convertMMtoCM(Double.valueOf(jsonObjectSnow.getString("1h"))))+" "+getString(R.string.cm));
                    }
                }
                else {
                    tv1HourSnow.setVisibility(View.GONE);
                }

                if(jsonObjectSnow.has("3h")){
                    tv3HourSnow.setVisibility(View.VISIBLE);
                    if(sSnowfallUnit.equalsIgnoreCase("mm")){
                        tv3HourSnow.setText(getString(R.string.snowfall3hmm)+ ": "+String.format("%.2f",Float.valueOf(jsonObjectSnow.getString("3h")))+" "+getString(R.string.mm));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("ft")){
                        tv3HourSnow.setText(getString(R.string.snowfall3hft)+ ": "+String.format("%.2f",Common.convertMMtoFeet(Double.valueOf(jsonObjectSnow.getString("3h"))))+" "+getString(R.string.ft));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("in")){
                        tv3HourSnow.setText(getString(R.string.snowfall3hft)+ ": "+String.format("%.2f",Common.convertMMtoInches(Double.valueOf(jsonObjectSnow.getString("3h"))))+" "+getString(R.string.in));
                    }
                    else if(sSnowfallUnit.equalsIgnoreCase("cm")){
                        tv3HourSnow.setText(getString(R.string.snowfall3hft)+ ": "+String.format("%.2f",Common.convertMMtoCM(Double.valueOf(jsonObjectSnow.getString("3h"))))+" "+getString(R.string.cm));
                    }
                }
                else {
                    tv3HourSnow.setVisibility(View.GONE);
                }
            }
            else {
                llSnow.setVisibility(View.GONE);
            }

            String icon = "";
            String iconDescription = "";

            // Only the first weather element sets the description and the icon. An empty array
            // leaves both as they were.
            if (jsonArray.length() > 0) {
                iconDescription = jsonArray.getJSONObject(0).getString("description");
                icon = jsonArray.getJSONObject(0).getString("icon");

                tvWeatherDescription.setText(Common.ConvertString(iconDescription));
                Common.getIcon(icon, ivWeatherIcon);
            }

            String sTemp = jsonObjectMain.getString("temp");
            String sPressure = jsonObjectMain.getString("pressure");
            String sHumidity = jsonObjectMain.getString("humidity");
            String sWindSpeed = jsonObjectWind.getString("speed");

            String sPressureUnit = prefs.getString("PressureUnit", "");
            String sGroundLevelPressure = "";

            // Ground-level pressure is optional. It uses the same unit table as the sea-level
            // pressure below, and an unknown unit leaves the line visible with its previous text.
            if(jsonObjectMain.has("grnd_level")){
                llGroundLevel.setVisibility(View.VISIBLE);
                sGroundLevelPressure = jsonObjectMain.getString("grnd_level");

                if(sPressureUnit.equalsIgnoreCase("hpa")){
                    tvGroundLevel.setText(getString(R.string.groundLevel)+" "+String.format("%.1f",Common.converthPatoMBar(Double.valueOf(sGroundLevelPressure)))+" hPa");
                }
                else if(sPressureUnit.equalsIgnoreCase("mbar")){
                    tvGroundLevel.setText(getString(R.string.groundLevel)+" "+String.format("%.1f",Common.converthPatoMBar(Double.valueOf(sGroundLevelPressure)))+" mBar");
                }
                else if(sPressureUnit.equalsIgnoreCase("inhg")){
                    tvGroundLevel.setText(getString(R.string.groundLevel)+" "+String.format("%.2f",Common.converthPatoInHg(Double.valueOf(sGroundLevelPressure)))+" inHg");
                }
                else if(sPressureUnit.equalsIgnoreCase("psi")){
                    tvGroundLevel.setText(getString(R.string.groundLevel)+" "+String.format("%.2f",Common.converthPatoPsi(Double.valueOf(sGroundLevelPressure)))+" psi");
                }
                else if(sPressureUnit.equalsIgnoreCase("bar")){
                    tvGroundLevel.setText(getString(R.string.groundLevel)+" "+String.format("%.3f",Common.converthPatoBar(Double.valueOf(sGroundLevelPressure)))+" bar");
                }
                else if(sPressureUnit.equalsIgnoreCase("cmhg")){
                    tvGroundLevel.setText(getString(R.string.groundLevel)+" "+String.format("%.2f",Common.converthPatoCMHG(Double.valueOf(sGroundLevelPressure)))+" cmHg");
                }
                else if(sPressureUnit.equalsIgnoreCase("mmhg")){
                    tvGroundLevel.setText(getString(R.string.groundLevel)+" "+String.format("%.1f",Common.converthPatoMMHG(Double.valueOf(sGroundLevelPressure)))+" mmHg");
                }

            }
            else {
                llGroundLevel.setVisibility(View.GONE);
            }

            // The animation gets the km/h value truncated to an int, with a floor of 1, so calm
            // air still animates: a value that truncates to 0 is drawn as 1.
            int iWind = (int) Common.convertMStoKmH(Float.parseFloat(sWindSpeed));
            if (iWind < 1)
                windView.setWindSpeed(1);
            else
                windView.setWindSpeed(iWind);

            // The wind direction comes from the degrees in the reply; without "deg" a dash is
            // shown.
            if(jsonObjectWind.has("deg")){
                String sDegree = jsonObjectWind.getString("deg");
                tvWindDirection.setText(Common.convertWindDirection(Double.valueOf(sDegree)));
            }
            else {
                tvWindDirection.setText("-");
            }
            windView.start();

            String sTemperature = sTemp;
            // Only "F" switches to Fahrenheit; any other setting, or none, shows the Celsius value
            // as received. Rounding is half up, so 21.5 shows as 22.
            String sUnit = prefs.getString("UnitTemp", "");

            if(sUnit.equalsIgnoreCase("F")){
                sTemperature = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(sTemp)));
                sUnit = "F";
            }
            else {
                sUnit = "C";
            }

            int iTemp = (int) Math.round(Double.parseDouble(sTemperature));
            tvTemperature.setText(String.valueOf(iTemp));
            tvDegree.setText("°"+sUnit);

            // heatIndex is given Fahrenheit in both branches. In Celsius mode the reading is converted
            // up here and the result converted back down when "feels like" is shown.
            String heat_index = "";
            if (sUnit.equalsIgnoreCase("F")) {
                heat_index = String.valueOf(Common.heatIndex(Double.valueOf(sTemperature), Double.valueOf(sHumidity)));
            } else {
                heat_index = String.valueOf(Common.heatIndex(Double.valueOf(String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(sTemp)))), Double.valueOf(sHumidity)));
            }

            // findDewPoint gets the reading in the display unit plus a flag that is true for
            // Celsius, and the result is shown with the display unit.
            String dp = "";
            if (sUnit.equalsIgnoreCase("F")) {
                dp = String.valueOf(Common.findDewPoint(Double.valueOf(sTemperature), Double.valueOf(sHumidity), false));
            } else {
                dp = String.valueOf(Common.findDewPoint(Double.valueOf(sTemp), Double.valueOf(sHumidity), true));
            }

            int iDewPoint = (int) Math.round(Double.parseDouble(dp));
            tvDewPoint.setText(iDewPoint + "°" + sUnit);

            // The comfort bands are checked in Celsius, so a Fahrenheit dew point is converted
            // back first and truncated. For example, 63 °F becomes 17 and reads as getting sticky.
            int iDewPointCelsius = iDewPoint;
            if(sUnit.equalsIgnoreCase("F")){
                iDewPointCelsius = (int) Common.convertFahrenheitToCelcius(iDewPoint);
            }

            if(iDewPointCelsius<10){
                tvDewPointCondition.setText(getString(R.string.aDry));
            }
            else if(iDewPointCelsius>=10 && iDewPointCelsius<=16){
                tvDewPointCondition.setText(getString(R.string.dryComfortable));
            }
            else if(iDewPointCelsius>16 && iDewPointCelsius<=18){
                tvDewPointCondition.setText(getString(R.string.gettingSticky));
            }
            else if(iDewPointCelsius>18 && iDewPointCelsius<=21){
                tvDewPointCondition.setText(getString(R.string.uncomfortable));
            }
            else if(iDewPointCelsius>21){
                tvDewPointCondition.setText(getString(R.string.veryUncomfortable));
            }

            if (sUnit.equalsIgnoreCase("F")) {
                int iFeelsLike = (int) Math.round(Double.parseDouble(heat_index));
                tvFeelsLike.setText(getString(R.string.feelsLike)+" " + iFeelsLike + "°" + sUnit);
            } else {
                int iFeelsLike = (int) Math.round(Common.convertFahrenheitToCelcius(Double.valueOf(heat_index)));
                tvFeelsLike.setText(getString(R.string.feelsLike)+" " + iFeelsLike + "°" + sUnit);
            }

            tvHumidity.setText(sHumidity + "%");

            double dWindSpeed = Double.valueOf(sWindSpeed);

            // The wind-condition label is chosen from the raw metres-per-second value, before any
            // unit conversion.
            String sWindCondition = Common.getWindCondition(this, dWindSpeed);
            ((TextView) findViewById(R.id.tvWindCondition)).setText(sWindCondition);

            String sUnitWind = "m/s";
            String sWindUnit = prefs.getString("UnitWind", "");

            // "kh" shows km/h and "mh" miles per hour (metres per second times 2.2369363), both to
            // two decimals. Any other setting shows the raw metres-per-second text.
            if(sWindUnit.equalsIgnoreCase("kh")){
                sWindSpeed = String.format("%.2f",Common.convertMStoKmH(Float.parseFloat(sWindSpeed)));
                sUnitWind = "km/h";
            }
            else if(sWindUnit.equalsIgnoreCase("mh")){
                dWindSpeed = Double.valueOf(sWindSpeed);
                sWindSpeed = String.format("%.2f",dWindSpeed * 2.2369363);
                sUnitWind = "mph";
            }

            tvWind.setText(sWindSpeed + " "+sUnitWind);


            // A "TimeZone" extra takes precedence. Otherwise the reply's top-level timezone, in
            // seconds from UTC, is used. It must be set before the sunrise and sunset formatting
            // below.
            if (!getIntent().hasExtra("TimeZone")) {
                lTimeZoneCurrent = Long.valueOf(jsonObject.getString("timezone"));
            }

            Log.e("lTimeZoneCurrent", String.valueOf(lTimeZoneCurrent));

            // Pressure in the reply is in hPa and is shown in the preferred unit. An unknown or
            // empty unit setting leaves the text as the layout had it.
            if(sPressureUnit.equalsIgnoreCase("hpa")){
                tvPressure.setText(String.format("%.1f",Common.converthPatoMBar(Double.valueOf(sPressure)))+" hPa");
            }
            else if(sPressureUnit.equalsIgnoreCase("mbar")){
                tvPressure.setText(String.format("%.1f",Common.converthPatoMBar(Double.valueOf(sPressure)))+" mBar");
            }
            else if(sPressureUnit.equalsIgnoreCase("inhg")){
                tvPressure.setText(String.format("%.2f",Common.converthPatoInHg(Double.valueOf(sPressure)))+" inHg");
            }
            else if(sPressureUnit.equalsIgnoreCase("psi")){
                tvPressure.setText(String.format("%.2f",Common.converthPatoPsi(Double.valueOf(sPressure)))+" psi");
            }
            else if(sPressureUnit.equalsIgnoreCase("bar")){
                tvPressure.setText(String.format("%.3f",Common.converthPatoBar(Double.valueOf(sPressure)))+" bar");
            }
            else if(sPressureUnit.equalsIgnoreCase("cmhg")){
                tvPressure.setText(String.format("%.2f",Common.converthPatoCMHG(Double.valueOf(sPressure)))+" cmHg");
            }
            else if(sPressureUnit.equalsIgnoreCase("mmhg")){
                tvPressure.setText(String.format("%.1f",Common.converthPatoMMHG(Double.valueOf(sPressure)))+" mmHg");
            }

            // "12" selects a 12-hour clock with AM/PM for sunrise, sunset and the updated stamp;
            // anything else gives 24-hour times.
            String sTimePattern = "HH:mm";
            String sTimeFormat = prefs.getString("TimeFormat", "");

            if(sTimeFormat.equalsIgnoreCase("12")){
                sTimePattern = "hh:mm a";
            }

            // Stored in fields so onResume can redraw the sun arc later.
            sSunrise = jsonObjectSys.getString("sunrise");
            sSunset = jsonObjectSys.getString("sunset");

            tvSunrise.setText(Common.Epoch2DateString(Long.parseLong(sSunrise),sTimePattern,lTimeZoneCurrent));
            tvSunset.setText(Common.Epoch2DateString(Long.parseLong(sSunset),sTimePattern,lTimeZoneCurrent));


            // The sun arc always uses 24-hour times in the location's zone, whatever the display
            // setting.
            long time = System.currentTimeMillis() / 1000;

            sunView.setStartTime(Common.Epoch2DateString(Long.parseLong(sSunrise), "HH:mm", lTimeZoneCurrent));
            sunView.setEndTime(Common.Epoch2DateString(Long.parseLong(sSunset), "HH:mm", lTimeZoneCurrent));
            sunView.setCurrentTime(Common.Epoch2DateString(time, "HH:mm", lTimeZoneCurrent));
            sunView.setArcSolidColor(Color.parseColor("#20FFFFFF"));
            sunView.setArcColor(Color.WHITE);
            sunView.setBottomLineColor(Color.parseColor("#50FFFFFF"));
            sunView.setTimeTextColor(Color.WHITE);
            sunView.setSunColor(Color.parseColor("#e0c818"));

            // Both times are formatted in the location's zone and parsed back in the device's
            // zone, so the difference is the wall-clock gap at the location. Example: sunrise at
            // 06:12:00 and sunset at 18:45:30 differ by 45,210,000 ms, shown as 12 hrs 33 mins;
            // seconds are dropped.
            SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");

            try {

                String sEndDate = Common.Epoch2DateString(Long.parseLong(sSunset), "dd/M/yyyy HH:mm:ss",lTimeZoneCurrent);

                String sStartDate = Common.Epoch2DateString(Long.parseLong(sSunrise), "dd/M/yyyy HH:mm:ss",lTimeZoneCurrent);

                Date date1 = format.parse(sStartDate);
                Date date2 = format.parse(sEndDate);

                long difference = date2.getTime() - date1.getTime();

                Log.e("Difference",sEndDate+" "+sStartDate+" "+difference);

                long days = difference / (24 * 60 * 60 * 1000);
                difference = difference % (24 * 60 * 60 * 1000);
                long hours = difference / (60 * 60 * 1000);
                difference = difference % (60 * 60 * 1000);
                long minutes = difference / (60 * 1000);
                difference = difference % (60 * 1000);
                long seconds = difference / 1000;


                Log.e("Difference",""+"hours: "+hours+" mins: "+minutes);
                tvDurationDay.setText(hours+" "+getString(R.string.hrs)+" "+minutes+" "+getString(R.string.mins));
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            jsonObject.getString("dt");
            String name = jsonObject.getString("name");

            // Cloud cover is shown only when present; otherwise the previous text stays.
            if(jsonObject.has("clouds")){
                JSONObject jsonObjectClouds = jsonObject.getJSONObject("clouds");
                String sClouds = jsonObjectClouds.getString("all");
                tvClouds.setText(sClouds+"%");
            }

            // A Locale with only a country turns the reply's country code into a country name in
            // the device language, used in the fallback labels.
            String sCountry = jsonObjectSys.getString("country");
            Locale loc = new Locale("", sCountry);
            String sCountryName = loc.getDisplayCountry();

            tvCity.setSelected(true);

            // With coordinates, the label comes from a reverse geocode of the first match. Any
            // exception there, including an empty or null result, falls back to the reply's name
            // and country.
            if(!lat.equalsIgnoreCase("") && !lon.equalsIgnoreCase("")){
                Geocoder geocoder;
                List<Address> addresses = null;
                geocoder = new Geocoder(this, Locale.getDefault());

                try {
                    addresses = geocoder.getFromLocation(Double.parseDouble(lat),
                            Double.parseDouble(lon), 1);

                    String locality = addresses.get(0).getLocality()+" "+addresses.get(0).getSubLocality();
                    String cityName = addresses.get(0).getFeatureName()+" "+addresses.get(0).getAdminArea()+" "+addresses.get(0).getSubAdminArea();
                    String stateName = addresses.get(0).getSubLocality();
                    String countryName = addresses.get(0).getCountryName();

                    String sLocation = "";
                    String sLocality = "";
                    String sState = "";
                    String sAddressCountry = "";

                    // bLocation becomes true when the geocoder found no locality. In that case the
                    // reply's city name replaces the label set just before.
                    boolean bLocation = false;

                    if(addresses.get(0).getSubLocality()!=null){
                        sLocation = addresses.get(0).getSubLocality()+", ";
                    }

                    if (addresses.get(0).getLocality() != null) {
                        sLocality = addresses.get(0).getLocality()+", ";
                        bLocation = false;
                    }
                    else {
                        bLocation = true;
                    }

                    if (addresses.get(0).getAdminArea() != null) {
                        sState = addresses.get(0).getAdminArea()+", ";
                    }

                    if (addresses.get(0).getCountryName() != null) {
                        sAddressCountry = addresses.get(0).getCountryName();
                    }

                    // A "Location" launch builds the label from sub-locality, locality, admin area
                    // and country, each present part followed by a comma except the last.
                    // Otherwise the caller's "CityName" extra leads the label.
                    if(getIntent().hasExtra("Location")){
                        tvCity.setText(sLocation+sLocality+sState+sAddressCountry);
                    }
                    else {
                        tvCity.setText(getIntent().getStringExtra("CityName") +", "+ sState + sAddressCountry);
                    }

                    if(bLocation){
                        tvCity.setText(name +", "+ sState + sCountryName);
                    }

                    Log.e("Address", "locality "+locality+" cityName "+cityName+" stateName "+stateName+" country "+countryName);
                } catch (Exception e) {
                    tvCity.setText(name +", "+ sCountryName);
                    Log.e("Exception", e.toString());
                    e.printStackTrace();
                }
            }
            else {
                Log.e("AddressElse", "Else");
                tvCity.setText(name + ", " + sCountryName);
            }

            // The updated stamp is the device's current time, in the device's own zone and locale,
            // not the location's.
            String sUpdatedPattern = "EEE, MMM d, HH:mm";
            if(sTimeFormat.equalsIgnoreCase("12")){
                sUpdatedPattern = "EEE, MMM d, hh:mm a";
            }

            Date date = new Date(time*1000);
            SimpleDateFormat jdf = new SimpleDateFormat(sUpdatedPattern, Locale.getDefault());
            String sUpdated = jdf.format(date);
            tvUpdated.setText(getString(R.string.updated)+ ": " + sUpdated);

            // The panels become visible only after every step above has succeeded.
            llSun.setVisibility(View.VISIBLE);
            llClouds.setVisibility(View.VISIBLE);
            llCurrent.setVisibility(View.VISIBLE);

            swipeToRefresh.setRefreshing(false);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Exception2", e.toString());
        }
    }

    /**
     * Binds forecast entries to the horizontal hourly strip: local time in each entry's own
     * offset, a localized condition word, icon, clouds, temperature, humidity and wind in the
     * chosen units. As an inner class, it reads preferences and strings through the activity.
     */
    public class RvWeatherHours extends RecyclerView.Adapter<RvWeatherHours.ViewHolder> {

        Context context;
        private ArrayList<information> alData;
        private LayoutInflater mInflater;
        String check;

        public RvWeatherHours(Context context, ArrayList<information> alData, String check) {
            this.context = context;
            this.alData = alData;
            this.mInflater = LayoutInflater.from(context);
            this.check = check;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.rv_hourly_model, parent, false);
            return new ViewHolder(view, context, alData, check);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {


            // Settings are read on every bind, so a changed unit appears on the next bind without
            // rebuilding the data.
            SharedPreferences prefs = getSharedPreferences("Info", MODE_PRIVATE);

            String sTimePattern = "HH:mm";
            String sTimeFormat = prefs.getString("TimeFormat", "");

            if(sTimeFormat.equalsIgnoreCase("12")){
                sTimePattern = "hh:mm a";
            }

            // The time uses the offset stored in the entry, so rows show the location's local time
            // in the chosen clock format.
            holder.tvTime.setText(Common.Epoch2DateString(Long.valueOf(alData.get(position).getDate()),sTimePattern,Long.valueOf(alData.get(position).getTimeZone())));

            // The reply's main condition is mapped to a localized word; a value outside this list
            // leaves the text unchanged.
            if(alData.get(position).getShortDescription().equalsIgnoreCase("Thunderstorm")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.thunderstorm));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Drizzle")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.drizzle));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Rain")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.rain));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Snow")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.snow));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Mist")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.mist));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Smoke")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.smoke));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Haze")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.haze));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Dust")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.dust));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Fog")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.fog));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Sand")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.sand));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Ash")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.ash));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Squall")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.squall));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Tornado")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.tornado));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Clear")){
                holder.tvWeather.setText(LocationDetailActivity.this.getString(R.string.clear));
            }
            else if(alData.get(position).getShortDescription().equalsIgnoreCase("Clouds")){
                holder.tvWeather.setText(context.getString(R.string.clouds));
            }


            Common.getIcon(alData.get(position).getWeatherIcon(), holder.ivWeatherIcon);
            holder.tvClouds.setText(alData.get(position).getClouds()+"%");

            String sTemperature = alData.get(position).getTemp();
            String sUnit = prefs.getString("UnitTemp", "");

            if(sUnit.equalsIgnoreCase("F")){
                sTemperature = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(sTemperature)));
                sUnit = "F";
            }
            else {
                sUnit = "C";
            }

            // The same temperature rule as the current panel: only "F" converts, and the value is
            // rounded half up.
            int iTemp = (int) Math.round(Double.parseDouble(sTemperature));

            holder.tvTemp.setText(iTemp+"°"+sUnit);
            holder.tvHumidity.setText(alData.get(position).getHumidity()+"%");

            String sSpeedUnit = "m/s";
            String sWindSpeed = alData.get(position).getWind();

            String sUnitWind = prefs.getString("UnitWind", "");

            // The same wind units as the current panel, but to one decimal.
            if(sUnitWind.equalsIgnoreCase("kh")){
                sWindSpeed = String.format("%.1f",Common.convertMStoKmH(Float.parseFloat(sWindSpeed)));
                sSpeedUnit = "km/h";
            }
            else if(sUnitWind.equalsIgnoreCase("mh")){
                double dWindSpeed = Double.valueOf(sWindSpeed);
                sWindSpeed = String.format("%.1f",dWindSpeed * 2.2369363);
                sSpeedUnit = "mph";
            }

            holder.tvWind.setText(sWindSpeed+" "+sSpeedUnit);

        }

        @Override
        public int getItemCount() {
            return alData.size();
        }

        /**
         * Looks up the row's views once and tints the wind icon. The row's click handler is empty.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView tvClouds, tvTemp, tvHumidity, tvWind,tvTime,tvWeather;
            ImageView ivWeatherIcon,ivCloudIcon,ivWind;
            Context context;
            String check;
            private ArrayList<information> alData;

            public ViewHolder(View itemView, Context context, ArrayList<information> alData, String check) {
                super(itemView);

                this.context = context;
                this.check = check;
                this.alData = alData;
                tvClouds = itemView.findViewById(R.id.tvClouds);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvWeather = itemView.findViewById(R.id.tvWeatherCondition);
                ivWeatherIcon = itemView.findViewById(R.id.ivWeatherIcon);
                tvTemp = itemView.findViewById(R.id.tvTemp);
                ivCloudIcon = itemView.findViewById(R.id.ivCloudIcon);
                ivWind = itemView.findViewById(R.id.ivWind);
                tvHumidity = itemView.findViewById(R.id.tvHumidity);
                tvWind = itemView.findViewById(R.id.tvWind);
                ivWind.setColorFilter(Color.parseColor("#BDBDBD"));

                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
            }
        }
    }

    /**
     * Binds the upcoming-days list: one row per alDate entry with day name, date, icon, clouds and
     * humidity, plus the rounded max and min taken from the activity fields by row position.
     * Tapping a row opens a bottom sheet with that day's entries.
     */
    public class RvWeatherDays extends RecyclerView.Adapter<RvWeatherDays.ViewHolder> {

        Context context;
        private ArrayList<information> alData;
        private LayoutInflater mInflater;
        String check;

        public RvWeatherDays(Context context, ArrayList<information> alData, String check) {
            this.context = context;
            this.alData = alData;
            this.mInflater = LayoutInflater.from(context);
            this.check = check;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.upcoming_days_model, parent, false);
            return new ViewHolder(view, context, alData, check);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Day name and month/day come from the entry's own offset, so they match the local
            // date the entry was routed by.
            holder.tvDay.setText(Common.Epoch2DateString(Long.valueOf(alData.get(position).getDate()),"EEE",Long.valueOf(alData.get(position).getTimeZone())));
            holder.tvDate.setText(Common.Epoch2DateString(Long.valueOf(alData.get(position).getDate()),"MM/d",Long.valueOf(alData.get(position).getTimeZone())));

            Common.getIcon(alData.get(position).getWeatherIcon(), holder.ivWeatherIcon);

            holder.tvClouds.setText(alData.get(position).getClouds()+"%");
            holder.tvHumidity.setText(alData.get(position).getHumidity()+"%");

            SharedPreferences prefs = getSharedPreferences("Info", MODE_PRIVATE);
            String sUnit = prefs.getString("UnitTemp", "");

            if(sUnit.equalsIgnoreCase("F")){
                sUnit = "F";
            }
            else {
                sUnit = "C";
            }

            // Row n shows the pair computed from day list n+1, which matches when alDate's rows
            // begin at tomorrow and follow in order. This method sets no temperature text for rows
            // past 5.
            if(position == 0){
                holder.tvTempUp.setText(iMax1+"°"+sUnit);
                holder.tvTempDown.setText(iMin1+"°"+sUnit);
            }
            else if(position == 1){
                holder.tvTempUp.setText(iMax2+"°"+sUnit);
                holder.tvTempDown.setText(iMin2+"°"+sUnit);
            }
            else if(position == 2){
                holder.tvTempUp.setText(iMax3+"°"+sUnit);
                holder.tvTempDown.setText(iMin3+"°"+sUnit);
            }

            else if(position == 3){
                holder.tvTempUp.setText(iMax4+"°"+sUnit);
                holder.tvTempDown.setText(iMin4+"°"+sUnit);
            }

            else if(position == 4){
                holder.tvTempUp.setText(iMax5+"°"+sUnit);
                holder.tvTempDown.setText(iMin5+"°"+sUnit);
            }

            else if(position == 5){
                holder.tvTempUp.setText(iMax6+"°"+sUnit);
                holder.tvTempDown.setText(iMin6+"°"+sUnit);
            }


        }

        @Override
        public int getItemCount() {
            return alData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView tvClouds, tvDate,
                    tvHumidity, tvDay,tvTempUp,tvTempDown;
            ImageView ivWeatherIcon,ivIconUp,ivIconDown;
            LinearLayout llArrow;
            ImageView ivArrow,ivClouds;
            Context context;
            String check;
            private ArrayList<information> alData;

            public ViewHolder(View itemView, Context context, ArrayList<information> alData, String check) {
                super(itemView);

                this.context = context;
                this.check = check;
                this.alData = alData;
                tvClouds = itemView.findViewById(R.id.tvClouds);
                tvHumidity = itemView.findViewById(R.id.tvHumidity);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvDay = itemView.findViewById(R.id.tvDay);
                tvTempUp = itemView.findViewById(R.id.tvTempUp);
                tvTempDown = itemView.findViewById(R.id.tvTempDown);
                ivWeatherIcon = itemView.findViewById(R.id.ivWeatherIcon);
                ivIconUp = itemView.findViewById(R.id.ivIconUp);
                ivIconDown = itemView.findViewById(R.id.ivIconDown);
                llArrow = itemView.findViewById(R.id.llArrow);
                ivArrow = itemView.findViewById(R.id.ivArrow);
                ivClouds = itemView.findViewById(R.id.ivClouds);

                ivArrow.setColorFilter(Color.parseColor("#F5F5F5"));
                ivIconDown.setColorFilter(Color.parseColor("#bdbdbd"));
                ivIconUp.setColorFilter(Color.parseColor("#bdbdbd"));

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                // getAdapterPosition can return NO_POSITION during a layout change. That case, and
                // any row past 5, opens the sheet with an empty list.
                int pos = getAdapterPosition();
                ArrayList<information> alHourly = new ArrayList<>();

                if(pos == 0){
                    alHourly = alDay1;
                }
                else if(pos == 1){
                    alHourly = alDay2;
                }
                else if(pos == 2){
                    alHourly = alDay3;
                }
                else if(pos == 3){
                    alHourly = alDay4;
                }
                else if(pos == 4){
                    alHourly = alDay5;
                }
                else if(pos == 5){
                    alHourly = alDay6;
                }

                // The sheet receives the activity's day list for the tapped row; closing it by
                // touching outside is allowed, and the dismiss listener does nothing.
                BottomSheetDialog bottomSheetDialog = BottomSheetDialog.getInstance(context, alHourly);
                bottomSheetDialog.setCanceledOnTouchOutside(true);
                bottomSheetDialog.setOnDismissListener(dialog -> {

                });
                bottomSheetDialog.show();
            }
        }
    }

    // Polls until the current-weather response is available, then renders it
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            // An empty reply re-posts this check after mInterval milliseconds and keeps the
            // indicator spinning. A non-empty one renders once and posts nothing more. Example:
            // with a cached reply the first call renders at once; with none, checks repeat every
            // 50 ms while it stays empty.
            if(sResponse.equalsIgnoreCase("")){
                swipeToRefresh.setRefreshing(true);
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
            else {
                GetWeather();
            }
        }
    };

    /**
     * Runs the first check directly on the calling thread instead of posting it.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Removes any check still queued; onDestroy calls it.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Up calls super.onBackPressed, so it skips the double-press rule for widget launches. The
     * home item finishes this screen and opens MainActivity with CLEAR_TOP, which removes screens
     * above an existing MainActivity instead of stacking a new one, and without a transition
     * animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                super.onBackPressed();
                return true;

            case R.id.mHome:
                finish();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
