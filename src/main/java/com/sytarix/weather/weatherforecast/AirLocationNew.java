package com.sytarix.weather.weatherforecast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Finds the device location for a GPS widget from a service, where no permission dialog can be
 * shown: with the location permission it reports the last known fix, else waits for one update;
 * without it, or with location off, it reports the failure. Callbacks come on the main thread.
 */
public class AirLocationNew {

    public interface Callbacks {
        void onSuccess(@NonNull Location location);

        void onFailed(@NonNull LocationFailedEnum locationFailedEnum);
    }

    public enum LocationFailedEnum {
        PERMISSION_DENIED, LOCATION_OFF
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    @SuppressLint("MissingPermission")
    public AirLocationNew(Context context, boolean requestPermissions, boolean requestOptimization, Callbacks callbacks) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            handler.post(() -> callbacks.onFailed(LocationFailedEnum.PERMISSION_DENIED));
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            Location last = lm.getLastKnownLocation(provider);
            if (last != null) {
                handler.post(() -> callbacks.onSuccess(last));
                return;
            }
        }
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (lm.isProviderEnabled(provider)) {
                lm.requestSingleUpdate(provider, callbacks::onSuccess, Looper.getMainLooper());
                return;
            }
        }
        handler.post(() -> callbacks.onFailed(LocationFailedEnum.LOCATION_OFF));
    }
}
