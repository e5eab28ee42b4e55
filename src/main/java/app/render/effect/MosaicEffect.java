/*
 * Pixelates a rectangle of the canvas with blocks 40 units across, each filled with one colour
 * sampled from the bitmap, then outlines the rectangle in red. context.bounds gives the source
 * region in bitmap pixels, and context.area gives the target rectangle in canvas pixels. Blocks
 * are drawn in the source region's coordinates, which are translated and scaled onto the target,
 * so each block spans 40 bitmap pixels.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

// 马赛克
public final class MosaicEffect implements ImageEffect {

	@Override
	public void apply(EffectContext context, Canvas canvas, Bitmap bitmap) {
		Rect bounds = context.bounds(bitmap.getWidth(), bitmap.getHeight());
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Rect rect = new Rect();
		context.area(width, height).round(rect);

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.DITHER_FLAG
				| Paint.ANTI_ALIAS_FLAG);

		int left = bounds.left;
		int top = bounds.top;
		int iwidth = bounds.width();
		int iheight = bounds.height();
		float w = rect.width(), h = rect.height();
		float pw = iwidth, ph = iheight;
		
		float blockSize = 40;
		// Block count per axis plus one. The loops also include cx itself, so blocks run past the
		// edge and the clip trims them; a region 100 wide gives cx 3, so px goes 0 to 3.
		int cx = (int) (pw / blockSize + 1);
		int cy = (int) (ph / blockSize + 1);

		canvas.save();
		canvas.clipRect(rect);
		canvas.translate(rect.left, rect.top);

		float scaleX = w / pw;
		float scaleY = h / ph;
		canvas.scale(scaleX, scaleY);

		float w_2 = blockSize * 0.5f;
		float h_2 = blockSize * 0.5f;
		int iw = bitmap.getWidth(), ih = bitmap.getHeight();
		for (int py = 0; py <= cy; py++) {
			// Block centres sit at (p - 0.5) * 40, that is -20, 20, 60 and so on, so the first
			// block straddles the edge. The sample point is that centre clamped into the region
			// and offset by its top-left corner.
			float dy = (py - 0.5f) * blockSize;
			float iy = dy;
			iy = Math.min(iy, iheight - 1);
			iy = Math.max(iy, 0);
			iy += top;
			
			for (int px = 0; px <= cx; px++) {
				float dx = (px - 0.5f) * blockSize;
				float ix = dx;
				ix = Math.min(ix, iwidth - 1);
				ix = Math.max(ix, 0);
				ix += left;
				
				int x = (int) ix, y = (int) iy;
				if (x < 0) {
					x = 1;
				}
				if (y < 0) {
					y = 1;
				}
				// These bounds checks keep getPixel inside the bitmap, since it throws for
				// coordinates outside the bitmap.
				if (x >= iw) {
					x = iw-1;
				}
				if (y >= ih) {
					y = ih-1;
				}
				int c = bitmap.getPixel(x, y);
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				c = Color.alpha(c);
				paint.setColor(Color.argb(c, r, g, b));
				canvas.drawRect(dx - w_2, dy - h_2, dx + w_2, dy + h_2, paint);
			}
		}
		// Restored before the outline so the red border is drawn in canvas pixels and is not half
		// cut off by the clip.
		canvas.restore();
		
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.RED);
		canvas.drawRect(rect, paint);
	}

}
