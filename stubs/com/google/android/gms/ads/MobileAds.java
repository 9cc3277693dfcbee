/*
 * Stand-in for the mobile ads SDK's MobileAds entry point (the ad service can't be had here).
 * Its rewarded video always loads and, when shown, plays through to the reward; every callback
 * is posted to the main looper, never called at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {

    /**
     * The stand-in's ads load without an app id, so there is nothing to set up.
     */
    public static void initialize(Context context, String appId) {
    }

    /**
     * A new rewarded video for each call, so no state outlives the caller.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd();
    }

    private static class StandInRewardedVideoAd implements RewardedVideoAd {

        private final Handler mHandler = new Handler(Looper.getMainLooper());

        private RewardedVideoAdListener mListener;

        private boolean mLoaded = false;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            mListener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoaded = true;
                    if (mListener != null) {
                        mListener.onRewardedVideoAdLoaded();
                    }
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return mLoaded;
        }

        /**
         * Plays the loaded video through, in the SDK's order: opened, started, completed, rewarded
         * (one reward), closed. Does nothing until a video has loaded; a shown video is used up.
         */
        @Override
        public void show() {
            if (!mLoaded) {
                return;
            }
            mLoaded = false;
            final RewardedVideoAdListener listener = mListener;
            if (listener == null) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem() {
                    });
                    listener.onRewardedVideoAdClosed();
                }
            });
        }
    }
}
