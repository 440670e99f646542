package top.norrarel.foliamajor.coloros;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin for the ColorOS/OxygenOS lock-screen lyrics bridge, registered
 * by name {@code FoliaColorOsLyrics}. The lyric payload is held in memory by
 * {@link ColorOsLyricBridge}.
 */
@CapacitorPlugin(name = "FoliaColorOsLyrics")
public class FoliaColorOsLyricsPlugin extends Plugin {

    /**
     * Report whether the device supports ColorOS lock-screen lyrics, together with
     * the detected ColorOS major version and the detection rationale.
     */
    @PluginMethod
    public void isSupported(final PluginCall call) {
        // detect() is cached after its first call, so repeated calls return the same answer.
        ColorOsLyricBridge.Detection d = ColorOsLyricBridge.detect();
        JSObject ret = new JSObject();
        ret.put("supported", d.supported);
        ret.put("colorOsMajor", d.colorOsMajor);
        ret.put("detail", d.detail);
        call.resolve(ret);
    }

    /**
     * Publish a stringified {@link ColorOsLyricBridge#METADATA_KEY_LYRIC_INFO} payload.
     * Args: {@code lyricInfo} (string|null), {@code songKey} (string|null),
     * {@code hasTranslation} (bool). The payload is stashed and the playback service
     * is asked to refresh its metadata.
     */
    @PluginMethod
    public void publish(final PluginCall call) {
        final String lyricInfo = call.getString("lyricInfo");
        final String songKey = call.getString("songKey");
        // A missing or null hasTranslation argument counts as false.
        final boolean hasTranslation = Boolean.TRUE.equals(call.getBoolean("hasTranslation"));
        // The payload is stored before the refresh is requested, so the refreshed metadata can
        // pick it up.
        ColorOsLyricBridge.setPending(lyricInfo, hasTranslation, songKey);
        ColorOsLyricBridge.requestRefresh(getContext());
        JSObject ret = new JSObject();
        // "ok" only reports whether a payload was stored, since null or empty input clears
        // instead. It does not reflect whether the refresh was delivered.
        ret.put("ok", lyricInfo != null && !lyricInfo.isEmpty());
        call.resolve(ret);
    }

    /**
     * Clear the lyrics payload and ask the playback service to refresh its metadata.
     * Resolves immediately.
     */
    @PluginMethod
    public void clear(final PluginCall call) {
        // The payload is dropped before the refresh, so the refresh finds nothing to attach.
        ColorOsLyricBridge.clear();
        ColorOsLyricBridge.requestRefresh(getContext());
        call.resolve();
    }
}
