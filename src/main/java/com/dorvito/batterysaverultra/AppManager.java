/*
 * Asks the system to end the background processes of other running apps, in one of two ways.
 * killApps snapshots the running processes into appMap. A worker thread then kills them one per
 * second while advancing a progress dialog, and finally dismisses the dialog on the UI thread.
 * killApps2 instead takes its list from ProcessManager and reports a running percentage for each
 * app to a Callback. killApps needs the context to be a MainActivity, because it casts the context
 * to one.
 */
package com.dorvito.batterysaverultra;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppManager {

    private static final String TAG = "AppManager";

    Context context;
    ActivityManager activityManager;
    public AppManager(Context context) {
        this.context = context;
        activityManager = (ActivityManager)context.getSystemService(
                Context.ACTIVITY_SERVICE);    }

    Map<Integer, String> appMap;

    public void getAppsRunning(){
        // A fresh TreeMap is built on each call, keyed by pid, so the kill loop goes through
        // processes in ascending pid order.
        appMap = new TreeMap<>();
        for (ActivityManager.RunningAppProcessInfo p : activityManager.getRunningAppProcesses()) {
            appMap.put(p.pid, p.processName);
            Log.i(TAG, "pid: "+p.pid+" Name: "+p.processName);
        }

    }

    ProgressDialog progress;
    public void killApps() {
        getAppsRunning();
        progress = new ProgressDialog(context);
        progress.setMessage("Killing: ");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();

        final Thread thread = new Thread(){
            @Override
            public void run() {
                int offset = 0;
                for(Map.Entry app : appMap.entrySet())
                {
                    try {
                        activityManager.killBackgroundProcesses((String) app.getValue());
                        Log.i(TAG, "killed: "+ app.getValue());

                        // The bar moves one unit per process, starting at 0: with 5 processes it
                        // shows 0 to 4, and the dialog closes after about 5 seconds.
                        progress.setProgress(offset);
                        offset++;

                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((MainActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A destroyed screen has already closed the dialog's window.
                        if (((MainActivity) context).getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                            progress.dismiss();
                        }
                    }
                });
            }
        };

        thread.start();
    }

    interface Callback {
        void onProgress(float progress, String what);
    }
    public void killApps2(Callback callback) throws InterruptedException {
        ProcessManager processManager = new ProcessManager();
        List<ProcessManager.Process> apps = processManager.getRunningApps();

        // Each app adds an equal share of 100. With 4 apps, add is 25 and progress reads 25, 50,
        // 75, 100; with other counts, float rounding can leave the last value slightly off 100.
        // With no apps, the loop never runs.
        float add = (float)(1.0/apps.size()) * 100.0f;
        float progress = 0.0f;

        Log.i(TAG, "Progress set to " + add+" Size " + apps.size());
        for(int i = 0 ; i<apps.size(); i++){
            progress+=add;
            activityManager.killBackgroundProcesses(apps.get(i).getPackageName());
            Log.i(TAG, apps.get(i).name);
            callback.onProgress(progress,apps.get(i).name);
            // This runs on the calling thread and blocks it for about 200 ms per app, so 10 apps
            // take about 2 seconds.
            Thread.sleep(200);
            Log.i(TAG, "Progress: "+ progress + "%");
        }
    }

}
