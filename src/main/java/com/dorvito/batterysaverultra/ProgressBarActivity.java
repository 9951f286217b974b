/*
 * Plays a timed eight-step progress display, then closes the screen. A worker thread started in
 * onCreate raises a shared percentage once per second and posts each value to the main thread
 * through mHandler. Afterwards it queues a toast and an interstitial ad on the UI thread and calls
 * finish.
 */
package com.dorvito.batterysaverultra;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class ProgressBarActivity extends AppCompatActivity {
    private ProgressBar mProgressBar;
    /**
     * Written by the worker thread and read by posted runnables when they run, so a late runnable
     * can show a newer value.
     */
    private int mProgressStatus = 0;
    /**
     * Bound to the main thread's looper because the activity is constructed there, so posted
     * updates may touch views.
     */
    private Handler mHandler = new Handler();
    float progress;
    TextView appKilled, appKilledPercentage;
    List<ProcessManager.Process> runningApps;
    InterstitialAd mInterstitialAd;

    private static final int PROGRESS = 0x1;

    private static final String TAG = "ProgressBarActivity";

    AdsManager interstitialAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_bar);
        interstitialAd = new AdsManager(true, ProgressBarActivity.this, StaticData.appKillingAd);

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.colorPrimaryLight), PorterDuff.Mode.MULTIPLY);
        appKilled = findViewById(R.id.app_killed);
        appKilledPercentage = findViewById(R.id.app_killed_percentage);
        // Step size in percent: 100 / 8 = 12.5, so the truncated steps are 12, 25, 37, 50, 62, 75,
        // 87 and 100.
        progress = 100f / 8;
        //Create a new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Update the progress bar

                for (int i = 0; i < 8; i++) {

                    // Derived from the step count so the last step reaches 100%
                    mProgressStatus = (int) (progress * (i + 1));

                    // Paces each step at about one second; an interruption is only logged and the
                    // loop continues.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Update the progress bar and display the current value in text view.

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setProgress(mProgressStatus);
                            appKilledPercentage.setText(mProgressStatus + "%");
                            appKilled.setText("Killing background apps ...");
                        }
                    });
                }
                // Queued behind the last progress post on the same main-thread queue, so the toast
                // and ad follow the 100% update.
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        // Nothing to report once the user has left the screen.
                        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                            return;
                        }
                        Toast.makeText(getApplicationContext(), getText(R.string.all_apps_killed), Toast.LENGTH_SHORT).show();
                        interstitialAd.showAd();
                    }
                });

                try {
                    // Runs on the worker thread right after queueing, so finishing can start
                    // before the toast and ad run; the check above then skips them.
                    ProgressBarActivity.this.finish();
                }catch (Throwable tr)
                {
                    tr.printStackTrace();
                }

            }
        }).start();

    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);

    }

}
