/*
 * Checks network event JSON from the page bridge and returns a record when the payload passes
 * those checks.
 */
package app.monitor.webview;

import app.data.Logger;
import app.data.LoggerHolder;

import org.json.JSONObject;

public class NetworkRecord implements RecordMarker {
    public static Logger logger = LoggerHolder.logger;

    /**
     * Null input, text that is not a JSON object, or any failure in fromJson all give null instead
     * of an exception.
     */
    public static NetworkRecord parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(text);
            return fromJson(data);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Each known key is optional, but when present it is read with a typed getter, so a status
     * that is not a number or an isLargeRequest that is not a boolean throws, and the whole
     * payload is logged before null is returned. The values read are not copied into the record,
     * so a non-null result only shows that the payload passed these checks.
     */
    public static NetworkRecord fromJson(JSONObject data) {
        try {
            NetworkRecord record = new NetworkRecord();
            if (data.has("uuid")) {
                data.getString("uuid");
            }
            if (data.has("type")) {
                data.getString("type");
            }
            if (data.has("statusText")) {
                data.getString("statusText");
            }
            if (data.has("status")) {
                data.getInt("status");
            }
            if (data.has("method")) {
                data.getString("method");
            }
            if (data.has("error")) {
                data.getString("error");
            }
            if (data.has("url")) {
                data.getString("url");
            }
            if (data.has("requestHeaders")) {
                Headers.fromJson(data.get("requestHeaders"));
            }
            if (data.has("isLargeRequest")) {
                data.getBoolean("isLargeRequest");
            }
            if (data.has("requestData")) {
                data.getString("requestData");
            }
            if (data.has("isLargeResponse")) {
                data.getBoolean("isLargeResponse");
            }
            if (data.has("responseData")) {
                data.getString("responseData");
            }
            if (data.has("responseHeaders")) {
                data.getString("responseHeaders");
            }
            return record;
        } catch (Exception ex) {
            logger.error("Failed to parse json for: " + data.toString());
            return null;
        }
    }

}
