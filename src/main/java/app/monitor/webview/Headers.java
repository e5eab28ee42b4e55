/*
 * Turns a JSON object of request headers, given as an object or as its text, into a map from
 * header name to value.
 */
package app.monitor.webview;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Ajax 请求头：名称到取值
 */
public class Headers {
    public Map<String, String> values = new HashMap<>();

    /**
     * obj 是请求头的 JSON 对象（或其文本）
     */
    public static Headers fromJson(Object obj) throws Exception {
        // Anything other than a JSONObject is parsed from its String.valueOf text; null becomes
        // "null", which fails to parse and throws.
        JSONObject json = obj instanceof JSONObject ? (JSONObject) obj : new JSONObject(String.valueOf(obj));
        Headers headers = new Headers();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString stores values as text. Example: {"Retry": 5} gives "5".
            headers.values.put(key, json.optString(key));
        }
        return headers;
    }
}
