// Stand-in for the maker's com.brivalor.util.Debug (outside library).
package com.brivalor.util;

/**
 * Debug switches; debug mode is on when the system property "com.brivalor.debug" is "true".
 */
public abstract class Debug
{
    public static boolean isDebugMode() {
        return Boolean.getBoolean("com.brivalor.debug");
    }

    /**
     * Names the current (pool) thread.
     */
    public static void renameThread(String name) {
        Thread.currentThread().setName(name);
    }
}
