package app.touch;

import android.graphics.Rect;

import app.util.SdkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores each detected screen as a "screen" event: its name, type (the ScreenType ordinal), the
 * texts of its items or buttons and its place on screen. Nothing is stored while the SDK is not
 * running.
 */
public class ScreenReporter {

    public static ScreenReporter instance;

    public synchronized static ScreenReporter getInstance() {
        if (instance == null) {
            instance = new ScreenReporter();
        }
        return instance;
    }

    public void report(String name, ScreenType type, List<String> items, Rect location) throws JSONException {
        if (!SdkUtils.isSdkRunning()) {
            SdkUtils.log("appcam", "sdk was not running!");
            return;
        }
        JSONObject eventData = new JSONObject();
        eventData.put("$time", System.currentTimeMillis());
        String pageName = SdkUtils.getPageName();
        eventData.put("$page_name", pageName != null ? pageName : "");
        eventData.put("$screen_name", name);
        eventData.put("screen_type", type.ordinal());
        if (items != null) {
            eventData.put("screen_items", new JSONArray(items));
        }
        if (location != null) {
            eventData.put("screen_x", location.left);
            eventData.put("screen_y", location.top);
            eventData.put("screen_width", location.width());
            eventData.put("screen_height", location.height());
        }
        SdkUtils.log("appcam", "record screen:" + eventData.toString());
        SdkUtils.recordEvent("screen", eventData);
    }
}
