/*
 * Draws an arrow from context.start to context.end. The outline is first built along the positive
 * x axis from the origin, with total length context.size. One matrix then rotates and scales it
 * onto the start-to-end segment. It is stroked with a shadowed outline paint and then filled. Both
 * paints are created lazily on the first draw and reused, and only the stroke width is updated on
 * each call.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

// 箭头
public final class ArrowEffect implements ImageEffect {
	public final int fillColor, strokeColor;
	public Paint fillPaint, strokePaint;
	
	public ArrowEffect(int fillColor, int strokeColor) {
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}

	@Override
	public void apply(EffectContext context, Canvas canvas, Bitmap bitmap) {
		float canvasWidth = canvas.getWidth();
		float canvasHeight = canvas.getHeight();
		final PointF start = context.start.toPoint(canvasWidth, canvasHeight);
		final PointF end = context.end.toPoint(canvasWidth, canvasHeight);

		float size = context.size((int) canvasWidth, (int) canvasHeight);
		// Dimensions scale with size but have floors. For example, size 300 gives width 21,
		// headLength 100, headWidth 90 and strokeWidth 5.25, and size 12 gives width 4, headLength
		// 10 and strokeWidth 1.
		float width = Math.max(4, 0.07f * size);
		float headLength = Math.max(size / 3, 10);
		float headWidth = headLength * 0.9f;
		float strokeWidth = Math.max(1, width * 0.25f);

		Path path = null;
		// Below 0.1 no path is built, and since path stays null, nothing is drawn.
		if (size < 0.1) {
			// 一个点吧，一个点画个屁
		} else {
			// The shaft runs from x=0 to lineLength and the head fills the last headLength units;
			// size 300 puts the head's base at x=200.
			float lineLength = size - headLength;
			path = new Path();
			path.moveTo(0, width / 2);
			
			List<PointF> points = new ArrayList<>();
			points.add(new PointF(lineLength, width / 2));
			points.add(new PointF(lineLength, headWidth / 2));
			points.add(new PointF(size, 0));
			points.add(new PointF(lineLength, -headWidth / 2));
			points.add(new PointF(lineLength, -width / 2));
			points.add(new PointF(0, -width / 2));
			for (PointF item : points) {
				path.lineTo(item.x, item.y);
			}
			path.close();
			
			// The matrix [sx -sy; sy sx] plus a translation to start rotates and scales in one
			// step. The tail (0,0) maps to start, and the tip (size,0) maps to start plus (end
			// minus start), which is end.
			float scaleX = (end.x - start.x) / size;
			float scaleY = (end.y - start.y) / size;
			float[] mValues = new float[]{
					scaleX,   -scaleY,    start.x,
					scaleY,    scaleX,    start.y,
					0,         0,         1};
			Matrix transform = new Matrix();
			transform.setValues(mValues);
			path.transform(transform);
		}
		
		if (path != null) {
			if (fillPaint == null) {
				fillPaint = new Paint();
				fillPaint.setColor(fillColor);
				fillPaint.setAntiAlias(true);
			}
			if (strokePaint == null) {
				strokePaint = new Paint();
				strokePaint.setColor(strokeColor);
				strokePaint.setAntiAlias(true);
				strokePaint.setStyle(Style.STROKE);
				strokePaint.setStrokeJoin(Join.ROUND);
				strokePaint.setStrokeCap(Cap.ROUND);

				strokePaint.setShadowLayer(8, 0, 0, Color.BLACK);
			}
			strokePaint.setStrokeWidth(strokeWidth);
			// The fill is drawn after the stroke, so it covers the stroke's inner half and only
			// the outer edge and shadow show.
			canvas.drawPath(path, strokePaint);
			canvas.drawPath(path, fillPaint);
		}
	}

}
