/*
 * Drives the image and GIF dialogs, the file preview and the image editor from a started app,
 * feeding them files written straight into JsBridge's static lists. startApp goes through the
 * splash to the browser and is also used by CollectImagesTest. startNext turns the intent a screen
 * launched into the next real activity. save imitates the download thread, so each list holds its
 * files in save order, and the dialog and preview are expected to show the newest first. Deletions
 * go through confirm and, in the editor, finish on another thread, so await advances the main
 * looper alongside real time.
 */
package com.selritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.selritec.toutiao.SplashActivity;
import com.selritec.ui.EditImageActivity;
import com.selritec.ui.WebViewMonitorActivity;
import com.selritec.ui.datail.ContentDetailFileActivity;
import com.selritec.utils.ZoomImageView;

import app.monitor.webview.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import pl.droidsonroids.gif.GifImageView;

/** 任务9–11：图片/GIF对话框、预览、编辑，都从开屏页进入 */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

    @Before
    public void emptyLists() {
        // Only the lists are cleared here; the counters are checked after a dialog opens instead.
        JsBridge.imageFiles.clear();
        JsBridge.gifFiles.clear();
    }

    public static WebViewMonitorActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds of main-looper time lets the splash countdown start the browser, as
        // AppStartTest also checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        WebViewMonitorActivity main = Robolectric.buildActivity(WebViewMonitorActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** 像下载线程那样存文件：PNG 进图片列表，GIF（两帧）进 GIF 列表，并计数 */
    public static File save(String name, int w, int h) throws Exception {
        // Files go to the application cache directory. A name ending in .gif takes the GIF branch;
        // any other name is written as PNG.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        if (name.endsWith(".gif")) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
                // Turning one pixel white makes the second frame differ from the first, so the GIF
                // has two frames to animate between.
                frame.setRGB(0, 0, 0xFFFFFF);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
                writer.endWriteSequence();
            }
            JsBridge.gifFiles.add(f);
            // Raised as the download thread would, so tests can check that opening the GIF dialog
            // resets it.
            JsBridge.gifCounter++;
        } else {
            ImageIO.write(frame, "png", f);
            JsBridge.imageFiles.add(f);
            // Raised as the download thread would, so tests can check that opening the image
            // dialog resets it.
            JsBridge.imageCounter++;
        }
        return f;
    }

    public static RecyclerView openDialog(WebViewMonitorActivity main, int button) {
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        // Only R.id.webinfo_image returns the image grid; any other id is taken to be the GIF
        // button.
        return button == R.id.webinfo_image ? main.imageInfoDialog.imageList : main.gifInfoDialog.recyclerView;
    }

    /**
     * Takes the intent that from last started, checks that it targets type, and builds that
     * activity through setup, then idles the main looper.
     */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** 点格子进入预览 */
    public static ContentDetailFileActivity openPreview(WebViewMonitorActivity main, int button, int cell) {
        // getChildAt uses the grid's attached child views, so cell must be a position that is
        // currently laid out.
        openDialog(main, button).getChildAt(cell).findViewById(R.id.iv_image).performClick();
        return startNext(main, ContentDetailFileActivity.class);
    }

    /**
     * Clicks the positive button of the most recent dialog and then runs the work it posted on the
     * main looper.
     */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 200 times, 25 ms apart, so about 5 seconds in all. Each round also advances
        // the main-looper clock by 25 ms, so both delayed UI work and background threads make
        // progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.getAsBoolean());
    }

    public static void pressBack(Activity activity) {
        // Both the down and up events are sent, as a real key press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    public static String title(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void imageAndGifDialogsListNewestFirstAndClear() throws Exception {
        WebViewMonitorActivity main = startApp();
        // a.png is 40 by 30 and b.png is 20 by 10; the editor test reads these sizes back from its
        // cells.
        save("a.png", 40, 30);
        save("b.png", 20, 10);
        RecyclerView grid = openDialog(main, R.id.webinfo_image);
        assertEquals(2, grid.getChildCount());
        // save raised the image counter, and opening the dialog has reset it to 0.
        assertEquals(0, JsBridge.imageCounter);
        // 编辑按钮打开图片编辑页
        main.imageInfoDialog.editButton.performClick();
        assertEquals("image", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
        main.imageInfoDialog.dismiss();
        // 对话框的广告条是它自己的：关掉对话框后，主页广告的 "×" 去掉主页的广告
        ((ViewGroup) main.bannerContainer.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0, main.bannerContainer.getChildCount());

        File gif = save("c.gif", 8, 8);
        RecyclerView gifGrid = openDialog(main, R.id.webinfo_gif);
        assertEquals(1, gifGrid.getChildCount());
        assertEquals(0, JsBridge.gifCounter);
        // Emptying asks for confirmation. Once confirmed, the file is gone, the list and grid are
        // empty, and edit and empty are disabled because nothing is left.
        main.gifInfoDialog.emptyButton.performClick();
        confirm();
        assertFalse(gif.exists());
        assertTrue(JsBridge.gifFiles.isEmpty());
        assertEquals(0, gifGrid.getChildCount());
        assertFalse(main.gifInfoDialog.editButton.isEnabled());
        assertFalse(main.gifInfoDialog.emptyButton.isEnabled());
    }

    @Test
    public void previewSharesAndDeletesTheShownFile() throws Exception {
        WebViewMonitorActivity main = startApp();
        // Saved in the order a, b, c, so c is the newest.
        File a = save("a.png", 4, 4), b = save("b.png", 4, 4), c = save("c.png", 4, 4);
        ContentDetailFileActivity preview = openPreview(main, R.id.webinfo_image, 0);
        // 最新的在前：第一格是 c
        assertEquals("1 of 3", title(preview.titleView));
        assertEquals(c, preview.adapter.currentFile);
        // 双击放大到两倍
        ZoomImageView zoom = (ZoomImageView) ((LinearLayout) preview.viewPager.getChildAt(0)).getChildAt(0);
        await(() -> zoom.initialized);
        // Two taps 100 ms apart at the same point form a double tap; each tap is a down with its
        // up 10 ms later.
        for (long at : new long[]{1000, 1100}) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        await(() -> zoom.getScale() >= zoom.doubleTapScale);

        preview.shareButton.performClick();
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's inner intent carries the file URI of the page being shown, here c.
        assertEquals(Uri.fromFile(c), send.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.deleteButton.performClick();
        confirm();
        assertFalse(c.exists());
        // Deleting c leaves a and b in save order. The preview moves to b, the next newest, and
        // renumbers to 1 of 2.
        assertEquals(Arrays.asList(a, b), JsBridge.imageFiles);
        assertEquals("1 of 2", title(preview.titleView));
        assertEquals(b, preview.adapter.currentFile);
        // 广播让仍开着的对话框刷新
        assertEquals(2, main.imageInfoDialog.imageList.getChildCount());
        preview.shareButton.performClick();
        send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Two more deletions remove b and then a; deleting the last file finishes the preview.
        preview.deleteButton.performClick();
        confirm();
        preview.deleteButton.performClick();
        confirm();
        assertTrue(JsBridge.imageFiles.isEmpty());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void gifPageIsAGifImageViewAnimatedThroughGlide() throws Exception {
        WebViewMonitorActivity main = startApp();
        save("d.gif", 8, 8);
        ContentDetailFileActivity preview = openPreview(main, R.id.webinfo_gif, 0);
        ImageView page = (ImageView) ((LinearLayout) preview.viewPager.getChildAt(0)).getChildAt(0);
        assertTrue(page instanceof GifImageView);
        // 真机上系统会让窗口对应用可见，Robolectric 不做，这里补上，GIF 才播放
        preview.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        await(() -> page.getDrawable() instanceof GifDrawable);
        GifDrawable gif = (GifDrawable) page.getDrawable();
        // The two frames written by save.
        assertEquals(2, gif.getFrameCount());
        // Playback is shown by the frame index moving away from the one read here.
        int frame = gif.getFrameIndex();
        await(() -> gif.getFrameIndex() != frame);
    }

    @Test
    public void editorSelectsSharesAndDeletes() throws Exception {
        WebViewMonitorActivity main = startApp();
        File a = save("a.png", 40, 30), b = save("b.png", 20, 10);
        openDialog(main, R.id.webinfo_image);
        main.imageInfoDialog.editButton.performClick();
        EditImageActivity editor = startNext(main, EditImageActivity.class);
        // The title counts the files in the list.
        assertEquals("共2张", title(editor.titleText));
        View cell = editor.imageList.getChildAt(0);
        // The first editor cell is a.png, 40 by 30, so the editor lists files in save order,
        // unlike the dialog and preview.
        assertEquals("40*30", title(cell.findViewById(R.id.tv_img_size)));
        // Share and delete stay disabled until a cell is selected.
        assertFalse(editor.shareButton.isEnabled());
        assertFalse(editor.deleteButton.isEnabled());

        cell.findViewById(R.id.iv_select_img).performClick();
        assertTrue(editor.shareButton.isEnabled());
        assertTrue(editor.deleteButton.isEnabled());
        editor.shareButton.performClick();
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Even a single selected file is shared with ACTION_SEND_MULTIPLE and a URI list.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(a)), uris);

        // 返回键先清掉选择（按下和抬起两个事件）
        pressBack(editor);
        assertFalse(editor.shareButton.isEnabled());
        assertFalse(editor.isFinishing());

        // Select all switches its own label to the select-none string once everything is selected.
        editor.selectAllText.performClick();
        assertEquals(editor.getString(R.string.select_img_none), title(editor.selectAllText));
        editor.deleteButton.performClick();
        confirm();
        // Deletion completes asynchronously, so the test waits for the title to reach zero.
        await(() -> "共0张".equals(title(editor.titleText)));
        assertFalse(a.exists() || b.exists());
        assertTrue(JsBridge.imageFiles.isEmpty());
        assertFalse(editor.deleteButton.isEnabled());
        // With nothing selected, back finishes the editor.
        pressBack(editor);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editorDeletesInTheBackgroundButChangesGridAndButtonsOnTheMainThread() throws Exception {
        WebViewMonitorActivity main = startApp();
        // Thirty files, so the grid has cells to scroll through later.
        for (int i = 0; i < 30; i++) save(i + ".png", 4, 4);
        openDialog(main, R.id.webinfo_image);
        main.imageInfoDialog.editButton.performClick();
        EditImageActivity editor = startNext(main, EditImageActivity.class);
        editor.selectAllText.performClick();
        Thread[] listenedOn = new Thread[1];
        // Records which thread runs the selection listener.
        editor.selectedItems.listeners.add(() -> listenedOn[0] = Thread.currentThread());
        editor.deleteButton.performClick();
        // Lets the confirmation dialog appear before its button is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 只跑“确定”的回调（文件在后台删），不让网格布局；删完、网格还没刷新时滚动：网格的数据不能已经变少
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs only the next main-looper task, which holds back the grid refresh that follows the
        // deletion.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Waits up to about 5 seconds, without idling the main looper, for the background deletion
        // to empty the list.
        for (int i = 0; i < 200 && !JsBridge.imageFiles.isEmpty(); i++) Thread.sleep(25);
        // The grid still shows 30 cells here; scrolling would fail if its adapter data had already
        // shrunk.
        editor.imageList.scrollBy(0, 1000);
        await(() -> "共0张".equals(title(editor.titleText)));
        assertEquals(0, editor.imageList.getChildCount());
        // 选择清空后改按钮的监听者在主线程上跑
        assertEquals(Looper.getMainLooper().getThread(), listenedOn[0]);
    }
}
