package app.touch;

import android.view.MotionEvent;
import android.view.View;

public class TouchListenerWrapper implements View.OnTouchListener {
    public final WindowRecord host;

    public TouchListenerWrapper(WindowRecord host) {
        this.host = host;
    }

    /**
     * Records first and swallows its own errors, so the interceptor always runs. With no
     * interceptor it returns false and the view handles the touch itself.
     */
    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            host.dispatchTouch(motionEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }


        View.OnTouchListener listener = host.touchInterceptor;
        if (listener != null) {
            return listener.onTouch(view, motionEvent);
        }

        return false;
    }
}
