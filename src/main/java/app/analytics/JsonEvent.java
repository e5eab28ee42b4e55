/*
 * Event carrying a JSON payload under a destination name; toString renders only the JSON.
 */
package app.analytics;

import org.json.JSONObject;

public class JsonEvent extends BaseEvent {
    public final JSONObject json;

    public JsonEvent(JSONObject json, String dest) {
        super(dest);
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
