/*
 * Touch listener set on the favorites list while a swiped row stays open. On the finger-up of the
 * next touch, it draws the row back at rest and swaps itself for a listener that does nothing. It
 * then unlocks the rows and clears released, swipeState and lastViewHolder in TagSwipeCallback. If
 * the finger lifts inside deleteArea, a left-open row goes to listener.onItemSwiped, and a
 * right-open row is deleted from the list and from the favorite table.
 */
package f.h.f.favorite;

import android.graphics.Canvas;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selritec.ui.WebViewMonitorActivity;

//监听MotionEvent.ACTION_UP
public class SwipeReleaseListener implements View.OnTouchListener {
    public final TagSwipeCallback helper;
    public final Canvas canvas;
    public final RecyclerView recyclerView;
    public final RecyclerView.ViewHolder viewHolder;
    public final float dY;
    public final int actionState;
    public final boolean isActive;

    /**
     * onTouch redraws the row at horizontal offset 0 with its vertical offset dY unchanged.
     */
    public SwipeReleaseListener(TagSwipeCallback helper, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dY, int actionState, boolean isActive) {
        this.helper = helper;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dY = dY;
        this.actionState = actionState;
        this.isActive = isActive;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //2. 监听页面手指离开事件
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 恢复条目到初始位置
            helper.drawSwipeDefault(canvas, recyclerView, viewHolder, 0f, dY, actionState, isActive);
            // 取消手指释放监听器
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns false for every event, so the list's touches are handled normally
                    // again.
                    return false;
                }
            });
            // 恢复条目可被控制
            helper.setChildrenClickable(recyclerView, true);
            // 取消自定义锁
            helper.released = false;
            // 监听点击事件处理方案
            if ( helper.listener != null && helper.deleteArea != null && helper.deleteArea.contains(event.getX(), event.getY())) {
                if ( helper.swipeState == SwipeState.LEFT_VISIBLE) {
                    helper.listener.onItemSwiped(viewHolder.getAdapterPosition());
                }
                else if ( helper.swipeState == SwipeState.RIGHT_VISIBLE) {
                    // 删除条目并移除收藏记录
                    int position = viewHolder.getAdapterPosition();
                    // On this path the listener has to be a TagActionHandler; any other
                    // SwipeListener type throws ClassCastException here.
                    WebViewMonitorActivity.TagActionHandler handler = (WebViewMonitorActivity.TagActionHandler) helper.listener;
                    // The pair is read before anything is removed, because the database delete
                    // below needs its name and value.
                    Pair<String, String> pair = handler.activity.favoriteViewModel.getTags().get(position);
                    handler.activity.favoriteAdapter.notifyItemRemoved(position);
                    TagAdapter adapter = handler.activity.favoriteAdapter;
                    // Rebinds the rows from the removed position onward, since TagAdapter's click
                    // handlers keep the position they were bound with.
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                    handler.activity.dbHelper.deleteRecord("favorite", pair.first, pair.second);
                    handler.activity.favoriteViewModel.getTags().remove(position);
                }
            }
            // 恢复其他参数
            helper.swipeState = SwipeState.GONE;
            helper.lastViewHolder = null;
        }
        // Returning false leaves the event to the RecyclerView's own handling.
        return false;
    }

}
