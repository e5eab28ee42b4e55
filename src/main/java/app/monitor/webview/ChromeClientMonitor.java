package app.monitor.webview;

import android.app.Application;
import android.os.Build;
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

    public ChromeClientMonitor(WebChromeClient defaultClient) {
        Application application = AppUtils.AppContext.getApplication();
        historyStore = new HistoryDao(application);
        historyStore.open();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if ((view.getProgress() >= 15) && view.getUrl() != null && view.getUrl().startsWith("http")) {
            logger.log("add script to webview, progress:" + view.getProgress() + ", url:" + view.getUrl());
            int n = Build.VERSION.SDK_INT;
            view.evaluateJavascript("(function() { return window.bugseeIsExist; })()",
                    s -> {
                        if ("null".equalsIgnoreCase(s)) {
                            if(injectScript == null) {
                                try (InputStream in = AppUtils.AppContext.getApplication().getResources().openRawResource(R.raw.webview_inject)) {
                                    // strip comment lines and join the script into a single line
                                    String raw = IOUtils.toString(in, Charset.defaultCharset());
                                    StringBuilder builder = new StringBuilder();
                                    for (String line : raw.split("\n")) {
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
                            if (injectScript == null) {
                                return;
                            }
                            view.evaluateJavascript(injectScript, val -> {
                                String value = val;
                                if (!TextUtils.isEmpty(value)) {
                                    logger.log("receive value:" + value);
                                    JsonReader reader = new JsonReader(new StringReader(value));
                                    reader.setLenient(true);
                                    try {
                                        String nullStr = null;
                                        if (reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.STRING) {
                                            nullStr = reader.nextString();
                                        }
                                        if (nullStr != null) {
                                            Toast.makeText(AppUtils.AppContext.getApplication(), nullStr, 1).show();
                                        }
                                    } catch (IOException iOException) {
                                        logger.log("MainActivity: IOException", iOException);
                                    } finally {
                                        try {
                                            reader.close();
                                        } catch (IOException iOException2) {
                                        }
                                    }
                                }
                            });
                        }
                    });
        } else {
            logger.log("webview progress:" + view.getProgress());
        }
        if (progressListener != null) {
            progressListener.setPage(newProgress);
            if (newProgress == 100) {
                progressListener.setPage(0);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String newTitle) {
        logger.log("url:" + view.getUrl() + ", title:" + newTitle);
        this.title = newTitle;
        this.url = view.getUrl();
        this.historyStore.insertIfAbsent("history", this.title, this.url);
    }
}
