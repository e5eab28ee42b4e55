package com.selritec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selritec.ui.WebViewMonitorActivity;

import app.socket.SocketClient;
import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app on the host as the launcher does and saves a PNG of each screen it reaches under
 * target/screens. Then it sends the app to the background, and the analytics SDK's uploads (records
 * and the screen video) go to the collector replacement, whose records land in
 * target/collector-records. Not part of the test suite: run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The analytics SDK uploads to the collector replacement on this machine.
        CollectorServer collector = new CollectorServer(0, new File("target/collector-records")).start();
        SocketClient.HOST = "127.0.0.1";
        SocketClient.PORT = collector.getPort();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selritec");
        ActivityController<? extends Activity> splashController = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity splash = splashController.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        save(splash, "1-splash");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<WebViewMonitorActivity> browserController = Robolectric.buildActivity(WebViewMonitorActivity.class, next).setup();
        Activity browser = browserController.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        save(browser, "2-browser");
        System.out.println("Reached " + browser.getClass().getName());

        // To the background: the session ends and the SDK uploads its records and the screen video.
        browserController.pause().stop();
        splashController.pause().stop();
        for (int i = 0; i < 100 && collector.folder.list((dir, name) -> name.endsWith(".meta")).length == 0; i++) {
            Thread.sleep(100);
        }
        System.out.println("Collector holds " + String.join(", ", collector.folder.list()));
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png").getPath());
    }
}
