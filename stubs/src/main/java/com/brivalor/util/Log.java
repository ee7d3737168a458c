// Stand-in for the maker's com.brivalor.util.Log logging wrapper (outside library).
package com.brivalor.util;

/**
 * Logging wrapper over android.util.Log.
 */
public abstract class Log
{
    /**
     * Returns the tag for a name; distinct names give distinct tags.
     */
    public static String makeTag(String name) {
        return name;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, Throwable t) {
        android.util.Log.w(tag, t);
    }

    public static void w(String tag, Throwable t, String msg) {
        android.util.Log.w(tag, msg, t);
    }
}
