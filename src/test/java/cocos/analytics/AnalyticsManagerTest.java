/*
 * Drives AnalyticsHolder.instance end to end against an in-process HTTP server on loopback. The
 * server's handler decodes each POSTed batch and adds its events to a blocking queue that the
 * tests read in arrival order. Because the manager is a process-wide singleton, setUp drains its
 * executor and clears pending events, timing flags and LocalStorage before each test. idle waits
 * for the send executor, and events blocks until a given number of events has arrived, so tests
 * can check order, retries and saved play time.
 */
package cocos.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cocos.analytics.core.LocalStorage;
import cocos.analytics.message.CustomMessage;
import cocos.analytics.util.AnalyticsInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's jobs as a game drives them, against an HTTP receiver on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private final AnalyticsManager manager = AnalyticsHolder.instance;
    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private Context context;
    private HttpServer server;
    /**
     * Set by the test thread and read by server handler threads, hence volatile; any value other
     * than 200 makes the handler refuse the batch.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager.timing = false;
        manager.playing = false;
        // Drain the executor first, so a flush left over from an earlier test can't refill pending
        // after it is cleared.
        idle();
        manager.eventQueue.pending = new JSONArray();
        LocalStorage.values = null; // a new process: nothing loaded yet
        // Port 0 lets the OS choose a free port; startServer then points analytics.url at it.
        startServer(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (status != 200) {
                // The body is never read, so these events are not recorded and QueueFlushTask
                // keeps them for the next flush.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            JSONArray batch;
            try {
                batch = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < batch.length(); i++) {
                    received.add(batch.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // QueueFlushTask reads this property on every send, so a server restarted on a new port is
        // picked up at once.
        System.setProperty("analytics.url", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    private void idle() throws Exception {
        // The executor is single-threaded, so once this empty task completes, every task submitted
        // before it has finished.
        manager.eventQueue.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private List<JSONObject> events(int count) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Waits up to 10 s for each event; a missing event fails with its index rather than
            // hanging.
            JSONObject event = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("event " + i + " of " + count + " not received", event);
            events.add(event);
        }
        return events;
    }

    @Test
    public void initSendsInitEventWithIdentifiersAndDeviceFields() throws Exception {
        AnalyticsManager.init(context, "app1", "store1", "engine1", "7");
        JSONObject init = events(1).get(0);
        assertEquals("init", init.getString("eventID"));
        assertEquals("app1", init.getString("appID"));
        assertEquals("store1", init.getString("store"));
        assertEquals("engine1", init.getString("engine"));
        assertEquals("7", init.getString("callNumber"));
        assertEquals(context.getPackageName(), init.getString("packageName"));
        String uid = context.getSharedPreferences("cocos_analytics_shared", Context.MODE_PRIVATE).getString("uid", "");
        assertEquals(uid, init.getString("uniqueID"));
        assertFalse(uid.isEmpty());
        // Only the format is checked, not a particular screen size or network.
        assertTrue(init.getString("resolution").matches("\\d+x\\d+"));
        assertTrue(init.getString("network").matches("wifi|mobile|none"));
        // getMacID gives an empty string here, either because ACCESS_WIFI_STATE is not granted or
        // because no MAC address is reported.
        assertEquals("", init.getString("macID"));
        assertTrue(manager.isConfigured());
    }

    @Test
    public void invalidInitReportsErrorAndLeavesStoredPlayTime() throws Exception {
        File stored = new File(context.getFilesDir(), "analytics_storage.properties");
        Files.writeString(stored.toPath(), "playTime=9\n");
        AnalyticsManager.init(context, "", "store1", "e", "1");
        // A storeID of one space is rejected just like an empty one.
        AnalyticsManager.init(context, "app1", " ", "e", "1");
        AnalyticsManager.init(null, "app1", "store1", "e", "1");
        // Each rejected init still produces an error event that reaches the server, in call order.
        List<JSONObject> errors = events(3);
        assertEquals("valid appID is required", errors.get(0).getJSONObject("eventValue").getString("message"));
        assertEquals("valid storeID is required", errors.get(1).getJSONObject("eventValue").getString("message"));
        assertEquals("valid context is required", errors.get(2).getJSONObject("eventValue").getString("message"));
        assertEquals("error", errors.get(2).getString("eventID"));
        assertFalse(manager.isConfigured());
        // After the flush finishes, the file must still hold 9: with LocalStorage never loaded,
        // QueueFlushTask skips writing playTime.
        idle();
        assertTrue(Files.readString(stored.toPath()).contains("playTime=9"));
    }

    @Test
    public void customAndErrorEventsReachServerInOrder() throws Exception {
        AnalyticsManager.init(context, "app1", "store1", "e", "1");
        manager.enqueue(new CustomMessage(context, "level", new JSONObject().put("level", 3)));
        manager.reportError("boom");
        List<JSONObject> events = events(3);
        JSONObject custom = events.get(1);
        assertEquals("level", custom.getString("eventID"));
        assertEquals(3, custom.getInt("level"));
        assertEquals("app1", custom.getString("appID"));
        // Each message's lastMsgID is the msgID of the message made before it, through
        // AnalyticsInfo.getMsgID.
        assertEquals(events.get(0).getString("msgID"), custom.getString("lastMsgID"));
        assertEquals("boom", events.get(2).getJSONObject("eventValue").getString("message"));
        assertEquals(custom.getString("msgID"), events.get(2).getString("lastMsgID"));
    }

    @Test
    public void failedSendKeepsBatchInOrderForNextFlush() throws Exception {
        server.stop(0);
        // With the server stopped, the send fails and "first" goes back to pending; idle waits for
        // that attempt to finish.
        manager.enqueue(new CustomMessage(context, "first", null));
        idle();
        startServer(0);
        status = 500;
        // The 500 answer fails this flush too, so pending becomes [first, second].
        manager.enqueue(new CustomMessage(context, "second", null));
        idle();
        status = 200;
        // This flush succeeds and delivers all three events in one batch, oldest first.
        manager.enqueue(new CustomMessage(context, "third", null));
        List<JSONObject> events = events(3);
        assertEquals("first", events.get(0).getString("eventID"));
        assertEquals("second", events.get(1).getString("eventID"));
        assertEquals("third", events.get(2).getString("eventID"));
    }

    @Test
    public void playTimeCountsWhilePlayingAndFlushedTimeIsRestored() throws Exception {
        AnalyticsManager.init(context, "app1", "store1", "e", "1");
        manager.timing = true;
        manager.playing = true;
        Thread.sleep(2500);
        manager.playing = false;
        long played = manager.playTime;
        // A tolerant range around the 2.5 s spent playing.
        assertTrue("play time " + played, played >= 1 && played <= 3);
        Thread.sleep(1200);
        // While playing is false, the counter must not move.
        assertEquals(played, manager.playTime);
        // The flush for this error writes playTime to LocalStorage, which init restores after the
        // simulated restart below.
        manager.reportError("flush");
        idle();
        LocalStorage.values = null; // the next start
        manager.playTime = 0;
        AnalyticsManager.init(context, "app1", "store1", "e", "1");
        assertEquals(played, manager.playTime);
    }

    @Test
    public void changedIdentifiersReportPreviousSessionOnce() throws Exception {
        AnalyticsManager.init(context, "appA", "store1", "e", "1");
        AnalyticsInfo.userID = "user1";
        // A play time of 5 belongs to the appA session and must appear on its session event.
        manager.playTime = 5;
        manager.enqueue(new CustomMessage(context, "level", null));
        idle();
        AnalyticsManager.init(context, "appB", "store1", "e", "1");
        idle();
        // Repeating init with unchanged identifiers must send only its init event and no second
        // session report.
        AnalyticsManager.init(context, "appB", "store1", "e", "1");
        List<JSONObject> events = events(5);
        JSONObject session = events.get(2);
        assertEquals("session", session.getString("eventID"));
        assertEquals("successed", session.getString("eventTag"));
        assertEquals("appA", session.getString("appID"));
        assertEquals("user1", session.getString("userID"));
        assertEquals(5, session.getJSONObject("eventValue").getLong("playTime"));
        assertEquals("appB", events.get(3).getString("appID"));
        // After the identifiers change, userID starts out empty again.
        assertEquals("", events.get(3).getString("userID"));
        assertEquals("init", events.get(4).getString("eventID"));
        assertEquals(0, manager.playTime);
        idle();
        // Nothing may arrive beyond the five events.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }
}
