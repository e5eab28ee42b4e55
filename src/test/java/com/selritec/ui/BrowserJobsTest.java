package com.selritec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.selritec.R;
import com.selritec.toutiao.SplashActivity;

import app.data.RecordDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 任务2、3、6、13、14：地址栏、历史、设置菜单、简单页面和广告条，都从开屏页进入 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    static final String PAGE = "https://127.0.0.1/a";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static WebViewMonitorActivity startApp() {
        // 像手机上一样处于触摸模式：启动时地址栏不自动获得焦点
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return start(splash, WebViewMonitorActivity.class);
    }

    /** 之后每次加载，网页视图像加载成功那样依次回调（只加载本机地址） */
    static WebViewMonitorActivity startAppWithPageCallbacks() {
        WebViewMonitorActivity main = startApp();
        shadowOf(main.webView).performSuccessfulPageLoadClientCallbacks();
        return main;
    }

    public static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    static String column(Cursor c, int index) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(index));
        c.close();
        return String.join(",", values);
    }

    @Test
    public void addressBarLoadsBareHostAndRecordsPage() {
        WebViewMonitorActivity main = startAppWithPageCallbacks();
        List<Integer> progress = new ArrayList<>();
        main.urlViewModel.getProgress().observe(main, progress::add);
        main.urlInput.setText("127.0.0.1/a");
        main.urlInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();

        assertEquals(PAGE, shadowOf(main.webView).getLastLoadedUrl());
        assertEquals(View.GONE, main.urlEditLayout.getVisibility());
        assertEquals(PAGE, column(new RecordDbHelper(main).getReadableDatabase()
                .rawQuery("select name from records", null), 0));
        // 页面开始/结束：地址栏与待收藏信息；标题进入历史表；进度条跟随加载
        assertEquals(PAGE, main.urlInput.getText().toString());
        assertEquals(PAGE, main.pendingUrl);
        assertEquals(PAGE, column(main.dbHelper.getRecords("history"), 2));
        assertEquals(Arrays.asList(0, 10, 40, 80, 100, 0), progress);
        assertEquals(0, main.webProgress.getProgress());
        // 以 "http" 开头的裸主机也补上 https://
        main.urlInput.setText("httpbin.localhost/get");
        main.urlInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://httpbin.localhost/get", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void backButtonsFollowHistoryAndBackKeyExitsOnSecondPressWithin2s() {
        WebViewMonitorActivity main = startApp();
        ShadowWebView web = shadowOf(main.webView);
        web.pushEntryToHistory("https://127.0.0.1/1");
        web.pushEntryToHistory(PAGE);
        web.getWebViewClient().onPageFinished(main.webView, PAGE);
        assertTrue(main.backButton.isEnabled());
        assertEquals(1.0f, main.backButton.getAlpha(), 0);
        assertFalse(main.forwardButton.isEnabled());
        assertEquals(0.2f, main.forwardButton.getAlpha(), 0);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(main.backButton.isEnabled());
        assertEquals(0.2f, main.backButton.getAlpha(), 0);

        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 超过 2 秒再按只是再次提示（应用读真实时钟，把上次按键时间往前拨）
        main.lastBackPressTime -= 2001;
        ShadowToast.reset();
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void historyPanelListsNewestFirstOpensAndClears() throws Exception {
        WebViewMonitorActivity main = startAppWithPageCallbacks();
        main.webView.loadUrl("https://127.0.0.1/old");
        idle();
        Thread.sleep(5);
        main.webView.loadUrl(PAGE);
        idle();
        assertEquals(View.GONE, main.urlEditLayout.getVisibility());
        main.urlInput.requestFocus();
        idle();
        assertEquals(View.VISIBLE, main.urlEditLayout.getVisibility());
        assertEquals(View.VISIBLE, main.historyLayout.getVisibility());
        assertEquals(2, main.historyList.getCount());
        View first = main.historyList.getChildAt(0);
        assertEquals(PAGE, ((TextView) first.findViewById(R.id.history_url)).getText().toString());

        main.historyList.performItemClick(main.historyList.getChildAt(1), 1, 0);
        assertEquals("https://127.0.0.1/old", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals(View.GONE, main.urlEditLayout.getVisibility());

        main.clearButton.performClick();
        assertEquals(0, main.historyList.getCount());
        assertEquals(0, main.dbHelper.getRecords("history").getCount());
    }

    /** 点菜单按钮，在设置菜单里点一行，菜单随即关闭 */
    static void menuRow(WebViewMonitorActivity main, int row) {
        main.starSelectButton.performClick();
        idle();
        Dialog sheet = main.menuDialog.getDialog();
        sheet.findViewById(row).performClick();
        idle();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void settingsSheetRowsReachTheirActions() {
        WebViewMonitorActivity main = startAppWithPageCallbacks();
        menuRow(main, R.id.cl_second_frist);
        assertEquals(View.VISIBLE, main.favoriteLayout.getVisibility());
        menuRow(main, R.id.cl_second_second);
        assertEquals(View.VISIBLE, main.historyLayout.getVisibility());
        main.urlInput.setText(PAGE);
        menuRow(main, R.id.cl_second_fourth);
        assertEquals(PAGE, shadowOf(main.webView).getLastLoadedUrl());

        // 星标对话框：取消只关闭；确定加入收藏并存库，重新打开收藏（从库读出）仍在
        int count = main.favoriteViewModel.getTags().size();
        menuRow(main, R.id.cl_second_third);
        main.starDialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(main.starDialog.isShowing());
        menuRow(main, R.id.cl_second_third);
        assertEquals(PAGE, ((EditText) main.starDialog.findViewById(R.id.url_et)).getText().toString());
        main.starDialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(main.starDialog.isShowing());
        menuRow(main, R.id.cl_second_frist);
        assertEquals(count + 1, main.favoriteViewModel.getTags().size());
        assertTrue(main.favoriteViewModel.getTags().contains(Pair.create(PAGE, PAGE)));
        // 页面开始时网页视图还没有标题：名称取当前时间
        shadowOf(main.webView).getWebViewClient().onPageStarted(new WebView(main), PAGE, null);
        menuRow(main, R.id.cl_second_third);
        assertTrue(((EditText) main.starDialog.findViewById(R.id.name_et)).getText().toString().matches("\\d+"));
        main.starDialog.findViewById(R.id.negativeButton).performClick();

        // 检查更新：升级 SDK 未初始化、服务器不可达，什么也找不到，不崩溃
        menuRow(main, R.id.cl_third_first);
        assertFalse(main.isFinishing());

        menuRow(main, R.id.cl_third_two);
        UserAgreementActivity agreement = start(main, UserAgreementActivity.class);
        agreement.findViewById(R.id.agreement_back).performClick();
        assertTrue(agreement.isFinishing());
        menuRow(main, R.id.cl_third_three);
        PrivacyActivity privacy = start(main, PrivacyActivity.class);
        privacy.findViewById(R.id.privacy_back).performClick();
        assertTrue(privacy.isFinishing());
        menuRow(main, R.id.cl_third_four);
        AboutActivity about = start(main, AboutActivity.class);
        assertEquals("1.0", about.versionText.getText().toString());
        assertEquals(1, about.bannerContainer.getChildCount());

        PageSettingActivity setting = Robolectric.buildActivity(PageSettingActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) setting.findViewById(android.R.id.content)).getChildCount());
    }

    /** 网页里点了一个链接 */
    static boolean tapLink(WebViewMonitorActivity main, String link) {
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(BrowserJobsTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        return shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, tap);
    }

    @Test
    public void intentLinkOpensAnAppInsteadOfLoading() {
        WebViewMonitorActivity main = startAppWithPageCallbacks();
        main.webView.loadUrl(PAGE);
        shadowOf(main).clearNextStartedActivities();
        String link = "intent://scan/#Intent;scheme=zxing;end";
        assertTrue(tapLink(main, link));
        assertEquals(Uri.parse(link), shadowOf(main).getNextStartedActivity().getData());
        // 普通链接仍由网页视图加载
        assertFalse(tapLink(main, "https://127.0.0.1/b"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bannerDislikeRemovesAd() {
        WebViewMonitorActivity main = startApp();
        ViewGroup ad = (ViewGroup) main.bannerContainer.getChildAt(0);
        assertNotNull(ad);
        // 广告右上角的 "×"
        ad.getChildAt(1).performClick();
        assertEquals(0, main.bannerContainer.getChildCount());
    }
}
