/*
 * Holds global test flags and ad unit ID strings as public mutable static fields;
 * ProgressBarActivity passes appKillingAd to AdsManager when it creates its interstitial.
 */
package com.dorvito.batterysaverultra;

public class StaticData {
    public static boolean TEST = false;
    public static boolean TEST_ADS = false;

    public static String testInterstitialAd = "ca-app-pub-3940256099942544/1033173712";
    public static String testRewardedAd = "ca-app-pub-3940256099942544/5224354917";



    public static String calibrateRewardAd = "YOUR_CALIBRATE_REWARD_AD_UNIT_ID";
    public static String appKillingAd = "YOUR_APP_KILLING_AD_UNIT_ID";
    public static String optimizeAd = "YOUR_OPTIMIZE_AD_UNIT_ID";

}
