/*
 * Forwards most callbacks to an optional delegate client, falls back to the base WebViewClient
 * behaviour when none is set, and adds monitoring on top. Each page start gets a fresh random
 * pageUuid, and the error callbacks create one when it is missing. Page start and page finish
 * update the monitor activity through the two callback fields, which are set from outside and
 * skipped while null. URL loading is not delegated, and only intent links are intercepted.
 */
package app.monitor.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selritec.ui.WebViewMonitorActivity;

import app.monitor.callback.ActivityCallback;
import app.monitor.callback.PageFinishedCallback;

import java.util.UUID;

public class MonitorWebViewClient extends WebViewClient {
    public String pageUuid;
    /**
     * Must be an ActivityHolder when set, because onPageStarted casts it to that type.
     */
    public ActivityCallback activityCallback;
    /**
     * Must be a PageFinishedHandler when set, because onPageFinished casts it.
     */
    public PageFinishedCallback pageFinishedCallback;
    public WebViewClient delegate;
    public WebViewMonitorActivity activity;


    public MonitorWebViewClient(WebViewMonitorActivity activity, WebViewClient delegate) {
        this.delegate = delegate;
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The id is renewed before the delegate runs, so the delegate and later callbacks for this
        // load see the new value.
        generateUuid();
        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }
        if (this.activityCallback != null) {
            String title = view.getTitle();
            ActivityHolder holder = (ActivityHolder) activityCallback;
            // Shows the starting URL in the address field and stores it, along with the view's
            // current title, as the activity's pending values.
            WebViewMonitorActivity.getUrlInput(holder.activity).setText(url);
            WebViewMonitorActivity.setPendingTitle(holder.activity, title);
            WebViewMonitorActivity.setPendingUrl(holder.activity, url);
        }
    }

    /**
     * A new UUID replaces any previous id, and being final the method cannot be overridden.
     */
    public final void generateUuid() {
        this.pageUuid = UUID.randomUUID().toString();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }
        // The delegate finishes first, and then the handler updates the activity's address field
        // and navigation buttons.
        if (pageFinishedCallback != null) {
            ((PageFinishedHandler) pageFinishedCallback).onPageFinished(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // From M on, the request-based overload below handles the page id, so this legacy callback
        // only clears it on older levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (this.pageUuid == null) {
                generateUuid();
            }
            this.pageUuid = null;
        }
        if (this.delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            this.delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Makes sure an id exists and then clears it, so after a reported error pageUuid stays
        // null until the next page start.
        if (this.pageUuid == null) {
            generateUuid();
        }
        this.pageUuid = null;
        if (this.delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            this.delegate.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (this.delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            this.delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors keep the page id: one is created if missing, but it is not cleared as it is
        // in onReceivedError.
        if (pageUuid == null) {
            generateUuid();
        }
        errorResponse.getStatusCode();
        errorResponse.getReasonPhrase();
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return delegate.shouldOverrideKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // intent links are opened through Android as a view intent, and true is returned even when
        // no app can handle the link, so the WebView never tries to load such a URL.
        if (!TextUtils.isEmpty(url) && url.startsWith("intent://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                this.activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        // Every other URL, an empty one included, returns false and loads in the WebView itself,
        // and the delegate is not consulted.
        return false;
    }
}
