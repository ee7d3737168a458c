// Stand-in for the maker's com.brivalor.util.Assert (outside library).
package com.brivalor.util;

/**
 * Assertions that log a failure and return; they never throw.
 */
public abstract class Assert
{
    private static final String TAG = "Assert";

    public static void fail() {
        fail(TAG, "Assertion failed");
    }

    public static void fail(String message) {
        fail(TAG, message);
    }

    public static void fail(Throwable t) {
        fail(TAG, t);
    }

    public static void fail(String tag, String message) {
        android.util.Log.e(tag, "Assertion failed: " + message, new Throwable());
    }

    public static void fail(String tag, Throwable t) {
        android.util.Log.e(tag, "Assertion failed", t);
    }

    public static void failUnhandledValue(String tag, Object value) {
        fail(tag, "Unhandled value: " + value);
    }

    public static void assertNotNull(Object o) {
        assertNotNull(TAG, o);
    }

    public static void assertNotNull(String tag, Object o) {
        if (o == null) {
            fail(tag, "Unexpected null");
        }
    }

    public static void assertNull(Object o) {
        if (o != null) {
            fail(TAG, "Expected null: " + o);
        }
    }

    public static void assertTrue(boolean b) {
        assertTrue(TAG, b);
    }

    public static void assertTrue(String tag, boolean b) {
        if (!b) {
            fail(tag, "Expected true");
        }
    }

    public static void assertEquals(Object expected, Object actual) {
        if (expected == null ? actual != null : !expected.equals(actual)) {
            fail(TAG, "Expected \"" + expected + "\", got \"" + actual + "\"");
        }
    }
}
