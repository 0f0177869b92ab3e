/* Stand-in for the Facebook Audience Network SDK (no ad network here): written from this app's calls only. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** An interstitial that never loads: loadAd answers onError with a no-fill error. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean isAdInvalidated() {
        return true;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
