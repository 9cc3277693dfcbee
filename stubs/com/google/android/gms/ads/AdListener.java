/*
 * Stand-in for the mobile ads SDK's AdListener (the ad service can't be had here). As in the SDK,
 * every callback does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
