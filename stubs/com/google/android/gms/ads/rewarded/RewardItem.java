package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads SDK, which is not served here. */
public interface RewardItem {
}
