package com.parse;

/**
 * Parse keeps its set-up in static state, and Robolectric makes a new application, which
 * initializes Parse again, for every test: this undoes the set-up between tests, as Parse.destroy
 * does, past an eventually queue whose connectivity notifier went with the old application.
 */
public class ParseReset {
    public static void reset() {
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        Parse.eventuallyQueue = null;
        try {
            if (queue != null) {
                queue.onDestroy();
            }
        } catch (RuntimeException e) {
            // nothing more to stop
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
