package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: the old interstitial, which nothing shows. */
public class InterstitialAd {

    public void loadAd(AdRequest adRequest) {
    }
}
