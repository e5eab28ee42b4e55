/*
 * Injects a bundled script into http and https pages once loading passes 15 percent, shows any
 * string the script returns as a toast, passes load progress to a PageViewModel, and records each
 * received title and URL in the history store. The script is read from a raw resource on first
 * need and then reused from injectScript. A probe of a page global runs first, and the script is
 * injected only while that global evaluates to null.
 */
package app.monitor.webview;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.selritec.R;

import app.common.base.util.AppUtils;
import f.h.f.viewmodel.PageViewModel;

import app.data.HistoryDao;
import app.data.Logger;
import app.data.LoggerHolder;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

public class ChromeClientMonitor extends WebChromeClient {
    public static Logger logger = LoggerHolder.logger;
    public PageViewModel progressListener;
    public String title;
    public String url;
    public String injectScript;
    public HistoryDao historyStore;

    /**
     * Opens the history store up front because onReceivedTitle writes to it on every title.
     */
    public ChromeClientMonitor(WebChromeClient defaultClient) {
        historyStore = new HistoryDao(AppUtils.AppContext.getApplication());
        historyStore.open();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Both conditions are rechecked on every progress callback, so the probe below can run
        // several times per page; the marker check decides whether the script runs again.
        if ((view.getProgress() >= 15) && view.getUrl() != null && view.getUrl().startsWith("http")) {
            logger.log("add script to webview, progress:" + view.getProgress() + ", url:" + view.getUrl());
            view.evaluateJavascript("(function() { return window.bugseeIsExist; })()",
                    s -> {
                        // evaluateJavascript reports an undefined or null result as the text null,
                        // so this branch is taken only when the page has no value for the marker.
                        if ("null".equalsIgnoreCase(s)) {
                            if(injectScript == null) {
                                try (InputStream in = AppUtils.AppContext.getApplication().getResources().openRawResource(R.raw.webview_inject)) {
                                    // strip comment lines and join the script into a single line
                                    String raw = IOUtils.toString(in, Charset.defaultCharset());
                                    StringBuilder builder = new StringBuilder();
                                    for (String line : raw.split("\n")) {
                                        // Only whole lines beginning with // are dropped, so a
                                        // line like "  // note" with leading spaces is kept; the
                                        // rest are joined with a space so tokens on adjacent lines
                                        // stay apart.
                                        if(!line.startsWith("//")) {
                                            builder.append(line);
                                            builder.append(' ');
                                        }
                                    }
                                    injectScript = builder.toString();
                                } catch (IOException e) {
                                    logger.log("Failed to load inject_hidden_view", e);
                                }
                            }
                            // Still null here means the resource read failed, and the load is
                            // tried again on the next qualifying progress callback.
                            if (injectScript == null) {
                                return;
                            }
                            view.evaluateJavascript(injectScript, value -> {
                                if (!TextUtils.isEmpty(value)) {
                                    logger.log("receive value:" + value);
                                    // The callback value is JSON text, so a script returning the
                                    // string hi arrives as "hi" in quotes and the reader unwraps
                                    // it; numbers, objects or null give no toast.
                                    JsonReader reader = new JsonReader(new StringReader(value));
                                    reader.setLenient(true);
                                    try {
                                        String message = null;
                                        if (reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.STRING) {
                                            message = reader.nextString();
                                        }
                                        if (message != null) {
                                            Toast.makeText(AppUtils.AppContext.getApplication(), message, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (IOException e) {
                                        logger.log("MainActivity: IOException", e);
                                    } finally {
                                        try {
                                            reader.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }
                            });
                        }
                    });
        } else {
            logger.log("webview progress:" + view.getProgress());
        }
        // At 100 percent the listener gets 100 and then 0, so a finished load ends with progress
        // reset.
        if (progressListener != null) {
            progressListener.setProgress(newProgress);
            if (newProgress == 100) {
                progressListener.setProgress(0);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String newTitle) {
        logger.log("url:" + view.getUrl() + ", title:" + newTitle);
        this.title = newTitle;
        this.url = view.getUrl();
        // The fields are set before the store call, so they hold the latest page even if the
        // insert throws.
        this.historyStore.insertIfAbsent("history", this.title, this.url);
    }
}
