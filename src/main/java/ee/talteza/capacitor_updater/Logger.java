/*
 * Writes the updater's messages to android.util.Log under one tag.
 */
package ee.talteza.capacitor_updater;

import android.util.Log;

public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }
}
