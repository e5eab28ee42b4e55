/*
 * A RelativeLayout whose visibility can be held fixed. setVisibility always records the requested
 * value but applies it to the view only while visibilityLocked is false. getVisibility reports the
 * recorded value rather than the view's actual state. While neither pinned nor intercepting is
 * set, layout and touch handling go straight to RelativeLayout.
 */
package com.selritec.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RecyclerViewHeader extends RelativeLayout {

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top,
                               int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            if (pinned) {
                throw null;
            }
        }
    }

    public int visibility = View.VISIBLE;
    /**
     * While true, requests are stored but not applied; clearing it does not replay the stored
     * value, so the next setVisibility call is what takes effect.
     */
    public boolean visibilityLocked = false;

    @Override
    public final void setVisibility(int visibility) {
        this.visibility = visibility;
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }

    // 返回最近请求的可见性，即使被锁定
    @Override
    public final int getVisibility() {
        return visibility;
    }

    public boolean pinned = false;
    public boolean intercepting = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (pinned) {
            throw null;
        }
        intercepting = false;

        if (intercepting && ev.getAction() == MotionEvent.ACTION_MOVE) {
            throw null;
        }
        return intercepting || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (intercepting) {
            throw null;
        }
        return super.onTouchEvent(e);
    }

}
