/*
 * Robolectric tests of the analytics pipeline against a CollectorServer on a free port that writes
 * each received record to a file in a temporary folder. Each test points SocketClient at it first
 * and closes it after; the tests cover crash capture, upload and deletion of stored rows across a
 * session change, the client's handling of unusual replies from hand-written socket servers, and
 * the database upgrade. Checks on received data poll the folder, since uploads run on background
 * threads.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.socket.MessageType;
import app.socket.Response;
import app.socket.ResultCode;
import app.socket.SocketClient;
import app.util.SdkUtils;

import collector.CollectorServer;

import com.selritec.toutiao.SplashActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    public CollectorServer collector;

    @Before
    public void startCollector() throws Exception {
        collector = new CollectorServer(0, tmp.newFolder("records")).start();
        SocketClient.HOST = "127.0.0.1";
        SocketClient.PORT = collector.getPort();
    }

    @After
    public void stopCollector() throws Exception {
        collector.close();
        // The port is reset so a later test doesn't start on this collector's closed port; tests
        // with their own ServerSocket set PORT themselves.
        SocketClient.PORT = 9075;
    }

    /** Records of a message type the collector stored that contain text, waiting up to 10 s for count. */
    public static List<JSONObject> received(CollectorServer collector, int type, String text, int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Files are matched by the suffix -<type>.data and each matching file is parsed as one
        // JSON record.
        for (String record : received(collector, "-" + type + ".data", text, count)) found.add(new JSONObject(record));
        return found;
    }

    public static List<String> received(CollectorServer collector, String suffix, String text, int count) throws Exception {
        List<String> found = new ArrayList<>();
        // Up to 100 passes 100 ms apart with no wait before the first, about 9.9 s in all; the
        // list is rebuilt each pass so no record counts twice.
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            found.clear();
            for (File file : collector.folder.listFiles((dir, name) -> name.endsWith(suffix))) {
                String record = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (record.contains(text)) found.add(record);
            }
        }
        // Fails on too few after the wait, and also when a pass finds more matches than expected.
        assertEquals(count, found.size());
        return found;
    }

    static long rows(Analytics analytics, TableType table) {
        // Counts rows in the named table of the live database, showing whether uploaded rows were
        // deleted.
        return DatabaseUtils.queryNumEntries(analytics.dbHelper.getReadableDatabase(), table.tableName);
    }

    @Test
    public void crashOnAThreadIsStoredSentAndPassedOn() throws Exception {
        // setup runs the activity through create, start and resume, so it is the current page when
        // the crash happens.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Analytics analytics = Analytics.instance;
        assertSame(RuntimeEnvironment.getApplication(), analytics.application);
        // The host JVM has no default handler (a device's runtime has one): give the crash one to reach.
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        // The default handler is set before CrashHandler is cleared and installed, so it is
        // already in place when install runs; the assertSame below checks the crash reaches it.
        CrashHandler.instance = null;
        CrashHandler.install();

        IllegalStateException cause = new IllegalStateException("disk full");
        // 80 frames on the cause let the test see the stored stack cut short: the assertions below
        // expect 50 \tat lines and a closing "... 30 more", and 50 + 30 = 80.
        StackTraceElement[] frames = new StackTraceElement[80];
        for (int i = 0; i < frames.length; i++) frames[i] = new StackTraceElement("Deep", "m" + i, "Deep.java", i);
        cause.setStackTrace(frames);
        RuntimeException crash = new RuntimeException("wrapped", cause);
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        // The uncaught handler runs on the dying thread, so once join returns the crash has been
        // handled.
        thread.join();

        assertSame(crash, passedOn.get());
        JSONObject event = received(collector, MessageType.EVENT.code, "$ae_crashed", 1).get(0);
        JSONObject properties = event.getJSONObject("properties");
        // The reason is the innermost cause's toString, not the RuntimeException wrapping it.
        assertEquals("java.lang.IllegalStateException: disk full", properties.getString("crashed_reason"));
        String stack = properties.getString("call_stack");
        // split with limit -1 keeps trailing empty parts, so the part count minus one equals the
        // number of \tat occurrences.
        assertEquals(50, stack.split("\tat ", -1).length - 1);
        assertTrue(stack.endsWith("\t... 30 more\n"));
        assertEquals(SplashActivity.class.getName(), properties.getJSONArray("page_stack").getString(0));
        assertEquals(analytics.session.getSessionId(), event.getJSONObject("metadata").getString("$mp_session_id"));
        assertTrue(analytics.session.endTime > 0);

        // The crash of an interrupted thread is passed on as well.
        passedOn.set(null);
        Thread interrupted = new Thread(() -> {
            Thread.currentThread().interrupt();
            throw crash;
        });
        interrupted.start();
        interrupted.join();
        assertSame(crash, passedOn.get());
    }

    @Test
    public void rowsOfAllTablesReachTheCollectorAndAreDeletedOnOk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Identity and a queued people update are written to the preferences before the activity
        // starts the SDK.
        app.getSharedPreferences(Analytics.PREFS_NAME, 0).edit().putString("distinct_id", "d-42")
                .putString("user_id", "u-7").putString("waiting_array", "[{\"$set\":{\"vip\":true}}]").commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Analytics analytics = Analytics.instance;
        // get blocks until the loader finishes, so the queued update is stored before the session
        // ends.
        new WaitingPeopleLoader().submit(app, Analytics.PREFS_NAME, analytics.options).get();
        analytics.track("opened", new JSONObject().put("from", "test"), false);
        SdkUtils.recordEvent("interaction", new JSONObject().put("widget_type", 7));
        String session = analytics.session.getSessionId();
        // A slow collector: the upload queued when the session ends waits until the app is back.
        CountDownLatch slow = new CountDownLatch(1);
        analytics.uploadExecutor.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        // Pausing and stopping the only activity ends the session and queues its upload behind the
        // blocking task; restart opens a session with a new id.
        splash.pause().stop();
        splash.restart();
        assertNotEquals(session, analytics.session.getSessionId());
        // Releasing the latch only now makes the queued upload run after the new session has
        // begun.
        slow.countDown();

        JSONObject ended = received(collector, MessageType.SESSION.code, session, 1).get(0);
        assertTrue(ended.getLong("$mp_session_end_ms") > 0);
        received(collector, MessageType.EVENT.code, "opened", 1);
        received(collector, MessageType.ACTION.code, "\"widget_type\":7", 1);
        JSONObject person = received(collector, MessageType.PEOPLE.code, "d-42", 1).get(0);
        assertEquals("d-42", person.getString("$distinct_id"));
        assertEquals("u-7", person.getString("user_id"));
        assertTrue(person.getJSONObject("$set").getBoolean("vip"));
        // Polls up to 50 times at 100 ms for the rows to be deleted, which the test expects only
        // after OK replies.
        for (int i = 0; i < 50 && rows(analytics, TableType.EVENTS) + rows(analytics, TableType.PEOPLE)
                + rows(analytics, TableType.ACTION) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, rows(analytics, TableType.EVENTS) + rows(analytics, TableType.PEOPLE) + rows(analytics, TableType.ACTION));
    }

    @Test
    public void overLongReplyIsUnknownAndKeepsTheRows() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // A hand-written server that reads each request frame, two single bytes, an int and a
        // length-prefixed body, and answers with the fixed header below and nothing after it.
        Thread replier = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    while (true) {
                        in.readByte();
                        byte type = in.readByte();
                        in.readInt();
                        in.readFully(new byte[in.readInt()]);
                        out.write(new byte[]{1, type, 0, 0, 0, 34, 0, 0, 0x17, 0x70}); // length 6000
                        out.flush();
                    }
                } catch (Exception e) {
                    if (server.isClosed()) return;
                }
            }
        });
        replier.setDaemon(true);
        replier.start();
        SocketClient.PORT = server.getLocalPort();
        try {
            SocketClient client = new SocketClient();
            // The client rejects this reply and reports UNKNOWN.
            assertEquals(ResultCode.UNKNOWN, client.sendData("{}".getBytes(), MessageType.EVENT).toStatus());
            client.close();

            Analytics analytics = Analytics.instance;
            // An event is tracked and uploaded through the same server; since the reply is not OK
            // the row stays, and the count of one requires the table to hold nothing else.
            analytics.track("kept", new JSONObject(), false);
            analytics.upload(analytics.getSessionRecord());
            assertEquals(1, rows(analytics, TableType.EVENTS));
        } finally {
            server.close();
        }
    }

    @Test
    public void replyInPiecesIsReadWholeAndNoSocketGivesTheDefaultResponse() throws Exception {
        byte[] body = "{\"code\":200,\"body\":\"in pieces\"}".getBytes(StandardCharsets.UTF_8);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread replier = new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Skips six header bytes, then reads the int length and that many body bytes of
                // the request.
                in.readFully(new byte[6]);
                in.readFully(new byte[in.readInt()]);
                // The reply is written in four pieces with 100 ms pauses and no Nagle delay, so
                // the client must keep reading until the whole frame is in.
                byte[][] pieces = {{1, 2, 0}, {0, 0, 34, 0, 0, 0, (byte) body.length},
                        Arrays.copyOf(body, 10), Arrays.copyOfRange(body, 10, body.length)};
                for (byte[] piece : pieces) {
                    socket.getOutputStream().write(piece);
                    socket.getOutputStream().flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the test fails on the client side
            }
        });
        replier.setDaemon(true);
        replier.start();
        SocketClient.PORT = server.getLocalPort();
        try {
            SocketClient client = new SocketClient();
            Response reply = client.sendData("{}".getBytes(), MessageType.EVENT);
            assertEquals(ResultCode.OK, reply.toStatus());
            assertEquals("in pieces", reply.body);
            client.close();
            // With no socket nothing is sent, and the reply is the default one.
            assertEquals(0, client.sendData("{}".getBytes(), MessageType.EVENT).code);
        } finally {
            server.close();
        }
    }

    @Test
    public void upgradeDropsAndRecreatesTheTables() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is built by hand at version 4 with an events table lacking the data and
        // created_at columns.
        File file = context.getDatabasePath("old.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, payload TEXT)");
        old.execSQL("INSERT INTO events (payload) VALUES ('v4')");
        old.setVersion(4);
        old.close();

        // Opening through EventsDbHelper must replace the old schema: every table starts empty and
        // accepts a row with data and created_at.
        EventsDbHelper helper = new EventsDbHelper(context, "old.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        for (TableType table : TableType.values()) {
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table.tableName));
            db.execSQL("INSERT INTO " + table.tableName + " (data, created_at) VALUES ('{}', 1)");
        }
        helper.deleteDatabase();
        assertFalse(file.exists());
    }
}
