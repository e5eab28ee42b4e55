/*
 * Thin wrappers over android.util.Log, plus a reflection helper and two view and thread helpers
 * used by other SDK code.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

/**
 * 日志与视图的通用工具
 */
public class Utils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String format, Object[] args) {
        // Always logs under the fixed tag appcam; a format that does not match args makes
        // String.format throw.
        Log.d("appcam", String.format(format, args));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 反射读取对象（含父类）的字段值；对象为 null 或没有该字段时返回 null
     */
    public static Object getFieldValue(Object target, String name) throws IllegalAccessException {
        if (target == null) {
            return null;
        }
        // Walks from the runtime class up through each superclass, so the first declaration found
        // wins; a null result can also mean the field holds null.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        return null;
    }

    /**
     * 关闭滚动到边缘时的光晕效果
     */
    public static void disableOverScroll(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * 在主线程上运行：已在主线程时立即运行，否则投递到主线程
     */
    public static void runOnMainThread(Runnable task) {
        // Runs inline when already on the main thread, so its effect is complete on return.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
}
