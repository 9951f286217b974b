/*
 * Runs AppManager's app killing against a shadowed ActivityManager and, for killApps2 and
 * ProcessManager, against real processes on the host. host starts a sleeping process whose first
 * argument is a package-like name and waits until /proc shows it, so these tests need a Linux host
 * with bash. Each test destroys its processes in finally, or they would sleep on for a minute.
 */
package com.dorvito.batterysaverultra;

import static com.dorvito.batterysaverultra.MainActivityTest.logged;
import static com.dorvito.batterysaverultra.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /** Starts a host process whose first argument is the given name, as an app's process has. */
    private static Process host(String name) throws Exception {
        // exec -a sets argv[0] to the name, which is the part of cmdline that ProcessManager
        // treats as the process name.
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 60").start();
        String cmdline = "/proc/" + process.pid() + "/cmdline";
        // Until exec has run, cmdline still shows bash, so this polls for up to five seconds for
        // the name followed by its NUL separator.
        waitFor(() -> new String(Files.readAllBytes(Paths.get(cmdline))).startsWith(name + "\0"), 5000);
        return process;
    }

    @Test
    public void killAppsKillsEachListedProcessBehindItsDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        shadowOf(activityManager).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.one", 101, null),
                new ActivityManager.RunningAppProcessInfo("com.example.two", 102, null)));

        activity.appManager.killApps();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing(), 10000);

        assertTrue(logged("killed: com.example.one"));
        // getBackgroundPackage holds the package from the last killBackgroundProcesses call, so
        // com.example.two must have been killed after com.example.one.
        assertEquals("com.example.two", shadowOf(activityManager).getBackgroundPackage());
    }

    @Test
    public void killApps2KillsTheRunningAppsAndReportsEach() throws Exception {
        Process one = host("com.example.one");
        Process two = host("com.example.two:remote");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
            Map<String, String> killed = new HashMap<>();
            float[] last = new float[1];

            // At each report the callback records which package was last killed; the arrays are
            // holders that the lambda can write to.
            activity.appManager.killApps2((progress, what) -> {
                killed.put(what, shadowOf(activityManager).getBackgroundPackage());
                last[0] = progress;
            });

            assertEquals("com.example.one", killed.get("com.example.one"));
            // The :remote process maps to com.example.two, so the suffix is stripped before
            // killing; other host processes may add entries that go unchecked.
            assertEquals("com.example.two", killed.get("com.example.two:remote"));
            assertEquals(100f, last[0], 0.01f);
        } finally {
            one.destroy();
            two.destroy();
        }
    }

    @Test
    public void runningAppsAreOnlyProcessesNamedLikePackages() throws Exception {
        // A name starting with / fails the pattern's leading letter, and a name without a dot
        // fails its dotted part, so neither may be listed.
        Process[] processes = {host("/opt/com.example.path"), host("exampledaemon")};
        try {
            for (ProcessManager.Process app : new ProcessManager().getRunningApps()) {
                assertFalse(app.name, app.name.startsWith("/") || app.name.equals("exampledaemon"));
            }
        } finally {
            for (Process process : processes) {
                process.destroy();
            }
        }
    }
}
