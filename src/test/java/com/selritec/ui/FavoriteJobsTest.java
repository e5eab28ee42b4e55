package com.selritec.ui;

import static com.selritec.ui.BrowserJobsTest.idle;
import static com.selritec.ui.BrowserJobsTest.start;
import static com.selritec.ui.BrowserJobsTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;
import com.selritec.ui.pagesetting.AddToFavoriteActivity;

import app.data.HistoryDao;
import app.monitor.webview.SwipeDecoration;
import f.h.f.favorite.SwipeState;
import f.h.f.favorite.TagSwipeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** 任务4、5：收藏列表、滑动编辑/删除、添加/编辑收藏 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobsTest {
    // 屏幕宽 320：左侧“编辑”区 0–250，右侧“删除”区 70–320
    static final float LEFT_X = 20, RIGHT_X = 310;

    static WebViewMonitorActivity favorites() {
        WebViewMonitorActivity main = startApp();
        // 点地址栏，再点“收藏”标签
        main.urlInput.requestFocus();
        main.collectTitle.performClick();
        idle();
        return main;
    }

    static int stored(WebViewMonitorActivity main) {
        return main.dbHelper.getRecords("favorite").getCount();
    }

    static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** 像 ItemTouchHelper 那样把第 row 行拖到 dX 后抬手，再画一帧 */
    static TagSwipeCallback swipe(WebViewMonitorActivity main, int row, float dX) {
        RecyclerView list = main.favoriteList;
        TagSwipeCallback callback = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof SwipeDecoration) {
                callback = ((SwipeDecoration) list.getItemDecorationAt(i)).controller;
            }
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        callback.onChildDraw(canvas, list, holder, dX, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        touch(list, MotionEvent.ACTION_UP, dX, 0);
        list.draw(canvas);
        return callback;
    }

    /** 让 dao 改用同一个库，并记下它打开的每个游标 */
    static List<Cursor> recordCursors(HistoryDao dao) {
        List<Cursor> cursors = new ArrayList<>();
        dao.database = SQLiteDatabase.openDatabase(dao.database.getPath(), (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READWRITE);
        return cursors;
    }

    static void assertAllClosed(List<Cursor> cursors) {
        assertFalse(cursors.isEmpty());
        for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
    }

    /** 行展开后点一下 */
    static void tapRow(WebViewMonitorActivity main, int row, float x) {
        RecyclerView list = main.favoriteList;
        float y = list.findViewHolderForAdapterPosition(row).itemView.getTop() + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void defaultsListedAndTapOpensFavorite() {
        WebViewMonitorActivity main = favorites();
        assertEquals(4, stored(main));
        assertEquals(4, main.favoriteList.getAdapter().getItemCount());
        main.favoriteList.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(main.favoriteViewModel.getTagValue(2), shadowOf(main.webView).getLastLoadedUrl());
        // 再次打开收藏标签：滑动手势（ItemTouchHelper）和装饰仍各只一个
        main.collectTitle.performClick();
        assertEquals(2, main.favoriteList.getItemDecorationCount());
        // 没有协议的地址补上 https://
        main.favoriteViewModel.addTag("本机", "127.0.0.1/fav");
        main.favoriteViewModel.setSelected(4);
        assertEquals("https://127.0.0.1/fav", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void leftSwipeDeletesOnlyPast300AndDefaultsAreNotStoredAgain() {
        WebViewMonitorActivity main = favorites();
        String first = main.favoriteViewModel.getTagName(0);
        // 未超过 300 不展开
        assertEquals(SwipeState.GONE, swipe(main, 0, -300).swipeState);
        assertEquals(SwipeState.GONE, swipe(main, 0, 300).swipeState);
        // 左滑露出右侧“删除”；点左侧不删除
        TagSwipeCallback callback = swipe(main, 0, -350);
        assertEquals(SwipeState.RIGHT_VISIBLE, callback.swipeState);
        tapRow(main, 0, LEFT_X);
        assertEquals(SwipeState.GONE, callback.swipeState);
        assertEquals(4, stored(main));
        List<Cursor> cursors = recordCursors(main.dbHelper);
        swipe(main, 0, -350);
        tapRow(main, 0, RIGHT_X);
        idle();
        assertAllClosed(cursors);
        assertEquals(3, main.favoriteViewModel.getTags().size());
        assertEquals(3, main.favoriteList.getAdapter().getItemCount());
        assertEquals(3, stored(main));
        assertFalse(first.equals(main.favoriteViewModel.getTagName(0)));
        // 没有打开编辑页（只有启动时的权限请求）
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNull(next.getComponent());

        // 再次启动：默认收藏只在首次写入
        WebViewMonitorActivity again = Robolectric.buildActivity(WebViewMonitorActivity.class).setup().get();
        assertEquals(3, stored(again));
    }

    @Test
    public void rightSwipeEditsFavorite() {
        WebViewMonitorActivity main = favorites();
        String url = main.favoriteViewModel.getTagValue(1);
        assertEquals(SwipeState.LEFT_VISIBLE, swipe(main, 1, 350).swipeState);
        tapRow(main, 1, LEFT_X);
        AddToFavoriteActivity edit = start(main, AddToFavoriteActivity.class);
        assertEquals("edit", edit.action);
        assertEquals(url, edit.urlInput.getText().toString());
        edit.tagInput.setText("改过的");
        edit.saveButton.performClick();
        assertTrue(edit.isFinishing());
        // 修改而非新增
        assertEquals(4, stored(main));
        main.collectTitle.performClick();
        assertEquals(4, main.favoriteViewModel.getTags().size());
        assertTrue(main.favoriteViewModel.getTags().contains(Pair.create("改过的", url)));
    }

    @Test
    public void addFavoriteRefusesAddressWithoutSchemeThenSaves() {
        WebViewMonitorActivity main = favorites();
        main.webView.loadUrl("https://127.0.0.1/page");
        main.pageInfo.onReceivedTitle(main.webView, "本机页");
        main.addUrlButton.performClick();
        AddToFavoriteActivity add = start(main, AddToFavoriteActivity.class);
        assertEquals("本机页", add.tagInput.getText().toString());
        assertEquals("https://127.0.0.1/page", add.urlInput.getText().toString());
        assertEquals(1, add.bannerContainer.getChildCount());

        add.urlInput.setText("127.0.0.1/page");
        add.saveButton.performClick();
        assertEquals(add.getString(R.string.address_malformed), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(4, stored(main));

        add.urlInput.setText("http://127.0.0.1/page");
        List<Cursor> cursors = recordCursors(add.historyDao);
        add.saveButton.performClick();
        assertAllClosed(cursors);
        assertTrue(add.isFinishing());
        assertEquals(5, stored(main));
        assertEquals("http://127.0.0.1/page", main.favoriteViewModel.getTagValue(4));
    }
}
