/*
 * Immutable event for a view with its label, attributes, interactivity flag and extra info, named
 * by the timed name of its screen.
 */
package app.analytics;

import org.json.JSONObject;

public class ViewEvent extends BaseEvent{
    public final String viewLabel;
    public final JSONObject viewAttributes;
    public final boolean interactive;
    public final JSONObject viewExtras;

    public ViewEvent(String label, JSONObject viewAttributes, final String screenTimedName, boolean interactive, JSONObject extraInfo) {
        super(screenTimedName);
        this.viewLabel=label;
        this.viewAttributes = viewAttributes;
        this.interactive = interactive;
        this.viewExtras = extraInfo;
    }
}
