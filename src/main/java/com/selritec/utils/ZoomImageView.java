/*
 * Displays a drawable through a matrix, with pinch zoom, double-tap zoom and drag panning. On the
 * first global layout that finds a drawable, onGlobalLayout fits and centres the image and fixes
 * the scale limits. After that, onScale, onTouch and ZoomAnimation all change drawMatrix and push
 * it with setImageMatrix, each followed by an edge or centring correction. onTouch passes each
 * event first to the double-tap detector, then to the scale detector, then to its own panning.
 * While the image is larger than the view, a ViewPager parent is told to stop intercepting.
 */
package com.selritec.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

/**
 * 放大缩小图片
 */
@SuppressLint("AppCompatCustomView")
public class ZoomImageView extends ImageView implements ViewTreeObserver.OnGlobalLayoutListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    /**
     * Holds the whole image transform; only translations and uniform scales are applied to it, so
     * it carries no rotation or skew.
     */
    public Matrix drawMatrix = new Matrix();
    /**
     * Set once by onGlobalLayout: minScale is the fit-to-view scale, doubleTapScale twice it and
     * maxScale four times it.
     */
    public float minScale;
    public float doubleTapScale;
    public float maxScale;
    /**
     * Stays false until a layout pass finds a drawable, so a view laid out before its image is set
     * gets fitted on a later pass.
     */
    public boolean initialized;
    public boolean isAnimating;// 是否正在进行双击缩放

    /**
     * Distance in pixels a finger must move in one event before panning begins.
     */
    public int touchSlop;
    /**
     * Centroid of the pointers at the previous event, the origin for the next pan delta.
     */
    public float lastFocusX;
    public float lastFocusY;
    public boolean canTranslateX;
    public boolean canTranslateY;
    public int lastPointerCount;
    public boolean isDragging;

    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;

    // 双击时的缩放动画 缩放到目标值时停止
    public class ZoomAnimation implements Runnable { // 自定义的动画
        public float targetScale;
        public float focusX;
        public float focusY;
        public float scaleStep;

        public ZoomAnimation(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;
            if (getScale() < targetScale)
                scaleStep = 1.07F;
            if (getScale() > targetScale)
                scaleStep = 0.5F;
        }

        public void run() {
            drawMatrix.postScale(scaleStep, scaleStep, focusX, focusY);
            constrainTranslation();
            setImageMatrix(drawMatrix);
            float scale = getScale();
            // 如果有未缩放到设置值的 16ms继续做动画
            if ((scaleStep > 1.0F) && (scale < targetScale)) {
                postDelayed(this, 16L);
            } else if ((scaleStep < 1.0F) && (scale > targetScale)) {
                postDelayed(this, 16L);
            } else {  // 设置最后的伸缩 动画结束
                // Snaps exactly onto the target after overshooting: 2.0 / 2.105 is about 0.95;
                // zooming out from 2.0 to 1.0 lands in one frame, making this factor 1.
                float factor = targetScale / scale;
                drawMatrix.postScale(factor, factor, focusX, focusY);
                constrainTranslation();
                setImageMatrix(drawMatrix);
                // Clearing the flag lets the next double tap start a new animation.
                isAnimating = false;
            }
        }
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (isAnimating) // 动画还未结束,所以不处理第二次事件
                            return true;
                        float x = e.getX();
                        float y = e.getY();
                        // 双击事件时的伸缩动画
                        if (getScale() < doubleTapScale)
                            postDelayed(new ZoomAnimation(doubleTapScale, x, y), 16L);
                        else
                            postDelayed(new ZoomAnimation(minScale, x, y), 16L);
                        // Set right after posting, so a tap that arrives before the first frame
                        // runs is already ignored.
                        isAnimating = true;
                        return true;
                    }
                });
    }

    // 获得图片伸缩的矩形的边界值
    private RectF getMatrixRectF() {
        // Maps the drawable's intrinsic bounds through drawMatrix to get its rectangle in view
        // coordinates; with no drawable the rectangle stays empty at the origin.
        RectF rectf = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rectf.set(0.0F, 0.0F, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rectf);
        }
        return rectf;
    }

    // 修改图片的位置
    public final void constrainTranslation() {
        RectF rectf = getMatrixRectF();
        int vw = getWidth();
        int vh = getHeight();
        float diffX = 0.0F;
        float diffY = 0.0F;
        // An axis where the image is at least as large as the view is shifted so no gap shows at
        // either edge; an axis where it is smaller is centred instead.
        if (rectf.width() >= vw) { // 图片的最终位置
            if (rectf.left > 0.0F)
                diffX = -rectf.left;
            if (rectf.right < vw)
                diffX = vw - rectf.right;
        }
        if (rectf.height() >= vh) {
            if (rectf.top > 0.0F)
                diffY = -rectf.top;
            if (rectf.bottom < vh)
                diffY = vh - rectf.bottom;
        }
        if (rectf.width() < vw) { //图片小于控件时 居中
            // A 600-pixel-wide image at left 100 in a 1000-pixel view gives 500 - 700 + 300 = 100,
            // moving it to left 200, centred.
            diffX = ((vw / 2.0F) - rectf.right + rectf.width() / 2.0F);
        }
        if (rectf.height() < vh) {
            diffY = ((vh / 2.0F) - rectf.bottom + rectf.height() / 2.0F);
        }
        drawMatrix.postTranslate(diffX, diffY);
    }

    /**
     * Reads the x scale entry; because drawMatrix only scales uniformly and translates, this is
     * the overall zoom.
     */
    public float getScale() {
        float[] values = new float[9];
        drawMatrix.getValues(values);
        return values[0];
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so the layout callback lasts only while the
        // view is in a window.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    // 初始化：图片居中并缩放到适应控件
    public void onGlobalLayout() {
        if (!initialized) {
            int vw = getWidth();
            int vh = getHeight();
            Drawable d = getDrawable();
            if (d == null)
                return;
            int intrinsicWidth = d.getIntrinsicWidth();
            int intrinsicHeight = d.getIntrinsicHeight();

            float scale = 1.0F;
            // An image larger than the view on one axis only is scaled to fit that axis; when both
            // axes are larger, or both smaller, the smaller ratio is used, so 540x960 in a
            // 1080x1920 view scales by 2.0.
            if ((intrinsicHeight > vh) && (intrinsicWidth < vw)) {
                scale = 1.0F * vh / intrinsicHeight;
            } else if ((intrinsicHeight < vh) && (intrinsicWidth > vw)) {
                scale = 1.0F * vw / intrinsicWidth;
            }

            if ((intrinsicWidth > vw) && (intrinsicHeight > vh)) {
                // For example, 2000x3000 in a 1000x2000 view gets min(0.5, 0.667) = 0.5.
                scale = Math.min(1.0F * vw / intrinsicWidth, 1.0F * vh / intrinsicHeight);
            }

            if ((intrinsicWidth < vw) && (intrinsicHeight < vh)) {
                scale = Math.min(1.0F * vw / intrinsicWidth, 1.0F * vh / intrinsicHeight);
            }

            minScale = scale; // 最小为初始化时的大小
            maxScale = (4.0F * minScale);
            doubleTapScale = (2.0F * minScale);

            // Centres the unscaled image first, then scales about the view centre, which keeps it
            // centred at minScale.
            int dx = getWidth() / 2 - intrinsicWidth / 2; // 居中
            int dy = getHeight() / 2 - intrinsicHeight / 2;

            drawMatrix.postTranslate(dx, dy);
            drawMatrix.postScale(minScale, minScale, vw / 2, vh / 2);
            setImageMatrix(drawMatrix);

            initialized = true;
        }
    }

    public boolean onScale(ScaleGestureDetector detector) {
        float currentScale = getScale();
        float scaleFactor = detector.getScaleFactor();
        if (getDrawable() == null)
            return true;

        // A gesture is applied only while growing below maxScale or shrinking above minScale; at a
        // limit, pinching further that way does nothing.
        if (((currentScale < maxScale) && (scaleFactor > 1.0F)) || ((currentScale > minScale) && (scaleFactor < 1.0F))) { //在缩放范围内 允许伸缩
            // Shrinking is clamped to minScale, growing to maxScale. At 1.2 with a factor of 0.5 and a minimum of 1.0,
            // the factor becomes about 0.833, which lands on 1.0.
            if (currentScale * scaleFactor < minScale) { // 校正 缩放倍率
                scaleFactor = minScale / currentScale;
            }
            if (currentScale * scaleFactor > maxScale) { // 超出最大值时校正到最大值
                scaleFactor = maxScale / currentScale;
            }
            drawMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            // 矫正位置
            constrainTranslation();
            setImageMatrix(drawMatrix);
        }
        // Returning true tells the detector the event was used, so the next factor is measured
        // from here rather than accumulated.
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale for this gesture.
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public boolean onTouch(View v, MotionEvent event) {
        // A double tap consumes the event here, so it neither reaches the scale detector nor pans.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        int i = 0;
        float focusX = 0.0F;
        float focusY = 0.0F;
        int pointerCount = event.getPointerCount();
        // Averages all pointer positions, so one- and two-finger drags pan by the same centre
        // point.
        while (i < pointerCount) {
            focusX += event.getX(i);
            focusY += event.getY(i);
            i++;
        }

        focusX /= pointerCount;
        focusY /= pointerCount;

        // A change in finger count re-seeds the centroid, so adding or lifting a finger does not
        // make the image jump.
        if (lastPointerCount != pointerCount) {
            isDragging = false;
            lastFocusX = focusX;
            lastFocusY = focusY;
        }
        lastPointerCount = pointerCount;

        RectF rectF = getMatrixRectF();
        // getAction also carries the pointer index, so events from secondary pointers match none
        // of these cases.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //DOWN事件
                // Only when the image overflows the view does a ViewPager parent lose the gesture;
                // at fitted size a swipe still turns the page, and the 0.01 margin absorbs float
                // rounding at that size.
                if (((rectF.width() > getWidth() + 0.01D) || (rectF.height() > getHeight() + 0.01D))
                        && ((getParent() instanceof ViewPager)))
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE: // MOVE事件 使图片在屏幕移动，如拖动
                if (((rectF.width() > getWidth() + 0.01D) || (rectF.height() > getHeight() + 0.01D))
                        && ((getParent() instanceof ViewPager))) //只有放大时 才在ViewPager中拖动
                    getParent().requestDisallowInterceptTouchEvent(true);
                float dx = focusX - lastFocusX;
                float dy = focusY - lastFocusY;
                if (!isDragging) { // 需要超出固定像素才算拖动
                    // A move of 3 by 4 pixels is 5 pixels, which starts panning only if touchSlop
                    // is below 5; once dragging, every later move pans.
                    isDragging = (Math.sqrt(dx * dx + dy * dy) > touchSlop);
                }

                if (isDragging) {
                    RectF r;
                    if (getDrawable() != null) { // 大图拖动 分别校正dx和dy的最终数据,拖超过边界时。
                        canTranslateY = true;
                        canTranslateX = true;

                        // An axis where the image is smaller than the view is not panned, keeping
                        // its centring.
                        if (rectF.width() < getWidth()) {
                            canTranslateX = false;
                            dx = 0.0F;
                        }
                        if (rectF.height() < getHeight()) {
                            canTranslateY = false;
                            dy = 0.0F;
                        }
                        drawMatrix.postTranslate(dx, dy);
                        r = getMatrixRectF();
                        int w = getWidth();
                        int h = getHeight();
                        float top = 0.0F;
                        float left = 0.0F;
                        // After panning, pushes back any edge pulled inside the view on a pannable
                        // axis, so no gap shows where the image overflows.
                        if (r.top > 0.0F && canTranslateY) {
                            top = -r.top;
                        }
                        if (r.bottom < h && canTranslateY) {
                            top = h - r.bottom;
                        }
                        if (r.left > 0.0F && canTranslateX) {
                            left = -r.left;
                        }
                        if (r.right < w && canTranslateX) {
                            left = w - r.right;
                        }
                        drawMatrix.postTranslate(left, top);

                        setImageMatrix(drawMatrix);
                    }
                }

                // Stored on every move, so the slop is measured per event, not from the touch-down
                // point.
                lastFocusX = focusX;
                lastFocusY = focusY;
                break;

            // UP和CANCEL事件 初始化触屏次数为0
            case MotionEvent.ACTION_CANCEL:
                // Resetting the count makes the next touch re-seed the centroid and the drag
                // state.
                lastPointerCount = 0;
                break;
            case MotionEvent.ACTION_UP:
                lastPointerCount = 0;
                break;
        }

        // Always consumes the event, so the view keeps receiving the rest of every gesture.
        return true;
    }
}
