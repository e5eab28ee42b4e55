package app.touch;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.util.SdkUtils;

/**
 * Reads the default display's rotation and size. Both are read anew on every call, so the values
 * are current whether or not a refresh is asked for.
 */
public class DisplayProvider {

    public SurfaceRotation getRotation(boolean refresh) {
        switch (getDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return SurfaceRotation.ROTATION_0;
            case Surface.ROTATION_90:
                return SurfaceRotation.ROTATION_90;
            case Surface.ROTATION_180:
                return SurfaceRotation.ROTATION_180;
            case Surface.ROTATION_270:
                return SurfaceRotation.ROTATION_270;
            default:
                return SurfaceRotation.ROTATION_UNKNOWN;
        }
    }

    /**
     * The whole display, system bars included.
     */
    public ScreenSize getScreenSize(boolean refresh) {
        Point size = new Point();
        getDisplay().getRealSize(size);
        return new ScreenSize(size.x, size.y);
    }

    private Display getDisplay() {
        WindowManager windowManager = (WindowManager) SdkUtils.getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }
}
