package com.ralbelix.overlaycamera;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast with the given message; used for permission denials.
 */
class ToastHelper {
    public static void showToast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }
}
