/*
 * Drives MainActivity and the screens it opens, checking the reminder alarm, the notification,
 * screen optimising, calibration, app killing, battery info and the usage shortcuts. The static
 * helpers are shared with the other tests: idle and waitFor run the main looper, logged searches
 * the log, and button, dialog, click and message find views by their resolved strings. Work done
 * on the app's worker threads is awaited with waitFor, whose timeout bounds each test.
 */
package com.dorvito.batterysaverultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs what the main looper has queued, such as an ad that has arrived. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The condition is checked after each pass of the looper and before the deadline, so a
        // condition that already holds returns without sleeping, and even a zero timeout gets one
        // check.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Fifty milliseconds gives the worker threads time to post; a ten second timeout
            // allows about two hundred passes.
            Thread.sleep(50);
        }
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // This is a substring match, so a prefix such as "Showing rewarded ad" matches any ad
            // unit.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static ViewGroup screen(MainActivity activity) {
        // The content frame's first child is the layout the activity set as its content view.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Button button(MainActivity activity, int label) {
        ViewGroup screen = screen(activity);
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Every child is cast to Button, so the screen must hold only buttons; labels are
            // compared with resolved strings, so the lookup follows the current locale.
            Button button = (Button) screen.getChildAt(i);
            if (button.getText().toString().equals(activity.getString(label))) {
                return button;
            }
        }
        throw new AssertionError("no button " + activity.getString(label));
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends the platform AlertDialog, not the androidx one imported here, so
        // a progress dialog or a dismissed dialog gives null, which lets waitFor poll for a finish
        // dialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Dialog buttons deliver their click through the main looper. */
    static void click(int which) {
        // dialog() must not be null here, so an AlertDialog has to be showing.
        dialog().getButton(which).performClick();
        idle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static long scheduledInterval() {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // interval is the repeat interval of the next scheduled alarm.
        return shadowOf(alarms).peekNextScheduledAlarm().interval;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void grantWriteSettings(boolean granted) {
        Context app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED makes the grant count as denied, so the app may not write system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void firstStartShowsTheButtonsAndRemindsEveryTwoDays() {
        MainActivity activity = start();

        // The first start shows six buttons, saves versionCode 4 and sets a reminder every two
        // days through an immutable PendingIntent.
        assertEquals(6, screen(activity).getChildCount());
        assertEquals(4, activity.savedData.getInt("versionCode", 0));
        assertEquals(2 * AlarmManager.INTERVAL_DAY, scheduledInterval());
        assertTrue(shadowOf(activity.pendingIntent).isImmutable());
    }

    @Test
    public void startAfterAnUpgradeRemindsDailyOnce() {
        // Preferences left as an earlier install would leave them, with version 3 below the
        // current 4; commit writes them before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("alarmSet", true).putInt("versionCode", 3).commit();

        MainActivity activity = start();

        // After an upgrade the reminder repeats daily instead of every two days, and the stored
        // version moves up to 4.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduledInterval());
        assertEquals(4, activity.savedData.getInt("versionCode", 0));
    }

    @Test
    public void reminderPostsNotificationThatOpensTheKillScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with an empty intent, so no alarm has to fire.
        new MainActivity.AppKillingNotificationBroadcastReceiver().onReceive(app, new Intent());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The notification uses one of two title and text pairs, and its title tells which pair to
        // strip.
        boolean first = title.equals(app.getString(R.string.notification_title_one));
        assertTrue(first || title.equals(app.getString(R.string.notification_title_two)));
        // Removing both parts of the pair's text leaves only the minutes saved; if the first pair
        // wraps 45, "45" remains, and the value must lie between 30 and 120.
        String minutes = text.replace(app.getString(first ? R.string.notification_text_one : R.string.notification_text_two), "")
                .replace(app.getString(first ? R.string.notification_text_one_one : R.string.notification_text_two_two), "");
        int saved = Integer.parseInt(minutes);
        assertTrue(saved >= 30 && saved <= 120);
        // The content intent carries a back stack with MainActivity under ProgressBarActivity, so
        // leaving the kill screen returns to the main screen.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ProgressBarActivity.class.getName(), stack[1].getComponent().getClassName());
    }

    @Test
    public void optimizeLowersTheScreenThenShowsTheInterstitial() throws Exception {
        grantWriteSettings(true);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        final MainActivity activity = start();

        button(activity, R.string.optimize).performClick();

        // Optimising lowers brightness from 200 to 100, fixes the brightness mode to manual and
        // sets a 30000 ms, that is 30 second, screen timeout.
        assertEquals(100, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(30000, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // The finish dialog comes from a worker thread, so it gets up to ten seconds; its neutral
        // button then shows the interstitial.
        waitFor(() -> dialog() != null, 10000);
        assertEquals(activity.getString(R.string.optimized_finished), message(dialog()));
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(logged("Showing interstitial ad " + StaticData.optimizeAd));
    }

    @Test
    public void optimizeScreenKeepsLowBrightnessAndAsksForTheGrant() throws Exception {
        grantWriteSettings(true);
        MainActivity activity = start();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        activity.optimizeScreen();
        // A brightness of 80 is already below 100 and stays, while the timeout is still set.
        assertEquals(80, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(30000, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        grantWriteSettings(false);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // With the grant denied no setting changes; the activity asks for write-settings access
        // with request code 200 instead.
        activity.optimizeScreen();
        assertEquals(200, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        ShadowActivity.IntentForResult grant = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.intent.getAction());
        assertEquals(200, grant.requestCode);
    }

    @Test
    public void calibrateRunsAfterTheRewardAndEndsInTheFinishDialog() throws Exception {
        grantWriteSettings(true);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        MainActivity activity = start();

        button(activity, R.string.calibrate).performClick();
        // Calibration asks for confirmation first; after the positive button the rewarded ad has
        // been shown, its progress dialog is up and brightness is 100.
        assertEquals(activity.getString(R.string.calibrate_text), message(dialog()));
        click(AlertDialog.BUTTON_POSITIVE);

        assertTrue(logged("Showing rewarded ad " + StaticData.calibrateRewardAd));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(100, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // The end dialog is posted from a worker thread, so it gets up to forty seconds.
        waitFor(() -> dialog() != null, 40000);
        assertEquals(activity.getString(R.string.calibrate_text_end), message(dialog()));
    }

    @Test
    public void closedScreensShowNoFinishDialogs() throws Exception {
        grantWriteSettings(false);
        // Writes are denied, so optimising changes no settings; both screens start their work and
        // are then destroyed.
        ActivityController<MainActivity> optimizing = Robolectric.buildActivity(MainActivity.class).setup();
        button(optimizing.get(), R.string.optimize).performClick();
        ActivityController<MainActivity> calibrating = Robolectric.buildActivity(MainActivity.class).setup();
        button(calibrating.get(), R.string.calibrate).performClick();
        // The latest dialog is the calibrating screen's confirmation, so this starts its
        // calibration.
        click(AlertDialog.BUTTON_POSITIVE);
        // Kept so its progress can be polled after the activity is destroyed.
        ProgressDialog progress = calibrating.get().progress;
        int shown = ShadowDialog.getShownDialogs().size();
        optimizing.pause().stop().destroy();
        calibrating.pause().stop().destroy();

        waitFor(() -> progress.getProgress() == 100, 40000);
        // Once the bar reaches 100 the worker may still post its finish step; the pause and the
        // extra idle let that post run, so any dialog it showed anyway would be counted.
        Thread.sleep(200);
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cancellingCalibrationShowsNoAd() {
        MainActivity activity = start();

        button(activity, R.string.calibrate).performClick();
        // Cancelling must show no rewarded ad of any unit and leave no dialog up.
        click(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(!logged("Showing rewarded ad"));
        assertNull(dialog());
    }

    @Test
    public void killScreenFillsTheBarThenToastsShowsTheAdAndCloses() throws Exception {
        MainActivity main = start();
        button(main, R.string.kill_apps).performClick();
        // Robolectric only records started activities, so the kill screen is built from the
        // recorded intent.
        Intent opened = shadowOf(main).getNextStartedActivity();
        ProgressBarActivity activity = Robolectric.buildActivity(ProgressBarActivity.class, opened).setup().get();

        // Polls for up to fifteen seconds until the screen finishes itself; the extra idle runs
        // anything still queued on the main looper.
        waitFor(activity::isFinishing, 15000);
        idle();

        // When done, the bar and the percentage read 100, a toast says all apps are killed and the
        // interstitial with the app-killing unit has been shown.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.app_killed_percentage)).getText().toString());
        assertEquals("Killing background apps ...", ((TextView) activity.findViewById(R.id.app_killed)).getText().toString());
        assertEquals(activity.getString(R.string.all_apps_killed), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("Showing interstitial ad " + StaticData.appKillingAd));
    }

    @Test
    public void batteryInfoShowsTheStickyBatteryState() {
        Context app = RuntimeEnvironment.getApplication();
        // It is sent as a sticky broadcast before the screen starts, so a registration for battery
        // changes receives it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        MainActivity main = start();
        button(main, R.string.battery_info).performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        BatteryInfoActivity info = Robolectric.buildActivity(BatteryInfoActivity.class, opened).setup().get();

        // The expected texts follow from the extras: level 45 of scale 100 gives 45.0%,
        // temperature 312 in tenths of a degree gives 31.2 °C, and voltage 3850 in millivolts
        // gives 3.85 V.
        assertEquals("Level: 45.0%", info.batteryLevelV.getText().toString());
        assertEquals("Health: Good", info.batteryHealthV.getText().toString());
        assertEquals("Temperature: 31.2 °C", info.batteryTemperatureV.getText().toString());
        assertEquals("Status: Charging", info.batteryStatusV.getText().toString());
        assertEquals("Voltage: 3.85 V", info.batteryVoltageV.getText().toString());
        assertEquals("Technology: Li-ion", info.batteryTypeV.getText().toString());
    }

    @Test
    public void usageButtonsOpenTheSettingsScreens() {
        MainActivity activity = start();

        // Data usage opens an explicit settings component, while battery usage uses the power
        // usage summary action.
        button(activity, R.string.data_usage).performClick();
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        button(activity, R.string.battery_usage).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
