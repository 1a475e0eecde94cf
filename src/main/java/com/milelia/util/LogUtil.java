/*
 * Writes messages to the debug log under one tag and can also show them as a short toast. The
 * context is used only for the toast.
 */
package com.milelia.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class LogUtil {
    public static void logMessage(Context context, String text) {
        Log.d("milelia", text);
    }

    public static void logMessageWithToast(Context context, String text, boolean show) {
        logMessage(context, text);
        if (show) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
