/*
 * Wraps the monitor activity so MonitorWebViewClient, which casts its ActivityCallback to this
 * type, can reach it.
 */
package app.monitor.webview;

import com.selritec.ui.WebViewMonitorActivity;

import app.monitor.callback.ActivityCallback;

public class ActivityHolder implements ActivityCallback {
    public final WebViewMonitorActivity activity;

    public ActivityHolder(WebViewMonitorActivity activity) {
        this.activity = activity;
    }
}
