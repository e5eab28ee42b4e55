package app.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.analytics.Analytics;
import app.analytics.ScreenDetector;
import app.monitor.webview.JsBridge;

import com.selritec.R;
import com.selritec.toutiao.SplashActivity;
import com.selritec.ui.WebViewMonitorActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** 任务19、20：交互记录与界面识别，从开屏页进入浏览器 */
@RunWith(RobolectricTestRunner.class)
public class InteractionRecordingTest {

    @Before
    public void reset() {
        // 单例跨测试保留上一个界面，会把同名界面当成没变
        ScreenDetector.instance = null;
        JsBridge.imageFiles.clear();
    }

    static WebViewMonitorActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(4000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        WebViewMonitorActivity main = Robolectric.buildActivity(WebViewMonitorActivity.class, next).setup().get();
        idle(600);
        return main;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The properties of the stored actions records of that event, oldest first. */
    static List<JSONObject> stored(String event) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        try (Cursor c = Analytics.instance.dbHelper.getReadableDatabase()
                .query("actions", new String[]{"data"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                JSONObject record = new JSONObject(c.getString(0));
                if (event.equals(record.getString("event"))) found.add(record.getJSONObject("properties"));
            }
        }
        return found;
    }

    static JSONObject last(String event) throws Exception {
        List<JSONObject> all = stored(event);
        return all.get(all.size() - 1);
    }

    static void touch(View root, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap in the middle of the view, sent to its window's root view. */
    static float[] tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), down, down + 50, MotionEvent.ACTION_UP, x, y);
        return new float[]{x, y};
    }

    @Test
    public void alertIsAPopupAndATapOnItsButtonIsRecordedWithTheLabel() throws Exception {
        WebViewMonitorActivity main = startApp();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png");
        png.createNewFile();
        JsBridge.imageFiles.add(png);
        main.findViewById(R.id.webinfo_image).performClick();
        idle(600);
        main.imageInfoDialog.emptyButton.performClick();
        idle(600);

        JSONObject screen = last("screen");
        assertEquals("注意确定要清空所有图片？", screen.getString("$screen_name"));
        assertEquals(ScreenType.SCREEN_POPUP.ordinal(), screen.getInt("screen_type"));
        assertEquals("[\"取消\",\"确定\"]", screen.getJSONArray("screen_items").toString());

        Button cancel = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        float[] at = tap(cancel);
        JSONObject tap = last("interaction");
        assertEquals("取消", tap.getString("widget_title"));
        assertEquals(ActionType.ACTION_BUTTON_TAP.ordinal(), tap.getInt("widget_type"));
        assertEquals(WebViewMonitorActivity.class.getName(), tap.getString("$page_name"));
        assertEquals(screen.getString("$screen_name"), tap.getString("$screen_name"));
        // 点的是屏幕坐标：窗口内的位置加上弹窗在屏幕上的位置
        assertEquals(at[0] + screen.getInt("screen_x"), tap.getDouble("from_point_x"), 0.5);
        assertEquals(at[1] + screen.getInt("screen_y"), tap.getDouble("from_point_y"), 0.5);
        idle(600);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void browserIsARegularScreenAndTheLongPressDialogAMenu() throws Exception {
        WebViewMonitorActivity main = startApp();
        JSONObject browser = last("screen");
        assertEquals(WebViewMonitorActivity.class.getCanonicalName(), browser.getString("$screen_name"));
        assertEquals(ScreenType.SCREEN_REGULAR.ordinal(), browser.getInt("screen_type"));

        int screens = stored("screen").size();
        ShadowWebView web = shadowOf(main.webView);
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://example.com/a.png"));
        // 桩 WebView 的 performLongClick 不转给 View，直接调用应用设的长按监听
        web.getOnLongClickListener().onLongClick(main.webView);
        idle(600);
        JSONObject menu = last("screen");
        assertEquals("Menu(保存,分享)", menu.getString("$screen_name"));
        assertEquals(ScreenType.SCREEN_MENU.ordinal(), menu.getInt("screen_type"));
        assertEquals("[\"保存\",\"分享\"]", menu.getJSONArray("screen_items").toString());

        // 对话框关掉后，浏览器又在最上面，再报一次
        ShadowDialog.getLatestDialog().dismiss();
        idle(600);
        assertEquals(WebViewMonitorActivity.class.getCanonicalName(), last("screen").getString("$screen_name"));
        assertEquals(screens + 2, stored("screen").size());
    }

    @Test
    public void longPressFlingAndBackKeyAreRecorded() throws Exception {
        WebViewMonitorActivity main = startApp();
        View root = main.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, down, MotionEvent.ACTION_DOWN, 20, 300);
        idle(1000);
        touch(root, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 300);
        assertEquals(ActionType.ACTION_LONGPRESS.ordinal(), last("interaction").getInt("widget_type"));

        down = SystemClock.uptimeMillis();
        touch(root, down, down, MotionEvent.ACTION_DOWN, 250, 300);
        for (int i = 1; i <= 3; i++) touch(root, down, down + 10 * i, MotionEvent.ACTION_MOVE, 250 - 60 * i, 310);
        touch(root, down, down + 40, MotionEvent.ACTION_UP, 60, 310);
        JSONObject swipe = last("interaction");
        assertEquals(ActionType.ACTION_SWIPELEFT.ordinal(), swipe.getInt("widget_type"));
        assertEquals(250, swipe.getDouble("from_point_x"), 0.5);
        assertEquals(40, swipe.getLong("duration"));

        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        JSONObject back = last("interaction");
        assertEquals(ActionType.ACTION_NAVIGATION_BACK.ordinal(), back.getInt("widget_type"));
        assertEquals(WebViewMonitorActivity.class.getName(), back.getString("$page_name"));
    }

    @Test
    public void nothingIsRecordedWhileTheSdkIsNotRunning() throws Exception {
        WebViewMonitorActivity main = startApp();
        int before = stored("interaction").size() + stored("screen").size();
        Analytics sdk = Analytics.instance;
        Analytics.instance = null;
        View root = main.getWindow().getDecorView();
        try {
            // 点菜单按钮会打开设置面板：点击和新界面都不记
            tap(main.findViewById(R.id.iv_star_select));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle(600);
        } finally {
            Analytics.instance = sdk;
        }
        assertEquals(before, stored("interaction").size() + stored("screen").size());
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(before + 1, stored("interaction").size() + stored("screen").size());
    }
}
