/*
 * Carries a server reply as a status code and text body, filled by SocketClient.parseResponse and
 * written back as JSON by toString.
 */
package app.socket;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    public int code;
    public String body;

    /**
     * 返回状态码
     * @return  {ResultCode}
     */
    public ResultCode toStatus() {
        // 200 maps straight to OK; other codes take the first matching ResultCode, else UNKNOWN.
        if (code != 200) {
            for (ResultCode resultCode : ResultCode.values()) {
                if (resultCode.code == code) {
                    return resultCode;
                }
            }
        } else {
            return ResultCode.OK;
        }
        return ResultCode.UNKNOWN;
    }

    @Override
    public String toString() {
        JSONObject responseJson = new JSONObject();
        try {
            responseJson.put("code", code);
            responseJson.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseJson.toString();
    }
}
