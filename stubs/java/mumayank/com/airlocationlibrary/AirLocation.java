/* Stand-in for the AirLocation library (not served by any registry here): written from this app's calls only. */
package mumayank.com.airlocationlibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the location permission when it is missing, then reports the platform's last known
 * fix, or the next one, through the callbacks; or reports why there is none.
 */
public class AirLocation {
    private static final int REQUEST_CODE = 1235;
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public interface Callbacks {
        void onSuccess(Location location);

        void onFailed(LocationFailedEnum locationFailedEnum);
    }

    public enum LocationFailedEnum {
        PERMISSION_DENIED, LOCATION_OFF
    }

    private final Activity activity;
    private final Callbacks callbacks;

    public AirLocation(Activity activity, boolean requestPermissions, boolean requestOptimization, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            fetch();
        } else if (requestPermissions) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        } else {
            callbacks.onFailed(LocationFailedEnum.PERMISSION_DENIED);
        }
    }

    @SuppressLint("MissingPermission")
    private void fetch() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            Location last = lm.getLastKnownLocation(provider);
            if (last != null) {
                callbacks.onSuccess(last);
                return;
            }
        }
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (lm.isProviderEnabled(provider)) {
                lm.requestSingleUpdate(provider, callbacks::onSuccess, Looper.getMainLooper());
                return;
            }
        }
        callbacks.onFailed(LocationFailedEnum.LOCATION_OFF);
    }

    /** This stand-in opens no settings dialog, so no result comes back for it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                fetch();
                return;
            }
        }
        callbacks.onFailed(LocationFailedEnum.PERMISSION_DENIED);
    }
}
