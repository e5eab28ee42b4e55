/*
 * Gives the application object by passing the call on to common.util.AppUtils.
 */
package app.common.base.util;

import android.app.Application;

public class AppUtils {

    public static class AppContext {

        public static Application getApplication() {
            return common.util.AppUtils.getApplication();
        }
    }
}
