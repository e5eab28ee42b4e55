/*
 * A themed dialog plus a holder for its title, message, context and the two button listeners that
 * PositiveClickListener and NegativeClickListener call.
 */
package app.monitor.webview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class MonitorDialog extends Dialog {

    public MonitorDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The fields are public and unchecked, and a listener must be set before its button is
     * clicked.
     */
    public static class DialogBuilder {
        public String title;
        public String message;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public Context context;

        public DialogBuilder(Context context) {
            this.context = context;
        }
    }
}
