/*
 * Shows an about screen with the app version, a banner ad and an interstitial ad from Facebook
 * Audience Network. onCreate first sets the resource configuration to Russian, French, German or a
 * default language, then inflates the layout so its strings come out in that language. It then
 * fills the toolbar and version label, adds the banner and loads the interstitial. Once the
 * interstitial loads, its listener posts a delayed show on the activity's handler; onDestroy
 * releases both ads and drops that pending show.
 */
package com.sytarix.weather.weatherforecast;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Locale;
import java.util.Objects;

public class AboutActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView tvVersion;
    private InterstitialAd interstitialAd;
    /**
     * Created while the activity is constructed on the main thread, so the delayed interstitial
     * show runs on the main thread.
     */
    private final Handler handler = new Handler();
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Only the language code counts: a device set to fr-CA yields fr and gets plain French,
        // while es falls through to Common.DEFAULT_LANG.
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        if(lang.equalsIgnoreCase("ru")){
            config.setLocale(new Locale("ru"));
        }else if(lang.equalsIgnoreCase("fr")){
            config.setLocale(new Locale("fr"));
        }else if(lang.equalsIgnoreCase("de")){
            config.setLocale(new Locale("de"));
        }else {
            config.setLocale(new Locale(Common.DEFAULT_LANG));
        }
        // The locale must be updated before setContentView below, or the inflated layout and the
        // getString calls would still use the device language.
        resources.updateConfiguration(config, dm);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvVersion = findViewById(R.id.tvVersion);
        // The version text is a fixed literal, so it changes only when this line is edited; it is
        // shown after the localized label and a colon.
        String version = "1.0.20.1.21";
        tvVersion.setText(getString(R.string.version)+": "+version);
        // Instantiate an AdView view
        adView = new AdView(this, getString(R.string.facebook_banner_ads), AdSize.BANNER_HEIGHT_50);

// Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);

// Add the ad view to your activity layout
        adContainer.addView(adView);

// Request an ad
        adView.loadAd();
        // The interstitial is loaded at once but shown only from onAdLoaded after a delay; if
        // loading fails, onError only logs and nothing is shown.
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

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.e("Weather", "Interstitial ad is loaded and ready to be displayed!");
                // Waits Common.TIMEOUT milliseconds, then rechecks that the ad is still loaded and
                // not invalidated, since either can change during the delay; an invalidated ad is
                // not shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Show the ad
                        if(interstitialAd!=null&&interstitialAd.isAdLoaded()){
                            if(interstitialAd.isAdInvalidated()){

                            }else {
                                interstitialAd.show();
                            }
                        }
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

        interstitialAd.loadAd();

        // setSupportActionBar above makes the action bar non-null here, and the up arrow it
        // enables arrives as android.R.id.home in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen through the back path and consumes the event; other
        // items get the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // The ad's delayed show must not run after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
