/*
 * Stores an on/off switch in private SharedPreferences and, on request, resets the WebView to fill
 * its parent and can tell the page to re-flow. isEnabled and setEnabled only read and write the
 * switch, and apply never checks it, so callers decide whether a pass runs at all.
 */
package top.norrarel.foliamajor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Keeps the WebView laid out for the activity's current window, after rotation, split screen,
 * folding or a rebuilt WebView. A stored switch, on by default, turns it off.
 */
public final class AdaptiveLayout {
    private static final String TAG = "AdaptiveLayout";
    private static final String ADAPTIVE_LAYOUT_PREFS = "folia_adaptive_layout";
    private static final String ADAPTIVE_LAYOUT_KEY = "enabled";

    private AdaptiveLayout() {
    }

    /**
     * With no stored value, as on first launch, the layout pass counts as on.
     */
    public static boolean isEnabled(final Context context) {
        return context.getSharedPreferences(ADAPTIVE_LAYOUT_PREFS, Context.MODE_PRIVATE)
            .getBoolean(ADAPTIVE_LAYOUT_KEY, true);
    }

    /**
     * apply() writes to disk in the background, and a later read in the same process already sees
     * the new value.
     */
    public static void setEnabled(final Context context, final boolean enabled) {
        context.getSharedPreferences(ADAPTIVE_LAYOUT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(ADAPTIVE_LAYOUT_KEY, enabled)
            .apply();
    }

    /**
     * Lets the WebView fill its parent and asks for a new layout; with notifyPage the page gets a
     * {@code resize} event so the web UI re-flows. Returns false when the WebView is in no layout
     * or the call throws.
     */
    public static boolean apply(final Activity activity, final WebView webView, final boolean notifyPage) {
        try {
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            // A WebView without a parent or without layout params has no layout to correct; false
            // lets the caller tell a skipped pass from a finished one.
            if (!(webView.getParent() instanceof ViewGroup) || params == null) {
                return false;
            }
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Handing the edited params back through setLayoutParams makes the view register the
            // new size; requestLayout then asks for a fresh measure and layout.
            webView.setLayoutParams(params);
            webView.requestLayout();
            if (notifyPage) {
                // The callback is null because the script's return value is never read.
                webView.evaluateJavascript("window.dispatchEvent(new Event('resize'));", null);
            }
            return true;
        } catch (final RuntimeException error) {
            Log.w(TAG, "adaptive layout failed", error);
            return false;
        }
    }
}
