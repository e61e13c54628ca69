package com.parse;

/**
 * Parse keeps its set-up in static state, and Robolectric makes a new application, which
 * initializes Parse again, for every test: this undoes the set-up between tests, as Parse.destroy
 * does.
 */
public class ParseReset {
    public static void reset() {
        dropEventuallyQueue();
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }

    /**
     * Parse starts its saveEventually queue at initialize, which Robolectric runs before a test can
     * grant the manifest's permissions, and without them the queue never runs: dropped, it starts
     * anew at its next use.
     */
    public static void dropEventuallyQueue() {
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        Parse.eventuallyQueue = null;
        try {
            if (queue != null) {
                queue.onDestroy();
            }
        } catch (RuntimeException e) {
            // a queue started without permissions has no connectivity listener to remove
        }
    }
}
