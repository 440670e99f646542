/*
 * Chooses portrait or unspecified from the smallest screen width and requests it from the
 * activity. The smallest width does not change on rotation, so a phone turned to landscape still
 * gets portrait.
 */
package top.norrarel.foliamajor;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Holds phones in portrait; larger screens follow the device. */
public final class PhoneLayoutOrientation {
    /** Screens whose smallest width is below this are phones. */
    private static final int PHONE_MAX_SMALLEST_WIDTH_DP = 600;

    private PhoneLayoutOrientation() {
    }

    public static void apply(final Activity activity) {
        // For example sw360dp gives portrait and sw800dp gives unspecified, as MainActivityTest
        // checks; exactly 600 counts as large.
        int wanted = activity.getResources().getConfiguration().smallestScreenWidthDp
            < PHONE_MAX_SMALLEST_WIDTH_DP
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Set only on a change, since a new request can restart the activity's layout.
        if (activity.getRequestedOrientation() != wanted) {
            activity.setRequestedOrientation(wanted);
        }
    }
}
