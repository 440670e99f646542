/*
 * Reads the configuration's smallest width and, on Android 9 or later with less than 600dp,
 * switches the window's cutout mode to short edges. Larger screens and older versions are left
 * alone, and MainActivityTest expects the default mode on an 800dp screen.
 */
package top.norrarel.foliamajor;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * On phones, lays the window out into the short-edge display cutout, so the web page covers the
 * whole screen and places itself with the page's safe-area insets.
 */
public final class PhoneFitCutout {
    /** Screens whose smallest width is below this are phones. */
    private static final int PHONE_MAX_SMALLEST_WIDTH_DP = 600;

    private PhoneFitCutout() {
    }

    public static void apply(final Activity activity) {
        // The cutout-mode field exists only from Android 9, so the version test must come before
        // any access to it; exactly 600dp counts as not a phone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            || activity.getResources().getConfiguration().smallestScreenWidthDp
                >= PHONE_MAX_SMALLEST_WIDTH_DP) {
            return;
        }
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // MainActivity calls this many times; the attributes are written only on a change.
        if (attributes.layoutInDisplayCutoutMode
            == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
            return;
        }
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The attributes object is changed in place and must be set back on the window for the new
        // mode to take effect.
        activity.getWindow().setAttributes(attributes);
    }
}
