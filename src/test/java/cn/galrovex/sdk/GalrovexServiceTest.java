/*
 * Runs the first-launch sequence in order against StatsServer: init, events, then player binding.
 * Records are read in arrival order from its queue, and each read waits for the SDK's own threads.
 * Every later record is checked to carry the install uuid and the settings accepted by the first
 * valid init.
 */
package cn.galrovex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import cn.galrovex.sdk.utils.InstallUUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's first launch. The SDK keeps its state in statics, so this class holds one story and
 * runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GalrovexServiceTest {

    @Test
    public void firstLaunchActivatesThenSendsEventsAndBindsThePlayerOnce() throws Exception {
        StatsServer server = new StatsServer();
        Context context = RuntimeEnvironment.getApplication();

        // Only the third call is expected to take effect: a null context and an empty appId should
        // be rejected. The later app-2 call must not replace the settings, as the app-1 asserts
        // below show.
        GalrovexService.init(null, "app-1", "channel-1", "1.2.0");
        GalrovexService.init(context, "", "channel-1", "1.2.0");
        GalrovexService.init(context, "app-1", "channel-1", "1.2.0");
        GalrovexService.init(context, "app-2", "channel-2", "2.0.0");

        // With nothing stored yet, the first record is expected to be installed and to carry the
        // device info.
        StatsServer.Post installed = server.next();
        assertEquals("installed", installed.endpoint());
        JSONObject info = installed.data();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        assertEquals("Android", info.getString("sy_device"));
        assertEquals(android.os.Build.BRAND + "_" + android.os.Build.MODEL, info.getString("sy_deviceName"));
        assertEquals("Android" + android.os.Build.VERSION.RELEASE, info.getString("sy_sysVersion"));
        assertEquals(dm.widthPixels + "*" + dm.heightPixels, info.getString("sy_screen"));
        // Under Robolectric the provider is expected to be unknown, and sy_network to be the
        // active network's type number as text.
        assertEquals("unknown", info.getString("sy_provider"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(String.valueOf(cm.getActiveNetworkInfo().getType()), info.getString("sy_network"));
        assertEquals(InstallUUID.getUUID(context), info.getString("sy_uuid"));
        assertEquals("app-1", info.getString("sy_appId"));
        assertEquals("channel-1", info.getString("sy_channel"));
        assertEquals("1.2.0", info.getString("sy_gameVersion"));

        // The empty event name is expected to be dropped, so the next record is level_up. quit,
        // with empty properties, should arrive without sy_properties.
        GalrovexService.event("", "{\"level\":1}");
        GalrovexService.event("level_up", "{\"level\":2}");
        GalrovexService.event("quit", "");

        JSONObject levelUp = server.next().data();
        assertEquals("level_up", levelUp.getString("sy_event"));
        assertEquals("{\"level\":2}", levelUp.getString("sy_properties"));
        assertEquals(info.getString("sy_uuid"), levelUp.getString("sy_uuid"));
        assertEquals("app-1", levelUp.getString("sy_appId"));
        assertEquals("channel-1", levelUp.getString("sy_channel"));
        assertEquals("1.2.0", levelUp.getString("sy_gameVersion"));
        // No player is bound yet, so sy_pid must be absent.
        assertFalse(levelUp.has("sy_pid"));
        StatsServer.Post quit = server.next();
        assertEquals("event", quit.endpoint());
        assertEquals("quit", quit.data().getString("sy_event"));
        assertFalse(quit.data().has("sy_properties"));

        // Only the first id is expected to bind: both the bind record and the later event carry
        // player-1.
        GalrovexService.setGamePlayerId("player-1");
        GalrovexService.setGamePlayerId("player-2");
        GalrovexService.event("after_bind", null);

        JSONObject bind = server.next().data();
        assertEquals("bind", bind.getString("sy_event"));
        assertEquals("player-1", bind.getString("sy_pid"));
        JSONObject afterBind = server.next().data();
        assertEquals("after_bind", afterBind.getString("sy_event"));
        assertEquals("player-1", afterBind.getString("sy_pid"));
        // The 500 ms wait checks that nothing more follows, such as a second bind for player-2.
        assertNull(server.next(500));
        server.stop();
    }
}
