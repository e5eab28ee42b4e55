/*
 * Contract that each effect implements to draw itself onto a canvas.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface ImageEffect {

	void apply(EffectContext context, Canvas canvas, Bitmap bitmap);
}
