package kr.co.sysavan;

import static kr.co.sysavan.Bridges.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Bridges.NativePatcher.class})
public class SSGameWebLogTest {
    GameServer server;

    @Before public void setUp() throws Exception {
        server = GameServer.start();
        startGame();
        serveRelease(server, false);
        runPatch();
        // Draining here means the patch's start_app batch has been posted before any test reads
        // it.
        drainNetworkThread();
    }

    @After public void tearDown() throws Exception {
        drainNetworkThread();
        server.stop();
    }

    /** The web log batches the stand-in server received. */
    List<JSONObject> posted() throws Exception {
        List<JSONObject> out = new java.util.ArrayList<JSONObject>();
        for (GameServer.Request r : server.requests) {
            // Requests to /q.php on any other host are not counted as web log batches.
            if (r.path.equals("/q.php") && "weblog.gamecdn.example".equals(r.host)) {
                // The body is data= followed by URL-encoded JSON. The prefix is cut off and the
                // rest decoded.
                out.add(new JSONObject(URLDecoder.decode(r.body.substring("data=".length()), StandardCharsets.UTF_8.name())));
            }
        }
        return out;
    }

    @Test public void gameEventIsPostedToTheWebLogServer() throws Exception {
        // The patch itself logs the start of the app.
        assertTrue(posted().toString(), posted().toString().contains("\"event\":\"start_app\""));

        SSGameWebLog.addLogArgs("stage", "12");
        SSGameWebLog.addLogArgs("score", "4200");
        SSGameWebLog.sendLog("stage_clear");
        drainNetworkThread();

        List<JSONObject> batches = posted();
        // The newest batch is the last one received.
        JSONObject last = batches.get(batches.size() - 1);
        assertEquals(CMS_ID, last.getString("cms_id"));
        assertEquals("android", last.getString("os"));
        assertEquals("1.0", last.getString("app_ver"));
        // A log queued while the start's batch was in flight (ubid) may go first in this batch.
        JSONArray logs = last.getJSONArray("log");
        JSONObject log = logs.getJSONObject(logs.length() - 1);
        assertEquals("stage_clear", log.getString("event"));
        assertEquals("12", log.getString("stage"));
        assertEquals("4200", log.getString("score"));

        // The arguments went with that event only.
        SSGameWebLog.sendLog("stage_fail");
        drainNetworkThread();
        batches = posted();
        // The stage_fail event is expected as the first log of its own batch.
        JSONObject next = batches.get(batches.size() - 1).getJSONArray("log").getJSONObject(0);
        assertEquals("stage_fail", next.getString("event"));
        // The arguments were cleared by the previous sendLog.
        assertTrue(next.toString(), !next.has("stage"));
    }
}
