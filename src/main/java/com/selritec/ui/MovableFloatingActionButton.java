package com.selritec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

    /**
     * A floating button the user can drag anywhere inside its parent, kept within its margins. A
     * release close to the press point counts as a click.
     */
    public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

        public float offsetX;
        public float offsetY;
        public float downRawX;
        public float downRawY;

        public MovableFloatingActionButton(Context context) {
            super(context);
            setOnTouchListener(this);
        }

        public MovableFloatingActionButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOnTouchListener(this);
        }

        public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The layout params must be MarginLayoutParams, or this cast throws.
            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The offset between the view's position and the finger keeps the same point of
                // the button under the finger during the drag.
                offsetX = view.getX() - downRawX;
                offsetY = view.getY() - downRawY;

                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                View viewParent = (View) view.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();
                float newX = event.getRawX() + offsetX;
                // x is clamped to leftMargin..parentWidth-width-rightMargin. For example, parent
                // 1080, button 150 and margins 20 give 20..910.
                newX = Math.max(lParams.leftMargin, newX);
                newX = Math.min(parentWidth - viewWidth - lParams.rightMargin, newX);
                float newY = event.getRawY() + offsetY;
                newY = Math.max(lParams.topMargin, newY);
                newY = Math.min(parentHeight - viewHeight - lParams.bottomMargin, newY);

                // Zero duration makes the move immediate.
                view.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();

                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();
                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;
                // Treat a small movement as a click rather than a drag
                if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10) {
                    // A release 6 px right and 4 px down counts as a click; 12 px in either axis
                    // counts as a drag.
                    return performClick();
                } else {
                    return true;
                }
            }

            // Any other action falls through to the default touch handling.
            return super.onTouchEvent(event);
        }

    }
