/*
 * Decides at startup whether the app is a development build and, if so, installs a process-wide
 * handler that turns uncaught exceptions into a crash log, a toast, and a forced exit. The flag is
 * true when the installed version name contains "dev" in any letter case, for example "1.4-DEV"
 * lowercases to "1.4-dev" and matches. It also hands out one lazily created analytics instance.
 */
package com.quanora.faststras;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanora.faststras.Activity.BookmarksActivity;
import com.quanora.faststras.Activity.SendLog;

public class FastStrasApplication extends Application {
    public static boolean devDevelopment = true;

    private FirebaseAnalytics analytics;

    /**
     * Synchronized so that concurrent first calls create and cache a single instance.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (this.analytics == null)
            this.analytics = FirebaseAnalytics.getInstance(this);
        return this.analytics;
    }

    public void reportCrash(Thread t, Throwable ex) {
        ex.printStackTrace();
        // The toast text is "crash: " followed by whatever the crash-log writer returns.
        String msg = "crash: " + SendLog.writeCrashLog(getApplicationContext());
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset before the lookup so that a failed package lookup leaves the flag false instead of
        // keeping the field's initial true.
        devDevelopment = false;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            String versionName = info.versionName;
            devDevelopment = versionName.toLowerCase().contains("dev");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // only development builds install the crash handler
        if (devDevelopment)
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    reportCrash(thread, ex);
                    // finishAffinity only exists from API 16, so older devices go straight to the
                    // exit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        BookmarksActivity.instance.finishAffinity();
                    // Exits with a nonzero status so the crashed process ends instead of returning
                    // to the thread that threw.
                    System.exit(-1);
                }
            });
    }
}
