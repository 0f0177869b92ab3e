/*
 * Every member is static and keeps no state between calls, so screens and the widget service share
 * these helpers freely. Epoch2DateString and Epoch2DateStringEnglish both go through the private
 * format helper and differ only in locale. The weather helpers chain the simpler ones:
 * findDewPoint converts through the Celsius/Fahrenheit pair, getWindCondition maps m/s onto string
 * resources, and getIcon maps icon codes onto drawables.
 */
package com.sytarix.weather.weatherforecast;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Constants and helpers shared by every screen and the widget service: unit conversions, time
 * formatting in a location's UTC offset, and the weather icon mapping.
 */
public class Common {

    /** The language every screen falls back to when the device has none of ru, fr and de. */
    public static final String DEFAULT_LANG = "en";
    /** Milliseconds an interstitial waits after loading before it is shown. */
    public static final int TIMEOUT = 3000;
    /**
     * Sent as the APPID query parameter of each current-weather request that MainActivity makes.
     */
    public static final String OPEN_WEATHER_API_KEY = "YOUR_OPEN_WEATHER_API_KEY";
    /**
     * Sent as the username query parameter of the GeoNames search.
     */
    public static final String GEONAMES_API_KEY = "YOUR_GEONAMES_USERNAME";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough; a null LocationManager reports location as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Formats epoch seconds in the zone utcOffsetSeconds east of UTC, in the device language. */
    public static String Epoch2DateString(long epochSeconds, String pattern, long utcOffsetSeconds) {
        return format(epochSeconds, pattern, utcOffsetSeconds, Locale.getDefault());
    }

    /** The same as Epoch2DateString, in English, for comparing with getCalculatedDate's text. */
    public static String Epoch2DateStringEnglish(long epochSeconds, String pattern, long utcOffsetSeconds) {
        return format(epochSeconds, pattern, utcOffsetSeconds, Locale.ENGLISH);
    }

    private static String format(long epochSeconds, String pattern, long utcOffsetSeconds, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        // SimpleTimeZone takes the offset in milliseconds, so seconds are multiplied by 1000.
        // "UTC" is only the zone's id. Example: epoch 0 with offset 3600 and "HH:mm" gives
        // "01:00".
        sdf.setTimeZone(new SimpleTimeZone((int) (utcOffsetSeconds * 1000), "UTC"));
        return sdf.format(new Date(epochSeconds * 1000));
    }

    /** The offset as hours:minutes, "-" first when negative: 19800 gives "05:30". */
    public static String timeConversion(long offsetSeconds) {
        long abs = Math.abs(offsetSeconds);
        // Seconds past the last whole minute are dropped: -19800 gives "-05:30", and 3599 gives
        // "00:59".
        return (offsetSeconds < 0 ? "-" : "") + String.format(Locale.US, "%02d:%02d", abs / 3600, (abs % 3600) / 60);
    }

    public static float convertCelciusToFahrenheit(float celsius) {
        // Example: 25 °C gives 25 * 9 / 5 + 32 = 77 °F.
        return celsius * 9f / 5f + 32f;
    }

    public static double convertFahrenheitToCelcius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static float convertMStoKmH(float metresPerSecond) {
        // One m/s is 3.6 km/h, so 10 m/s gives 36 km/h.
        return metresPerSecond * 3.6f;
    }

    public static double convertMMtoCM(double mm) {
        return mm / 10;
    }

    public static double convertMMtoInches(double mm) {
        return mm / 25.4;
    }

    public static double convertMMtoFeet(double mm) {
        return mm / 304.8;
    }

    public static double converthPatoMBar(double hPa) {
        // A hectopascal equals a millibar, so the value passes through unchanged.
        return hPa;
    }

    public static double converthPatoInHg(double hPa) {
        return hPa * 0.0295299831;
    }

    public static double converthPatoPsi(double hPa) {
        return hPa * 0.0145037738;
    }

    public static double converthPatoBar(double hPa) {
        return hPa / 1000;
    }

    public static double converthPatoCMHG(double hPa) {
        return hPa * 0.0750061683;
    }

    public static double converthPatoMMHG(double hPa) {
        return hPa * 0.750061683;
    }

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    public static String convertWindDirection(double degrees) {
        // The double modulo folds any angle, including a negative one, into 0..360. Each of the 16
        // sectors spans 22.5°, and the final % 16 sends a rounded 16 back to "N". Example: -10°
        // becomes 350°, and 350 / 22.5 = 15.56 rounds to 16, giving "N"; 100° gives 4.44, rounded
        // to 4, giving "E".
        return COMPASS[(int) Math.round((((degrees % 360) + 360) % 360) / 22.5) % 16];
    }

    /** The heat index in °F (the National Weather Service's regression) for °F and % humidity. */
    public static double heatIndex(double tempF, double humidity) {
        double simple = 0.5 * (tempF + 61.0 + (tempF - 68.0) * 1.2 + humidity * 0.094);
        // The simple estimate is returned while its average with the temperature stays under 80
        // °F. Example: 70 °F at 50% gives 0.5 * (70 + 61 + 2.4 + 4.7) = 69.05, and the average
        // 69.5 is under 80.
        if ((simple + tempF) / 2 < 80) {
            return simple;
        }
        double hi = -42.379 + 2.04901523 * tempF + 10.14333127 * humidity
                - 0.22475541 * tempF * humidity - 0.00683783 * tempF * tempF
                - 0.05481717 * humidity * humidity + 0.00122874 * tempF * tempF * humidity
                + 0.00085282 * tempF * humidity * humidity - 0.00000199 * tempF * tempF * humidity * humidity;
        // Very dry air between 80 and 112 °F lowers the regression result. Very humid air between
        // 80 and 87 °F raises it. Neither branch runs outside those ranges.
        if (humidity < 13 && tempF >= 80 && tempF <= 112) {
            hi -= ((13 - humidity) / 4) * Math.sqrt((17 - Math.abs(tempF - 95)) / 17);
        } else if (humidity > 85 && tempF >= 80 && tempF <= 87) {
            hi += ((humidity - 85) / 10) * ((87 - tempF) / 5);
        }
        return hi;
    }

    /** The dew point (Magnus formula) in the unit the temperature was given in. */
    public static double findDewPoint(double temp, double humidity, boolean celsius) {
        // The Magnus constants expect Celsius, so a Fahrenheit input is converted first and
        // converted back at the end. Example: 20 °C at 50% gives gamma ≈ -0.693 + 1.339 = 0.646
        // and a dew point of about 9.3 °C.
        double tc = celsius ? temp : convertFahrenheitToCelcius(temp);
        double gamma = Math.log(humidity / 100.0) + 17.62 * tc / (243.12 + tc);
        double dew = 243.12 * gamma / (17.62 - gamma);
        return celsius ? dew : convertCelciusToFahrenheit((float) dew);
    }

    /**
     * Upper m/s bounds of Beaufort forces 0 to 11; BEAUFORT_TEXT has one more entry, for any speed
     * at or above the last bound.
     */
    private static final double[] BEAUFORT = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
    private static final int[] BEAUFORT_TEXT = {R.string.calm, R.string.lightAir, R.string.lightBreeze,
            R.string.gentleBreeze, R.string.moderateBreeze, R.string.freshBreeze, R.string.strongBreeze,
            R.string.nearGale, R.string.gale, R.string.strongGale, R.string.storm, R.string.violentStorm,
            R.string.hurricane};

    /** The Beaufort description for a wind speed in m/s. */
    public static String getWindCondition(Context context, double metresPerSecond) {
        int force = 0;
        // Counts how many bounds the speed reaches, and that count is the force. Example: 4.0 m/s
        // passes 0.3, 1.6 and 3.4 but not 5.5, giving force 3, gentleBreeze. Anything from 32.7
        // upward gives 12, hurricane, so the index never runs past BEAUFORT_TEXT.
        while (force < BEAUFORT.length && metresPerSecond >= BEAUFORT[force]) {
            force++;
        }
        return context.getString(BEAUFORT_TEXT[force]);
    }

    /** Capitalises each word: "light rain" gives "Light Rain". */
    public static String ConvertString(String text) {
        StringBuilder sb = new StringBuilder();
        // split keeps empty strings between repeated spaces, so inner double spaces survive. A
        // leading empty word adds nothing because sb is still empty, and trailing spaces are
        // dropped by split.
        for (String word : text.split(" ")) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return sb.toString();
    }

    /** Shows the drawable for an OpenWeatherMap icon code, as the widget does. */
    public static void getIcon(String iconCode, ImageView imageView) {
        // Codes are lowercased with Locale.ROOT so matching does not depend on the device
        // language. Any unknown code leaves the ImageView's current image as it was.
        switch (iconCode.toLowerCase(Locale.ROOT)) {
            case "01d": imageView.setImageResource(R.drawable.icon_sun); break;
            case "01n": imageView.setImageResource(R.drawable.icon_moon); break;
            case "02d": imageView.setImageResource(R.drawable.icon_sun_cloud); break;
            case "02n": imageView.setImageResource(R.drawable.icon_moon_cloud); break;
            case "03d": case "03n": case "04d": case "04n": imageView.setImageResource(R.drawable.icon_clouds); break;
            case "09d": case "09n": imageView.setImageResource(R.drawable.icon_shower_rain); break;
            case "10d": imageView.setImageResource(R.drawable.icon_rain_d); break;
            case "10n": imageView.setImageResource(R.drawable.icon_rain_n); break;
            case "11d": imageView.setImageResource(R.drawable.icon_thunderstorm_cloud_d); break;
            case "11n": imageView.setImageResource(R.drawable.icon_thunderstorm_cloud_n); break;
            case "13d": case "13n": imageView.setImageResource(R.drawable.icon_snow); break;
            case "50d": case "50n": imageView.setImageResource(R.drawable.icon_mist); break;
            default: break;
        }
    }
}
