package app.touch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuAdapter;

import app.analytics.ScreenDetector;
import app.util.SdkUtils;
import app.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one WindowRecord per window the app shows, bottom to top: activity windows from their
 * creation, dialogs and popups as they appear among the window manager's root views, which are
 * read again on activity events and on a short poll while an activity is started. Each window's
 * callback (a popup's touch interceptor) is wrapped so its touches and back keys are recorded;
 * records of windows that are gone are dropped, and ScreenDetector runs when the top one changes.
 */
public class WindowTracker implements Application.ActivityLifecycleCallbacks, Runnable {

    private static final String TAG = "appcam";
    private static final long SCAN_INTERVAL = 500;

    public static WindowTracker instance;

    public final List<WindowRecord> records = new ArrayList<WindowRecord>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WindowRecord topRecord;
    public int startedActivities;

    public synchronized static WindowTracker getInstance() {
        if (instance == null) {
            instance = new WindowTracker();
        }
        return instance;
    }

    /**
     * Tracks the application's windows from now on; what an earlier start tracked is forgotten.
     */
    public void start(Application application) {
        records.clear();
        topRecord = null;
        startedActivities = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Drops the records of windows that are gone, adds the windows that are new, and runs the
     * detector when the top record changed.
     */
    public void scan() {
        List roots;
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            roots = new ArrayList((List) Utils.getFieldValue(global, "mViews"));
        } catch (Exception e) {
            Utils.logError(TAG, "Cannot read the window manager's views: " + e);
            return;
        }
        Iterator<WindowRecord> it = records.iterator();
        while (it.hasNext()) {
            WindowRecord record = it.next();
            // an activity's window counts from its creation to its destruction, other windows
            // while their root view is added
            boolean gone = record.originalCallback instanceof Activity
                    ? ((Activity) record.originalCallback).isDestroyed()
                    : !roots.contains(record.getView());
            if (record.owner.get() == null || gone) {
                it.remove();
            }
        }
        for (Object root : roots) {
            try {
                Object window = Utils.getFieldValue(root, "mWindow");
                if (window instanceof Window) {
                    track((Window) window);
                } else {
                    // a popup's root view is an inner class of its PopupWindow
                    Object popup = Utils.getFieldValue(root, "this$0");
                    if (popup instanceof PopupWindow) {
                        trackPopup((PopupWindow) popup, (View) root);
                    }
                }
            } catch (Exception e) {
                Utils.logError(TAG, "Cannot track window " + root + ": " + e);
            }
        }
        WindowRecord top = records.isEmpty() ? null : records.get(records.size() - 1);
        if (top != topRecord) {
            topRecord = top;
            if (top != null) {
                detectWhenLaidOut(top);
            }
        }
    }

    /**
     * Wraps the window's callback. AppCompat wraps it too: ours goes beneath its wrapper, so the
     * original callback stays the Activity or Dialog.
     */
    public void track(Window window) throws Exception {
        for (WindowRecord record : records) {
            if (record.owner.get() == window) {
                return;
            }
        }
        Window.Callback callback = window.getCallback();
        androidx.appcompat.view.WindowCallbackWrapper appCompatWrapper = null;
        if (callback instanceof androidx.appcompat.view.WindowCallbackWrapper) {
            appCompatWrapper = (androidx.appcompat.view.WindowCallbackWrapper) callback;
            callback = appCompatWrapper.getWrapped();
        }
        if (callback instanceof WindowCallbackWrapper) {
            // a dialog shown again keeps the record it had
            records.add(((WindowCallbackWrapper) callback).host);
            return;
        }
        WindowRecord record = new WindowRecord(window, null);
        record.originalCallback = callback;
        WindowCallbackWrapper wrapper = new WindowCallbackWrapper(record);
        if (appCompatWrapper != null) {
            Field wrapped = androidx.appcompat.view.WindowCallbackWrapper.class.getDeclaredField("mWrapped");
            wrapped.setAccessible(true);
            wrapped.set(appCompatWrapper, wrapper);
        } else {
            window.setCallback(wrapper);
        }
        records.add(record);
    }

    /**
     * Wraps the popup's touch interceptor. A popup menu's record is owned by its Menu.
     */
    public void trackPopup(PopupWindow popup, View root) throws Exception {
        for (WindowRecord record : records) {
            if (record.getView() == root) {
                return;
            }
        }
        Object owner = popup;
        for (Object list : ViewUtils.findViewsOfClass(root, AbsListView.class)) {
            if (((AbsListView) list).getAdapter() instanceof MenuAdapter) {
                owner = ((MenuAdapter) ((AbsListView) list).getAdapter()).getAdapterMenu();
            }
        }
        View.OnTouchListener interceptor = (View.OnTouchListener) Utils.getFieldValue(popup, "mTouchInterceptor");
        if (interceptor instanceof TouchListenerWrapper) {
            // shown again: keep the interceptor it had first
            interceptor = ((TouchListenerWrapper) interceptor).host.touchInterceptor;
        }
        WindowRecord record = new WindowRecord(owner, root);
        record.touchInterceptor = interceptor;
        popup.setTouchInterceptor(new TouchListenerWrapper(record));
        records.add(record);
    }

    /**
     * A window that has not been laid out yet has no visible views to classify, so detection waits
     * for its first layout.
     */
    public void detectWhenLaidOut(final WindowRecord top) {
        final View view = top.getView();
        if (view == null || view.isLaidOut()) {
            detectScreen();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (top == topRecord) {
                    detectScreen();
                }
            }
        });
    }

    public void detectScreen() {
        try {
            ScreenDetector.getInstance().detectScreen();
        } catch (Exception e) {
            SdkUtils.log(TAG, "Error detecting screen:" + e);
        }
    }

    /**
     * The poll: runs while an activity is started.
     */
    @Override
    public void run() {
        scan();
        if (startedActivities > 0) {
            handler.postDelayed(this, SCAN_INTERVAL);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            track(activity.getWindow());
        } catch (Exception e) {
            Utils.logError(TAG, "Cannot track activity " + activity + ": " + e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, SCAN_INTERVAL);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        scan();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        scan();
    }
}
