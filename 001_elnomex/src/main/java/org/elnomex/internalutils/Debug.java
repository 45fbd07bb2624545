package org.elnomex.internalutils;

import junit.framework.Assert;

public class Debug
{
    public static final boolean DEBUG_MODE = true;

    public static void assertTrue(boolean b) {
        if (DEBUG_MODE) Assert.assertTrue(b);
    }

    public static void assertTrue(String string, boolean b) {
        if (DEBUG_MODE) Assert.assertTrue(string, b);
    }

    static void assertFalse(boolean b) {
        if (DEBUG_MODE) Assert.assertFalse(b);
    }

    static void assertFalse(String string, boolean b) {
        if (DEBUG_MODE) Assert.assertFalse(string, b);
    }

    public static void assertNotNull(Object object) {
        if (DEBUG_MODE) Assert.assertNotNull(object);
    }

    public static void assertNotNull(String message, Object object) {
        if (DEBUG_MODE) Assert.assertNotNull(message, object);
    }

}
