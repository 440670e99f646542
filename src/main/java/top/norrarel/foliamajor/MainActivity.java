/*
 * Hosts a Capacitor web app in one activity: it registers two native plugins before
 * super.onCreate, then tunes the WebView's media and mixed-content settings and routes the back
 * button to the web side first. On the first launch after each install or update it wipes WebView
 * cache folders, using the package's lastUpdateTime kept in shared preferences as the marker. A
 * renderer listener rebuilds the activity when the WebView process ends, and gives up by finishing
 * after repeated deaths close together. Lifecycle callbacks log through CrashDiagnostics with
 * throttling, and several of them reapply the cutout and adaptive layout, including delayed passes
 * after creation.
 */
package top.norrarel.foliamajor;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;

import top.norrarel.foliamajor.coloros.FoliaColorOsLyricsPlugin;

public class MainActivity extends BridgeActivity {
    private static final String WEBVIEW_UPDATE_PREFS = "folia_webview_update";
    private static final String WEBVIEW_UPDATE_KEY = "last_cleared_update_time";
    /**
     * Measured in elapsedRealtime ms; a renderer death more than this long after the previous one
     * resets the recovery counter.
     */
    private static final long RENDERER_RECOVERY_WINDOW_MS = 60_000;
    /**
     * The counter is checked after incrementing, so the fourth death in a close run finishes the
     * activity instead of recreating it.
     */
    private static final int MAX_BACK_TO_BACK_RENDERER_RECOVERIES = 3;

    // Static, because recreate() builds a new activity and the count must survive it.
    private static long lastWebViewRecoveryAt = 0;
    private static int rendererRecoveries = 0;
    /**
     * Per instance, unlike the recovery fields, so a recreate resets this throttle.
     */
    private long lastUserLeaveRecordAt = 0;
    private long lastTrimMemoryRecordAt = 0;
    /**
     * A sentinel that no real level equals, so the first qualifying trim event is always logged.
     */
    private int lastTrimMemoryLevel = Integer.MIN_VALUE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CrashDiagnostics.install(getApplicationContext());
        // Runs before super.onCreate, so the cache folders are removed before the bridge's WebView
        // is created and starts using them.
        clearWebViewCachesAfterAppUpdate();
        // Capacitor only loads plugins registered before super.onCreate, which is why both calls
        // come first.
        registerPlugin(FoliaNativePlugin.class);
        registerPlugin(FoliaColorOsLyricsPlugin.class);
        super.onCreate(savedInstanceState);
        CrashDiagnostics.recordText(
            getApplicationContext(),
            "activity-lifecycle",
            "main",
            "create",
            "restoredState=" + (savedInstanceState != null),
            "onCreate"
        );
        installWebViewRendererGuard();

        WebView webView = getBridge().getWebView();
        WebSettings webSettings = webView.getSettings();
        // Lets the web page start audio or video playback without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Lets a secure page load insecure subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // The callback is always enabled, so every back press comes here; the web side gets it
        // first, and the activity finishes only when emitBackPressed reports nothing consumed it.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (FoliaNativePlugin.emitBackPressed()) {
                        return;
                    }

                    CrashDiagnostics.recordText(
                        getApplicationContext(),
                        "activity-lifecycle",
                        "main",
                        "back-finish",
                        "Back had no open layer; finishing activity",
                        "OnBackPressedCallback"
                    );
                    finish();
                }
            }
        );
        PhoneLayoutOrientation.apply(this);
        PhoneFitCutout.apply(this);
        restoreAdaptiveLayout(webView);
        // Together with the call above, layout runs at about 0, 500 and 1500 ms through the
        // WebView's queue. restoreAdaptiveLayout also applies the cutout, so each of these ticks
        // applies it twice.
        webView.postDelayed(() -> restoreAdaptiveLayout(webView), 500);
        webView.postDelayed(() -> restoreAdaptiveLayout(webView), 1500);
        webView.postDelayed(() -> PhoneFitCutout.apply(this), 500);
        webView.postDelayed(() -> PhoneFitCutout.apply(this), 1500);
    }

    /**
     * On a first install the stored default of -1 never matches a real lastUpdateTime, so cleanup
     * runs once per install and once per update.
     */
    private void clearWebViewCachesAfterAppUpdate() {
        final long currentUpdateTime;
        try {
            currentUpdateTime = getPackageManager()
                .getPackageInfo(getPackageName(), 0)
                .lastUpdateTime;
        } catch (Exception error) {
            CrashDiagnostics.recordText(
                getApplicationContext(),
                "webview-cache-cleanup",
                "main",
                "package-info-error",
                error.getClass().getSimpleName() + ": " + error.getMessage(),
                "Could not read lastUpdateTime"
            );
            // Without an update time there is no marker to compare, so nothing is cleared on this
            // launch.
            return;
        }

        SharedPreferences prefs = getSharedPreferences(WEBVIEW_UPDATE_PREFS, MODE_PRIVATE);
        long lastCleared = prefs.getLong(WEBVIEW_UPDATE_KEY, -1);
        if (lastCleared == currentUpdateTime) {
            return;
        }

        // The marker is written before deleting, so if a deletion fails it is not retried on the
        // next launch.
        prefs.edit().putLong(WEBVIEW_UPDATE_KEY, currentUpdateTime).apply();
        File webViewDefaultDir = new File(getDataDir(), "app_webview/Default");
        String[] cacheDirs = new String[] {
            "HTTP Cache",
            "Code Cache",
            "GPUCache",
            "DawnGraphiteCache",
            "DawnWebGPUCache",
            "Service Worker",
            "Cache",
        };
        for (String cacheDir : cacheDirs) {
            deleteQuietly(new File(webViewDefaultDir, cacheDir));
        }
    }

    /**
     * Deletes depth first, since a directory can only be removed once it is empty. listFiles gives
     * null for plain files, which ends the recursion; a failed delete is ignored and leaves the
     * entry in place.
     */
    private static void deleteQuietly(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteQuietly(child);
            }
        }
        file.delete();
    }

    private void installWebViewRendererGuard() {
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A null detail is recorded as a kill (didCrash false) with priority -1.
                boolean didCrash = detail != null && detail.didCrash();
                int rendererPriority = detail == null ? -1 : detail.rendererPriorityAtExit();
                CrashDiagnostics.recordText(
                    getApplicationContext(),
                    "webview-renderer-gone",
                    "renderer",
                    didCrash ? "renderer-crash" : "renderer-killed",
                    "didCrash=" + didCrash + " priorityAtExit=" + rendererPriority,
                    "Capacitor WebView renderer process ended"
                );

                // The time is taken when the callback fires, before the posted work runs, so the
                // window is measured from the death itself.
                long now = SystemClock.elapsedRealtime();
                runOnUiThread(() -> {
                    // If the activity is already going away, the death is neither counted nor
                    // recovered.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // Example: deaths at 0, 20, 40 and 50 s give counts 1, 2, 3 and 4, and the
                    // fourth finishes the activity. A death 70 s after the previous one resets the
                    // count and counts as 1.
                    if (now - lastWebViewRecoveryAt > RENDERER_RECOVERY_WINDOW_MS) {
                        rendererRecoveries = 0;
                    }
                    lastWebViewRecoveryAt = now;
                    rendererRecoveries += 1;
                    if (rendererRecoveries > MAX_BACK_TO_BACK_RENDERER_RECOVERIES) {
                        CrashDiagnostics.recordText(
                            getApplicationContext(),
                            "webview-renderer-gone",
                            "renderer",
                            "renderer-give-up",
                            "rendererRecoveries=" + rendererRecoveries
                                + " windowMs=" + RENDERER_RECOVERY_WINDOW_MS,
                            "finish after repeated renderer deaths"
                        );
                        finish();
                        return;
                    }

                    if (view != null) {
                        // The dead WebView is released before recreate() builds a new activity
                        // with a fresh one.
                        view.destroy();
                    }
                    CrashDiagnostics.recordText(
                        getApplicationContext(),
                        "webview-renderer-guard",
                        "main",
                        "recreate",
                        "attempt=" + rendererRecoveries + " didCrash=" + didCrash,
                        "rebuilding activity after renderer death"
                    );
                    recreate();
                });
                // Returning true tells the WebView the loss was handled. Returning false would let
                // the system end the app's process.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getBridge() != null) {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // A short delayed pass on resume; the bridge or its WebView may be null here,
                // hence the guards.
                webView.postDelayed(() -> restoreAdaptiveLayout(webView), 100);
            }
        }
        PhoneFitCutout.apply(this);
    }

    @Override
    protected void onUserLeaveHint() {
        long now = SystemClock.elapsedRealtime();
        // Logs at most once every 3 s, so rapid app switching does not flood the diagnostics.
        if (now - lastUserLeaveRecordAt >= 3_000L) {
            lastUserLeaveRecordAt = now;
            CrashDiagnostics.recordText(
                getApplicationContext(),
                "activity-lifecycle",
                "main",
                "user-leave",
                "User left the app (Home, Recents, or app switch)",
                "onUserLeaveHint"
            );
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onStop() {
        CrashDiagnostics.recordText(
            getApplicationContext(),
            "activity-lifecycle",
            "main",
            "stop",
            "isFinishing=" + isFinishing()
                + " changingConfigurations=" + isChangingConfigurations(),
            "onStop"
        );
        super.onStop();
    }

    @Override
    public void onDestroy() {
        CrashDiagnostics.recordText(
            getApplicationContext(),
            "activity-lifecycle",
            "main",
            "destroy",
            "isFinishing=" + isFinishing()
                + " changingConfigurations=" + isChangingConfigurations(),
            "onDestroy"
        );
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        long now = SystemClock.elapsedRealtime();
        // Only levels at TRIM_MEMORY_RUNNING_LOW or above are logged. A changed level is logged at
        // once, and the same level is repeated at most every 10 s. For example, the same level 4 s
        // later is skipped, while a different level 4 s later is logged.
        boolean shouldRecord = level >= TRIM_MEMORY_RUNNING_LOW
            && (
                level != lastTrimMemoryLevel
                    || now - lastTrimMemoryRecordAt >= 10_000L
            );
        if (shouldRecord) {
            lastTrimMemoryLevel = level;
            lastTrimMemoryRecordAt = now;
            CrashDiagnostics.recordText(
                getApplicationContext(),
                "memory-pressure",
                "main",
                "trim-memory",
                "level=" + level,
                "onTrimMemory"
            );
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && getBridge() != null) {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // The two posts run in order on the UI thread after the window gains focus.
                webView.post(() -> restoreAdaptiveLayout(webView));
                webView.post(() -> PhoneFitCutout.apply(this));
            }
        }
    }

    /**
     * The cutout is always applied, even when adaptive layout is off. If the layout is enabled but
     * apply reports failure, the setting is switched off, so later calls return early.
     */
    private void restoreAdaptiveLayout(WebView webView) {
        PhoneFitCutout.apply(this);
        if (!AdaptiveLayout.isEnabled(this)) {
            return;
        }

        boolean applied = AdaptiveLayout.apply(this, webView, true);
        if (!applied) {
            AdaptiveLayout.setEnabled(this, false);
        }
    }
}
