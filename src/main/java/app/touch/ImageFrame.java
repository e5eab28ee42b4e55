package app.touch;

import android.graphics.Bitmap;

/**
 * One captured screen frame handed to the video encoder.
 */
public class ImageFrame {
    public final Bitmap bitmap;

    public ImageFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
