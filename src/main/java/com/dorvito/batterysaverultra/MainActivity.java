/*
 * Main screen that ties together the optimize flow, the calibrate flow, shortcuts to system
 * screens and a repeating reminder notification. The optimize flow runs a timer-driven progress
 * dialog, lowers screen brightness and timeout, and then shows an interstitial. The calibrate flow
 * is unlocked by a rewarded ad and also resets battery stats. onCreate keeps two things in private
 * preferences: whether the reminder alarm was set, and the last seen version code. With these, the
 * alarm is set on first launch and set again after an update. The alarm fires
 * AppKillingNotificationBroadcastReceiver, which posts a notification whose tap opens
 * ProgressBarActivity over this screen.
 */
package com.dorvito.batterysaverultra;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Target brightness on the system 0 to 255 scale; brighter screens are lowered to it, and
     * dimmer ones are left alone.
     */
    final int optimizeBrightness = 100;
    /**
     * Screen-off timeout in milliseconds, so 30 seconds.
     */
    final int optimizeTimeout = 30000;
    static final String mRewardedAdId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Channel id shared by every notification that createNotification posts; the channel is
     * created there before posting.
     */
    static final String CHANNEL_ID = "reminder";
    // Android 12 and later refuse a PendingIntent that does not say whether it is mutable.
    static final int IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    AdsManager optimizeAd, calibrateAd;
    public AppManager appManager;
    /**
     * Mirrors the alarmSet preference, so the reminder alarm is scheduled once, unless an update
     * reschedules it.
     */
    boolean alarmSet;
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    public SharedPreferences savedData;
    AppKillingNotificationBroadcastReceiver nBR;
    /**
     * Version code recorded in preferences; a value smaller than the installed one means the app
     * was updated after it was stored.
     */
    int versionCode;
    ProgressDialog progress;

    //Required for calibrateAd
    RewardedAd mCalibrateRewardedAd;
    InterstitialAd mInterstitialAdOptimize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getPreferences is private to this activity, so the alarmSet and versionCode keys are
        // only seen here.
        savedData = getPreferences(MODE_PRIVATE);
        alarmSet = savedData.getBoolean("alarmSet", false);

        // Create appmanager object
        appManager = new AppManager(this);


        // On first launch the current version code is stored, so the update check below finds no
        // difference until a newer build is installed.
        if(!savedData.contains("versionCode")){
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                savedData.edit().putInt("versionCode", versionCode).apply();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            versionCode = savedData.getInt("versionCode", 0);
        }

        setContentView(R.layout.experimental);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Created now so its interstitial starts loading and can be ready when the optimize dialog
        // is closed.
        optimizeAd = new AdsManager(true, this, StaticData.optimizeAd);
        loadRewardedAd();

        // First launch schedules the reminder every 2 days. Later launches reschedule it, every
        // day, only when the installed version code has grown past the stored one; they then store
        // the new code, so this happens once per update.
        if(!alarmSet){
            setNotificationAlarm(2);
            alarmSet = true;
            savedData.edit().putBoolean("alarmSet", alarmSet).apply();
        }
        else {
            try {
                if(versionCode < getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode){
                    setNotificationAlarm(1);
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;
                    savedData.edit().putInt("versionCode", versionCode).apply();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // Repeats the notification every lifeTime days
    void setNotificationAlarm(int lifeTime){
        nBR = new AppKillingNotificationBroadcastReceiver();
        // The same request code and target class always give a matching PendingIntent, so each
        // call replaces the earlier alarm instead of adding another.
        pendingIntent =
                PendingIntent.getBroadcast(MainActivity.this, 0, new Intent(MainActivity.this
                        , AppKillingNotificationBroadcastReceiver.class), IMMUTABLE);

        alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

        // The first reminder fires right away and then every lifeTime days. The interval is int
        // arithmetic: 2 gives 172,800,000 ms, and a lifeTime of 25 or more would overflow int.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                lifeTime*24*60*60*1000, pendingIntent);
    }

    /**
     * Picks one of two message variants at random and posts it as a reminder through
     * createNotification.
     */
    public static class AppKillingNotificationBroadcastReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String title, text;

            // nextInt(2) gives 0 or 1, so random is 1 or 2 with equal chance.
            int random = new Random().nextInt(2) + 1;
            switch (random){
                case 1:
                    title = context.getString(R.string.notification_title_one);
                    // The message puts the number from timeSavedRandomizer between two string
                    // resources of the same variant.
                    text = context.getString(R.string.notification_text_one)+timeSavedRandomizer()+
                            context.getString(R.string.notification_text_one_one);
                            break;
                case 2:
                    title = context.getString(R.string.notification_title_two);
                    text = context.getString(R.string.notification_text_two)+timeSavedRandomizer()+
                            context.getString(R.string.notification_text_two_two);
                    break;
                default:
                    title = context.getString(R.string.notification_title_two);
                    text = "Tap here and optimize your device";
                    break;
            }

            createNotification(title, text, R.mipmap.ic_launcher, context);
        }

        public String timeSavedRandomizer(){
            // nextInt(91) gives 0 to 90, so the result ranges from 30 to 120 inclusive.
            int timeSaved = new Random().nextInt(91) + 30;
            return Integer.toString(timeSaved);
        }
    }

    //Notification generator
    public static void createNotification(String title, String text, int icon, Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true);

        // The back stack puts MainActivity under ProgressBarActivity, so tapping the notification
        // opens ProgressBarActivity and Back returns to the main screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(new Intent(context,MainActivity.class));
        stackBuilder.addNextIntent(new Intent(context,ProgressBarActivity.class));

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update one
        // PendingIntent rather than create a new one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0 on, a notification without a channel is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id 1 means a new reminder replaces any earlier one still showing.
        mNotificationManager.notify(1, mBuilder.build());
    }


    /**
     * Shows a progress dialog that reaches 100 after 25 steps of one second each, about 25
     * seconds, driven by its own thread. Meanwhile the calling thread resets battery stats and
     * changes screen settings at once. Throws if optimizeScreen cannot read the brightness
     * setting.
     */
    public void openCalibrate() throws Settings.SettingNotFoundException {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.calibrating));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
        final Thread thread = new Thread(){
            @Override
            public void run() {
                int offset = 0;
                while(offset<100){
                    // An interrupt throws before offset grows, so the loop just repeats that step
                    // and still needs 25 increments.
                    try {
                        sleep(1000);
                        offset+=4;
                        progress.setProgress(offset);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A rotated or closed screen has no window left for the dialogs.
                        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                            return;
                        }
                        progress.dismiss();
                        showCalibrateFinishDialog();
                    }
                });
            }
        };
        thread.start();
        // These run right after the thread starts, so the changes happen while the dialog counts;
        // the dialog timing does not wait on them.
        resetBatteryStats();
        optimizeScreen();
    }

    void resetBatteryStats(){
        try {
            // exec only starts the command in a child process and reads neither its output nor its
            // exit code, so only a failure to start the process reaches the catch.
            Runtime.getRuntime().exec("dumpsys batterystats --reset");
            Log.i(TAG, "Resetting battery stats");
        } catch (Exception e) {
            Log.i(TAG, "Failed to dump battery stats");
            e.printStackTrace();
        }
    }


    /**
     * Same pattern as openCalibrate but shorter: ten steps of 400 ms give about 4 seconds before
     * the dialog closes and showOptimizeDialog appears.
     */
    public void openOptimize(View v) throws Settings.SettingNotFoundException {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.optimizing));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        final Thread thread = new Thread(){
            @Override
            public void run() {
                int offset = 0;
                while(offset<100){
                    try {
                        sleep(400);
                        offset+=10;
                        progress.setProgress(offset);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A rotated or closed screen has no window left for the dialogs.
                        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                            return;
                        }
                        progress.dismiss();
                        showOptimizeDialog();
                    }
                });
            }
        };

        thread.start();
        optimizeScreen();
    }


    /**
     * Brightness is lowered only when above optimizeBrightness, while the timeout is always set to
     * 30 seconds. Throws SettingNotFoundException if the brightness setting is missing.
     */
    public void optimizeScreen() throws Settings.SettingNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 on, writing system settings needs the user's grant. Without it,
            // this opens the system permission screen for this package and changes nothing on this
            // call.
            if (!Settings.System.canWrite(getApplicationContext())) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName())), 200);
            } else {
                int brightnessStart = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                if (brightnessStart > optimizeBrightness) {
                    Log.i(TAG, "Current brightness " + brightnessStart + " Setting brightness to 100");
                    // Switching to manual mode first keeps adaptive brightness from overriding the
                    // value written next.
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, optimizeBrightness);
                }
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, optimizeTimeout);
            }
        } else {
            // Before Android 6.0 the same writes are made without a runtime check.
            int brightnessStart = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            if (brightnessStart > optimizeBrightness) {
                Log.i(TAG, "Current brightness " + brightnessStart + " Setting brightness to 100");
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, optimizeBrightness);
            }
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, optimizeTimeout);
        }
    }

    public void showOptimizeDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage(getText(R.string.optimized_finished));
        alertDialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                optimizeAd.showAd();
            }
        });

        // The listener consumes every key by returning true, so Back does not close the dialog on
        // its own; it is dismissed here before the ad is shown.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    optimizeAd.showAd();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    public void showCalibrateStartDialog(View view) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage(R.string.calibrate_text);
        alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                // Calibration itself starts only from the reward callback, after the user has
                // earned the reward.
                showRewardedAd();
            }
        });
        alertDialog.setNegativeButton(getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog.
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }

    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads asynchronously into mCalibrateRewardedAd; a failure leaves it null, and the
        // calibrate OK button then does nothing.
        RewardedAd.load(this, StaticData.calibrateRewardAd,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(TAG, loadAdError.getMessage());
                        mCalibrateRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mCalibrateRewardedAd = rewardedAd;
                        Log.d(TAG, "Rewarded Ad loaded");
                    }
                });
    }

    private void showRewardedAd() {
        // If no ad has loaded, the OK tap only logs, and calibration does not start.
        if (mCalibrateRewardedAd != null) {
            mCalibrateRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "Ad was shown.");
                    // Clearing the reference once the ad is shown keeps the same ad from being
                    // shown twice.
                    mCalibrateRewardedAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.d(TAG, "Ad failed to show.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d(TAG, "Ad was dismissed.");
                }
            });
            mCalibrateRewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    Log.d("TAG", "The user earned the reward.");
                    try {
                        // Calibration runs only here, once the reward is earned, so closing the ad
                        // early skips it.
                        openCalibrate();
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Starts loading the next ad while the current one is still showing.
            loadRewardedAd();
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
        }
    }

    public void showCalibrateFinishDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage(R.string.calibrate_text_end);
        alertDialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertDialog.show();
    }




    public void openBatteryInfo(View view) {
        Intent intent = new Intent(this, BatteryInfoActivity.class);
        startActivity(intent);
    }

    public void openDataUsage(View view) {
        Intent intent = new Intent();
        // Targets the settings app's data usage screen by explicit class name; on a device without
        // that class, startActivity throws ActivityNotFoundException.
        intent.setComponent(new ComponentName(
                "com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"));
        startActivity(intent);
    }

    public void openBatteryUsage(View view) {
        // Opens whatever screen handles the standard battery usage summary action.
        Intent batteryIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);

        startActivity(batteryIntent);
    }

    /**
     * Only opens ProgressBarActivity; the View parameter lets a layout onClick attribute call it.
     */
    public void killApps(View view) throws InterruptedException {
        Intent intent = new Intent(this, ProgressBarActivity.class);
        startActivity(intent);
    }
}
