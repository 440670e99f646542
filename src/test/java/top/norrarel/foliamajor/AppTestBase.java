/*
 * Base class for Robolectric tests that build the real activity and Capacitor bridge. Two shadows
 * stand in for platform parts the tests cannot use as-is: a service-worker controller that does
 * nothing, and a MediaSession shadow that keeps the last metadata in a static field. Before each
 * test a WebView package is registered and that field is reset. Tests then call plugins through
 * invoke, read the answers from sent, and read the diagnostics file through records.
 */
package top.norrarel.foliamajor;

import android.content.pm.PackageInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs the app under Robolectric with shims for the device's WebView and lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.EmptyServiceWorkerController.class, AppTestBase.LockScreen.class})
public abstract class AppTestBase {

    /** Robolectric has no WebView provider; Capacitor's Bridge asks for the service-worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class EmptyServiceWorkerController {
        /**
         * Each call returns a fresh controller with null settings and a client setter that does
         * nothing, which is enough for the bridge to be built.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Stands in for the lock screen: keeps the metadata that the session last published. */
    @Implements(MediaSession.class)
    public static class LockScreen extends ShadowMediaSession {
        /**
         * Static because the tests cannot easily reach the shadow instance; it holds only the
         * latest publish from any session in the process.
         */
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata published) {
            // Overriding without calling the shadow's own setMetadata means only this field
            // records what was published.
            metadata = published;
        }
    }

    /** What went back to the web UI, one "callbackId result" line per response. */
    protected final List<String> sent = new ArrayList<>();

    @Before
    public void installWebView() {
        // Capacitor's minimum-WebView check reads this; Robolectric's default is null.
        PackageInfo webView = new PackageInfo();
        // A base-class @Before runs before a subclass's, so the package is registered before
        // LockScreenLyricsTest builds its activity.
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Reset so that a test never sees metadata published by an earlier one.
        LockScreen.metadata = null;
    }

    /** Calls a plugin method as the web UI does; the response lands in {@link #sent}. */
    protected void invoke(Bridge bridge, String plugin, String method, String json) throws Exception {
        // The overridden sendResponseMessage captures each answer instead of posting it to the
        // WebView.
        MessageHandler web = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                // The callback ID is the method name, because invoke passes it twice below, so a
                // line reads for example publish {"ok":true}, or error followed by the result when
                // the call was rejected.
                sent.add(call.getCallbackId() + " " + (error == null ? ok : "error " + error));
            }
        };
        // The JSON string becomes the call's data, so it must be a JSON object; a malformed string
        // throws here.
        bridge.getPlugin(plugin).invoke(method, new PluginCall(web, plugin, method, method, new JSObject(json)));
    }

    /** The diagnostics records with this event, in the order they were written. */
    protected static List<JSONObject> records(String event) throws Exception {
        // Same directory and file name that CrashDiagnostics writes.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash-diagnostics.log");
        List<JSONObject> found = new ArrayList<>();
        // A missing file gives an empty list instead of an exception, for tests that recorded
        // nothing.
        for (String line : file.exists() ? Files.readAllLines(file.toPath()) : List.<String>of()) {
            JSONObject record = new JSONObject(line);
            // getString throws on a line without an event key, so a record written with a null
            // event would fail the lookup.
            if (record.getString("event").equals(event)) {
                found.add(record);
            }
        }
        return found;
    }
}
