/*
 * Reads a screen width through the activity's own window manager.
 */
package app.common.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Utils {

    public static class AppContext {

        /**
         * Returns the width in pixels of the default display's metrics as getMetrics fills them.
         */
        public static int getScreenWidth(Activity activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        }
    }
}
