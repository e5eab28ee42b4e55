package com.selritec.screenshot;

import android.graphics.PointF;

/**
 * A point held as fractions of width and height, so it fits a canvas or a bitmap of any size.
 */
public class PercentPoint {
    public final float x;
    public final float y;

    public PercentPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** 换算成 w*h 上的像素坐标 */
    public PointF toPoint(float w, float h) {
        return new PointF(x * w, y * h);
    }
}
