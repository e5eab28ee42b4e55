package app.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * View tree helpers for screen detection and tap recording.
 */
public class ViewUtils {

    /**
     * Views of the class (the root included) that are shown.
     */
    public static int countVisibleViews(View root, Class cls) {
        int count = 0;
        for (Object view : findViewsOfClass(root, cls)) {
            if (((View) view).isShown()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every view of the class in the tree, the root included, parents before their children.
     */
    public static List findViewsOfClass(View root, Class cls) {
        List views = new ArrayList();
        addViewsOfClass(root, cls, views);
        return views;
    }

    private static void addViewsOfClass(View view, Class cls, List views) {
        if (view == null) {
            return;
        }
        if (cls.isInstance(view)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addViewsOfClass(group.getChildAt(i), cls, views);
            }
        }
    }

    /**
     * The part of the view that is visible, in screen coordinates.
     */
    public static Rect getVisibleRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        int[] onScreen = new int[2];
        int[] inWindow = new int[2];
        view.getLocationOnScreen(onScreen);
        view.getLocationInWindow(inWindow);
        // the global rect is in window coordinates: move it by the window's place on screen
        rect.offset(onScreen[0] - inWindow[0], onScreen[1] - inWindow[1]);
        return rect;
    }

    public static boolean isDialogCallback(Window.Callback callback) {
        return callback instanceof Dialog;
    }

    /**
     * The deepest visible view under the touch that takes clicks, or null. The event is in the
     * root's coordinates.
     */
    public static View findTouchedView(MotionEvent event, View root) {
        if (root == null) {
            return null;
        }
        return findTouchedView(root, event.getX(), event.getY());
    }

    private static View findTouchedView(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0
                || x >= view.getWidth() || y >= view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // the last child is drawn on top, so it is asked first
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                View touched = findTouchedView(child,
                        x + group.getScrollX() - child.getLeft() - child.getTranslationX(),
                        y + group.getScrollY() - child.getTop() - child.getTranslationY());
                if (touched != null) {
                    return touched;
                }
            }
        }
        return view.isClickable() ? view : null;
    }
}
