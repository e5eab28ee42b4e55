/*
 * Reads the app version name and code from the package manager, and the default display's metrics.
 * This happens once, through a shared instance created lazily under a lock. If the package lookup
 * fails, both version fields stay null and an error is logged.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import common.util.AppUtils;

public class SystemInfo {

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public SystemInfo() {
        final Application application = AppUtils.getApplication();
        final PackageManager packageManager = application.getPackageManager();
        String foundAppVersionName = null;
        // Uses Integer rather than int, so a failed lookup can stay null.
        Integer foundAppVersionCode = null;
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            foundAppVersionName = packageInfo.versionName;
            foundAppVersionCode = packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            AppUtils.error("AppInsightImpl.SysInfo", "System information constructed with a context that apparently doesn't exist.");
        }

        appVersionCode = foundAppVersionCode;
        appVersionName = foundAppVersionName;

        displayMetrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // getMetrics fills the object in place. The values reflect the display at the time the
        // instance was built and are not refreshed afterwards.
        display.getMetrics(displayMetrics);

    }


    public final Integer appVersionCode;
    public final String appVersionName;
    public final DisplayMetrics displayMetrics;

    /**
     * Creation happens inside the lock, so callers arriving together the first time build only one
     * instance.
     */
    public static SystemInfo getInstance() {
        synchronized (instanceLock) {
            if (null == instance) {
                instance = new SystemInfo();
            }
        }
        return instance;
    }

    public static final Object instanceLock = new Object();
    public static SystemInfo instance;


}
