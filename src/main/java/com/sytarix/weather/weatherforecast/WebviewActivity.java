/*
 * Shows a full-screen weather map for the coordinates passed in the "lat" and "lon" extras by
 * loading a generated HTML page into a WebView. The page loads a map script, centres the map on
 * those coordinates at zoom 10 and sets the map language from MainActivity.sLangKeyword. A
 * progress dialog opens when a page starts loading and closes when it finishes. A load error
 * closes the dialog, shows a no-internet toast and finishes the activity. An interstitial ad is
 * loaded as well and shown after Common.TIMEOUT milliseconds. onDestroy releases it.
 */
package com.sytarix.weather.weatherforecast;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class WebviewActivity extends AppCompatActivity {

    WebView webView;
    /**
     * These empty defaults are replaced in onCreate by the intent extras, which can be null.
     */
    String lat = "", lon = "";
    private ProgressBox pbLoading;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);

        // getStringExtra returns null for a missing extra. The concatenation below then puts the
        // text null into the script where a number belongs.
        lat = getIntent().getStringExtra("lat");
        lon = getIntent().getStringExtra("lon");
        // The coordinates and language code are pasted into the script as raw text. lat and lon
        // must be plain numeric strings such as "48.85" for the options object to stay valid
        // script.
        String encodedHtml = Base64.encodeToString(
                ("<html>\n" +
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
                        "lat: " + lat + ",\n" +
                        "lon: " + lon + ",\n" +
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
                        "W.store.set('lang', '" + MainActivity.sLangKeyword + "')        \n" +
                        "\n" +
                        "    })\n" +
                        "\n" +
                        "    </script>\n" +
                        "\n" +
                        "  </body>\n" +
                        "</html>").getBytes(), Base64.NO_PADDING);
        // With the "base64" encoding argument, loadData decodes the string itself, so the markup
        // needs no URL escaping.
        webView.loadData(encodedHtml, "text/html","base64");

        webView.clearCache(true);
        webView.clearHistory();
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        try {
            webView.setWebViewClient(new WebViewClient() {
                // pbLoading is created only in onPageStarted. The try around hide and dismiss
                // catches the exception raised if this runs before any dialog exists.
                public void onPageFinished(WebView view, String url) {

                    Log.e("WebviewError", url + " " + view);
                    try {
                        pbLoading.hide();
                        pbLoading.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onPageFinished(view, url);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A new dialog is created on every page start, and the field keeps only the
                    // latest one.
                    pbLoading = ProgressBox.show(WebviewActivity.this, true);
                    super.onPageStarted(view, url, favicon);
                }

                // After logging, the dialog is closed, the user sees the no-internet toast and the
                // activity finishes. The try keeps a missing dialog from skipping nothing silently
                // but still logs its stack trace.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.e("WebviewError", errorCode + " " + description + " " + failingUrl);
                    try {
                        pbLoading.hide();
                        pbLoading.dismiss();

                        Common.showToast(WebviewActivity.this, getString(R.string.no_internet));
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            Log.e("WebviewError", e.toString());
        }

        // Same flow as the settings screen: on load, a delayed task shows the ad after
        // Common.TIMEOUT ms unless it is no longer loaded or has been invalidated.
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
                // A failed load is only logged. The map page keeps working without the ad.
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
        interstitialAd.loadAd();
    }

    @Override
    protected void onDestroy() {

        // Destroy the interstitial ad
        if (interstitialAd != null) {
            // Releases the interstitial before super.onDestroy. The null check covers an onCreate
            // that stopped before the ad was built.
            interstitialAd.destroy();
        }

        super.onDestroy();
    }
}
