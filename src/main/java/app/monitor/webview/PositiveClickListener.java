/*
 * Routes a view click to the builder's positive listener as a BUTTON_POSITIVE click on the given
 * dialog, so that listener must be set first.
 */
package app.monitor.webview;

import android.content.DialogInterface;
import android.view.View;

public class PositiveClickListener implements View.OnClickListener {
    public final MonitorDialog.DialogBuilder builder;
    public final MonitorDialog dialog;

    public PositiveClickListener(MonitorDialog.DialogBuilder builder, MonitorDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
