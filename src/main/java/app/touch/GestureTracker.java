package app.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.util.SdkUtils;

import java.lang.ref.WeakReference;

/**
 * Turns raw touches into tap, long-press and fling records through one lazily built
 * GestureDetector. Every callback returns false, so nothing here claims an event.
 */
public class GestureTracker implements GestureDetector.OnGestureListener {

    public WeakReference touchedView;
    public GestureDetector gestureDetector;

    public static GestureTracker instance;
    public synchronized static GestureTracker getInstance() {
        if (instance == null) {
            instance = new GestureTracker();
        }
        return instance;
    }

    /**
     * Keeps the view only weakly, so this reference cannot keep a detached view alive. The
     * detector is built on first use, and its constructor needs a thread with a Looper, so the
     * first call must come from such a thread.
     */
    public void handleTouch(MotionEvent event, View touchedView) {
        this.touchedView = new WeakReference(touchedView);
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(SdkUtils.getContext(), this);
        }
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        long time = System.currentTimeMillis();
        View touchedV = ViewUtils.findTouchedView(e, (View) touchedView.get());
        // Cleared after each tap; handleTouch sets it again before the next gesture.
        touchedView = null;
        GestureType gestureType = GestureType.ENUM_GESTURE_TAP;
        if (e.hashCode() != -1 && gestureType == GestureType.ENUM_GESTURE_TAP) {
            try {
                if (touchedV != null) {
                    ActionRecorder.getInstance().recordViewTap(touchedV, e, time);
                } else {
                    ActionRecorder.getInstance().recordAction(ActionType.ACTION_TAP, e, null,time);
                }
            } catch (Throwable throwable) {
                SdkUtils.log("appcam", "Error adding tap action:" + throwable);
                throwable.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        long time = System.currentTimeMillis();
        ActionRecorder.getInstance().recordAction(ActionType.ACTION_LONGPRESS, e, null, time);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        long time = System.currentTimeMillis();
        // The larger axis wins, and ties count as vertical. For example, dx 30 and dy -120 record
        // a swipe up, since screen Y grows downward.
        if (Math.abs(e2.getY() - e1.getY()) >= Math.abs(e2.getX() - e1.getX())) {
            if (e2.getY() - e1.getY() > 0) {
                ActionRecorder.getInstance().recordAction(ActionType.ACTION_SWIPEDOWN, e1, e2,time);
            } else {
                ActionRecorder.getInstance().recordAction(ActionType.ACTION_SWIPEUP, e1, e2,time);
            }
        } else {
            if (e2.getX() - e1.getX() > 0) {
                ActionRecorder.getInstance().recordAction(ActionType.ACTION_SWIPERIGHT, e1, e2,time);
            } else {
                ActionRecorder.getInstance().recordAction(ActionType.ACTION_SWIPELEFT, e1, e2,time);
            }
        }
        return false;
    }
}
