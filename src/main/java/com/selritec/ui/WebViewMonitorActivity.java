/*
 * Hosts an in-app browser screen: a WebView whose chrome and page clients are wrapped by
 * monitoring clients, an address bar with a history list, a favorites list, a banner ad, and
 * screenshot, image-save and image-share actions. onCreate wires the views, ViewModels and
 * listeners in order. New addresses reach the page through PageViewModel's URL LiveData, whose
 * observer calls webView.loadUrl, and the wrapped chrome client gets that ViewModel as its
 * progress listener, whose progress LiveData drives the top progress bar. A background thread
 * takes URLs from JsBridge.urlQueue and downloads those whose Content-Type maps to an image
 * format. It records the files in JsBridge's static lists and counters and sends a "fresh"
 * broadcast, which the registered receiver turns into adapter refreshes of the open image dialogs.
 * Browsing history is read from the "history" table through dbHelper, and favorites from its
 * "favorite" table, which is mirrored in TagViewModel.
 */
package com.selritec.ui;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.selritec.R;
import com.selritec.screenshot.FileAttachment;
import com.selritec.screenshot.MyScreenshotAnnotatorActivity;
import com.selritec.ui.pagesetting.AddToFavoriteActivity;
import com.selritec.utils.SearchListView;

import app.util.Utils;

import app.common.core.util.AppUtils;
import f.h.f.favorite.TagViewModel;
import f.h.f.favorite.TagAdapter;
import f.h.f.favorite.TagSwipeCallback;
import f.h.f.favorite.SwipeListener;
import app.gallery.ImagePickerDialog;
import app.gallery.ImageListDialogFragment;
import app.gallery.SettingDetailDialogFragment;
import app.gallery.NotifyDataChangedTask;
import app.gallery.AdapterRefresher;
import app.monitor.webview.ChromeClientMonitor;
import app.monitor.webview.MonitorWebViewClient;
import app.monitor.webview.JsBridge;
import app.monitor.webview.PositiveClickListener;
import app.monitor.webview.NegativeClickListener;
import app.monitor.webview.MonitorDialog;
import app.monitor.webview.ActivityHolder;
import app.monitor.webview.PageFinishedHandler;
import app.monitor.webview.FadeTouchListener;
import app.monitor.webview.SwipeDecoration;
import f.h.f.viewmodel.PageViewModel;
import app.data.LoggerHolder;
import app.data.Logger;
import app.data.SharedStore;
import app.data.RecordDbHelper;
import app.data.HistoryDao;
import app.data.AppContextHolder;
import app.data.ImageFormat;
import app.ad.banner.BannerAd;
import app.ad.banner.AdSdkHelper;
import badgeview.BadgeView;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Nearly every field below is public and is assigned in onCreate. Listeners and helper objects
 * read those fields later, so most methods assume onCreate has already run.
 */
public class WebViewMonitorActivity extends AppCompatActivity {

    /**
     * Opened in onCreate before first use. It serves both the "favorite" and the "history" tables,
     * and the clear button deletes rows through its database field directly.
     */
    public HistoryDao dbHelper;

    // 用于记录退出时点击时间
    public long lastBackPressTime;
    /**
     * 书签编辑窗口
     */
    public Dialog starDialog = null;
    /**
     * Bound to the progress LiveData of urlViewModel, so page-load progress set on the ViewModel
     * appears here.
     */
    public ProgressBar webProgress;
    /**
     * Made visible in onPreExecute and hidden in onPostExecute of both image tasks, so it shows
     * while a save or share download runs.
     */
    public ProgressBar pageProgress;
    public WebView webView;
    public FrameLayout bannerContainer;
    /**
     * Exposed through getBannerAd; loadAd is called on it with bannerContainer during onCreate.
     */
    public BannerAd adManager;
    public PageViewModel urlViewModel;
    /**
     * Assigned only when configureWebView wraps a chrome client that is not already a
     * ChromeClientMonitor. The star and add buttons read its title and url.
     */
    public ChromeClientMonitor pageInfo;

    // 历史记录布局
    public LinearLayout historyLayout;
    // 收藏列表布局
    public LinearLayout favoriteLayout;

    // 历史标签
    public TextView historyTitle;
    // 收藏
    public TextView collectTitle;
    // 添加收藏
    public ImageView addUrlButton;
    public EditText urlInput;
    public ImageView refreshButton;
    public ImageView backButton;
    public ImageView forwardButton;
    public ImageView imageButton;
    public ImageView gifButton;
    public ImageView starButton;
    public ImageView starSelectButton;
    public LinearLayout urlEditLayout;
    // 历史搜索列表
    public SearchListView historyList;
    // 设置菜单
    public SettingDetailDialogFragment menuDialog;
    public FloatingActionButton screenshotButton;
    /**
     * True while the address-bar button shows the refresh icon, where a click reloads. False while
     * it shows the cancel icon, where a click clears the text. Every place that swaps the icon
     * also sets this flag.
     */
    public boolean refreshShown = true;

    /**
     * One listener serves five buttons and dispatches on view id. The two image buttons pick a
     * dialog fragment that is shown at the end. The gif dialog is rebuilt on every click, while
     * the image picker dialog is created once and reused.
     */
    public View.OnClickListener actionClickListener = v -> {
        DialogFragment fragment = null;
        switch (v.getId()) {
            case R.id.history_title:
                showHistoryTab();
                break;
            case R.id.collect_title:
                // 显示收藏列表
                showCollectTab();
                break;
            case R.id.iv_add_url:
            case R.id.webview_star: {
                Intent it = new Intent(WebViewMonitorActivity.this, AddToFavoriteActivity.class);
                // Extras are added only when non-empty, so AddToFavoriteActivity receives no key
                // at all rather than an empty string when the page has no title or URL yet.
                String title = pageInfo.title;
                String url = pageInfo.url;
                if (!TextUtils.isEmpty(title)) {
                    it.putExtra("title", title);
                }
                if (!TextUtils.isEmpty(url)) {
                    it.putExtra("url", url);
                }
                startActivity(it);
                break;
            }
            case R.id.webinfo_gif:
                gifInfoDialog = new ImageListDialogFragment();
                fragment = this.gifInfoDialog;
                break;
            case R.id.webinfo_image:
                if (this.imageInfoDialog == null)
                    imageInfoDialog = new ImagePickerDialog();
                fragment = this.imageInfoDialog;
                break;
            default:
        }
        if (fragment != null) {
            // Both image dialogs are shown under the same fragment tag; the other cases leave
            // fragment null and show nothing.
            fragment.show(getSupportFragmentManager(), "BitmapDialogFragment");
        }
    };

    public static Logger logger = LoggerHolder.logger;
    /**
     * Registered in onResume for the action "broadcast_receiver_intent_filter" and unregistered in
     * onDestroy. SaveImageTask and the download thread send that action after storing a file. The
     * "fresh" extra defaults to true when present but unreadable. Each dialog is touched only if
     * it exists and its list view has been created.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("fresh")) {
                boolean fresh = intent.getBooleanExtra("fresh", true);
                if (fresh) {
                    if (imageInfoDialog != null && imageInfoDialog.imageList != null) {
                        // The thumbnail adapter is a static field of ImagePickerDialog, so the
                        // count comes from the class, not the dialog instance. With zero items,
                        // the edit button is disabled before the refresh is posted.
                        int n = ImagePickerDialog.thumbnailAdapter.getItemCount();
                        if (n == 0) {
                            imageInfoDialog.editButton.setEnabled(false);
                        }
                        // The refresh runnable is posted to the list view, so the adapter update
                        // runs on the UI thread in the view's message queue rather than inside
                        // onReceive.
                        imageInfoDialog.imageList.post(AdapterRefresher.INSTANCE);
                    }
                    if (gifInfoDialog != null && gifInfoDialog.recyclerView != null) {
                        int n = ImageListDialogFragment.imageAdapter.getItemCount();
                        if (n == 0) {
                            gifInfoDialog.editButton.setEnabled(false);
                        }
                        gifInfoDialog.recyclerView.post(NotifyDataChangedTask.instance);
                    }
                }
            }
        }
    };
    /**
     * Static so that the download thread and the save task can update the counts. Writes from the
     * background thread go through runOnUiThread.
     */
    public static BadgeView imageBadge;
    public static BadgeView gifBadge;
    public TagViewModel favoriteViewModel;
    public TagAdapter favoriteAdapter;
    public RecyclerView favoriteList;
    /**
     * Filled through the static setPendingTitle and setPendingUrl helpers. The addUrl menu action
     * reads both and returns early when both are null.
     */
    public String pendingTitle;
    public String pendingUrl;
    public TextView clearButton;
    public ImagePickerDialog imageInfoDialog;
    public ImageListDialogFragment gifInfoDialog;
    /**
     * Writes typed addresses into the "records" table, separately from dbHelper. The history list
     * is filled from dbHelper's "history" table.
     */
    public RecordDbHelper recordsDbHelper;
    public SQLiteDatabase database;
    /**
     * Always holds a SimpleCursorAdapter once refreshHistory has run; the cast in refreshHistory
     * depends on this.
     */
    public BaseAdapter adapter;

    // WebView的配置
    public void configureWebView(WebView view) {

        // Turns on JavaScript and script-opened windows, pinch zoom with built-in controls, wide
        // viewport with overview mode, and DOM storage before any client is wrapped.
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持缩放
        settings.setSupportZoom(true);
        // 开启缩放工具栏
        settings.setBuiltInZoomControls(true);
        // 自适应屏幕大小
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 开启DOM storage
        settings.setDomStorageEnabled(true);

        // The existing clients are looked up so the monitoring wrappers built below can delegate
        // to them. Either one stays null when it cannot be found, and the wrapper is then built
        // around null.
        WebChromeClient webChromeClient;
        WebViewClient webViewClient = null;

        // Android 8.0 以上，可以直接获取了
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, WebView exposes both current clients through public getters, so no
            // field access is needed.
            webChromeClient = view.getWebChromeClient();
            webViewClient = view.getWebViewClient();
        } else {
            // 8.0 以下，需要利用到反射
            webChromeClient = null;
            // Below O the chrome client is reached through private fields: WebView.mProvider, then
            // mContentsClientAdapter, then mWebChromeClient. Each Field is cached in a static
            // AppUtils.Common field, so the lookup is paid once per process.
            try {
                // 反射字段只查找一次，之后复用
                if (AppUtils.Common.providerField == null) {
                    AppUtils.Common.providerField = WebView.class.getDeclaredField("mProvider");
                    AppUtils.Common.providerField.setAccessible(true);
                }
                Object provider = AppUtils.Common.providerField.get(view);
                String webViewProvider = provider.getClass().getName();
                // Only the two listed Chromium provider class names are walked. Any other provider
                // is logged and leaves webChromeClient null.
                boolean chromium = "com.android.webview.chromium.WebViewChromium".equals(webViewProvider)
                        || "com.android.webview.chromium.WebViewChromiumForO".equals(webViewProvider);
                if (chromium) {
                    // 1. Get WebViewChromium from WebView
                    Class<?> WebViewChromiumClass = provider.getClass();

                    // 2. Get mContentsClientAdapter from WebViewChromium
                    if (AppUtils.Common.contentsClientAdapterField == null) {
                        AppUtils.Common.contentsClientAdapterField = WebViewChromiumClass.getDeclaredField("mContentsClientAdapter");
                        AppUtils.Common.contentsClientAdapterField.setAccessible(true);
                    }
                    Object mContentsClientAdapter = AppUtils.Common.contentsClientAdapterField.get(provider);

                    // 3. Get mWebChromeClient from mContentsClientAdapter
                    Class<?> AwContentsClientBridgeClass = mContentsClientAdapter.getClass();
                    if (AppUtils.Common.webChromeClientField == null) {
                        AppUtils.Common.webChromeClientField = AwContentsClientBridgeClass.getDeclaredField("mWebChromeClient");
                        AppUtils.Common.webChromeClientField.setAccessible(true);
                    }
                    Object mWebChromeClient = AppUtils.Common.webChromeClientField.get(mContentsClientAdapter);

                    // A value that is not a WebChromeClient is only logged, and a null value is
                    // skipped silently; in both cases webChromeClient stays null.
                    if (mWebChromeClient instanceof WebChromeClient) {
                        webChromeClient = (WebChromeClient) mWebChromeClient;
                    } else if (mWebChromeClient != null) {
                        logger.debug("resultValue has type: " + mWebChromeClient.getClass().getName());
                    }
                } else {
                    logger.debug("Unknown WebView provider type found: " + webViewProvider);
                }

            } catch (Exception e) {
                // Any failure in the chain, such as a missing field or a null intermediate object,
                // is logged as a warning and leaves webChromeClient null.
                logger.warn("getWebViewClient() method failed.", e);
            }
            // The WebViewClient is found through a second, uncached path: getWebViewProvider, then
            // mContentsClientAdapter, then mWebViewClient. Each missing field or access failure
            // prints a stack trace and leaves webViewClient null.
            Object webViewProvider = getWebViewProvider(view);
            if (webViewProvider != null) {
                Object mContentsClientAdapter = null;
                try {
                    Field field_mContentsClientAdaptor = webViewProvider.getClass().getDeclaredField("mContentsClientAdapter");
                    field_mContentsClientAdaptor.setAccessible(true);
                    mContentsClientAdapter = field_mContentsClientAdaptor.get(webViewProvider);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (mContentsClientAdapter != null) {
                    Object mWebViewClient = null;
                    try {
                        Field field_mWebViewClient = mContentsClientAdapter.getClass().getDeclaredField("mWebViewClient");
                        field_mWebViewClient.setAccessible(true);
                        mWebViewClient = field_mWebViewClient.get(mContentsClientAdapter);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if (mWebViewClient instanceof WebViewClient) {
                        webViewClient = (WebViewClient) mWebViewClient;
                    }
                }
            }
        }

        // 设置JavaScript桥梁
        view.removeJavascriptInterface("SelriTecJSBridge");
        // The existing interface is removed by name first, so that calling configureWebView again
        // on the same view leaves one JsBridge under that name.
        view.addJavascriptInterface(new JsBridge(), "SelriTecJSBridge");

        // 设置Chrome Client，用于获取标题、进度
        if (webChromeClient instanceof ChromeClientMonitor) {
            // 无需重复封装
        } else {
            // The monitor wraps the previous chrome client, so its callbacks can be passed on.
            // Wrapping is skipped when the client is already a ChromeClientMonitor, which stops
            // monitors nesting on repeated calls; in that case pageInfo is left as it was.
            pageInfo = new ChromeClientMonitor(webChromeClient);
            pageInfo.progressListener = urlViewModel;
            view.setWebChromeClient(pageInfo);
        }

        // 设置 WebView Client
        if (webViewClient instanceof MonitorWebViewClient) {
        } else {
            // The same no-double-wrap rule applies here. The wrapper receives the earlier client
            // plus two callbacks that hold this activity: one for activity access and one for
            // page-finished handling.
            MonitorWebViewClient client = new MonitorWebViewClient(this, webViewClient);
            client.activityCallback = new ActivityHolder(this);
            client.pageFinishedCallback = new PageFinishedHandler(this);
            view.setWebViewClient(client);
        }
    }

    /**
     * 点击屏幕中其它区域关闭软键盘事件处理方法
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 获得当前得到焦点的View，一般情况下就是EditText
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Runs only on ACTION_DOWN. The keyboard is hidden when the focused view is an
            // EditText and the touch falls outside its window bounds.
            View view = getCurrentFocus();
            // 是否需要隐藏软件盘
            boolean shouldHide = false;
            if (view instanceof EditText) {
                int[] l = {0, 0};
                view.getLocationInWindow(l);
                int left = l[0], top = l[1], bottom = top + view.getHeight(), right = left
                        + view.getWidth();
                // The bounds are exclusive. For a field at (100,200) sized 300x50, the inside is x
                // in (100,400) and y in (200,250); a touch at (50,220) or exactly at x=100 counts
                // as outside and hides the keyboard.
                if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                    shouldHide = false;
                } else {
                    shouldHide = true;
                }
            }
            // shouldHide can only be true when the focused view is an EditText, so view is
            // non-null when its window token is read.
            if (shouldHide) {
                // 点击在输入框以外，隐藏软键盘
                IBinder token = view.getWindowToken();
                if (token != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under the finger after
        // the keyboard is dismissed.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Rebuilds the favorites list from the "favorite" table, with the subject column as title and
     * description as URL. Runs from onCreate and from every showCollectTab. It creates a new
     * TagAdapter over the ViewModel's tag list each time.
     */
    public final void loadFavorites() {
        // 从数据库中读取标签
        Cursor cursor = dbHelper.getRecords("favorite");
        // The tags are cleared before reading, so an empty table or a null cursor gives an empty
        // list instead of keeping stale entries.
        favoriteViewModel.getTags().clear();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    int titleIndex = cursor.getColumnIndex("subject");
                    int urlIndex = cursor.getColumnIndex("description");
                    String title = cursor.getString(titleIndex);
                    String url = cursor.getString(urlIndex);
                    favoriteViewModel.addTag(title, url);
                }
            } finally {
                // Closing in finally releases the cursor even if adding a tag throws partway
                // through the rows.
                cursor.close();
            }
        }
        favoriteAdapter = new TagAdapter(favoriteViewModel.getTags(), favoriteViewModel);
        favoriteList.setAdapter(favoriteAdapter);
        // 滑动手势和装饰只在首次加载时挂上，再次加载只换适配器
        if (favoriteList.getItemDecorationCount() == 0) {
            // Swipe results are routed to TagActionHandler, which opens the edit screen for the
            // swiped position.
            TagSwipeCallback callback = new TagSwipeCallback(this, new TagActionHandler(this));
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(favoriteList);
            favoriteList.addItemDecoration(new SwipeDecoration(this, callback));
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_webinfo);

        // Opened before the first-run inserts and before loadFavorites, both of which read or
        // write through it.
        dbHelper = new HistoryDao(this);
        dbHelper.open();

        // 初始化广告条
        bannerContainer = findViewById(R.id.banner_container);
        adManager = new BannerAd();
        adManager.loadAd(this, bannerContainer);

        final Lock lock = new ReentrantLock();

        final String FIRST_PREF = "first_pref";
        // The file name is tied to the package, and the "first_pref" key marks that first-run
        // seeding has happened.
        SharedPreferences pref = getSharedPreferences("web_url_" + getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        String first = "";
        if (pref.contains(FIRST_PREF)) {
            first = pref.getString(FIRST_PREF, "");
        }

        // First run means the key is missing or its value is empty. Four preset favorites are
        // inserted with insertIfAbsent, so rows already present are not duplicated. A usage tip is
        // shown, and "yes" is written with commit so the next launch skips this block.
        if (TextUtils.isEmpty(first)) {
            dbHelper.insertIfAbsent("favorite", "Baidu", "https://www.baidu.com");
            dbHelper.insertIfAbsent("favorite", "Sina", "https://www.sina.com.cn/");
            dbHelper.insertIfAbsent("favorite", "SooGIF动图", "https://www.soogif.com");
            dbHelper.insertIfAbsent("favorite", "淘宝网", "https://www.taobao.com/");
            Toast.makeText(this, "长按网页上图片，可保存或分享图片", Toast.LENGTH_LONG).show();
            lock.lock();
            try {
                editor.putString(FIRST_PREF, "yes");
                editor.commit();
            } finally {
                lock.unlock();
            }
        }

        // --------------------------- 浏览器收藏----------------------------
        favoriteViewModel = new ViewModelProvider(this).get(TagViewModel.class);
        // LiveData delivers to observers only once the activity is started. By then loadFavorites
        // below has set favoriteAdapter, which this observer notifies.
        favoriteViewModel.getTagsData().observe(this, arrays -> favoriteAdapter.notifyDataSetChanged());
        favoriteViewModel.getSelectedData().observe(this, position -> {
            resetTabs();
            String webUrl = favoriteViewModel.getTagValue(position);
            if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) {
                webUrl = "https://" + webUrl;
            }
            webView.loadUrl(webUrl);
        });
        // The ViewModel is stored in the shared cache under key "0", so other screens can reach
        // this same instance.
        SharedStore.getInstance().cache.put("0", favoriteViewModel);
        favoriteList = findViewById(R.id.favorite_list);
        favoriteList.setHasFixedSize(true);
        favoriteList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loadFavorites();

        // ------------------------ 菜单响应 ---------------------------
        menuDialog = new SettingDetailDialogFragment();
        menuDialog.listener = action -> {
            switch (action) {
                // Focusing the address field fires its focus listener, which shows the edit area
                // and refreshes history, before the chosen tab is selected.
                case myEnshrine: {
                    urlInput.setFocusable(true);
                    urlInput.requestFocus();
                    showCollectTab();
                }
                break;
                case history: {
                    urlInput.setFocusable(true);
                    urlInput.requestFocus();
                    showHistoryTab();
                }
                break;
                case refresh: {
                    // Setting the URL on the ViewModel triggers the URL observer, which performs
                    // the load.
                    urlViewModel.setUrl(urlInput.getText().toString());
                    resetTabs();
                }
                break;
                case addUrl: {
                    // Nothing happens when neither a title nor a URL is pending. A missing or
                    // empty title is replaced by the current time in milliseconds as a decimal
                    // string.
                    if (pendingTitle == null && pendingUrl == null) {
                        return;
                    }
                    final MonitorDialog.DialogBuilder builder = new MonitorDialog.DialogBuilder(WebViewMonitorActivity.this);
                    if (TextUtils.isEmpty(pendingTitle)) {
                        pendingTitle = "" + System.currentTimeMillis();
                    }
                    builder.title = pendingTitle;
                    builder.message = pendingUrl;
                    // ViewModelProvider returns the same TagViewModel instance for this activity,
                    // so the field still refers to the list shown by the adapter.
                    favoriteViewModel = new ViewModelProvider(this).get(TagViewModel.class);
                    builder.negativeListener = (di, i) -> starDialog.dismiss();
                    // Confirming adds the pending pair to the ViewModel and to the "favorite"
                    // table (skipped there if present). Both buttons dismiss starDialog, which is
                    // assigned below before the dialog is shown.
                    builder.positiveListener = (di, i) -> {
                        favoriteViewModel.addTag(pendingTitle, pendingUrl);
                        dbHelper.insertIfAbsent("favorite", pendingTitle, pendingUrl);
                        starDialog.dismiss();
                    };
                    // The dialog is assembled by hand. The star_dialog layout is inflated, each
                    // button gets a click listener that holds the builder and the dialog, and the
                    // name and URL fields are prefilled from the builder.
                    LayoutInflater inflater = (LayoutInflater) builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    MonitorDialog dialog = new MonitorDialog(builder.context, R.style.DialogTheme);
                    View layout = inflater.inflate(R.layout.star_dialog, null);
                    dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    if (builder.positiveListener != null) {
                        ((Button) layout.findViewById(R.id.positiveButton))
                                .setOnClickListener(new PositiveClickListener(builder, dialog));
                    }
                    if (builder.negativeListener != null) {
                        ((Button) layout.findViewById(R.id.negativeButton))
                                .setOnClickListener(new NegativeClickListener(builder, dialog));
                    }
                    if (builder.title != null) {
                        ((EditText) layout.findViewById(R.id.name_et)).setText(builder.title);
                    }
                    if (builder.message != null) {
                        ((EditText) layout.findViewById(R.id.url_et)).setText(builder.message);
                    }
                    dialog.setContentView(layout);
                    starDialog = dialog;
                    // Touches outside the dialog and the back key do not close it, so the dialog
                    // can close only through its two buttons.
                    starDialog.setCanceledOnTouchOutside(false);
                    starDialog.setCancelable(false);
                    starDialog.show();
                }
                break;
                case about:
                    startActivity(new Intent(WebViewMonitorActivity.this, AboutActivity.class));
                    break;
                case update:
                    // 升级版本
                    Beta.checkUpgrade();
                    break;
                case privacy:
                    startActivity(new Intent(WebViewMonitorActivity.this, PrivacyActivity.class));
                    break;
                case userAgreement:
                    startActivity(new Intent(WebViewMonitorActivity.this, UserAgreementActivity.class));
                    break;
                default:
                    break;
            }
        };

        logger.info("WebPageInfoActivity onCreate 1:" + System.currentTimeMillis());
        logger.info("WebPageInfoActivity onCreate 2:" + System.currentTimeMillis());

        webProgress = findViewById(R.id.progress_web);
        pageProgress = findViewById(R.id.webview_progress);
        starButton = findViewById(R.id.webview_star);
        starButton.setOnClickListener(actionClickListener);

        // Every URL set on this ViewModel is loaded into webView by the observer below, and each
        // progress value is copied to webProgress.
        urlViewModel = new ViewModelProvider(this).get(PageViewModel.class);
        //-----------------订阅网址的变化---------------------
        urlViewModel.getUrl().observe(this, link -> {
            webView.loadUrl(link);
        });
        //-----------------订阅加载进度的变化---------------------
        urlViewModel.getProgress().observe(this, progress -> webProgress.setProgress(progress));

        urlInput = findViewById(R.id.et_url_input);
        refreshButton = findViewById(R.id.iv_refresh);
        // refreshShown decides the role of the button. In cancel mode the typed text is cleared.
        // In refresh mode the field's text is set as the URL, which the observer loads, then the
        // page is reloaded and the keyboard hidden.
        refreshButton.setOnClickListener(v -> {
            if (!refreshShown) {
                urlInput.setText("");
            } else {
                urlViewModel.setUrl(urlInput.getText().toString());
                webView.reload();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // Assigned here, before the listeners that use it run and before configureWebView.
        webView = findViewById(R.id.wv_web);
        // 处理WebView各种事件
        // --------------发现webview中的按键事件---------------------
        webView.setOnTouchListener((v1, event) -> {
            urlEditLayout.setVisibility(View.GONE);
            refreshButton.setImageResource(R.drawable.ic_refresh_black_24dp);
            refreshShown = true;
            return false;
        });

        Utils.disableOverScroll(webView);
        // Scroll-change listeners on a View exist only from API 23, so older devices rely on the
        // touch listener alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                urlEditLayout.setVisibility(View.GONE);
                refreshButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                refreshShown = true;
            });
        }

        // 启动图片下载线程
        startUrlDownloadThread();

        // 配置WebView
        configureWebView(webView);

        // 设置长按监听图片等，可以直接保存
        setupImageLongClick(webView);

        imageButton = findViewById(R.id.webinfo_image);
        imageButton.setOnClickListener(actionClickListener);
        // Each badge is bound to its button with zero offset. The counts are later set from
        // JsBridge.imageCounter and JsBridge.gifCounter.
        imageBadge = new BadgeView(this);
        imageBadge.bindTarget(imageButton).setGravityOffset(0.0F, 0.0F, true);

        gifButton = findViewById(R.id.webinfo_gif);
        gifButton.setOnClickListener(actionClickListener);
        gifBadge = new BadgeView(this);
        gifBadge.bindTarget(gifButton).setGravityOffset(0.0F, 0.0F, true);

        starSelectButton = findViewById(R.id.iv_star_select);
        starSelectButton.setOnClickListener((v) -> {
            menuDialog.show(getSupportFragmentManager(), "SettingFragment");
        });
        starSelectButton.setOnTouchListener(new FadeTouchListener(this, starSelectButton));

        // ----------------------- 初始化搜索器 ------------------------
        urlEditLayout = findViewById(R.id.url_edit);
        historyLayout = findViewById(R.id.history_layout);
        favoriteLayout = findViewById(R.id.favorite_layout);

        historyTitle = findViewById(R.id.history_title);
        collectTitle = findViewById(R.id.collect_title);
        addUrlButton = findViewById(R.id.iv_add_url);
        clearButton = findViewById(R.id.tv_clear);
        historyList = findViewById(R.id.listView);

        historyTitle.setOnClickListener(actionClickListener);
        collectTitle.setOnClickListener(actionClickListener);
        addUrlButton.setOnClickListener(actionClickListener);
        // 新建用于记录URL的数据库辅助工具类
        recordsDbHelper = new RecordDbHelper(AppContextHolder.context);
        // Deletes every row of the "history" table, then requeries so the list empties at once.
        clearButton.setOnClickListener(v -> {
            dbHelper.database.delete("history", null, null);
            refreshHistory();
        });
        // Gaining focus opens the editor with the cancel icon; losing focus closes it with the
        // refresh icon. The soft input is toggled on focus loss only when the field has text.
        // History is refreshed in both cases.
        urlInput.setOnFocusChangeListener((v, hasFocus) -> {
            refreshHistory();
            if (!hasFocus) {
                if (!TextUtils.isEmpty(urlInput.getText().toString())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                refreshButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                refreshShown = true;
                urlEditLayout.setVisibility(View.GONE);
            } else {
                refreshButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                refreshShown = false;
                urlEditLayout.setVisibility(View.VISIBLE);
            }
        });
        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String url = urlInput.getText().toString();
                if (!TextUtils.isEmpty(url)) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        urlInput.setText("https://" + url);
                    }
                    webView.loadUrl(urlInput.getText().toString());
                }
                String entered = urlInput.getText().toString().trim();
                // 把网址写入数据库
                database = recordsDbHelper.getWritableDatabase();
                // 插入数据，执行SQL语句
                database.execSQL("insert into records(name) values(?)", new Object[]{entered});
                database.close();
                refreshHistory();
                urlEditLayout.setVisibility(View.GONE);
                refreshButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                refreshShown = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning true consumes the search action; any other editor action returns false
                // and gets default handling.
                return true;
            }
            return false;
        });
        // A tap on the already focused field fires no focus change, so the click listener opens
        // the editor the same way.
        urlInput.setOnClickListener(v -> {
            refreshButton.setImageResource(R.drawable.ic_cancel_black_24dp);
            refreshShown = false;
            urlEditLayout.setVisibility(View.VISIBLE);
        });
        logger.info("WebPageInfoActivity onCreate 3:" + System.currentTimeMillis());
        // 点击历史记录，把地址显示到网络地址搜索框，并且在网页中打开
        historyList.setOnItemClickListener((parent, view, position, id) -> {
            // The URL is read from the row's history_url text, which the history adapter fills
            // from the description column.
            String content = ((TextView) view.findViewById(R.id.history_url)).getText().toString();
            // 设置到地址栏
            urlInput.setText(content);
            // 重置搜索框状态
            resetTabs();
            // 在网页中打开
            webView.loadUrl(urlInput.getText().toString());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        });
        // ----------------------- 后退；前进----------------------------
        backButton = findViewById(R.id.iv_webview_back);
        forwardButton = findViewById(R.id.iv_webview_forward);

        // Enabled state and alpha are set once here from the WebView's history at creation. With
        // no history yet, both buttons start disabled at 0.2 alpha.
        backButton.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        backButton.setEnabled(webView.canGoBack());
        if (webView.canGoBack()) {
            backButton.setAlpha(1.0f);
        } else {
            backButton.setAlpha(0.2f);
        }
        forwardButton.setOnClickListener(v -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });
        forwardButton.setEnabled(webView.canGoForward());
        if (webView.canGoForward()) {
            forwardButton.setAlpha(1.0f);
        } else {
            forwardButton.setAlpha(0.2f);
        }
        // 重置标签状态
        resetTabs();
        // ----------------------------- 请求权限申请 --------------------------------
        logger.info("WebPageInfoActivity onCreate 4:" + System.currentTimeMillis());
        AdSdkHelper.getAdManager().requestPermissionIfNecessary(this);
        logger.info("WebPageInfoActivity onCreate 5:" + System.currentTimeMillis());
        // The start page is loaded directly on the WebView rather than through urlViewModel.
        webView.loadUrl("https://www.baidu.com");

        screenshotButton = findViewById(R.id.trigger_screen_shot);
        // Copies the WebView's drawing cache and writes it as PNG under the app's external files
        // directory. The annotator screen then opens on that file. PNG is lossless, so the quality
        // argument of 50 has no effect.
        screenshotButton.setOnClickListener((v) -> {
            Bitmap bitmap = captureWebView(webView);
            File path = createScreenshotFile();
            logger.info("write screen shot to:" + path.getAbsolutePath());
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                final Intent intent = MyScreenshotAnnotatorActivity.createIntent(WebViewMonitorActivity.this, new FileAttachment(path));
                startActivity(intent);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Focus returns to the page, and storage permissions are checked and
        // requested again if any are missing.
        webView.requestFocus();
        // 取得更新信息
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        if (upgradeInfo != null) {
            StringBuilder info = new StringBuilder();
            info.append("id: ").append(upgradeInfo.id).append("\n");
            info.append("标题: ").append(upgradeInfo.title).append("\n");
            info.append("升级说明: ").append(upgradeInfo.newFeature).append("\n");
            info.append("versionCode: ").append(upgradeInfo.versionCode).append("\n");
            info.append("versionName: ").append(upgradeInfo.versionName).append("\n");
            info.append("发布时间: ").append(upgradeInfo.publishTime).append("\n");
            info.append("安装包Md5: ").append(upgradeInfo.apkMd5).append("\n");
            info.append("安装包下载地址: ").append(upgradeInfo.apkUrl).append("\n");
            info.append("安装包大小: ").append(upgradeInfo.fileSize).append("\n");
            info.append("弹窗间隔（ms）: ").append(upgradeInfo.popInterval).append("\n");
            info.append("弹窗次数: ").append(upgradeInfo.popTimes).append("\n");
            info.append("发布类型（0:测试 1:正式）: ").append(upgradeInfo.publishType).append("\n");
            info.append("弹窗类型（1:建议 2:强制 3:手工）: ").append(upgradeInfo.upgradeType);
        }

        // 检测存储权限是否已被授予
        final String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Any single missing permission sends both to the request under code 1111.
        boolean hasAllPermission = true;
        for (String needPermission : permissions) {
            if (!hasPermission(needPermission)) {
                hasAllPermission = false;
            }
        }
        if (!hasAllPermission) {
            ActivityCompat.requestPermissions(this, permissions, 1111);
        }
        logger.info("onResume end:" + System.currentTimeMillis());

        // Registered on each resume for the action sent by SaveImageTask and the download thread.
        registerReceiver(receiver, new IntentFilter("broadcast_receiver_intent_filter"));
    }

    /**
     * Static accessors used by the web-view callbacks. Each setter returns the value it stores, so
     * a caller can use it inside an expression.
     */
    public static EditText getUrlInput(WebViewMonitorActivity activity) {
        return activity.urlInput;
    }

    public static String setPendingTitle(WebViewMonitorActivity activity, String title) {
        activity.pendingTitle = title;
        return title;
    }

    public static String setPendingUrl(WebViewMonitorActivity activity, String url) {
        activity.pendingUrl = url;
        return url;
    }

    /**
     * Builds the screenshot path under getExternalFilesDir(null) at /selritec/screenshot/ and
     * creates the directory if needed. The name is screenshot_ plus the current milliseconds, so
     * two shots taken in the same millisecond get the same path.
     */
    public File createScreenshotFile() {
        String fileName = "screenshot_" + System.currentTimeMillis() + ".png";
        File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/selritec/screenshot/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(getExternalFilesDir(null).getAbsolutePath() + "/selritec/screenshot/" + fileName);
    }

    /**
     * createBitmap copies the drawing cache, so the result stays valid after the cache is disabled
     * again.
     */
    public Bitmap captureWebView(WebView webView) {
        webView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(webView.getDrawingCache());
        webView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Inserts the bitmap into the system image store with the title "Title" and returns the
     * content URI string parsed as a Uri. ShareImageTask catches any exception raised here and
     * shows the failure toast.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    public final boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requeries the "history" table and rebuilds the list adapter, mapping subject to
     * history_title and description to history_url. changeCursor(null) on the previous adapter
     * closes its old cursor before the new adapter takes over.
     */
    public final void refreshHistory() {
        // 把历史浏览记录，遍历到历史记录页面
        Cursor cursor = dbHelper.getRecords("history");
        if (adapter != null) {
            // 关闭上一次的游标
            ((SimpleCursorAdapter) adapter).changeCursor(null);
        }
        adapter = new SimpleCursorAdapter(AppContextHolder.context, R.layout.history_list_item, cursor, new String[]{"subject", "description"}, new int[]{R.id.history_title, R.id.history_url}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        historyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    //点击历史标签，显示历史纪录
    public final void showHistoryTab() {
        // Green background with white text marks the selected tab; the other tab gets the reverse
        // colors.
        historyTitle.setBackgroundColor(getResources().getColor(R.color.icon_green));
        historyTitle.setTextColor(getResources().getColor(R.color.icon_white));
        collectTitle.setBackgroundColor(getResources().getColor(R.color.icon_white));
        collectTitle.setTextColor(getResources().getColor(R.color.icon_green));
        // 隐藏点击加号
        addUrlButton.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        favoriteLayout.setVisibility(View.GONE);
    }

    // 显示收藏列表
    public final void showCollectTab() {
        // The favorites are reloaded from the database on every switch to this tab, so edits made
        // in other screens appear.
        collectTitle.setBackgroundColor(getResources().getColor(R.color.icon_green));
        collectTitle.setTextColor(getResources().getColor(R.color.icon_white));
        historyTitle.setBackgroundColor(getResources().getColor(R.color.icon_white));
        historyTitle.setTextColor(getResources().getColor(R.color.icon_green));
        // 显示点击加号
        addUrlButton.setVisibility(View.VISIBLE);
        historyLayout.setVisibility(View.GONE);
        favoriteLayout.setVisibility(View.VISIBLE);
        loadFavorites();
    }

    // 将标题、图标重置为初始状态
    public final void resetTabs() {
        // Same visual state as showHistoryTab, plus closing the address editor and requerying
        // history. Runs from onCreate, onPause and several navigation paths.
        historyTitle.setBackgroundColor(getResources().getColor(R.color.icon_green));
        historyTitle.setTextColor(getResources().getColor(R.color.icon_white));
        collectTitle.setBackgroundColor(getResources().getColor(R.color.icon_white));
        collectTitle.setTextColor(getResources().getColor(R.color.icon_green));
        // 隐藏点击加号
        addUrlButton.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        favoriteLayout.setVisibility(View.GONE);

        // 隐藏地址编辑区域
        urlEditLayout.setVisibility(View.GONE);
        refreshHistory();
    }

    /**
     * A raw AsyncTask executed with a String[] whose first element is the image URL. The
     * background step downloads and decodes the bitmap and returns null on any failure. The post
     * step hides the progress bar, then either toasts a failure or opens a share chooser with a
     * gallery URI.
     */
    public class ShareImageTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] path) {
            String url = ((String[]) path)[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Object obj) {
            Bitmap bitmap = (Bitmap) obj;
            pageProgress.setVisibility(View.GONE);
            if (bitmap == null) {
                // A null bitmap covers both a failed download and a stream that BitmapFactory
                // could not decode.
                Toast.makeText(WebViewMonitorActivity.this, "分享失败", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                Uri uri = saveBitmapToGallery(WebViewMonitorActivity.this, bitmap);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "分享图片"));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(WebViewMonitorActivity.this, "分享失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPreExecute() {
            pageProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the image at the given URL into app cache folders and registers the file in
     * JsBridge's lists. The background step returns the absolute path, or null on any exception.
     * The post step uses that path to decide whether to confirm, update the badges and broadcast.
     */
    public class SaveImageTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] path) {
            String url = ((String[]) path)[0];
            File file = null;
            try {
                InputStream is = new URL(url).openStream();

                String destpath;
                // 判断是否是gif，如果是，要存入不同的文件夹
                boolean isGif = false;
                if (url.endsWith(".gif")) {
                    // 是GIF
                    File dest = AdSdkHelper.getCacheFile(WebViewMonitorActivity.this, "/selritec/gif/");
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                    destpath = dest + File.separator + System.currentTimeMillis() + ".gif";
                    isGif = true;
                } else {
                    File dest = AdSdkHelper.getCacheFile(WebViewMonitorActivity.this, "/selritec/bitmap_tmp/");
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                    destpath = dest + File.separator + System.currentTimeMillis() + ".png";
                }
                logger.info("destpath:" + destpath);
                file = new File(destpath);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                FileOutputStream fs = new FileOutputStream(destpath);
                byte buf[] = new byte[1024];
                int ch;
                // The stream is copied in 1024-byte chunks until read returns -1.
                while ((ch = is.read(buf, 0, 1024)) != -1) {
                    fs.write(buf, 0, ch);
                }
                fs.close();
                is.close();
                logger.info("save to:" + file.getAbsolutePath());
                // The file and its counter go into the GIF or image collection, and the post step
                // shows those counters on the badges.
                if (isGif) {
                    JsBridge.gifFiles.add(file);
                    JsBridge.gifCounter++;
                } else {
                    JsBridge.imageFiles.add(file);
                    JsBridge.imageCounter++;
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                e.printStackTrace();
                return null;
            }

            return file.getAbsolutePath();
        }

        @Override
        public void onPostExecute(Object path) {
            String sourcePath = (String) path;
            pageProgress.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(sourcePath)) {
                Toast.makeText(WebViewMonitorActivity.this, "已收藏", Toast.LENGTH_SHORT).show();
                // Badges are updated only for counters above zero, then the "fresh" broadcast
                // makes the receiver refresh any open image dialogs.
                if (JsBridge.gifCounter > 0) {
                    gifBadge.setBadgeNumber(JsBridge.gifCounter);
                }
                if (JsBridge.imageCounter > 0) {
                    imageBadge.setBadgeNumber(JsBridge.imageCounter);
                }
                Intent it = new Intent("broadcast_receiver_intent_filter");
                it.putExtra("fresh", true);
                WebViewMonitorActivity.this.sendBroadcast(it);
            }

        }

        @Override
        public void onPreExecute() {
            pageProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two back presses within 2000 ms exit. The first press stores its time and toasts; a second
     * press 1500 ms later finishes the activity, while one 2500 ms later prompts again.
     * lastBackPressTime starts at 0, so the first press always prompts.
     */
    public void handleBackPress() {
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            //提示再按一次退出
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(WebViewMonitorActivity.this, "再按一次退出", Toast.LENGTH_LONG).show();
        } else {
            //真正退出
            finish();
        }
    }

    /**
     * Restores the tab titles to the history-selected colors when any started activity returns;
     * the layouts themselves are left as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        historyTitle.setBackgroundColor(getResources().getColor(R.color.icon_green));
        historyTitle.setTextColor(getResources().getColor(R.color.icon_white));
        collectTitle.setBackgroundColor(getResources().getColor(R.color.icon_white));
        collectTitle.setTextColor(getResources().getColor(R.color.icon_green));
    }

    // ---------------------活动即将销毁-------------------------------
    @Override
    public void onDestroy() {
        // 解除注册
        unregisterReceiver(receiver);
        // 停止图片下载线程
        downloadThread.interrupt();
        // The interrupt wakes the download thread if it is blocked in urlQueue.take. Its loop then
        // checks isDestroyed before waiting again.
        super.onDestroy();
    }

    //重写onKeyDown方法
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //使webView看网页的时候,按手机返回键可以返回上一次的网页
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 无法后退时，按两次返回键退出
            if (!webView.canGoBack()) {
                // With no page history the back key goes to the double-press exit rule and is
                // consumed.
                handleBackPress();
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            }
            // The back button's state is refreshed after each step back, so it dims to 0.2 alpha
            // when the first page is reached.
            backButton.setEnabled(webView.canGoBack());
            if (webView.canGoBack()) {
                backButton.setAlpha(1.0f);
            } else {
                backButton.setAlpha(0.2f);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the address editor and returns to the history tab, so the
        // screen reopens in that state.
        resetTabs();
    }

    // 收藏条目滑动后的操作：右滑编辑，左滑删除（由 SwipeReleaseListener 处理）
    public static class TagActionHandler extends SwipeListener {
        /**
         * Holds the activity to read favoriteViewModel and start the edit screen.
         */
        public final WebViewMonitorActivity activity;

        public TagActionHandler(WebViewMonitorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemSwiped(int position) {
            super.onItemSwiped(position);
            Intent it = new Intent(activity, AddToFavoriteActivity.class);
            it.putExtra("action", "edit");
            it.putExtra("position", position);
            Pair<String, String> pair = activity.favoriteViewModel.getTags().get(position);
            it.putExtra("title", pair.first);
            it.putExtra("url", pair.second);
            activity.startActivity(it);
        }
    }

    /**
     * Returns the banner manager created in onCreate; null before onCreate runs.
     */
    public BannerAd getBannerAd() {
        return adManager;
    }

    /**
     * Created and started by startUrlDownloadThread in onCreate and interrupted in onDestroy.
     */
    public Thread downloadThread;

    /**
     * The OkHttp client uses a 10 s connect, a 10 s write and a 30 s read timeout, and a 20 MiB
     * disk cache in the external cache directory (20*1024*1024 = 20,971,520 bytes). Each loop
     * iteration handles one queued URL, blocking until one arrives.
     */
    public void startUrlDownloadThread() {
        // -------------------------新建一个线程，从队列读取网址并下载其中的图片-------------------------------------
        downloadThread = new Thread(() -> {
            File cacheDir = getExternalCacheDir(); // 获得文件地址
            // 新建一个带缓存的OkHttpClient客户端
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).cache(new Cache(cacheDir.getAbsoluteFile(), 20 * 1024 * 1024)).build();
            // 活动销毁后退出
            while (!isDestroyed()) {
                Response response = null;
                try {
                    logger.info("begin read url queue");
                    // take blocks until the JavaScript bridge queues a URL; malformed URLs are
                    // dropped before any request is made.
                    String link = JsBridge.urlQueue.take();
                    logger.info("get url from queue:" + link);
                    // 检查是否是符合规范的网络地址
                    if (!URLUtil.isValidUrl(link)) continue;
                    // 新建一个请求
                    Request request = new Request.Builder().url(link).build();
                    // 同步执行请求
                    response = client.newCall(request).execute();

                    // A response is skipped when Content-Type is missing, when Content-Length is
                    // missing or 0, or when the type maps to no image format. Because continue
                    // runs inside try, finally still closes the response each time.
                    String contentType = response.header("Content-Type");
                    if (TextUtils.isEmpty(contentType)) {
                        continue;
                    }
                    long contentLength = 0;
                    if (!TextUtils.isEmpty(response.header("Content-Length"))) {
                        contentLength = Long.parseLong(response.header("Content-Length"));
                    }
                    // 如果header没带长度
                    if (contentLength == 0) {
                        continue;
                    }
                    // 如果不是图片格式
                    ImageFormat format = AppUtils.Common.getImageType(contentType);
                    if (format == null) continue;
                    logger.info("url is picture, type:" + format.name() + ", length:" + contentLength);
                    // Only GIFs get a minimum size: a GIF declaring 45 bytes is skipped, while a
                    // PNG of 45 bytes is saved.
                    if (format == ImageFormat.gif && contentLength < 60) {
                        // 过小的gif跳过
                        continue;
                    }

                    InputStream is = response.body().byteStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    // 新建临时目录路径
                    Application application = AppUtils.Common.currentApplication();
                    // Files go to bitmap_tmp named by current milliseconds with the format name as
                    // extension, so a PNG becomes "<millis>.png".
                    File dest = AdSdkHelper.getCacheFile(application, "/selritec/bitmap_tmp/");
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                    String path = dest + File.separator + System.currentTimeMillis() + "." + format.name();
                    logger.info("destpath:" + path);
                    File file = new File(path);
                    if (!file.exists()) {
                        // 此处需要捕获异常
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    FileOutputStream fs = new FileOutputStream(path);
                    byte buf[] = new byte[1024];
                    int ch;
                    while ((ch = bis.read(buf, 0, 1024)) != -1) {
                        fs.write(buf, 0, ch);
                    }
                    fs.close();
                    logger.info("save to:" + file.getAbsolutePath());
                    // The file and its counter go into the GIF or image collection. The badge is
                    // updated on the UI thread, and a "fresh" broadcast is sent through the
                    // application context so the receiver refreshes open dialogs.
                    if (format == ImageFormat.gif) {
                        JsBridge.gifFiles.add(file);
                        JsBridge.gifCounter++;
                        runOnUiThread(() -> gifBadge.setBadgeNumber(JsBridge.gifCounter));
                        Intent it = new Intent("broadcast_receiver_intent_filter");
                        it.putExtra("fresh", true);
                        application.sendBroadcast(it);

                    } else {
                        JsBridge.imageFiles.add(file);
                        JsBridge.imageCounter++;
                        runOnUiThread(() -> imageBadge.setBadgeNumber(JsBridge.imageCounter));
                        Intent it = new Intent("broadcast_receiver_intent_filter");
                        it.putExtra("fresh", true);
                        application.sendBroadcast(it);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }
        });
        downloadThread.start();

    }

    /**
     * Reads the private mProvider field of the given WebView. Returns null if the field is missing
     * or cannot be accessed.
     */
    public Object getWebViewProvider(WebView webView) {
        Object provider = null;
        try {
            Field field_mProvider = webView.getClass().getDeclaredField("mProvider");
            field_mProvider.setAccessible(true);
            provider = field_mProvider.get(webView);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return provider;
    }

    /**
     * 设置长按监听图片
     */
    public void setupImageLongClick(WebView view) {
        // getExtra of the hit-test result supplies the URL under the finger. Only a valid URL
        // opens the two-item dialog, where index 0 saves and index 1 shares that URL. Returning
        // false leaves the WebView's own long-press handling in place.
        view.setOnLongClickListener(v -> {
            String url = view.getHitTestResult().getExtra();
            if (URLUtil.isValidUrl(url)) {
                //显示对话框询问用户保存还是分享
                //创建对话框构建器
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewMonitorActivity.this);
                final String[] listItems = new String[]{"保存", "分享"};    //创建选项内容
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    switch (which) {
                        case 0: {
                            //保存图片
                            new SaveImageTask().execute(new String[]{url});
                        }
                        break;
                        case 1: {
                            //分享图片
                            new ShareImageTask().execute(new String[]{url});
                        }
                        break;
                        default:
                            break;
                    }

                };

                //设置列表显示
                builder.setItems(listItems, listener);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            return false;
        });
    }
}
