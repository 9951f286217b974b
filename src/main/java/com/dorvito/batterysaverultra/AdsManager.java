/*
 * Loads and shows one AdMob full-screen ad for an Activity, either interstitial or rewarded, as
 * chosen when the object is built. The constructor picks the ad unit id and starts the first load
 * at once. The load callbacks store the ready ad in a field, and showAd displays it, clears the
 * field and starts the next load. Each instance uses only one of its two ad fields, picked by the
 * constructor flag.
 */
package com.dorvito.batterysaverultra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdsManager {

    private static final String TAG = "AdsManagerActivity";
    /**
     * Fixed by the constructor; it selects which of the two load and show paths every later call
     * takes.
     */
    boolean mInterstitial;
    Context mContext;

    /**
     * Null until a load succeeds, and null again after a failed load or a show; showAd treats null
     * as not ready.
     */
    RewardedAd mRewardedAd;
    InterstitialAd mInterstitialAd;

    public AdsManager(boolean interstitial, Context context, String adId) {
        mContext = context;
        mInterstitial = interstitial;
        // With StaticData.TEST_ADS set, the adId argument is ignored and the matching test unit id
        // is used for the whole life of the instance.
        if(mInterstitial){
            if(StaticData.TEST_ADS){
                mAdId = StaticData.testInterstitialAd;
            }
            else {
                mAdId = adId;
            }
            // Starting the load here gives the ad time to arrive before the first showAd call.
            loadInterstitial();
        }
        else {
            if(StaticData.TEST_ADS){
                mAdId = StaticData.testRewardedAd;
            }
            else {
                mAdId = adId;
            }
            loadRewarded();
        }

    }

    /**
     * Set once in the constructor and reused by every reload, so each reload asks for the same ad
     * unit.
     */
    String mAdId;
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous: this returns at once, and the ad only reaches mInterstitialAd
        // when onAdLoaded runs later.
        InterstitialAd.load(mContext, mAdId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "mInterstitialAd loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        // After a failed load, this class starts no new request; showAd reloads
                        // only after it has shown an ad.
                        mInterstitialAd = null;
                    }
                });
    }

    public void loadRewarded(){
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(mContext, mAdId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(TAG, loadAdError.getMessage());
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        Log.d(TAG, "Rewarded Ad loaded");
                    }
                });
    }


    /**
     * The context must be an Activity, or the casts throw ClassCastException. If no ad has loaded
     * yet, nothing is shown. A shown ad is cleared, as it shows only once, and the next load
     * starts at once.
     */
    public void showAd(){
        if(mInterstitial){
            if (mInterstitialAd != null) {
                mInterstitialAd.show((Activity) mContext);
                mInterstitialAd = null;
                loadInterstitial();

            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
        else {
            if (mRewardedAd != null) {
                // The reward listener only logs, so this class grants no reward itself.
                mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        Log.d("TAG", "The user earned the reward.");
                    }
                });
                mRewardedAd = null;
                loadRewarded();
            } else {
                Log.d("TAG", "The rewarded ad wasn't ready yet.");
            }
        }
    }
}
