/*
 * Manual run with no assertions: it starts MainActivity, initialises the SDK with that activity,
 * then sends one event and binds a player. Whatever is printed comes from the HTTPS server that
 * the JVM's proxy settings reach.
 */
package cn.galrovex.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The demo: Android (here Robolectric) launches MainActivity, and a game calls the SDK from it.
 * Not part of the default test run; the README says how to run it against stubs/StatsBackend.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoApp {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so init receives a fully
        // started Activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        GalrovexService.init(activity, "demo-app", "demo-channel", "1.0.0");
        GalrovexService.event("level_up", "{\"level\":2}");
        GalrovexService.setGamePlayerId("player-42");

        // The SDK sends on its own threads and gives no signal when done; its timeouts are 5 s.
        Thread.sleep(6000);
    }
}
