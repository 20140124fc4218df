/*
 * Static helpers: log writes debug lines under one fixed tag, and dpToPx scales
 * density-independent pixels by the system display density.
 */
package com.ralbelix.overlaycamera;

import android.content.res.Resources;
import android.util.Log;

class AppLog {
    private static final String TAG = "OverlayCamera";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static int dpToPx(int dp) {
        // The cast truncates toward zero, so 10 dp at density 2.75 gives 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // The store licence key is not part of this source.
    public static String keyPrefix() {
        return "";
    }

    // The store licence key is not part of this source.
    public static String keySegment() {
        return "";
    }
}
