/*
 * Turns a connection state code into a name for messages: codes 0, 1, 4 and 8 are named, and any
 * other value gives "Unknown".
 */
package org.elnomex.core;

/**
 * Names of the connection states.
 */
public class ElnoMexConnectionState {
    public static String getStringOf(int state) {
        switch (state) {
        case 0: return "None";
        case 1: return "Initializing";
        case 4: return "Open";
        case 8: return "Closed";
        }
        return "Unknown";
    }
}
