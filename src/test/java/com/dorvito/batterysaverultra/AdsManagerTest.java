/*
 * Checks that AdsManager shows an ad only once it has loaded, shows the given unit or the test
 * unit, and starts the next load after each show. Loaded ads arrive through the main looper, so
 * each test idles it to deliver them.
 */
package com.dorvito.batterysaverultra;

import static com.dorvito.batterysaverultra.MainActivityTest.idle;
import static com.dorvito.batterysaverultra.MainActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Counts exact matches, unlike logged, which matches substrings, so repeated load messages can
     * be counted one by one.
     */
    private static long count(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.equals(text)).count();
    }

    @Test
    public void interstitialShowsOnceLoadedAndLoadsTheNext() {
        AdsManager ads = new AdsManager(true, activity, "interstitial-unit");
        // The first load is still queued on the main looper, so no ad is ready yet.
        ads.showAd();
        assertTrue(logged("The interstitial ad wasn't ready yet."));
        assertFalse(logged("Showing interstitial ad"));

        idle();
        ads.showAd();
        // Runs the load started by the show; two load messages mean the first load plus this one.
        idle();

        assertTrue(logged("Showing interstitial ad interstitial-unit"));
        assertEquals(2, count("mInterstitialAd loaded"));
    }

    @Test
    public void rewardedShowsTheGivenUnitOnceLoadedAndLoadsTheNext() {
        AdsManager ads = new AdsManager(false, activity, "rewarded-unit");
        ads.showAd();
        assertTrue(logged("The rewarded ad wasn't ready yet."));

        idle();
        ads.showAd();
        idle();

        assertTrue(logged("Showing rewarded ad rewarded-unit"));
        assertTrue(logged("The user earned the reward."));
        assertEquals(2, count("Rewarded Ad loaded"));
    }

    @Test
    public void testAdsReplaceTheGivenUnit() {
        // The flag is static, so the finally block restores it before other tests run.
        StaticData.TEST_ADS = true;
        try {
            AdsManager ads = new AdsManager(false, activity, "rewarded-unit");
            idle();
            ads.showAd();
        } finally {
            StaticData.TEST_ADS = false;
        }
        assertTrue(logged("Showing rewarded ad " + StaticData.testRewardedAd));
    }
}
