/*
 * Static Context slot that the gallery view holders pass to Glide for their image loads.
 */
package app.data;

import android.content.Context;

public class AppContextHolder {

    public static Context context;
}
