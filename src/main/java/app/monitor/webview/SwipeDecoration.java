/*
 * Draws swipe actions behind the last swiped bookmark row: a blue edit area on the left and a red
 * delete area on the right, each 250 px wide with its label. It then stores in the callback's
 * deleteArea the rectangle that matches the current swipe state.
 */
package app.monitor.webview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;
import com.selritec.ui.WebViewMonitorActivity;

import f.h.f.favorite.SwipeState;
import f.h.f.favorite.TagSwipeCallback;

public class SwipeDecoration extends RecyclerView.ItemDecoration {
    public final TagSwipeCallback controller;

    public SwipeDecoration(WebViewMonitorActivity activity, TagSwipeCallback c) {
        controller = c;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn until a row has been swiped, and in that case deleteArea keeps its last
        // value.
        if (controller.lastViewHolder == null) {
            return;
        }
        View itemView = controller.lastViewHolder.itemView;
        Paint p = new Paint();
        // Each area is inset 5 px top and bottom, so a row with left 0, top 100 and bottom 300
        // gives a left area from 0,105 to 250,295.
        RectF left = new RectF(
                (float) itemView.getLeft(),
                (float) (itemView.getTop() + 5),
                (float) (itemView.getLeft() + 250),
                (float) (itemView.getBottom() - 5)
        );
        p.setColor(Color.BLUE);
        c.drawRoundRect(left, 16, 16, p);
        controller.drawLabel(controller.context.getString(R.string.edit_bookmark),
                             c, left, p);
        RectF right = new RectF(
                (float) (itemView.getRight() - 250),
                (float) (itemView.getTop() + 5),
                (float) itemView.getRight(),
                (float) (itemView.getBottom() - 5)
        );
        p.setColor(Color.RED);
        c.drawRoundRect(right, 16, 16, p);
        controller.drawLabel(controller.context.getString(R.string.detele_bookmark),
                             c, right, p);
        // Reset first, so any state other than the two visible ones leaves no area; LEFT_VISIBLE
        // selects the left, edit, rectangle.
        controller.deleteArea = null;
        if (controller.swipeState == SwipeState.LEFT_VISIBLE) {
            controller.deleteArea = left;
        } else if (controller.swipeState == SwipeState.RIGHT_VISIBLE) {
            controller.deleteArea = right;
        }
    }
}
