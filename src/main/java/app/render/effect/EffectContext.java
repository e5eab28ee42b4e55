package app.render.effect;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selritec.screenshot.PercentPoint;

/** 一次拖动：起点、终点和按下/松开的状态 */
public final class EffectContext {
	public PercentPoint start;
	public PercentPoint end;
	public boolean pressed;
	public boolean released;

	public EffectContext(PercentPoint start, PercentPoint end) {
		this.start = start;
		this.end = end;
	}

	/** Distance from start to end in pixels of a w*h surface. */
	public float size(int w, int h) {
		PointF s = start.toPoint(w, h);
		PointF e = end.toPoint(w, h);
		return (float) Math.hypot(e.x - s.x, e.y - s.y);
	}

	/** The start-end rectangle in bitmap pixels. */
	public Rect bounds(int bitmapW, int bitmapH) {
		Rect rect = new Rect();
		area(bitmapW, bitmapH).round(rect);
		return rect;
	}

	/** The start-end rectangle in pixels of a w*h canvas. */
	public RectF area(int w, int h) {
		PointF s = start.toPoint(w, h);
		PointF e = end.toPoint(w, h);
		return new RectF(Math.min(s.x, e.x), Math.min(s.y, e.y), Math.max(s.x, e.x), Math.max(s.y, e.y));
	}
}
