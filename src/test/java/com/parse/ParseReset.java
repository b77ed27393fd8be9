package com.parse;

/**
 * Lets each test initialise Parse anew: Parse.destroy() would also stop the eventually queue,
 * which this app never starts.
 */
public final class ParseReset {

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
