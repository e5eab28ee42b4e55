package app.gallery;

import static com.selritec.GalleryJobsTest.confirm;
import static com.selritec.GalleryJobsTest.openDialog;
import static com.selritec.GalleryJobsTest.openPreview;
import static com.selritec.GalleryJobsTest.save;
import static com.selritec.GalleryJobsTest.startApp;
import static com.selritec.GalleryJobsTest.startNext;
import static com.selritec.GalleryJobsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;
import com.selritec.ui.EditImageActivity;
import com.selritec.ui.WebViewMonitorActivity;
import com.selritec.ui.datail.ContentDetailFileActivity;

import app.monitor.webview.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** 图片对话框、预览、编辑所依赖的规则 */
@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

    @Before
    public void emptyLists() {
        JsBridge.imageFiles.clear();
        JsBridge.gifFiles.clear();
    }

    @Test
    public void gridCellsAreSquareThirdsWithEvenGaps() throws Exception {
        WebViewMonitorActivity main = startApp();
        for (int i = 0; i < 4; i++) save(i + ".png", 4, 4);
        RecyclerView grid = openDialog(main, R.id.webinfo_image);
        int width = main.getResources().getDisplayMetrics().widthPixels;
        // 每格宽 (屏宽 - 4 个间距) / 3；间距 10 分给三列：左右 10/3、7/6、4/9，第二行起顶部 10
        int[][] offsets = {{10, 0, 3}, {7, 0, 6}, {4, 0, 9}, {10, 10, 3}};
        for (int i = 0; i < 4; i++) {
            View cell = grid.getChildAt(i);
            assertEquals((width - 40) / 3, cell.findViewById(R.id.iv_image).getLayoutParams().width);
            Rect rect = new Rect();
            grid.getLayoutManager().calculateItemDecorationsForChild(cell, rect);
            assertEquals(offsets[i][0], rect.left);
            assertEquals(offsets[i][1], rect.top);
            assertEquals(offsets[i][2], rect.right);
        }
    }

    @Test
    public void buttonsGreyOnEmptyListAndFollowItsChanges() throws Exception {
        WebViewMonitorActivity main = startApp();
        openDialog(main, R.id.webinfo_image);
        ImagePickerDialog dialog = main.imageInfoDialog;
        assertFalse(dialog.editButton.isEnabled());
        assertFalse(dialog.emptyButton.isEnabled());
        save("a.png", 4, 4);
        assertTrue(dialog.editButton.isEnabled());
        assertTrue(dialog.emptyButton.isEnabled());
        // 关掉对话框后列表再变，旧的监听者不能出错
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        save("b.png", 4, 4);
        assertEquals(2, JsBridge.imageFiles.size());
    }

    @Test
    public void dismissedDialogsLeaveNoListenersOnTheLists() throws Exception {
        WebViewMonitorActivity main = startApp();
        int images = JsBridge.imageFiles.listeners.size(), gifs = JsBridge.gifFiles.listeners.size();
        // 每次打开加两个监听者；关掉后要去掉，否则越积越多、留住旧对话框
        for (int i = 0; i < 3; i++) {
            openDialog(main, R.id.webinfo_image);
            main.imageInfoDialog.dismiss();
            openDialog(main, R.id.webinfo_gif);
            main.gifInfoDialog.dismiss();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(images, JsBridge.imageFiles.listeners.size());
        assertEquals(gifs, JsBridge.gifFiles.listeners.size());
    }

    @Test
    public void previewOpensTheTappedFileAndStepsBackFromTheLastPage() throws Exception {
        WebViewMonitorActivity main = startApp();
        File a = save("a.png", 4, 4), b = save("b.png", 4, 4), c = save("c.png", 4, 4);
        // 第一格是最新的文件；翻到最后一页（最旧的）后删除：退到前一页
        ContentDetailFileActivity preview = openPreview(main, R.id.webinfo_image, 0);
        preview.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3 of 3", title(preview.titleView));
        assertEquals(a, preview.adapter.currentFile);
        preview.deleteButton.performClick();
        confirm();
        assertEquals("2 of 2", title(preview.titleView));
        assertEquals(1, preview.viewPager.getCurrentItem());
        assertEquals(b, preview.adapter.currentFile);
        assertTrue(c.exists());
    }

    @Test
    public void editorRefusesToShareGifs() throws Exception {
        WebViewMonitorActivity main = startApp();
        save("a.gif", 4, 4);
        openDialog(main, R.id.webinfo_gif);
        main.gifInfoDialog.editButton.performClick();
        EditImageActivity editor = startNext(main, EditImageActivity.class);
        editor.selectAllText.performClick();
        while (shadowOf(editor).getNextStartedActivity() != null) ;
        editor.shareButton.performClick();
        assertEquals("Gif图片仅支持单张分享，请在图片详情里进行分享", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
