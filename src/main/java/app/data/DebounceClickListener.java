/*
 * Passes a click on to onSingleClick only if more than 500 ms have passed since the last click it
 * let through. lastClickTime starts at 0, so the first click always passes.
 */
package app.data;

import android.view.View;

import java.util.Calendar;

public abstract class DebounceClickListener implements View.OnClickListener {

    public long lastClickTime = 0L;

    public abstract void onSingleClick(View view);

    @Override
    public void onClick(View view) {
        long thisTime = Calendar.getInstance().getTimeInMillis();
        if (thisTime - lastClickTime > 500L) {
            lastClickTime = thisTime;
            onSingleClick(view);
        }
    }
}
