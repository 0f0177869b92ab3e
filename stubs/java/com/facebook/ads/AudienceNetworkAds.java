/* Stand-in for the Facebook Audience Network SDK (no ad network here): written from this app's calls only. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /** Nothing to start: there is no ad network to reach. */
    public static void initialize(Context context) {
    }
}
