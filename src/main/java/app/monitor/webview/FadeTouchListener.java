/*
 * Gives the wrapped image view press feedback: alpha 0.2 on ACTION_DOWN and back to 1.0 on
 * ACTION_UP or ACTION_CANCEL, while other actions and other views are left alone.
 */
package app.monitor.webview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selritec.ui.WebViewMonitorActivity;

public class FadeTouchListener implements View.OnTouchListener {
    public final ImageView view;

    public FadeTouchListener(WebViewMonitorActivity activity, ImageView v) {
        view = v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float alpha;
        if (v == view) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                alpha = 0.2f;
            } else {
                if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
                alpha = 1.0f;
            }
            v.setAlpha(alpha);
        }
        // Returning false lets the view still handle the touch, so its clicks keep working.
        return false;
    }
}
