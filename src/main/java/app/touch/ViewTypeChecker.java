package app.touch;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Tells buttons that carry no text of their own (floating action buttons); ActionRecorder titles
 * them by class and id.
 */
public class ViewTypeChecker {

    public static ViewTypeChecker instance;

    public synchronized static ViewTypeChecker getInstance() {
        if (instance == null) {
            instance = new ViewTypeChecker();
        }
        return instance;
    }

    public boolean isButton(View view) {
        return view instanceof FloatingActionButton;
    }
}
