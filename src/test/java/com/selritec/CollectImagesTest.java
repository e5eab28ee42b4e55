/*
 * Runs the browser against a local HTTP server and checks which fetched page resources end up in
 * JsBridge's image and GIF lists, how the badges and change listeners follow those lists, and what
 * the long-press Save and Share menu does. serveSite fills the response bodies and content types
 * before each test. sample rewrites the fixed address in the captured script reports to this
 * server, so every reported URL is fetched from here. The lists, counters, listeners and URL queue
 * are static and shared by all tests, so they are reset first. Downloads finish on other threads,
 * so waitFor polls while idling the main looper.
 */
package com.selritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.selritec.ui.WebViewMonitorActivity;
import com.sun.net.httpserver.HttpServer;

import app.monitor.webview.JsBridge;
import app.monitor.webview.NetworkRecord;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** 任务7、8：收集网页图片；长按图片保存、分享。网页由本机 HTTP 服务提供，脚本上报的内容取自真实运行的样本 */
@RunWith(RobolectricTestRunner.class)
public class CollectImagesTest {
    private HttpServer server;
    private String base;
    /**
     * Counts answered requests, 404s included, so a test can wait until a given number of
     * addresses has been fetched; it is atomic because the server's handler threads increment it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Response bodies by path, read by the server handler and by assertSaved, which compares saved
     * files with them byte for byte.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();

    /**
     * Static JsBridge state is reset, listener registrations included, so a listener added by an
     * earlier test does not keep counting here; then the site is served.
     */
    @Before
    public void serveSite() throws Exception {
        // 静态的列表、计数和队列在测试之间清空
        JsBridge.imageFiles.listeners.clear();
        JsBridge.gifFiles.listeners.clear();
        JsBridge.imageFiles.clear();
        JsBridge.gifFiles.clear();
        JsBridge.imageCounter = 0;
        JsBridge.gifCounter = 0;
        JsBridge.urlQueue.clear();
        Map<String, String> types = new HashMap<>();
        // HTML and JSON are served under their own content types, and the app is expected to skip
        // both.
        put(types, "/index.html", "text/html", "<html><img src=photo.png></html>".getBytes(StandardCharsets.UTF_8));
        put(types, "/data.json", "application/json", "{\"items\":[1,2,3]}".getBytes(StandardCharsets.UTF_8));
        put(types, "/photo.png", "image/png", image("png"));
        put(types, "/photo.jpg", "image/jpeg", image("jpg"));
        put(types, "/image.gif", "image/gif", image("gif"));
        // A small GIF given as a fixed body; the test expects it to be skipped while the generated
        // image.gif is kept.
        put(types, "/pixel.gif", "image/gif",
                Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="));
        put(types, "/live.png", "image/png", image("png"));
        // The GIF expectations depend on the generated GIF being larger than 60 bytes, so this is
        // checked up front.
        assertTrue(bodies.get("/image.gif").length > 60);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            // 逐个、间隔着应答：之前测试留下的下载线程也在取同一个队列
            try {
                // Known paths are answered 50 ms apart, one at a time; unknown paths get an
                // immediate 404.
                Thread.sleep(body == null ? 0 : 50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Each known path gets its content type. live.png is then sent with length 0,
                // which makes the server use chunked transfer with no Content-Length, and the app
                // is expected to skip it; every other path is sent with its exact length.
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // live.png 按分块传送，不带长度
                exchange.sendResponseHeaders(200, path.equals("/live.png") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
            // The count goes up only after close, so a waiter that sees the new count knows the
            // response is complete.
            hits.incrementAndGet();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    @Test
    public void pageResourcesEndInTheirListsWithBadges() throws Exception {
        WebViewMonitorActivity main = GalleryJobsTest.startApp();
        // The bridge is taken from the WebView under the name the app registered, so the test
        // calls the same instance the page script would use.
        JsBridge bridge = (JsBridge) shadowOf(main.webView).getJavascriptInterface("SelriTecJSBridge");
        // A one-element array lets the listener lambda increment the count.
        int[] changes = new int[1];
        JsBridge.imageFiles.addOnChangeListener(() -> changes[0]++);

        // 网页脚本上报页面与资源；另一页直接打开一张分块传送的图片
        String sample = sample("inject-sample.json");
        // The second report drops pageres and points its page URL at live.png, so the page address
        // itself is fetched as a resource.
        bridge.logJsResult(sample);
        JSONObject page = new JSONObject(sample);
        page.remove("pageres");
        page.put("pageurl", page.getString("pageurl").replace("/index.html", "/live.png"));
        bridge.logJsResult(page.toString());
        JSONArray ajax = new JSONArray(sample("inject-ajax-sample.json"));
        // Each ajax sample must also parse as a NetworkRecord, which keeps the sample and the
        // parser in step.
        for (int i = 0; i < ajax.length(); i++) {
            bridge.onAjaxNetworkEvent(ajax.getString(i));
            assertNotNull(NetworkRecord.parse(ajax.getString(i)));
        }

        // 8 个地址都被取过：页面、6 个资源（含 /submit）、live.png
        waitFor(() -> hits.get() == 8 && JsBridge.imageFiles.size() == 2 && JsBridge.gifFiles.size() == 1);
        // 8 hits is the index page, the 6 reported resources and live.png. The extra sleep and
        // idle give any further, unexpected download time to land, so the exact counts below would
        // catch it.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // PNG、JPEG 进图片列表，大 GIF 进 GIF 列表；网页、JSON、小 GIF、无长度的图片跳过
        assertEquals(2, JsBridge.imageFiles.size());
        assertEquals(1, JsBridge.gifFiles.size());
        assertSaved(JsBridge.imageFiles, "/photo.png", ".png");
        assertSaved(JsBridge.imageFiles, "/photo.jpg", ".jpg");
        assertSaved(JsBridge.gifFiles, "/image.gif", ".gif");
        // 写完的文件都已关闭
        assertEquals(0, openFiles(JsBridge.imageFiles) + openFiles(JsBridge.gifFiles));
        assertEquals("2", WebViewMonitorActivity.imageBadge.getText().toString());
        assertEquals("1", WebViewMonitorActivity.gifBadge.getText().toString());
        // One change per file added to the image list: the PNG and the JPEG.
        assertEquals(2, changes[0]);

        // 一页上报 120 个资源：超过 100 个的地址也都被取
        JSONObject many = new JSONObject(sample);
        // The first reported resource is copied 120 times with only its name changed to a distinct
        // /many/ address. The server answers these with 404, but each is still counted as a hit.
        JSONObject entry = new JSONObject(many.getString("pageres")).getJSONArray("res").getJSONObject(0);
        JSONArray res = new JSONArray();
        for (int i = 0; i < 120; i++) {
            res.put(new JSONObject(entry.toString()).put("name", base + "/many/" + i));
        }
        many.remove("pageurl");
        bridge.logJsResult(many.put("pageres", new JSONObject().put("res", res).toString()).toString());
        // 128 is the 8 earlier hits plus the 120 new addresses, so no address past the 100th is
        // dropped.
        waitFor(() -> hits.get() == 128);
    }

    @Test
    public void longPressImageSavesAndShares() throws Exception {
        WebViewMonitorActivity main = GalleryJobsTest.startApp();

        // 长按 GIF，选“保存”：存入 GIF 列表，角标 1，提示“已收藏”
        choose(main, base + "/image.gif", 0);
        waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, JsBridge.gifFiles.size());
        assertSaved(JsBridge.gifFiles, "/image.gif", ".gif");
        assertEquals(0, JsBridge.imageFiles.size());
        assertEquals("1", WebViewMonitorActivity.gifBadge.getText().toString());
        assertEquals("broadcast_receiver_intent_filter",
                shadowOf(main.getApplication()).getBroadcastIntents().get(0).getAction());

        // 长按 PNG，选“分享”：插入相册，打开分享选择（先清掉 onResume 的权限请求）
        shadowOf(main).clearNextStartedActivities();
        // 取不到的图片：提示分享失败，不打开分享
        choose(main, base + "/missing.png", 1);
        // missing.png has no body, so the server answers 404 and the share fails before any
        // activity is started.
        waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).peekNextStartedActivity());
        // 替相册的 ContentProvider 接收写入的图片
        Uri expected = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(main.getContentResolver()).registerOutputStream(expected, gallery);
        choose(main, base + "/photo.png", 1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(expected, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(gallery.size() > 0);
    }

    /** 浏览页销毁后，它的下载线程结束 */
    @Test
    public void downloadThreadEndsWithItsActivity() throws Exception {
        // Taken before the activity is built, because download threads from earlier tests may
        // still be running in this process.
        int before = downloadThreads();
        ActivityController<WebViewMonitorActivity> browser = Robolectric.buildActivity(WebViewMonitorActivity.class).setup();
        waitFor(() -> downloadThreads() == before + 1);
        browser.pause().stop().destroy();
        waitFor(() -> downloadThreads() == before);
    }

    private static int downloadThreads() {
        int count = 0;
        // A thread counts when any frame on its stack is the body of a lambda declared in
        // startUrlDownloadThread, matched by method-name prefix.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (Arrays.stream(stack).anyMatch(f -> f.getMethodName().startsWith("lambda$startUrlDownloadThread"))) count++;
        }
        return count;
    }

    /** 本进程仍打开着的、files 里的文件数（看 /proc/self/fd） */
    private static long openFiles(List<File> files) throws Exception {
        // Each entry under /proc/self/fd is a symbolic link to the opened file, so this count
        // works only on Linux; links that cannot be read are not counted.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return files.contains(Files.readSymbolicLink(fd).toFile());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    private void choose(WebViewMonitorActivity main, String url, int item) {
        // The hit-test result tells the app's long-press listener that the press landed on an
        // image at url.
        shadowOf(main.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        // 桩 WebView 的 performLongClick 不转给 View，直接调用应用设的长按监听
        shadowOf(main.webView).getOnLongClickListener().onLongClick(main.webView);
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The label is checked before the click, so a reordered menu fails here instead of running
        // the wrong action.
        assertEquals(item == 0 ? "保存" : "分享", list.getAdapter().getItem(item));
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /** 列表里有一个 ext 结尾的文件，内容就是服务给出的 path */
    private void assertSaved(List<File> files, String path, String ext) throws Exception {
        // Only the first file with the extension is compared; in these tests each list holds at
        // most one file of each kind.
        for (File file : files) {
            if (file.getName().endsWith(ext)) {
                assertTrue(Arrays.equals(bodies.get(path), Files.readAllBytes(file.toPath())));
                return;
            }
        }
        throw new AssertionError("no " + ext + " in " + files);
    }

    private void put(Map<String, String> types, String path, String type, byte[] body) {
        types.put(path, type);
        bodies.put(path, body);
    }

    private String sample(String name) throws Exception {
        // The captured reports name a fixed local address; replacing it points every URL at this
        // test's server.
        return IOUtils.toString(getClass().getResourceAsStream(name), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:8765", base);
    }

    private static byte[] image(String format) throws Exception {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        // A 12 by 12 image whose 144 pixels are visited as column i % 12, row i / 12 and colored
        // from their index, so the encoded files are not uniform.
        for (int i = 0; i < 144; i++) {
            img.setRGB(i % 12, i / 12, i * 0x10305);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper between checks so posted UI work
        // runs. The final idle and assert fail the test if time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }
}
