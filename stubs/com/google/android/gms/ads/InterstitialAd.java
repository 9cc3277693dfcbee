/*
 * Stand-in for the mobile ads SDK's InterstitialAd (the ad service can't be had here). loadAd
 * always succeeds and show() ends at once in onAdClosed; every callback is posted to the main
 * looper, never called at once, because the app sets its listener after loadAd.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AdListener mAdListener;

    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    /**
     * The stand-in's ads load without an ad unit.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Does nothing until an ad has loaded. A shown ad is used up.
     */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
            }
        });
    }
}
