/*
 * Connects Capacitor's web layer and native code in both directions. Native code reaches
 * JavaScript through the static emit methods, which go through the instance the bridge loaded
 * last. JavaScript reaches native code through updateNowPlaying, which packs the call's arguments
 * into an intent for the playback service. The static field is the only shared state: load sets it
 * and handleOnDestroy clears it, so events emitted before a load or after a destroy are dropped.
 */
package top.norrarel.foliamajor;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin registered by name {@code FoliaNative}. It hands Back and the notification's
 * translation toggle to the web layer as events, and the web layer's now-playing song to
 * {@link FoliaPlaybackService}.
 */
@CapacitorPlugin(name = "FoliaNative")
public class FoliaNativePlugin extends Plugin {
    private static final String EVENT_BACK_PRESSED = "backPressed";
    private static final String EVENT_TRANSLATION_TOGGLE = "translationToggle";

    /** The instance the bridge loaded last, so that the static calls reach the web layer. */
    private static volatile FoliaNativePlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    @Override
    protected void handleOnDestroy() {
        // The field is cleared only while it still points at this instance, so an older plugin's
        // late destroy cannot wipe a newer one loaded by a recreated activity.
        if (loaded == this) {
            loaded = null;
        }
    }

    /**
     * Hands Back to the web layer. Returns true when a listener took it; false when no plugin is
     * loaded or no open layer listens, and the caller handles Back itself.
     */
    public static boolean emitBackPressed() {
        // Reading the volatile field once into a local keeps the null check and the calls on the
        // same instance, even if another thread clears the field in between.
        FoliaNativePlugin plugin = loaded;
        if (plugin == null || !plugin.hasListeners(EVENT_BACK_PRESSED)) {
            return false;
        }
        // The payload is empty; the event itself is the whole message.
        plugin.notifyListeners(EVENT_BACK_PRESSED, new JSObject());
        return true;
    }

    /** Asks the web layer to re-publish the lyrics with the other of original and translation. */
    static void emitTranslationToggle(final String songKey) {
        FoliaNativePlugin plugin = loaded;
        // Unlike Back there is no listener check, and no result either: without a loaded plugin
        // the toggle is silently dropped.
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("songKey", songKey);
        plugin.notifyListeners(EVENT_TRANSLATION_TOGGLE, data);
    }

    /**
     * The song the web layer plays. Args: {@code title}, {@code artist}, {@code album},
     * {@code songKey} (strings) and {@code playing} (bool). Starts the playback service with them.
     */
    @PluginMethod
    public void updateNowPlaying(final PluginCall call) {
        // playing becomes false when the argument is missing or not a boolean, because
        // Boolean.TRUE.equals(null) is false.
        Intent intent = new Intent(getContext(), FoliaPlaybackService.class)
            .setAction(FoliaPlaybackService.ACTION_UPDATE_NOW_PLAYING)
            .putExtra("playing", Boolean.TRUE.equals(call.getBoolean("playing")));
        for (String key : new String[] {"title", "artist", "album", "songKey"}) {
            // A missing string argument becomes a null extra, which the service reads back as
            // null.
            intent.putExtra(key, call.getString(key));
        }
        try {
            // A foreground start obliges the service to call startForeground soon; the update
            // action always reaches publish, which does so.
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (final RuntimeException error) {
            // On newer Android a start from the background can throw here; the call is rejected
            // instead of the exception escaping into the bridge.
            call.reject("could not start playback service", error);
            return;
        }
        call.resolve();
    }
}
