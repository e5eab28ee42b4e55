/*
 * Receives performance results posted from page scripts and turns them into flat metric objects.
 * logJsResult expects a JSON object whose pageurl and pageres values are themselves JSON strings:
 * pageurl holds navigation timing for the page, and pageres holds a res array of resource timing
 * entries. Each page URL and resource name read is appended to urlQueue, the same queue
 * PageFinishedHandler feeds with finished page URLs. onAjaxNetworkEvent passes network event text
 * on to NetworkRecord.parse.
 */
package app.monitor.webview;

import android.webkit.JavascriptInterface;

import app.monitor.cache.FileCache;

import app.data.Logger;
import app.data.LoggerHolder;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    public static Logger logger = LoggerHolder.logger;
    public static FileCache<File> imageFiles = new FileCache<>();
    public static int imageCounter = 0;
    public static FileCache<File> gifFiles = new FileCache<>();
    public static int gifCounter = 0;
    /**
     * The queue is unbounded and static, so add never blocks and all bridge instances share one
     * queue.
     */
    public static LinkedBlockingQueue<String> urlQueue = new LinkedBlockingQueue<>();

    @JavascriptInterface
    public static void logJsResult(String result) {
        // One id is made per call and stamped on the page record and on every resource record
        // built from the same result, which ties them together.
        String id = UUID.randomUUID().toString();
        try {
            JSONObject resultJson = new JSONObject(result);
            logger.log("log js result:" + result);
            if (resultJson.has("pageurl")) {
                // The cast requires pageurl to be a string, and that text is then parsed again as
                // a nested object.
                String pageurl = (String) resultJson.get("pageurl");
                JSONObject timing = new JSONObject(pageurl);
                // An empty timing object skips the page metrics but still lets the pageres part
                // run.
                if (timing.length() > 0) {
                    String url = timing.getString("url");
                    // The header value is not used, but reading it makes the key mandatory:
                    // without it a JSONException skips all remaining page and resource handling.
                    timing.getString("header");
                    long navigationStart = timing.getLong("navigationStart");
                    long domainLookupStart = timing.getLong("domainLookupStart");
                    long domainLookupEnd = timing.getLong("domainLookupEnd");
                    long connectStart = timing.getLong("connectStart");
                    long connectEnd = timing.getLong("connectEnd");
                    long requestStart = timing.getLong("requestStart");
                    long responseStart = timing.getLong("responseStart");
                    long responseEnd = timing.getLong("responseEnd");
                    int domInteractive = timing.getInt("domInteractive");
                    long domComplete = timing.getLong("domComplete");
                    int loadEventEnd = timing.getInt("loadEventEnd");

                    JSONObject data = new JSONObject();
                    data.put("id", id);
                    data.put("navigationStart", navigationStart);
                    data.put("url", url);
                    data.put("isUrl", 1);
                    // Durations are differences of timing marks: domainLookupStart 1000 and
                    // domainLookupEnd 1012 give a dnsTime of 12, and the long result is narrowed
                    // to int.
                    int dnsTime = (int) (domainLookupEnd - domainLookupStart);
                    data.put("dnsTime", dnsTime);

                    int tcpTime = (int) (connectEnd - connectStart);
                    data.put("tcpTime", tcpTime);

                    // Page download time runs from responseStart to responseEnd, unlike the
                    // resource case below, which measures from requestStart.
                    int downloadTime = (int) (responseEnd - responseStart);
                    data.put("downloadTime", downloadTime);
                    int domTreeParseTime = (int) (domComplete - domInteractive);
                    data.put("domTreeParseTime", domTreeParseTime);

                    // domInteractive and loadEventEnd are stored as they are, not as differences
                    // from navigationStart.
                    data.put("whiteScreenTime", domInteractive);
                    data.put("domOnLoadTime", loadEventEnd);
                    int ttfb = (int) (responseStart - requestStart);
                    data.put("ttfb", ttfb);
                    urlQueue.add(url);
                }
            }
            if (resultJson.has("pageres")) {
                String pageres = (String) resultJson.get("pageres");
                JSONObject res = new JSONObject(pageres);
                if (res.has("res")) {
                    JSONArray array = res.getJSONArray("res");
                    // An entry missing any key read below throws and ends the loop, so earlier
                    // entries stay queued and later ones are skipped.
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject perData = array.getJSONObject(i);
                        int startTime = perData.getInt("startTime");
                        String name = perData.getString("name");
                        String initiatorType = perData.getString("initiatorType");
                        int duration = perData.getInt("duration");
                        int domainLookupStart = perData.getInt("domainLookupStart");
                        int domainLookupEnd = perData.getInt("domainLookupEnd");
                        int dnsTime = domainLookupEnd - domainLookupStart;
                        int connectStart = perData.getInt("connectStart");
                        int connectEnd = perData.getInt("connectEnd");
                        int tcpTime = connectEnd - connectStart;
                        int requestStart = perData.getInt("requestStart");
                        int responseEnd = perData.getInt("responseEnd");
                        // For a resource, download time covers both request and response:
                        // requestStart 40 and responseEnd 95 give 55.
                        int downloadTime = responseEnd - requestStart;
                        long transferSize = perData.getLong("transferSize");
                        long encodedBodySize = perData.getLong("encodedBodySize");
                        long decodedBodySize = perData.getLong("decodedBodySize");
                        int responseStart = perData.getInt("responseStart");
                        int ttfb = responseStart - requestStart;

                        JSONObject data = new JSONObject();
                        data.put("startTime", startTime);
                        data.put("isRes", 1);
                        data.put("url", name);
                        data.put("initiatorType", initiatorType);
                        data.put("duration", duration);
                        data.put("dnsTime", dnsTime);
                        data.put("tcpTime", tcpTime);
                        data.put("downloadTime", downloadTime);
                        data.put("transferSize", transferSize);
                        data.put("encodedBodySize", encodedBodySize);
                        data.put("decodedBodySize", decodedBodySize);
                        data.put("ttfb", ttfb);
                        data.put("id", id);
                        urlQueue.add(name);
                    }
                }
            }
        } catch (JSONException ex) {
            // Parse errors are printed here, so a JSONException does not propagate back to the
            // calling script.
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onAjaxNetworkEvent(String data) {
        logger.log("onAjaxNetworkEvent:" + data);
        NetworkRecord.parse(data);
    }
}
