/* Stand-in for the Facebook Audience Network SDK (no ad network here): written from this app's calls only. */
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError("No fill: no ad network is reachable");
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
