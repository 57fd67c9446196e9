/*
 * Writes debug lines to Logcat under one tag; String.valueOf turns a null message into "null".
 */
package com.mireria.utopicstandart.Utility;

import android.util.Log;

public class DebugUtility {
    public static boolean DESI_DEBUG_STATE = false;

    public static void log(String message) {
        Log.d("UtopicStandart", String.valueOf(message));
    }
}
