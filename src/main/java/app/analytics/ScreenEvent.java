/*
 * Event describing a screen by label, state JSON, timed name and extra info; getName returns the
 * mutable screenName field, so reassigning it changes the reported name.
 */
package app.analytics;

import org.json.JSONObject;

public class ScreenEvent extends BaseEvent {
    public JSONObject screenState;
    public String screenLabel;
    public String screenName;
    public JSONObject screenExtras;
    public ScreenEvent(String label, JSONObject screenState, String timedName, JSONObject extraInfo) {
        super(timedName);
        this.screenState = screenState;
        this.screenLabel = label;
        this.screenName = timedName;
        this.screenExtras = extraInfo;
    }

    @Override
    public String getName() {
        return screenName;
    }
}
