/*
 * Draws a circular magnifier centred on context.start. The canvas is clipped to a circle whose
 * radius is context.size. The bitmap is scaled to canvas size, then doubled around the circle's
 * centre. A black ring is stroked just inside the edge. The canvas state is saved and restored
 * around all of this, and the matrix field is reset and reused on each call.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;

/** 放大镜 */
public final class MagnifierEffect implements ImageEffect {
	public final Paint paint;

	public MagnifierEffect(float strokeWidth) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.BLACK);
	}

	public final Matrix matrix = new Matrix();

	@Override
	public void apply(EffectContext context, Canvas canvas, Bitmap bitmap) {
		canvas.save();
		final int canvasWidth = canvas.getWidth();
		final int canvasHeight = canvas.getHeight();
		float radius = context.size(canvasWidth, canvasHeight);

		PointF center = context.start.toPoint(canvasWidth, canvasHeight);

		Path path = new Path();
		path.addCircle(center.x, center.y, radius, Direction.CW);
		canvas.clipPath(path);

		matrix.reset();
		// 伸缩到和屏幕不同尺寸的画面显示位置保留一致
		float sx = canvasWidth / (float) bitmap.getWidth();
		float sy = canvasHeight / (float) bitmap.getHeight();
		matrix.preScale(sx, sy);
		// 放大的倍数
		float scale = 2;
		matrix.preScale(scale, scale);

		// 移到放大镜的中心在最前
		matrix.postTranslate(-center.x * (scale - 1), -center.y * (scale - 1));

		canvas.drawBitmap(bitmap, matrix, null);
		float strokeWidth = paint.getStrokeWidth();
		// The radius is reduced by the stroke width so the whole stroke, which is centred on its
		// path, stays inside the clipped circle.
		canvas.drawCircle(center.x, center.y, radius - strokeWidth, paint);
		canvas.restore();
	}

}
