/*
 * Opens the named private SharedPreferences and returns it in every case, so a caller waiting on
 * the Future always gets it, even when nothing was replayed. Replay reads waiting_array, tags each
 * record and passes the result to Analytics.restoreWaitingPeople.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.util.AppUtils;

/**
 * Runs on the loader thread. When options are given, it rewrites stored waiting people records
 * with the current distinct id and hands them on.
 */
public class WaitingPeopleTask implements Callable<SharedPreferences> {

    public WaitingPeopleTask(Context context, String prefsName, Options options) {
        this.context = context;
        this.prefsName = prefsName;
        this.options = options;
    }

    @Override
    public SharedPreferences call() {
        final SharedPreferences storedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (options != null) {
            JSONArray waitingArray = null;

            final String userId = storedPreferences.getString("user_id", null);
            final String distinctId = storedPreferences.getString("distinct_id", null);
            final String waitingPeopleString = storedPreferences.getString("waiting_array", null);
            // Both waiting_array and a user_id entry must exist. If user_id is absent, the replay
            // is skipped and waiting_array stays stored. An empty user_id still proceeds, but no
            // user_id field is added.
            if (null != waitingPeopleString && null != userId) {
                try {
                    final JSONArray unparsedArray = new JSONArray(waitingPeopleString);
                    waitingArray = new JSONArray();
                    // A bad element is logged and skipped while the rest still go through. For
                    // example, [{..}, 3, {..}] yields two records.
                    for (int i = 0; i < unparsedArray.length(); i++) {
                        try {
                            final JSONObject recordToReplay = unparsedArray.getJSONObject(i);
                            // distinctId may be null, and org.json's put with a null value removes
                            // the key instead of storing it.
                            recordToReplay.put("$distinct_id", distinctId);
                            if (!TextUtils.isEmpty(userId)) {
                                recordToReplay.put("user_id", userId);
                            }
                            waitingArray.put(recordToReplay);
                        } catch (JSONException e) {
                            AppUtils.logWithThrowable("AppInsightImpl.PIdentity", "Unparsable object found in waiting people records", e);
                        }
                    }

                    // The stored array is removed after parsing, even if some elements failed, so
                    // the next load does not find these records again. apply() writes to storage
                    // in the background.
                    final SharedPreferences.Editor editor = storedPreferences.edit();
                    editor.remove("waiting_array");
                    editor.apply();
                } catch (JSONException e) {
                    AppUtils.warn("AppInsightImpl.PIdentity", "Waiting people records were unreadable.");
                }
            }

            if (null != waitingArray) {
                // Runs on the loader thread. An array that parsed to zero records is still passed
                // on.
                Analytics.restoreWaitingPeople(options.config, waitingArray);
            }
        }
        return storedPreferences;
    }

    public final Options options;
    public final String prefsName;
    public final Context context;
}
