/*
 * Routes a view click to the builder's negative listener as a BUTTON_NEGATIVE click on the given
 * dialog.
 */
package app.monitor.webview;

import android.content.DialogInterface;
import android.view.View;

public class NegativeClickListener implements View.OnClickListener {
    public final MonitorDialog.DialogBuilder builder;
    public final MonitorDialog dialog;

    public NegativeClickListener(MonitorDialog.DialogBuilder builder, MonitorDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // negativeListener must already be set, or the click throws.
        this.builder.negativeListener.onClick(this.dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
