/*
 * Seeds the default shared preferences with an identify value and a player id, and only then calls
 * init. The test expects the first record to be a galrovex_start event rather than installed,
 * carrying both stored values and the new appId.
 */
package cn.galrovex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A later launch: what an earlier launch stored is in the preferences, and the statics are new.
 */
@RunWith(RobolectricTestRunner.class)
public class GalrovexServiceRelaunchTest {

    @Test
    public void laterLaunchSendsStartWithTheStoredIdentifyAndPlayer() throws Exception {
        StatsServer server = new StatsServer();
        Context context = RuntimeEnvironment.getApplication();
        String identify = "3f1c2b9e-8d7a-4c6b-9e5f-1a2b3c4d5e6f";
        // commit() completes the write before init runs, so init sees both keys.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("galrovex_save_sign", identify)
                .putString("galrovex_save_player_id", "player-7")
                .commit();

        GalrovexService.init(context, "app-1", "channel-1", "1.2.0");

        // next() blocks for up to 10000 ms because the SDK posts from its own threads.
        StatsServer.Post start = server.next();
        assertEquals("event", start.endpoint());
        JSONObject data = start.data();
        assertEquals("galrovex_start", data.getString("sy_event"));
        assertEquals(identify, data.getString("sy_uuid"));
        assertEquals("player-7", data.getString("sy_pid"));
        assertEquals("app-1", data.getString("sy_appId"));
        server.stop();
    }
}
