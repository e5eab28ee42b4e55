/*
 * ItemTouchHelper callback that lets a favorite row be swiped sideways and held open instead of
 * being swiped away. While no row is open, onChildDraw sets a SwipeTouchListener that decides on
 * release whether the row stays open. A later touch-down installs SwipeReleaseListener, which
 * closes the row and calls listener for taps inside deleteArea. The public fields are shared state
 * that those listeners read and reset.
 */
package f.h.f.favorite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

public class TagSwipeCallback extends ItemTouchHelper.Callback {

    /**
     * While true, convertToAbsoluteDirection returns 0. It stays true only while a row is open.
     */
    public boolean released;
    /**
     * GONE while no row is open; LEFT_VISIBLE or RIGHT_VISIBLE while a row is held open to that
     * side.
     */
    public SwipeState swipeState;
    public Context context;

    /**
     * Area, in the list's touch coordinates, where a finger-up acts on the open row. While it is
     * null, a tap on an open row only closes it.
     */
    public RectF deleteArea;
    public RecyclerView.ViewHolder lastViewHolder; // 缓存上一次使用的的 ViewHolder
    // 监听控件
    public SwipeListener listener;

    /** 构造方法 */
    public TagSwipeCallback(Context context, SwipeListener listener) {
        super();
        this.released = false;
        this.swipeState = SwipeState.GONE;
        this.deleteArea = null;
        this.lastViewHolder = null;
        this.context = context;
        this.listener = listener;
    }

    /** START 继承方法 */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 仅允许左右滑动，不可拖动
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Drag-to-reorder is refused.
        return false;
    }

    /**
     * Left empty, so nothing is removed when the helper completes a swipe.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 监听用户操作动态条目（1 为滑动状态）
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // While a row is open, its drawn offset is kept at least 300 pixels from rest.
            // LEFT_VISIBLE turns dX 120 into 300, and RIGHT_VISIBLE turns -120 into -300; larger
            // offsets pass through unchanged.
            if (swipeState != SwipeState.GONE) {
                if (swipeState == SwipeState.LEFT_VISIBLE) {
                    dX = Math.max(dX, 300);
                }
                if (swipeState == SwipeState.RIGHT_VISIBLE) {
                    dX = Math.min(dX, -300);
                }
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            else {
                // 开启手指释放监听通知
                recyclerView.setOnTouchListener(new SwipeTouchListener(this, dX, canvas, recyclerView, viewHolder, dY, actionState, isCurrentlyActive));
            }
        }
        // 默认状态下默认绘制操作
        if (swipeState == SwipeState.GONE) {
            // In the GONE state the row is drawn at the raw dX, including frames whose actionState
            // is not ACTION_STATE_SWIPE.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        // 缓存上一次使用的 ViewHolder
        lastViewHolder = viewHolder;
    }

    @Override
    public int convertToAbsoluteDirection(int recyclerViewState, int viewHolderState) {
        // 用户手指释放不可滑动
        if (released) {
            released = (swipeState != SwipeState.GONE);
            // Returning 0 gives the row no swipe direction on this pass, so the helper does not
            // complete a swipe for it.
            return 0;
        }
        return super.convertToAbsoluteDirection(recyclerViewState, viewHolderState);
    }

    /** END 继承方法 */

    /** START 静态调用方法 */
    public static void startSwipe(TagSwipeCallback swipeCallback, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // dX is not forwarded, because the release listener always redraws the row at offset 0.
        swipeCallback.setSwipeTouchListener(canvas, recyclerView, viewHolder, dY, actionState, isCurrentlyActive);
    }
    /** END 静态调用方法 */

    /** START 动态绘制内容方法 */
    // 默认的滑动绘制视图
    public void drawSwipeDefault(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Uses the base drawing directly, which skips the clamping in onChildDraw.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    //1.2. 监听手指抬起，恢复条目
    public final void setSwipeTouchListener(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dY, int actionState, boolean isCurrentlyActive) {
        // Replaces whatever touch listener the list had, as each setOnTouchListener call in this
        // class does.
        recyclerView.setOnTouchListener(new SwipeReleaseListener(this, canvas, recyclerView, viewHolder, dY, actionState, isCurrentlyActive));
    }

    /** END 动态绘制内容方法 */

    /** START 工具绘制方法 */

    /**
     * 设置所有子View是否可以被点击
     * @param recyclerView 被点击的布局
     * @param clickable 是否可被点击
     */
    public final void setChildrenClickable(RecyclerView recyclerView, boolean clickable) {
        // Only the children currently attached are changed; rows bound later keep their own
        // clickable flag.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            view.setClickable(clickable);
        }
    }

    /**
     * 通过画笔文字
     * @param text 文字内容
     * @param canvas 画布
     * @param rect 矩形范围
     * @param paint 画笔
     */
    public final void drawLabel(String text, Canvas canvas, RectF rect, Paint paint) {
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(60);
        // The text is centered horizontally, and its baseline sits 30 below the center: a rect
        // center of (500, 100) and a text width of 200 give a start point of (400, 130).
        float textWidth = paint.measureText(text);
        canvas.drawText(text, rect.centerX() - (textWidth / 2), rect.centerY() + 30, paint);
    }

    public final void setReleaseTouchListener(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down acts. It installs SwipeReleaseListener, whose finger-up then
                // closes the open row within the same gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startSwipe(TagSwipeCallback.this, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                return false;
            }
        });
    }
}
