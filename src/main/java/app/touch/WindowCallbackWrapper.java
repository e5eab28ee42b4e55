package app.touch;

import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Stands in for a window's callback: it records back presses and touches, then hands every call to
 * host.originalCallback. With no original callback, methods return false or null and void methods
 * do nothing.
 */
public class WindowCallbackWrapper implements Window.Callback{

    public final WindowRecord host;

    public WindowCallbackWrapper(WindowRecord host) {
        this.host = host;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Only ACTION_DOWN is recorded, so one back press yields one record rather than two.
            // The try keeps a recording error from stopping the key on its way to the original
            // callback.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                ActionRecorder.getInstance().recordInputAction(ActionType.ACTION_NAVIGATION_BACK
                        , "", "", null,System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (host.originalCallback == null) {
            return host.originalCallback != null && host.getWindow().superDispatchKeyEvent(event);
        }

        return host.originalCallback.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return host.originalCallback == null ? false
                : host.originalCallback.dispatchKeyShortcutEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Recorded before forwarding, so the touch is captured even when the original callback
            // consumes it. Errors are printed and dispatch goes on.
            host.dispatchTouch(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (host.originalCallback != null) return host.originalCallback.dispatchTouchEvent(event);
        if (host.originalCallback == null) return false;
        return host.getWindow().superDispatchTouchEvent(event);
    }

    @Override public boolean dispatchTrackballEvent(MotionEvent event) {
        return host.originalCallback == null ? false
                : host.originalCallback.dispatchTrackballEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return host.originalCallback == null ? false
                : host.originalCallback.dispatchGenericMotionEvent(event);
    }

    @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return host.originalCallback == null ? false
                : host.originalCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override public View onCreatePanelView(int featureId) {
        return host.originalCallback == null ? null
                : host.originalCallback.onCreatePanelView(featureId);
    }

    @Override public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return host.originalCallback == null ? false
                : host.originalCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return host.originalCallback == null ? false
                : host.originalCallback.onPreparePanel(featureId, view, menu);
    }

    @Override public boolean onMenuOpened(int featureId, Menu menu) {
        return host.originalCallback == null ? false
                : host.originalCallback.onMenuOpened(featureId, menu);
    }

    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return host.originalCallback == null ? false
                : host.originalCallback.onMenuItemSelected(featureId, item);
    }

    @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (host.originalCallback != null) host.originalCallback.onWindowAttributesChanged(attrs);
    }

    @Override public void onContentChanged() {
        if (host.originalCallback != null) host.originalCallback.onContentChanged();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (host.originalCallback != null) host.originalCallback.onWindowFocusChanged(hasFocus);
    }

    @Override public void onAttachedToWindow() {
        if (host.originalCallback != null) host.originalCallback.onAttachedToWindow();
    }

    @Override public void onDetachedFromWindow() {
        if (host.originalCallback != null) host.originalCallback.onDetachedFromWindow();
    }

    @Override public void onPanelClosed(int featureId, Menu menu) {
        if (host.originalCallback != null) host.originalCallback.onPanelClosed(featureId, menu);
    }

    @Override public boolean onSearchRequested() {
        return host.originalCallback == null ? false : host.originalCallback.onSearchRequested();
    }

    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return host.originalCallback == null ? null : host.originalCallback.onWindowStartingActionMode(callback);
    }

    @Override public void onActionModeStarted(ActionMode mode) {
        if (host.originalCallback != null) {
            host.originalCallback.onActionModeStarted(mode);
        }
    }

    @Override public void onActionModeFinished(ActionMode mode) {
        if (host.originalCallback != null) host.originalCallback.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List data, Menu menu, int deviceId) {

        // onProvideKeyboardShortcuts exists on Window.Callback only from API 24, so the forward is
        // guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (host.originalCallback != null) {
                host.originalCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
            }
        }
    }

    @Override
    public boolean onSearchRequested(SearchEvent event) {
        return host.originalCallback == null ? false
                : host.originalCallback.onSearchRequested(event);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return host.originalCallback == null ? null
                : host.originalCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // onPointerCaptureChanged exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (host.originalCallback != null) host.originalCallback.onPointerCaptureChanged(hasCapture);
        }
    }
}
