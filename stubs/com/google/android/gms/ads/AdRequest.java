package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: a request carries no options. */
public class AdRequest {

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
