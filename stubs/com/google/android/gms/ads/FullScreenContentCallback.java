package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which is not served here. */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
