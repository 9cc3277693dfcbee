/*
 * Stand-in for the mobile ads SDK's RewardedVideoAd (the ad service can't be had here); the
 * instance comes from MobileAds.getRewardedVideoAdInstance.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();
}
