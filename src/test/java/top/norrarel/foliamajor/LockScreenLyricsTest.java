/*
 * Checks the path from web-layer calls to the lock-screen session. updateNowPlaying starts
 * FoliaPlaybackService, and FoliaColorOsLyrics calls change the lyrics held for a song key. Each
 * change arrives as a started-service intent, which the test hands to the running service itself.
 * The LockScreen shadow then shows the metadata the session received, and sent shows what the web
 * layer got back.
 */
package top.norrarel.foliamajor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import top.norrarel.foliamajor.coloros.ColorOsLyricBridge;

public class LockScreenLyricsTest extends AppTestBase {
    /**
     * Minimal lyric JSON; the tests only compare it as a string and never parse it.
     */
    private static final String LYRICS = "{\"lines\":[{\"t\":0,\"text\":\"la\"}]}";

    private Bridge bridge;
    private ServiceController<FoliaPlaybackService> service;

    @Before
    public void playSong() throws Exception {
        // The activity is built first so that the bridge and both plugins exist before the first
        // invoke.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        invoke(bridge, "FoliaNative", "updateNowPlaying",
            "{\"title\":\"Song\",\"artist\":\"Ana\",\"album\":\"Leaves\",\"songKey\":\"s1\",\"playing\":true}");
        // Building the service with the queued intent and running startCommand publishes Song by
        // Ana as the first metadata.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(FoliaPlaybackService.class, started).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        // destroy resets isRunning, and clearing the bridge's static lyric store keeps one test's
        // lyrics from leaking into the next.
        service.destroy();
        ColorOsLyricBridge.clear();
    }

    /** Hands the service the intent that the app started last, as Android would. */
    private MediaMetadata deliverNextStart() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The start ID is arbitrary because onStartCommand does not read it.
        service.get().onStartCommand(next, 0, 2);
        return LockScreen.metadata;
    }

    @Test
    public void publishedLyricsReachTheSessionOfTheMatchingSong() throws Exception {
        assertTrue(FoliaPlaybackService.isRunning());
        assertEquals("Song", LockScreen.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Ana", LockScreen.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        // No lyrics have been published yet, so attach adds none.
        assertNull(LockScreen.metadata.getString("lyricInfo"));

        invoke(bridge, "FoliaColorOsLyrics", "publish", new JSONObject()
            .put("lyricInfo", LYRICS).put("songKey", "s1").toString());
        // Lyrics for the playing song s1 reach the session unchanged on the next republish.
        assertEquals(LYRICS, deliverNextStart().getString("lyricInfo"));

        invoke(bridge, "FoliaColorOsLyrics", "publish", new JSONObject()
            .put("lyricInfo", LYRICS).put("songKey", "s2").toString());
        // Lyrics for s2 do not match the stored songKey s1, so the metadata carries none.
        assertNull(deliverNextStart().getString("lyricInfo"));

        invoke(bridge, "FoliaColorOsLyrics", "publish", new JSONObject()
            .put("lyricInfo", LYRICS).put("songKey", "s1").toString());
        deliverNextStart();
        // After clear, the republish for s1 once more has no lyric extra.
        invoke(bridge, "FoliaColorOsLyrics", "clear", "{}");
        assertNull(deliverNextStart().getString("lyricInfo"));

        // An empty lyricInfo is the case the publish call answers with ok false.
        invoke(bridge, "FoliaColorOsLyrics", "publish", "{\"lyricInfo\":\"\",\"songKey\":\"s1\"}");
        // sent[0] is the setup's updateNowPlaying answer and sent[1] the first publish; after
        // publish s2, publish s1 and clear, the empty publish is sent[5].
        assertTrue(sent.get(1).endsWith("{\"ok\":true}"));
        assertTrue(sent.get(5).endsWith("{\"ok\":false}"));

        service.destroy();
        assertFalse(FoliaPlaybackService.isRunning());
    }

    @Test
    public void translationActionReachesTheWebListener() throws Exception {
        invoke(bridge, "FoliaNative", "addListener", "{\"eventName\":\"translationToggle\"}");
        // No translation is known yet, so publish adds no action and the array is null.
        assertNull(shadowOf(service.get()).getLastForegroundNotification().actions);
        invoke(bridge, "FoliaColorOsLyrics", "publish", new JSONObject()
            .put("lyricInfo", LYRICS).put("songKey", "s1").put("hasTranslation", true).toString());
        deliverNextStart();

        Notification.Action action = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        // Handing the action's saved intent to the service does what a tap on the button would:
        // the service emits a toggle for its stored songKey s1.
        service.get().onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 3);
        // The event comes back as an answer to the kept addListener call, so its callback ID is
        // addListener.
        assertEquals("addListener {\"songKey\":\"s1\"}", sent.get(sent.size() - 1));
    }

    @Test
    public void isSupportedResolvesTheDetection() throws Exception {
        invoke(bridge, "FoliaColorOsLyrics", "isSupported", "{}");
        // sent[1] because sent[0] is the setup's answer; the prefix cut off is the callback ID
        // that invoke sets.
        JSONObject result = new JSONObject(sent.get(1).substring("isSupported ".length()));
        // The test device is not detected as supported, so the answer is false with major version
        // 0 and the matching detail.
        assertFalse(result.getBoolean("supported"));
        assertEquals(0, result.getInt("colorOsMajor"));
        assertEquals("not-an-oplus-device", result.getString("detail"));
    }
}
