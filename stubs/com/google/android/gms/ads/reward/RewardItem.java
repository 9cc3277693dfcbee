/*
 * Stand-in for the mobile ads SDK's RewardItem (the ad service can't be had here). The app only
 * counts rewards and reads nothing from the item, so it has no members.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
