/*
 * Logging front for SDK code: log and error go through Utils to Log.d and Log.e, warn calls Log.w,
 * and logError uses the fixed appcam tag. getApplication needs AppContextHolder.context set, as
 * SelriTecApplication.onCreate does.
 */
package common.util;

import android.app.Application;
import android.util.Log;

import app.data.AppContextHolder;
import app.util.Utils;

/**
 * SDK 的日志工具与当前应用
 */
public class AppUtils {

    public static void log(String tag, String msg) {
        Utils.log(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Utils.logError(tag, msg);
    }

    public static void logError(String msg, Throwable e) {
        Log.e("appcam", msg, e);
    }

    public static void logWithThrowable(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static Application getApplication() {
        return (Application) AppContextHolder.context.getApplicationContext();
    }
}
