/*
 * Writes log messages through android.util.Log under one fixed tag, at debug, info, warn or error
 * level.
 */
package app.data;

import android.util.Log;

/**
 * 应用的日志记录器
 */
public class Logger implements Marker {

    public static final String TAG = "selritec";

    /**
     * log and debug both write at debug level.
     */
    public void log(String msg) {
        Log.d(TAG, msg);
    }

    public void log(String msg, Throwable e) {
        Log.d(TAG, msg, e);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void warn(String msg, Throwable e) {
        Log.w(TAG, msg, e);
    }

    /**
     * logError and error both write at error level.
     */
    public void logError(String msg) {
        Log.e(TAG, msg);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }
}
