package app.touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;

/**
 * One tracked window. The owner (the Window, or the PopupWindow or Menu of a popup) is held
 * weakly, with the callback or touch interceptor it had before WindowTracker wrapped it.
 */
public class WindowRecord {

    public final WeakReference owner;
    // a popup's root view; a window's root is its decor view
    public final WeakReference rootView;
    public Window.Callback originalCallback;
    public View.OnTouchListener touchInterceptor;

    public WindowRecord(Object owner, View rootView) {
        this.owner = new WeakReference(owner);
        this.rootView = new WeakReference(rootView);
    }

    public Window getWindow() {
        Object window = owner.get();
        return window instanceof Window ? (Window) window : null;
    }

    public View getView() {
        Window window = getWindow();
        if (window != null) {
            return window.peekDecorView();
        }
        return (View) rootView.get();
    }

    public void dispatchTouch(MotionEvent event) {
        GestureTracker.getInstance().handleTouch(event, getView());
    }
}
