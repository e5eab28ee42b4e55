/*
 * Touch listener put on the list while a row is dragged from rest. When the finger lifts, it
 * decides whether the row stays open, using the dX captured when the listener was made.
 */
package f.h.f.favorite;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//监听MotionEvent.ACTION_UP
public class SwipeTouchListener implements View.OnTouchListener {
    public final TagSwipeCallback helper;
    public final float dX;
    public final float dY;
    public final int actionState;
    public final boolean isActive;
    public final Canvas canvas;
    public final RecyclerView recyclerView;
    public final RecyclerView.ViewHolder viewHolder;

    public SwipeTouchListener(TagSwipeCallback helper, float dX, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dY, int actionState, boolean isActive) {
        this.helper = helper;
        this.dX = dX;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dY = dY;
        this.actionState = actionState;
        this.isActive = isActive;
    }

    //1.3. 监听页面手指离开事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Set on every event, so released is true only for an up or cancel event and false for the
        // moves before it.
        helper.released = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
        if (helper.released) {
            // 300 is the open threshold in pixels: a release at dX -350 opens the right side, dX
            // 350 opens the left, and dX 200 leaves the state as it was.
            if (dX < -300) {
                helper.swipeState = SwipeState.RIGHT_VISIBLE;
            } else if (dX > 300) {
                helper.swipeState = SwipeState.LEFT_VISIBLE;
            }
            // 条目停留在展开位置时，监听下一次按下
            if (helper.swipeState != SwipeState.GONE) {
                // While a row stays open, the next touch-down swaps in SwipeReleaseListener, and
                // the other rows stop taking clicks.
                helper.setReleaseTouchListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isActive);
                // 锁住可见条目
                helper.setChildrenClickable(recyclerView, false);
            }
        }
        return false;
    }
}
