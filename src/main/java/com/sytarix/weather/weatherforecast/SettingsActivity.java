/*
 * Settings screen that shows and edits the unit preferences kept in the "Info" SharedPreferences
 * file, which the list adapter reads when formatting temperatures. onCreate first forces the
 * resource locale, then inflates the layout, selects each SwitchMultiButton tab from its stored
 * value, and attaches listeners that write a new value back as soon as a tab changes. It also
 * loads a banner ad and an interstitial that is shown a fixed delay after it loads. onDestroy
 * releases both ads.
 */
package com.sytarix.weather.weatherforecast;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sytarix.weather.weatherforecast.common.SwitchMultiButton;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    Toolbar toolbar;
    SwitchMultiButton smbTemp, smbWind, smbSnow, smbVisibility, smbTime, smbPressure;
    private InterstitialAd interstitialAd;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Only Russian, French and German keep the device language. Any other language, such as
        // "es", falls back to Common.DEFAULT_LANG.
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        if (lang.equalsIgnoreCase("ru")) {
            conf.setLocale(new Locale(lang));
        } else if (lang.equalsIgnoreCase("fr")) {
            conf.setLocale(new Locale(lang));

        } else if (lang.equalsIgnoreCase("de")) {
            conf.setLocale(new Locale(lang));

        } else {
            conf.setLocale(new Locale(Common.DEFAULT_LANG));
        }
        // The configuration is updated before setContentView, so the layout and its strings
        // resolve in the chosen locale.
        res.updateConfiguration(conf, dm);


        setContentView(R.layout.activity_settings);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull throws if no action bar is set, so setSupportActionBar must run first, as
        // it does on the line above.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        smbTemp = findViewById(R.id.smbTemperature);
        smbWind = findViewById(R.id.smbWind);
        smbSnow = findViewById(R.id.smbSnow);
        smbVisibility = findViewById(R.id.smbVisibility);
        smbTime = findViewById(R.id.smbTime);
        smbPressure = findViewById(R.id.smbPressure);

        // All six listeners below capture this one editor. Each listener puts a single key and
        // calls apply, which updates the in-memory values at once and writes to disk in the
        // background.
        SharedPreferences.Editor editor = getSharedPreferences("Info", MODE_PRIVATE).edit();

        SharedPreferences prefs = getSharedPreferences("Info", MODE_PRIVATE);
        /*Windspeed*/
        if (Objects.requireNonNull(prefs.getString("UnitWind", "ms")).equalsIgnoreCase("ms")) {
            smbWind.setSelectedTab(0);
        } else if (Objects.requireNonNull(prefs.getString("UnitWind", "ms")).equalsIgnoreCase("mh")) {
            smbWind.setSelectedTab(1);
        } else if (Objects.requireNonNull(prefs.getString("UnitWind", "ms")).equalsIgnoreCase("kh")) {
            smbWind.setSelectedTab(2);
        }

        /*Temperature*/
        if (Objects.requireNonNull(prefs.getString("UnitTemp", "C")).equalsIgnoreCase("C")) {
            smbTemp.setSelectedTab(0);
        } else if (Objects.requireNonNull(prefs.getString("UnitTemp", "C")).equalsIgnoreCase("F")) {
            smbTemp.setSelectedTab(1);
        }
        /*Snowfall*/

        if (Objects.requireNonNull(prefs.getString("UnitSnowfall", "mm")).equalsIgnoreCase("mm")) {
            smbSnow.setSelectedTab(0);
        } else if (Objects.requireNonNull(prefs.getString("UnitSnowfall", "cm")).equalsIgnoreCase("cm")) {
            smbSnow.setSelectedTab(1);
        } else if (Objects.requireNonNull(prefs.getString("UnitSnowfall", "in")).equalsIgnoreCase("in")) {
            smbSnow.setSelectedTab(2);
        } else if (Objects.requireNonNull(prefs.getString("UnitSnowfall", "ft")).equalsIgnoreCase("ft")) {
            smbSnow.setSelectedTab(3);
        }

        /*Visibility*/

        if (Objects.requireNonNull(prefs.getString("VisibilityUnit", "m")).equalsIgnoreCase("m")) {
            smbVisibility.setSelectedTab(0);
        } else if (Objects.requireNonNull(prefs.getString("VisibilityUnit", "km")).equalsIgnoreCase("km")) {
            smbVisibility.setSelectedTab(1);
        }

        /*Time*/

        if (Objects.requireNonNull(prefs.getString("TimeFormat", "12")).equalsIgnoreCase("12")) {
            smbTime.setSelectedTab(0);
        } else if (Objects.requireNonNull(prefs.getString("TimeFormat", "24")).equalsIgnoreCase("24")) {
            smbTime.setSelectedTab(1);
        }


        /*Pressure*/

        if (Objects.requireNonNull(prefs.getString("PressureUnit", "hpa")).equalsIgnoreCase("hpa")) {
            smbPressure.setSelectedTab(0);
        } else if (Objects.requireNonNull(prefs.getString("PressureUnit", "mbar")).equalsIgnoreCase("mbar")) {
            smbPressure.setSelectedTab(1);
        } else if (Objects.requireNonNull(prefs.getString("PressureUnit", "inhg")).equalsIgnoreCase("inhg")) {
            smbPressure.setSelectedTab(2);
        } else if (Objects.requireNonNull(prefs.getString("PressureUnit", "psi")).equalsIgnoreCase("psi")) {
            smbPressure.setSelectedTab(3);
        } else if (Objects.requireNonNull(prefs.getString("PressureUnit", "bar")).equalsIgnoreCase("bar")) {
            smbPressure.setSelectedTab(4);
        } else if (Objects.requireNonNull(prefs.getString("PressureUnit", "cmhg")).equalsIgnoreCase("cmhg")) {
            smbPressure.setSelectedTab(5);
        } else if (Objects.requireNonNull(prefs.getString("PressureUnit", "mmhg")).equalsIgnoreCase("mmhg")) {
            smbPressure.setSelectedTab(6);
        }


        /*Listeners*/

        smbWind.setOnSwitchListener((position, tabText) -> {
            if (position == 0) {
                editor.putString("UnitWind", "ms");
            } else if (position == 1) {
                editor.putString("UnitWind", "mh");
            } else if (position == 2) {
                editor.putString("UnitWind", "kh");
            }
            // A position with no listed code puts nothing, so this apply commits no change.
            editor.apply();
        });
        smbTemp.setOnSwitchListener((position, tabText) -> {
            if (position == 0) {
                // "C" and "F" are the values the list adapter tests. Only "F" makes it convert the
                // temperature.
                editor.putString("UnitTemp", "C");
            } else if (position == 1) {
                editor.putString("UnitTemp", "F");
            }
            editor.apply();
        });
        smbSnow.setOnSwitchListener((position, tabText) -> {
            if (position == 0) {
                editor.putString("UnitSnowfall", "mm");
            } else if (position == 1) {
                editor.putString("UnitSnowfall", "cm");
            } else if (position == 2) {
                editor.putString("UnitSnowfall", "in");

            } else if (position == 3) {
                editor.putString("UnitSnowfall", "ft");
            }
            editor.apply();
        });
        smbVisibility.setOnSwitchListener((position, tabText) -> {
            if (position == 0) {
                editor.putString("VisibilityUnit", "m");
            } else if (position == 1) {
                editor.putString("VisibilityUnit", "km");
            }
            editor.apply();
        });
        smbTime.setOnSwitchListener((position, tabText) -> {
            if (position == 0) {
                editor.putString("TimeFormat", "12");
            } else if (position == 1) {
                editor.putString("TimeFormat", "24");
            }
            editor.apply();
        });
        // Positions 0 through 6 write the seven pressure codes that are read back above.
        smbPressure.setOnSwitchListener((position, tabText) -> {
            if (position == 0) {
                editor.putString("PressureUnit", "hpa");
            } else if (position == 1) {
                editor.putString("PressureUnit", "mbar");
            } else if (position == 2) {
                editor.putString("PressureUnit", "inhg");
            } else if (position == 3) {
                editor.putString("PressureUnit", "psi");
            } else if (position == 4) {
                editor.putString("PressureUnit", "bar");
            } else if (position == 5) {
                editor.putString("PressureUnit", "cmhg");
            } else if (position == 6) {
                editor.putString("PressureUnit", "mmhg");
            }
            editor.apply();
        });

        // The banner goes into banner_container and starts loading at once. onDestroy releases it.
        adView = new AdView(this, getString(R.string.facebook_banner_ads), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();

        // The ad is not shown as soon as it loads. onAdLoaded posts a task that shows it after
        // Common.TIMEOUT milliseconds.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_ads));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e("Weather", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e("Weather", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A load failure is only logged. Nothing is retried and no ad is shown.
                Log.e("Weather", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.e("Weather", "Interstitial ad is loaded and ready to be displayed!");
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Show the ad
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            // By the time the delayed task runs, the ad may no longer be loaded or
                            // may be invalidated. Both states are checked again, and an
                            // invalidated ad is skipped with no reload.
                            if (interstitialAd.isAdInvalidated()) {
                                return;
                            }
                            interstitialAd.show();
                        }

                    }
                }, Common.TIMEOUT);

            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.e("Weather", "Interstitial ad clicked!");

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.e("Weather", "Interstitial ad impression logged!");
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        // loadAd returns at once. The outcome arrives later through the listener set above.
        interstitialAd.loadAd();


    }

    /**
     * Returns Unix time in seconds for now plus the given hours. Calendar.add rolls over days and
     * months, and a negative count moves back. Example: at 1,000,000,000,000 ms, hours = 2 adds
     * 7,200,000 ms and returns 1,000,007,200.
     */
    public static long getCalculatedHours(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTimeInMillis() / 1000;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back key. Returning true marks the tap as handled.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Both ads are released before super.onDestroy. The null checks let this run even if
        // onCreate ended before an ad was built.
        if (adView != null) {
            adView.destroy();
        }

        // Destroy the interstitial ad
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();

    }
}
