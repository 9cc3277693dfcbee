/*
 * Stand-in for the mobile ads SDK's AdRequest. The ad service can't be had here, so the app's
 * ads are served by the stand-ins of this package; a request carries nothing they need.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
