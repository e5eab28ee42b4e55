/*
 * Tests the screenshot annotator with real native graphics: the monitor's screenshot button first,
 * then the arrow, pen, mosaic and magnifier tools, and saving. Each drawing test opens the
 * annotator on a 400 by 400 PNG whose pixels follow plain(x, y). It drags one tool in screenshot
 * coordinates and checks the bitmap shown. An untouched pixel must still equal plain at the same
 * point, and a drawn one must pass isRed.
 */
package com.selritec.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selritec.R;
import com.selritec.ui.WebViewMonitorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotAnnotatorTest {

    /** 截图上 (x,y) 原来的颜色：红 0，绿随 x，蓝随 y */
    private static int plain(int x, int y) {
        // x/2 and y/2 stay within 0 to 199 on a 400-pixel image; for example, plain(120, 120) is
        // rgb(0, 60, 60).
        return Color.rgb(0, x / 2, y / 2);
    }

    private static boolean isRed(int c) {
        // Strokes are recognized as strong red with little green or blue; plain pixels have red 0,
        // so they never pass.
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private static File plainScreenshot() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                bitmap.setPixel(x, y, plain(x, y));
            }
        }
        // Written to the app's external files directory; open wraps it in a FileAttachment for the
        // annotator's intent.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static MyScreenshotAnnotatorActivity open(Intent intent) {
        return Robolectric.buildActivity(MyScreenshotAnnotatorActivity.class, intent).setup().get();
    }

    private static MyScreenshotAnnotatorActivity open() throws Exception {
        return open(MyScreenshotAnnotatorActivity.createIntent(RuntimeEnvironment.getApplication(),
                new FileAttachment(plainScreenshot())));
    }

    /** 选工具，按截图坐标拖动（第一点按下，中间移动，最后一点松开），返回显示的画面 */
    private static Bitmap drag(MyScreenshotAnnotatorActivity activity, int tool, float... xy) {
        activity.findViewById(tool).performClick();
        ImageView view = activity.findViewById(R.id.screenshot_image);
        // The points are copied, then mapped through the image matrix from bitmap pixels to view
        // coordinates, so tests can name bitmap positions whatever the view's scaling.
        float[] p = xy.clone();
        view.getImageMatrix().mapPoints(p);
        for (int i = 0; i < p.length; i += 2) {
            // With exactly two points the drag is a down and then an up; a single point would send
            // only a down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == p.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[i], p[i + 1], 0));
        }
        // Returns the bitmap the view now shows, which the tool has drawn on.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void screenshotButtonOpensAnnotatorWithFile() {
        WebViewMonitorActivity monitor = Robolectric.buildActivity(WebViewMonitorActivity.class).setup().get();
        // Robolectric 的 WebView 没有内核，定不下大小（setFrame 交给内核）；像设备上那样铺满父布局
        View parent = (View) monitor.webView.getParent();
        monitor.webView.setRight(parent.getWidth());
        monitor.webView.setBottom(parent.getHeight());
        View button = monitor.findViewById(R.id.trigger_screen_shot);
        // 按下原地松开算一次点击
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A down at (5,5) and an up at (6,6) stay within touch slop, so the button treats them as
        // a click.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 6, 6, 0));

        Intent intent = shadowOf(monitor).getNextStartedActivity();
        assertEquals(MyScreenshotAnnotatorActivity.class.getName(), intent.getComponent().getClassName());
        MyScreenshotAnnotatorActivity annotator = open(intent);
        // The captured file's name starts with screenshot_ and it sits in a directory named
        // screenshot.
        assertTrue(annotator.file.getName().startsWith("screenshot_"));
        assertEquals("screenshot", annotator.file.getParentFile().getName());
        // 截图是网页的大小
        assertEquals(parent.getWidth(), annotator.bitmap.getWidth());
        assertEquals(parent.getHeight(), annotator.bitmap.getHeight());
    }

    @Test
    public void arrowRunsFromStartToEnd() throws Exception {
        // Drags from (50,200) through (200,200) to (350,200).
        Bitmap shown = drag(open(), R.id.screenshot_arrow, 50, 200, 200, 200, 350, 200);
        assertTrue(isRed(shown.getPixel(200, 200)));
        assertTrue(isRed(shown.getPixel(340, 200)));
        // 箭头在终点一侧宽，起点一侧只有杆
        assertTrue(isRed(shown.getPixel(260, 230)));
        // (60,250), 50 pixels below the start, stays plain, while (260,230) near the end is
        // covered by the head.
        assertEquals(plain(60, 250), shown.getPixel(60, 250));
        assertEquals(plain(200, 100), shown.getPixel(200, 100));
    }

    @Test
    public void penFollowsItsPoints() throws Exception {
        Bitmap shown = drag(open(), R.id.screenshot_pen, 50, 50, 150, 100, 250, 50, 350, 100);
        // (100,75) is the midpoint of the first segment, from (50,50) to (150,100).
        assertTrue(isRed(shown.getPixel(100, 75)));
        assertTrue(isRed(shown.getPixel(150, 87)));
        assertTrue(isRed(shown.getPixel(175, 84)));
        assertEquals(plain(150, 150), shown.getPixel(150, 150));
    }

    @Test
    public void mosaicFillsBlocksInsideRedOutline() throws Exception {
        // A drag from (100,100) to (300,260) sets the mosaic rectangle.
        Bitmap shown = drag(open(), R.id.screenshot_mosaic, 100, 100, 300, 260);
        // 每块 40 像素取块中心的颜色
        assertEquals(plain(120, 120), shown.getPixel(110, 110));
        // (110,110) and (135,135) both fall in the block from 100 to 140 and take its center
        // color, plain(120,120); (150,110) falls in the next block, whose center is at x 160.
        assertEquals(plain(120, 120), shown.getPixel(135, 135));
        assertEquals(plain(160, 120), shown.getPixel(150, 110));
        // (90,90) lies outside the rectangle and is unchanged.
        assertEquals(plain(90, 90), shown.getPixel(90, 90));
        // The outline straddles x 100, so its red is summed over the pixels on both sides of that
        // line.
        assertTrue(Color.red(shown.getPixel(99, 180)) + Color.red(shown.getPixel(100, 180)) > 200);
    }

    @Test
    public void magnifierDoublesInsideCircle() throws Exception {
        // Dragging from (100,100) to (160,100) sets the circle's center and its 60-pixel radius.
        Bitmap shown = drag(open(), R.id.screenshot_magnifier, 100, 100, 160, 100);
        // 圆心 (100,100)、半径 60 内放大两倍：离圆心 20 处显示离圆心 10 处的像素
        assertEquals(plain(110, 100), shown.getPixel(120, 100));
        // (100,200) is 100 pixels from the center and (175,100) is 75, both outside the circle, so
        // both stay plain.
        assertEquals(plain(100, 200), shown.getPixel(100, 200));
        assertEquals(plain(175, 100), shown.getPixel(175, 100));
    }

    @Test
    public void saveWritesAnnotatedPng() throws Exception {
        MyScreenshotAnnotatorActivity activity = open();
        // The annotator saves over its own file, so the bytes from before annotation are kept for
        // comparison.
        byte[] before = Files.readAllBytes(activity.file.toPath());
        drag(activity, R.id.screenshot_arrow, 50, 200, 350, 200);
        drag(activity, R.id.screenshot_pen, 50, 50, 150, 100, 250, 50, 350, 100);
        activity.findViewById(R.id.screenshot_save).performClick();

        byte[] after = Files.readAllBytes(activity.file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(after, 0, after.length);
        assertFalse(Arrays.equals(before, after));
        // 两次标注都留在保存的图里
        assertTrue(isRed(saved.getPixel(200, 200)));
        assertTrue(isRed(saved.getPixel(100, 75)));
        assertEquals(plain(300, 300), saved.getPixel(300, 300));
        // The toast names the saved file's absolute path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.file.getAbsolutePath()));
    }
}
