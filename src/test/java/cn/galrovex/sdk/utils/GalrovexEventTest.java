/*
 * Drives GalrovexEvent directly against a StatsServer answering 500, to check resending of failed
 * posts. With true as the constructor's second argument, a failed installed post is expected to be
 * sent again up to TRY_COUNT times. With false, it is sent once and then dropped. The next helper
 * calls doTask between 100 ms polls, so resends driven by doTask have their chance.
 */
package cn.galrovex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.galrovex.sdk.StatsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalrovexEventTest {

    private static final int TRY_COUNT = 5;

    /** The next record, calling doTask as the game would until one arrives or time runs out. */
    private static StatsServer.Post next(StatsServer server, GalrovexEvent event, long millis) throws Exception {
        // Each pass calls doTask and then polls for 100 ms, so a 1500 ms limit gives about 15
        // chances for an unexpected resend.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            event.doTask();
            StatsServer.Post post = server.next(100);
            if (post != null) {
                return post;
            }
        }
        return null;
    }

    private static JSONObject deviceInfo() throws Exception {
        return new JSONObject().put("sy_uuid", "3f1c2b9e-8d7a-4c6b-9e5f-1a2b3c4d5e6f").put("sy_appId", "app-1");
    }

    @Test
    public void failedPostIsSentAgainAtMostTryCountTimes() throws Exception {
        StatsServer server = new StatsServer();
        server.status = 500;
        GalrovexEvent event = new GalrovexEvent(RuntimeEnvironment.getApplication(), true);

        event.identify(deviceInfo(), true);

        // i runs from 0 to TRY_COUNT, which expects 6 records: the first send plus 5 resends. The
        // null check after the loop rules out a seventh.
        for (int i = 0; i <= TRY_COUNT; i++) {
            StatsServer.Post post = next(server, event, 10000);
            assertEquals("installed", post.endpoint());
            assertEquals("app-1", post.data().getString("sy_appId"));
        }
        assertNull(next(server, event, 1500));
        server.stop();
    }

    @Test
    public void failedPostIsDroppedWithoutTrySend() throws Exception {
        StatsServer server = new StatsServer();
        server.status = 500;
        GalrovexEvent event = new GalrovexEvent(RuntimeEnvironment.getApplication(), false);

        event.identify(deviceInfo(), true);

        // This read does not call doTask, so it sees only the first send. The helper call that
        // follows proves doTask brings no resend.
        assertEquals("installed", server.next().endpoint());
        assertNull(next(server, event, 1500));
        server.stop();
    }
}
