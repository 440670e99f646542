/*
 * Launches MainActivity under Robolectric and checks its behavior from outside. The areas covered
 * are bridge setup, WebView cache clearing after an app update, recovery from renderer loss, Back
 * handling, throttled lifecycle records, crash recording, phone versus large-screen layout, and
 * the adaptive layout pass. Most checks read the diagnostics file through records, so each event
 * name is an agreement between activity and test. Time-based rules are driven with
 * ShadowSystemClock, and queued work runs through the main looper's idle calls.
 */
package top.norrarel.foliamajor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * setup runs create, start, post-create, resume and visible, so every call is a full launch of
     * a new activity instance.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void launchBuildsBridgeAndLoadsWebUi() throws Exception {
        MainActivity activity = launch().get();
        Bridge bridge = activity.getBridge();
        WebSettings settings = bridge.getWebView().getSettings();
        // The expected WebView settings are playback without a user gesture and mixed content
        // always allowed.
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertNotNull(bridge.getPlugin("FoliaNative"));
        assertNotNull(bridge.getPlugin("FoliaColorOsLyrics"));
        // The bridge loads the bundled web UI from this local origin.
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("public/index.html").available() > 0);
        // One launch writes exactly one create record.
        assertEquals(1, records("create").size());
        // The README's start command runs this test; this line shows that the app started.
        System.out.println("MainActivity started, web UI " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
            + ", diagnostics " + records("create"));
    }

    @Test
    public void cachesAreClearedOncePerUpdate() {
        // The mutable package info lets the test set lastUpdateTime; the steps below show that
        // caches are cleared only when it differs from the value seen at the last launch.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        File cache = new File(RuntimeEnvironment.getApplication().getDataDir(), "app_webview/Default/HTTP Cache/a");
        // kept sits beside HTTP Cache under Default, so it checks that only the cache is removed
        // while other WebView data stays.
        File kept = new File(cache.getParentFile().getParentFile(), "Local Storage");

        info.lastUpdateTime = 1000;
        // mkdirs returns false when a directory already exists, so this also proves a clean start.
        assertTrue(cache.mkdirs() && kept.mkdirs());
        launch();
        // The whole HTTP Cache directory is removed, not just its child.
        assertFalse(cache.getParentFile().exists());
        assertTrue(kept.exists());

        // The directory is recreated, and a launch with the same time 1000 must leave it alone.
        assertTrue(cache.mkdirs());
        launch();
        assertTrue("same lastUpdateTime keeps the caches", cache.exists());

        info.lastUpdateTime = 2000;
        launch();
        // A new time, 2000, triggers one more clearing.
        assertFalse(cache.getParentFile().exists());
    }

    @Test
    public void rendererLossRecreatesUntilTheFourthInAMinute() throws Exception {
        // The clock moves forward once, before launch and never again, so all four losses below
        // happen at the same instant, well inside one minute.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        ActivityController<MainActivity> controller = launch();
        for (int loss = 1; loss <= 3; loss++) {
            MainActivity before = controller.get();
            WebView webView = before.getBridge().getWebView();
            // Returning true tells the WebView the app handled the loss, so the process is not
            // killed; null stands in for the detail object.
            assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
            // The recreation is posted, so the looper must run before the controller holds the new
            // instance.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(before, controller.get());
            // The WebView whose renderer died is destroyed as part of the recovery.
            assertTrue(shadowOf(webView).wasDestroyCalled());
        }
        WebView webView = controller.get().getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The fourth loss inside the minute finishes the activity instead of recreating it; every
        // loss is still recorded, giving four renderer-killed records and one give-up.
        assertTrue(controller.get().isFinishing());
        assertEquals(1, records("renderer-give-up").size());
        assertEquals(4, records("renderer-killed").size());
    }

    @Test
    public void backGoesToAnOpenLayerElseFinishes() throws Exception {
        MainActivity activity = launch().get();
        // A listener stands for an open web layer that handles Back.
        invoke(activity.getBridge(), "FoliaNative", "addListener", "{\"eventName\":\"backPressed\"}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The backPressed event arrives as an answer to the kept addListener call, and because a
        // listener took it the activity stays open.
        assertEquals(List.of("addListener {}"), sent);
        assertFalse(activity.isFinishing());

        // With no listeners emitBackPressed returns false, so the activity finishes itself and
        // records back-finish.
        invoke(activity.getBridge(), "FoliaNative", "removeAllListeners", "{}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, records("back-finish").size());
    }

    @Test
    public void lifecycleRecordsAreThrottled() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        ActivityController<MainActivity> controller = launch();
        // Two user-leave events at the same moment give only one record.
        controller.userLeaving().userLeaving();
        assertEquals(1, records("user-leave").size());

        MainActivity activity = controller.get();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        // RUNNING_MODERATE writes no record at all.
        assertEquals(0, records("trim-memory").size());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // A repeated RUNNING_LOW at the same time is dropped.
        assertEquals(1, records("trim-memory").size());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // RUNNING_CRITICAL differs from the last recorded level, so it records at once.
        assertEquals(2, records("trim-memory").size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Ten seconds later the same level records again, so its throttle lasts no longer than
        // that.
        assertEquals(3, records("trim-memory").size());

        controller.pause().stop().destroy();
        // Stop and destroy each write one record.
        assertEquals(1, records("stop").size());
        assertEquals(1, records("destroy").size());
    }

    @Test
    public void uncaughtExceptionIsRecordedThenHandedOn() throws Exception {
        // The process-wide handler is saved here and restored in finally, so the fake handler does
        // not outlive this test.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The fake is installed before launch, so CrashDiagnostics chains it as the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            launch();
            // The second launch must find the RecordingHandler already in place and must not wrap
            // it again.
            launch();
            IllegalStateException crash = new IllegalStateException("boom");
            // Called directly on the test thread: the RecordingHandler writes its record, then
            // passes the same exception on to the fake.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            List<JSONObject> recorded = records("uncaught-exception");
            assertEquals("installed once, recorded once", 1, recorded.size());
            // message is the class name, a colon and the exception's text.
            assertEquals("java.lang.IllegalStateException: boom", recorded.get(0).getString("message"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    public void phoneIsHeldInPortraitIntoTheCutout() {
        // sw360dp is below the 600dp limit of both phone helpers, so the window is held in
        // portrait and laid into the short-edge cutout.
        MainActivity activity = launch().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void largeScreenFollowsTheDevice() {
        // 800dp is above the limit, so neither helper touches the window and both values stay at
        // their defaults.
        MainActivity activity = launch().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void adaptiveLayoutFillsTheWindowAndTurnsOffWhenItFails() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        // The WebView is shrunk so that the pass has something to undo.
        webView.getLayoutParams().height = 10;
        // onResume queues the pass; after the looper advances 100 ms it has restored MATCH_PARENT
        // and sent resize to the page.
        activity.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertEquals("window.dispatchEvent(new Event('resize'));", shadowOf(webView).getLastEvaluatedJavascript());

        // The pass is queued while the WebView is laid out and runs after it left its layout.
        ViewGroup parent = (ViewGroup) webView.getParent();
        activity.onResume();
        // Removing the WebView before the queued pass runs makes apply return false, after which
        // the switch is stored as off.
        parent.removeView(webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(AdaptiveLayout.isEnabled(activity));

        // Back in a layout at 10 by 10, a focus change runs no pass while the switch is off, so
        // the height stays 10.
        parent.addView(webView, new ViewGroup.LayoutParams(10, 10));
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, webView.getLayoutParams().height);
    }
}
