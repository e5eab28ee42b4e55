/*
 * Records app events in a local SQLite database and sends them to the collector when the app goes
 * to the background. start builds the single instance and registers it for activity lifecycle
 * callbacks, and track and store wrap each event with session metadata and insert it as one JSON
 * row. The lifecycle callbacks count started activities. The first start resets an ended session
 * and starts screen recording; the last stop ends the session and calls flush, which queues an
 * upload on a single-thread executor. Reads, inserts and deletes on dbHelper all synchronize on
 * it, because the caller's thread and the upload thread share it.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.device.DeviceInfo;
import app.socket.MessageType;
import app.socket.Response;
import app.socket.ResultCode;
import app.socket.SocketClient;
import app.touch.WindowTracker;
import app.video.ScreenRecorder;
import app.video.ScreenshotScheduler;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.util.AppUtils;

/**
 * SDK core, created once by the app's start. It keeps the session, the page stack and the events
 * database, and sends stored rows to the collector off the main thread.
 */
public class Analytics implements Application.ActivityLifecycleCallbacks {

    /**
     * Database file handed to EventsDbHelper; it holds the events, people and action tables.
     */
    public static final String DB_NAME = "app_analytics.db";
    /**
     * Preferences name handed to WaitingPeopleLoader when the SDK starts.
     */
    public static final String PREFS_NAME = "app.analytics.identity";

    /**
     * Set by start. Because it is volatile, a read on another thread sees the instance from the
     * latest start.
     */
    public static volatile Analytics instance;

    public final Application application;
    public final Options options;
    public final Session session;
    public final EventsDbHelper dbHelper;
    /**
     * True from the stop of the last started activity until the next first start.
     */
    public volatile boolean inBackground;
    public ScreenRecorder screenRecorder;
    public ScreenshotScheduler screenshotScheduler;

    // 用户 resume 过、还没销毁的页面，最早的在前
    public final List<Activity> pages = new ArrayList<Activity>();
    /**
     * Count of activities started and not yet stopped. Only onActivityStarted and
     * onActivityStopped change it.
     */
    public int startedActivities;
    // 上传只在这一个线程里跑，所以不会有两个连接同时发同一行
    public final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Builds the session and storage only; start is what registers the instance for lifecycle
     * callbacks.
     */
    public Analytics(Application application, Options options) {
        this.application = application;
        this.options = options;
        session = new Session();
        dbHelper = new EventsDbHelper(application, DB_NAME);
        screenRecorder = new ScreenRecorder(application);
    }

    /**
     * Starts the SDK for this application; later calls for the same application return the
     * running instance.
     */
    public static synchronized Analytics start(Application application, Options options) {
        // A start with a different Application builds a new instance and replaces the one held in
        // instance.
        if (instance != null && instance.application == application) {
            return instance;
        }
        Analytics analytics = new Analytics(application, options);
        instance = analytics;
        application.registerActivityLifecycleCallbacks(analytics);
        CrashHandler.install();
        new WaitingPeopleLoader().submit(application, PREFS_NAME, options);
        WindowTracker.getInstance().start(application);
        AppUtils.log("appcam", "sdk started, session:" + analytics.session.getSessionId());
        return analytics;
    }

    /**
     * Stores the event with the session metadata; flush sends everything stored at once.
     */
    public void track(String name, JSONObject properties, boolean flush) {
        // The row is inserted before flush queues the upload, so that upload pass already finds it
        // in the table.
        store(TableType.EVENTS, name, properties);
        if (flush) {
            flush();
        }
    }

    public void store(TableType table, String name, JSONObject properties) {
        JSONObject record = new JSONObject();
        try {
            record.put("event", name);
            record.put("properties", properties);
            record.put("metadata", session.buildMetadata(false));
            record.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            AppUtils.logError("Cannot build event " + name, e);
            return;
        }
        insert(table, record);
    }

    public void insert(TableType table, JSONObject record) {
        ContentValues values = new ContentValues();
        // The two columns match EventsSchema: the record as JSON text and the insert time in
        // milliseconds.
        values.put("data", record.toString());
        values.put("created_at", System.currentTimeMillis());
        // This is the same lock uploadTable holds while it reads and deletes rows.
        synchronized (dbHelper) {
            dbHelper.getWritableDatabase().insert(table.tableName, null, values);
        }
    }

    /**
     * Rewritten waiting people records from WaitingPeopleTask go to the people table, stamped with
     * the app key.
     */
    public static void restoreWaitingPeople(String config, JSONArray records) {
        // Requires that start has run, since instance is used without a null check. A bad record
        // is logged and skipped, and the loop goes on.
        Analytics analytics = instance;
        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject record = records.getJSONObject(i);
                // The app key is written into each caller's record object before it is stored.
                record.put("$app_key", config);
                analytics.insert(TableType.PEOPLE, record);
            } catch (JSONException e) {
                AppUtils.logWithThrowable("appcam", "bad waiting people record", e);
            }
        }
    }

    /**
     * Returns class names, oldest resumed first. The list is copied under the lock that the resume
     * and destroy callbacks also take.
     */
    public JSONArray getPageStack() {
        JSONArray stack = new JSONArray();
        synchronized (pages) {
            for (Activity page : pages) {
                stack.put(page.getClass().getName());
            }
        }
        return stack;
    }

    public void flush() {
        // The session record is built now, when the session ends: by the time the queued upload
        // runs, the app may be back in the foreground with a new session.
        final JSONObject sessionRecord = getSessionRecord();
        // Being single-threaded, the executor runs queued passes one after another, so no two
        // passes send rows at the same time.
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(sessionRecord);
            }
        });
    }

    /**
     * One connection per pass: the session record first, then the rows of each table. A row is
     * deleted only when the collector answers OK.
     */
    public void upload(JSONObject sessionRecord) {
        // Any exception ends the pass early. Unsent rows stay stored for the next flush, and the
        // client is still closed in finally.
        SocketClient client = null;
        try {
            client = new SocketClient();
            // The session record goes first on the connection, and its response is not checked.
            client.sendData(sessionRecord.toString().getBytes(UTF8), MessageType.SESSION);
            uploadTable(client, TableType.EVENTS, MessageType.EVENT);
            uploadTable(client, TableType.PEOPLE, MessageType.PEOPLE);
            uploadTable(client, TableType.ACTION, MessageType.ACTION);
        } catch (Exception e) {
            AppUtils.warn("appcam", "upload failed: " + e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Reads every row, ordered by _id, under the lock, then sends them outside it so inserts are
     * not blocked by network I/O. Example: with stored ids 3, 5 and 8, if 5 is refused then 3 and
     * 8 are deleted and 5 waits for the next pass. A row inserted after the query is also left for
     * the next pass.
     */
    public void uploadTable(SocketClient client, TableType table, MessageType type) {
        List<Long> ids = new ArrayList<Long>();
        List<String> rows = new ArrayList<String>();
        synchronized (dbHelper) {
            Cursor cursor = dbHelper.getReadableDatabase().query(table.tableName,
                    new String[]{"_id", "data"}, null, null, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                    rows.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            Response response = client.sendData(rows.get(i).getBytes(UTF8), type);
            // A row is deleted by its own _id, and only when the collector answers OK.
            if (response.toStatus() == ResultCode.OK) {
                synchronized (dbHelper) {
                    dbHelper.getWritableDatabase().delete(table.tableName, "_id = ?",
                            new String[]{String.valueOf(ids.get(i))});
                }
            } else {
                AppUtils.warn("appcam", "upload " + table.tableName + " failed: " + response);
            }
        }
    }

    public JSONObject getSessionRecord() {
        // On a JSON error, the record is returned with only the fields put before the failure.
        JSONObject record = session.getMetadata();
        try {
            SystemInfo systemInfo = SystemInfo.getInstance();
            DisplayMetrics metrics = systemInfo.getDisplayMetrics();
            record.put("$app_key", options.config);
            record.put("app_version", systemInfo.appVersionName);
            record.put("app_version_code", systemInfo.appVersionCode);
            record.put("screen_width", metrics.widthPixels);
            record.put("screen_height", metrics.heightPixels);
            record.put("network_type", DeviceInfo.getNetworkType(application));
            record.put("wifi", DeviceInfo.isWifi(application));
            record.put("carrier", DeviceInfo.getCarrierName(application));
            record.put("android_id", DeviceInfo.getAndroidId(application));
        } catch (JSONException e) {
            AppUtils.logError("Cannot build session record", e);
        }
        return record;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * The first started activity brings the app to the foreground: a session that has ended starts
     * afresh, and screen recording starts.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment makes this true only on the 0 to 1 step. Example: two activities
        // started in a row trigger it once, not twice.
        if (startedActivities++ == 0) {
            inBackground = false;
            // A nonzero endTime means endSession ran, so coming back from the background starts a
            // new session before recording takes its id.
            if (session.endTime != 0) {
                session.reset();
            }
            DisplayMetrics metrics = SystemInfo.getInstance().getDisplayMetrics();
            // Screenshots are scheduled only when recording actually started.
            if (screenRecorder.startRecording(session.getSessionId(), metrics.widthPixels, metrics.heightPixels)) {
                screenshotScheduler = new ScreenshotScheduler(screenRecorder);
                screenshotScheduler.start();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Held weakly, so the last resumed activity is not kept alive by this reference.
        Session.activityRef = new WeakReference<Activity>(activity);
        synchronized (pages) {
            // Removing first moves a re-resumed page to the end, so each page appears once and the
            // last resumed is last.
            pages.remove(activity);
            pages.add(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * When the last activity stops the app is in the background: the session ends (which stops
     * recording) and what is stored is sent.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement is true only when the last started activity stops.
        if (--startedActivities == 0) {
            inBackground = true;
            // The session ends before flush, so the record flush builds describes the session that
            // just ended.
            session.endSession();
            flush();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (pages) {
            // Removing a page that was never resumed has no effect.
            pages.remove(activity);
        }
    }

    /**
     * The charset used to encode every record before it is sent.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
