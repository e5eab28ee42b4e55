/*
 * Draws a freehand stroke as a chain of quadratic Béziers. On drag calls (neither pressed nor
 * released), the first call records startPoint. Later drag calls add a curve to the end point once
 * it has moved 4 pixels on either axis, and store that point in points. On a press or release, the
 * path is rebuilt from the stored points, shifted by how far context.start has moved from
 * startPoint. path is created on the first drag call, so a drag call must come before any press or
 * release.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

/**贝塞尔曲线画笔*/
public final class PenEffect implements ImageEffect {
	
	public List<PointF> points = new LinkedList<>();
	public Paint paint;
	// 需要重新绘制
	public Path path;

	public float lastX;
	public float lastY;
	
	public PointF startPoint;

	public PenEffect(int color, float strokeWidth) {
		this.paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}

	@Override
	public void apply(EffectContext context, Canvas canvas, Bitmap bitmap) {
		if (context.pressed || context.released) {
			path.reset();
			
			final PointF start = context.start.toPoint(canvas.getWidth(), canvas.getHeight());
			float deltaX = start.x - startPoint.x;
			float deltaY = start.y - startPoint.y;
			path.moveTo(start.x, start.y);
			lastX = start.x;
			lastY = start.y;
			for (PointF item : points) {
				// Each curve uses the previous point as its control and the midpoint to the next
				// shifted point as its end, matching the incremental branch; last (0,0) and item
				// (10,0) with no shift end the curve at (5,0).
				path.quadTo(lastX, lastY, (item.x + lastX + deltaX) / 2, (item.y + lastY + deltaY) / 2);
				lastX = item.x + deltaX;
				lastY = item.y + deltaY;
			}
			
		} else {
			if (path == null) {
				path = new Path();
			}
			// lastX and lastY both being zero marks the first drag call; a stroke that genuinely
			// sits at (0,0) also takes this branch.
			if (lastY == 0 && lastX == 0) {
				startPoint = context.start.toPoint(canvas.getWidth(), canvas.getHeight());
				lastX = startPoint.x;
				lastY = startPoint.y;
				path.moveTo(lastX, lastY);

			} else {
				final PointF end = context.end.toPoint(canvas.getWidth(), canvas.getHeight());
				// 限制手移动的速度
				float adx = Math.abs(end.x - lastX);
				float ady = Math.abs(lastY - end.y);
				// Moves under 4 pixels on both axes are neither drawn nor recorded, so lastX and
				// lastY stay put until the pointer has moved far enough.
				if (adx >= 4 || ady >= 4) {
					// 二阶贝塞尔
					float x2 = (end.x + lastX) / 2;
					float y2 = (end.y + lastY) / 2;
					path.quadTo(lastX, lastY, x2, y2);
					// 将结束点作为下一次的开始点
					lastX = end.x;
					lastY = end.y;
					points.add(end);
				}
			}
		}
		canvas.drawPath(path, paint);
	}
}
