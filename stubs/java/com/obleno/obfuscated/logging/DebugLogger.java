// Stand-in for the audio ad SDK's debug logger (ad service, not available here): writes to the Android log.
package com.obleno.obfuscated.logging;

import android.util.Log;

public final class DebugLogger {

    private DebugLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
