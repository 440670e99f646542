package top.norrarel.foliamajor.coloros;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import top.norrarel.foliamajor.FoliaPlaybackService;

/**
 * Bridge for ColorOS/OxygenOS lock-screen lyrics.
 *
 * <p>Holds the latest stringified lyric payload, which {@link #attach} puts into a
 * {@link MediaMetadata.Builder} under the metadata key {@code "lyricInfo"}.
 * {@link #requestRefresh} asks {@link FoliaPlaybackService} to refresh its metadata
 * so the new payload is published.
 *
 * <p>{@link #detect()} decides whether the device is an Oplus-family build
 * (Oplus/OPPO/realme/OnePlus) running ColorOS 16 or newer.
 */
public final class ColorOsLyricBridge {
    private static final String TAG = "ColorOsLyricBridge";

    /** Intent action for toggling between original lyrics and translation. */
    public static final String ACTION_TOGGLE_TRANSLATION =
        "example.lockscreenlyrics.action.TOGGLE_TRANSLATION";

    /** Metadata key carrying the stringified lyric JSON payload. */
    public static final String METADATA_KEY_LYRIC_INFO = "lyricInfo";

    /** Minimum ColorOS major version reported as supported. */
    private static final int MIN_COLOR_OS_MAJOR = 16;

    /**
     * Offset from the Android SDK level to an estimated ColorOS major version, used
     * when neither the version properties nor the display string can be read.
     */
    private static final int SDK_TO_COLOROS_OFFSET = 20;

    /**
     * Version properties examined on Oplus-family devices; the highest parsed
     * major version wins.
     */
    private static final String[] VERSION_PROPS = {
        "ro.build.version.oplusrom",
        "ro.build.version.opporom",
        "ro.build.version.coloros",
        "ro.oplus.os.version",
        "ro.build.oplus.version",
    };

    /** Brand/vendor markers that identify an Oplus-family device. */
    private static final String[] FAMILY_MARKERS = {
        "oplus", "oppo", "realme", "oneplus",
    };

    /** Cached detection so it runs and is logged only once. */
    private static volatile Detection detection;

    /** Cached one-shot {@code getprop} snapshot, shared across properties. */
    private static volatile Map<String, String> shellPropsCache;

    /** Volatile single-slot holder: the latest published payload. */
    private static volatile Payload pending;

    private ColorOsLyricBridge() {
    }

    /** Diagnostic result of {@link #detect()}: whether supported and why. */
    public static final class Detection {
        /** True when the detected build is considered supported. */
        public final boolean supported;
        /** Detected ColorOS major version (e.g. 15 for ColorOS 15), 0 if unknown. */
        public final int colorOsMajor;
        /** Free-form description of the data source that produced the answer. */
        public final String detail;

        Detection(final boolean supported, final int colorOsMajor, final String detail) {
            this.supported = supported;
            this.colorOsMajor = colorOsMajor;
            this.detail = detail;
        }
    }

    /**
     * Returns whether this device is a supported ColorOS build. Uses {@link Build}
     * fields, reflective {@code SystemProperties} and a one-shot {@code getprop}
     * snapshot. Cached and logged once per process.
     */
    public static Detection detect() {
        // Detection has only final fields, so one volatile read returns a fully built result;
        // later calls skip probing entirely.
        Detection cached = detection;
        if (cached != null) return cached;
        Detection computed = runDetection();
        detection = computed;
        // Logged only on the call that computed the result, so a cached hit stays silent.
        Log.i(TAG, "ColorOS 原生歌词通道" + (computed.supported ? "开启" : "关闭")
            + "：major=" + computed.colorOsMajor + "，依据=" + computed.detail);
        return computed;
    }

    /**
     * Convenience for gates that only need a yes/no answer.
     */
    public static boolean isSupported() {
        return detect().supported;
    }

    private static Detection runDetection() {
        // Null Build fields become "null" under string concatenation. Lowercasing with Locale.US
        // makes "OnePlus" or "OPPO" match the markers whatever the device locale is.
        String mashed = (Build.BRAND + " " + Build.MANUFACTURER + " " + Build.PRODUCT
            + " " + Build.DEVICE + " " + Build.MODEL + " " + Build.DISPLAY
            + " " + Build.FINGERPRINT).toLowerCase(Locale.US);
        boolean family = false;
        for (String m : FAMILY_MARKERS) {
            if (mashed.contains(m)) {
                family = true;
                break;
            }
        }
        if (!family) {
            // Fall back to probing the version properties for builds whose
            // brand/model give no hint.
            for (String p : VERSION_PROPS) {
                String v = readProp(p);
                if (v != null && !v.isEmpty()) {
                    family = true;
                    break;
                }
            }
        }
        if (!family) {
            return new Detection(false, 0, "not-an-oplus-device");
        }
        int major = 0;
        String src = "";
        // Every property is read and the highest major wins. The strict ">" keeps the earliest
        // property on ties, and src records which one produced the value.
        for (String p : VERSION_PROPS) {
            String v = readProp(p);
            int parsed = parseMajor(v);
            if (parsed > major) {
                major = parsed;
                src = p + "=" + v;
            }
        }
        if (major <= 0) {
            // Display/build string (e.g. "...ColorOS 15.0...").
            String disp = readProp("ro.build.display.id");
            if (disp != null) {
                int idx = disp.toLowerCase(Locale.US).indexOf("coloros");
                if (idx >= 0) {
                    // Parsing starts after "coloros", so digits earlier in the display id are
                    // ignored. For example, "X.ColorOS 15.0" gives " 15.0", which parses to 15.
                    major = parseMajor(disp.substring(idx + "coloros".length()));
                    src = "ro.build.display.id=" + disp;
                }
            }
        }
        if (major <= 0) {
            // Estimate the ColorOS major version from the API level.
            int inferred = Build.VERSION.SDK_INT - SDK_TO_COLOROS_OFFSET;
            if (inferred >= MIN_COLOR_OS_MAJOR) {
                return new Detection(true, inferred,
                    "fallback-by-api-" + Build.VERSION.SDK_INT);
            }
            return new Detection(false, 0, "coloros-version-unknown");
        }
        // A known but too-old major is still returned, so callers can show the version in
        // diagnostics.
        if (major < MIN_COLOR_OS_MAJOR) {
            return new Detection(false, major, "coloros-" + major + "-below-" + MIN_COLOR_OS_MAJOR);
        }
        return new Detection(true, major, src);
    }

    /** "v15.0.0" / "15.0.1" → 15; "c10.0" → 10; "realme UI 4.0" → 4. */
    private static int parseMajor(final String raw) {
        if (raw == null) return 0;
        int i = 0;
        while (i < raw.length() && !Character.isDigit(raw.charAt(i))) {
            i++;
        }
        if (i >= raw.length()) return 0;
        int j = i;
        while (j < raw.length() && Character.isDigit(raw.charAt(j))) {
            j++;
        }
        try {
            return Integer.parseInt(raw.substring(i, j));
        } catch (final NumberFormatException ignored) {
            return 0;
        }
    }

    private static String readProp(final String key) {
        String viaReflection = readPropByReflection(key);
        // An empty reflective value counts as absent and falls through to the getprop snapshot.
        // The result is null when neither source has the key.
        if (viaReflection != null && !viaReflection.isEmpty()) return viaReflection;
        return shellProps().get(key);
    }

    private static String readPropByReflection(final String key) {
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection. Any
            // failure, including access restrictions, yields null.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);
            Object out = get.invoke(null, key);
            return out != null ? String.valueOf(out) : null;
        } catch (final Throwable swallow) {
            return null;
        }
    }

    /**
     * Lazily snapshot {@code getprop} once per process. On failure the map holds
     * whatever was read before the error, possibly nothing.
     */
    private static synchronized Map<String, String> shellProps() {
        Map<String, String> snapshot = shellPropsCache;
        if (snapshot != null) return snapshot;
        Map<String, String> map = new HashMap<>();
        BufferedReader r = null;
        try {
            Process p = new ProcessBuilder("getprop").start();
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) {
                // Each line reads "[key]: [value]".
                int a = line.indexOf("]: [");
                int b = line.lastIndexOf(']');
                if (line.startsWith("[") && a > 0 && b > a + 3) {
                    map.put(line.substring(1, a), line.substring(a + 4, b));
                }
            }
            p.destroy();
        } catch (final Throwable error) {
            Log.w(TAG, "getprop failed; falling back to Build fields only", error);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (final Throwable ignored) {
                    // closed best-effort
                }
            }
        }
        // Even an empty or partial map is cached, so a failed getprop is never retried.
        shellPropsCache = map;
        return map;
    }

    /**
     * Stash the payload that {@link #attach} will put onto metadata.
     *
     * @param lyricInfoJson stringified JSON for {@link #METADATA_KEY_LYRIC_INFO},
     *                      or null/empty to clear.
     * @param hasTranslation whether the payload carries a translation block.
     * @param songKey opaque identifier of the song; a payload is only returned for
     *                a matching key (null on either side matches).
     */
    public static void setPending(
        final String lyricInfoJson,
        final boolean hasTranslation,
        final String songKey
    ) {
        // Null or empty input has the same effect as clear().
        if (lyricInfoJson == null || lyricInfoJson.isEmpty()) {
            pending = null;
            return;
        }
        // One volatile write replaces json, flag and key together. Readers therefore never pair
        // one song's json with another song's key.
        pending = new Payload(lyricInfoJson, hasTranslation, songKey);
    }

    /** Drop the pending payload (lyrics off / stop). */
    public static void clear() {
        pending = null;
    }

    /**
     * Returns the pending payload if it belongs to this song, else null.
     */
    public static String lyricInfoFor(final String songKey) {
        // Reads the volatile slot once, so the match check and the returned json come from the
        // same payload.
        Payload p = pending;
        if (p == null) return null;
        if (!matches(p, songKey)) return null;
        return p.json;
    }

    /** Whether the pending payload for this song carries a translation block. */
    public static boolean hasTranslationFor(final String songKey) {
        // Same single read of the slot as lyricInfoFor.
        Payload p = pending;
        return p != null && p.hasTranslation && matches(p, songKey);
    }

    /**
     * Put the pending {@code lyricInfo} onto a metadata builder. No-op when the
     * builder is null or no payload is pending for this song.
     */
    public static void attach(final MediaMetadata.Builder builder, final String songKey) {
        if (builder == null) return;
        String json = lyricInfoFor(songKey);
        if (json != null) {
            builder.putString(METADATA_KEY_LYRIC_INFO, json);
        }
    }

    private static boolean matches(final Payload p, final String songKey) {
        // A payload stored without a key, or a query without a key, matches any song.
        if (songKey == null || p.songKey == null) return true;
        return songKey.equals(p.songKey);
    }

    /**
     * Ask {@link FoliaPlaybackService} to refresh its metadata so the current
     * payload is published. No-op when the playback service is not running.
     */
    public static void requestRefresh(final Context context) {
        if (context == null) return;
        // When the service is not running, nothing is sent and the payload stays pending.
        if (!FoliaPlaybackService.isRunning()) return;
        try {
            Intent intent = new Intent(context, FoliaPlaybackService.class);
            intent.setAction("top.norrarel.foliamajor.action.REFRESH_METADATA");
            // startService can throw, for example under background-start limits. The failure is
            // only logged and the payload stays stored.
            context.startService(intent);
        } catch (final Throwable t) {
            Log.w(TAG, "refresh request failed", t);
        }
    }

    private static final class Payload {
        final String json;
        final boolean hasTranslation;
        final String songKey;

        Payload(final String json, final boolean hasTranslation, final String songKey) {
            this.json = json;
            this.hasTranslation = hasTranslation;
            this.songKey = songKey;
        }
    }
}
