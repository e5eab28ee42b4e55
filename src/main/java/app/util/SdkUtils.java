/*
 * Small static helpers keyed on the Analytics.instance singleton: a null instance means the SDK is
 * not running, recordEvent then drops the action, and getContext falls back to the application
 * from AppUtils. getPageName reads the activity Session.activityRef points at, and log passes
 * through AppUtils to Utils, ending in Log.d.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import app.analytics.Analytics;
import app.analytics.Session;
import app.analytics.TableType;

import org.json.JSONObject;

import common.util.AppUtils;

/**
 * SDK 内各处共用的小工具：运行状态、当前页面、记录动作
 */
public class SdkUtils {

    public static boolean isSdkRunning() {
        return Analytics.instance != null;
    }

    public static void log(String tag, String msg) {
        AppUtils.log(tag, msg);
    }

    /**
     * 当前 resume 的页面（Session.activityRef）的类名，没有时为 null
     */
    public static String getPageName() {
        if (Session.activityRef == null) {
            return null;
        }
        // The reference can exist but already be cleared, so both a missing reference and an empty
        // one give null.
        Activity activity = (Activity) Session.activityRef.get();
        return activity == null ? null : activity.getClass().getName();
    }

    /**
     * 动作记录存进 actions 表，带上会话信息
     */
    public static void recordEvent(String name, JSONObject data) {
        Analytics analytics = Analytics.instance;
        if (analytics != null) {
            analytics.store(TableType.ACTION, name, data);
        }
    }

    public static Context getContext() {
        Analytics analytics = Analytics.instance;
        return analytics != null ? analytics.application : AppUtils.getApplication();
    }

    /**
     * 图片控件没有文字，用图片的类型和大小作为标题，例如 "BitmapDrawable 48*48"
     */
    public static String describeDrawable(Drawable drawable) {
        if (drawable == null) {
            return "";
        }
        // A drawable with no intrinsic size reports -1, giving for example "ColorDrawable -1*-1".
        return drawable.getClass().getSimpleName() + " " + drawable.getIntrinsicWidth() + "*" + drawable.getIntrinsicHeight();
    }
}
