package org.elnomex.core;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elnomex.tools.ElnoMexGuid;

/**
 * Holds the remotable objects registered by key, and the configuration of the connections.
 */
public class ElnoMexManager {
    /**
     * One generator is shared by all callers of getNewGuid; SecureRandom may be used from several
     * threads.
     */
    private static final SecureRandom _random = new SecureRandom();
    /**
     * A concurrent map lets registration and lookup run on different threads. It rejects null
     * keys, so getRegisteredObject(null) throws NullPointerException.
     */
    private static final Map<String, IElnoMexRemotable> _registeredObjects = new ConcurrentHashMap<String, IElnoMexRemotable>();
    /**
     * The settings are volatile so a value set on one thread is seen by connections reading it on
     * others. The setters store values without range checks.
     */
    private static volatile int _maxRecursionDepth = 8;
    private static volatile boolean _hideRemoteExceptionDetails;
    /**
     * 16 * 1024 * 1024 = 16777216 bytes (16 MiB). The product fits in an int before it is widened
     * to long.
     */
    private static volatile long _maxReceiveMessageSize = 16 * 1024 * 1024;
    private static volatile boolean _blockIncomingRequests;

    private ElnoMexManager() {
    }

    /**
     * Returns a new random GUID.
     */
    public static ElnoMexGuid getNewGuid() {
        // 16 random bytes give a 128-bit GUID.
        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        return ElnoMexGuid.fromByteArray(bytes);
    }

    /**
     * Registers a remotable object under the key, replacing the one registered before.
     */
    public static void registerObject(String objectKey, IElnoMexRemotable remotable) {
        // The nulls are checked here because the map would reject them with a
        // NullPointerException; this way the error names the argument.
        if (objectKey == null) {
            throw new IllegalArgumentException("objectKey");
        }
        if (remotable == null) {
            throw new IllegalArgumentException("remotable");
        }
        // A second registration under the same key silently replaces the first, so the last one
        // wins.
        _registeredObjects.put(objectKey, remotable);
    }

    /**
     * Returns the remotable object registered under the key, or null.
     */
    public static IElnoMexRemotable getRegisteredObject(String objectKey) {
        return _registeredObjects.get(objectKey);
    }

    /**
     * Maximum depth of the call-stack of nested inbound calls.
     */
    public static int getMaxRecursionDepth() {
        return _maxRecursionDepth;
    }

    public static void setMaxRecursionDepth(int value) {
        _maxRecursionDepth = value;
    }

    /**
     * If set, exceptions are sent to the caller without any detail.
     */
    public static boolean getHideRemoteExceptionDetails() {
        return _hideRemoteExceptionDetails;
    }

    public static void setHideRemoteExceptionDetails(boolean value) {
        _hideRemoteExceptionDetails = value;
    }

    /**
     * Maximum size of a received message in bytes; larger messages are skipped.
     */
    public static long getMaxReceiveMessageSize() {
        return _maxReceiveMessageSize;
    }

    public static void setMaxReceiveMessageSize(long value) {
        _maxReceiveMessageSize = value;
    }

    /**
     * If set, all incoming requests are ignored.
     */
    public static boolean isBlockIncomingRequests() {
        return _blockIncomingRequests;
    }

    public static void setBlockIncomingRequests(boolean value) {
        _blockIncomingRequests = value;
    }
}
