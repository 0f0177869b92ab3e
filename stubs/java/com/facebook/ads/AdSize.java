/* Stand-in for the Facebook Audience Network SDK (no ad network here): written from this app's calls only. */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
