/*
 * Holds one analytics session: a random hex id, start and end times in milliseconds, a sequence
 * counter and an active flag. reset() starts over with new values. buildMetadata exports the id
 * and both times as JSON. endSession stamps the end time and, if the shared Analytics is flagged
 * as in background, clears that flag and stops screen recording and screenshot scheduling.
 */
package app.analytics;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import common.util.AppUtils;

public class Session {

    public Session() {
        reset();
    }

    public void reset() {
        sequence = 0;
        // nextLong may be negative, and toHexString writes it as unsigned. For example, -1 becomes
        // ffffffffffffffff, so ids have up to 16 hex digits and no sign.
        sessionId = Long.toHexString(new Random().nextLong());
        startTime = System.currentTimeMillis();
        // An end time of 0 is exported as is until updateEndTime or endSession sets it.
        endTime = 0;
        active = false;
    }

    public String getSessionId() {
        return sessionId;
    }

    public JSONObject getMetadata() {
        return buildMetadata(true);
    }

    public void endSession() {
        endTime = System.currentTimeMillis();
        AppUtils.log("appcam", "end session at:" + endTime);

        Analytics analytics = Analytics.instance;
        if (analytics.inBackground) {
            AppUtils.log("appcam", "on background ---");
            analytics.inBackground = false;
            if(analytics.screenRecorder != null) {
                analytics.screenRecorder.stopRecording();
            }
            if(analytics.screenshotScheduler != null) {
                analytics.screenshotScheduler.stop();
                // Clearing the reference means later calls skip the scheduler.
                analytics.screenshotScheduler = null;
            }
        }
    }

    public void updateEndTime() {
        endTime = System.currentTimeMillis();
        AppUtils.log("appcam", "set session end at:" + endTime);
    }

    public final JSONObject buildMetadata(boolean readOnly) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("$mp_session_id", sessionId);
            ret.put("$mp_session_start_ms", startTime);
            ret.put("$mp_session_end_ms", endTime);

            // The sequence advances only for builds that are not read-only. getMetadata passes
            // true, so it never advances it.
            if (!readOnly) sequence += 1;
        } catch (JSONException e) {
            AppUtils.logError("Cannot create session metadata JSON object", e);
        }

        return ret;
    }

    public static volatile WeakReference activityRef;
    public long sequence;
    public String sessionId;
    public long startTime;
    public long endTime;
    public boolean active;
}
