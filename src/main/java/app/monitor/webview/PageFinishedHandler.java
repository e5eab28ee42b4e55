/*
 * When a page finishes, adds its URL to JsBridge.urlQueue and syncs the activity's address field,
 * pending title and URL, and back and forward buttons with the WebView's history.
 */
package app.monitor.webview;

import android.webkit.WebView;

import com.selritec.ui.WebViewMonitorActivity;

import app.monitor.callback.PageFinishedCallback;

public class PageFinishedHandler implements PageFinishedCallback {
    public final WebViewMonitorActivity activity;

    public PageFinishedHandler(WebViewMonitorActivity activity) {
        this.activity = activity;
    }

    public void onPageFinished(WebView view, String url) {
        WebViewMonitorActivity.logger.log("onPageFinished  url:" + url);
        JsBridge.urlQueue.add(url);

        this.activity.urlInput.setText(url);
        this.activity.pendingTitle = view.getTitle();
        this.activity.pendingUrl = url;
        // A button with no history to move to is disabled and dimmed to alpha 0.2, and one with
        // history is enabled at full alpha.
        this.activity.backButton.setEnabled(view.canGoBack());
        if (this.activity.webView.canGoBack()) {
            this.activity.backButton.setAlpha(1.0f);
        } else {
            this.activity.backButton.setAlpha(0.2f);
        }
        this.activity.forwardButton.setEnabled(view.canGoForward());
        if (this.activity.webView.canGoForward()) {
            this.activity.forwardButton.setAlpha(1.0f);
        } else {
            this.activity.forwardButton.setAlpha(0.2f);
        }
    }
}
