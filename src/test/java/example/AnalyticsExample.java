/*
 * Runs the library once the way a game would and prints the outcome, with Robolectric providing
 * the Android context; nothing is asserted. Events go to whatever analytics.url names, or to the
 * localhost:8686 default. If no server is listening there, the sends fail and the events stay
 * pending.
 */
package example;

import android.content.Context;

import cocos.analytics.AnalyticsHolder;
import cocos.analytics.AnalyticsManager;
import cocos.analytics.message.CustomMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example, not a test: the library driven as a game drives it, Robolectric standing in for Android. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    /** Initialises, plays a few seconds, sends a custom event and an error, and prints the state. */
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsManager.init(context, "exampleApp", "exampleStore", "exampleEngine", "1");
        AnalyticsManager manager = AnalyticsHolder.instance;
        manager.timing = true;
        manager.playing = true;
        // Three seconds with timing and playing both on should add about 3 to playTime.
        Thread.sleep(3000);
        manager.playing = false;
        JSONObject fields = new JSONObject().put("level", 3).put("score", 1200);
        manager.enqueue(new CustomMessage(context, "levelUp", fields));
        manager.reportError("example error");
        // Waiting on the single-thread executor makes the print come after the queued flushes.
        manager.eventQueue.executor.submit(() -> { }).get();
        System.out.println("isConfigured: " + manager.isConfigured() + ", play time: " + manager.playTime + " s");
    }
}
