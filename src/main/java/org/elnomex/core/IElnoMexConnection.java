/*
 * Contract of a connection that sends requests to remotable objects on the other side and returns
 * their responses. Initialization and remote calls each come as a begin/end pair around an
 * IAsyncResult, and remoteCall is the blocking form of a call.
 */
package org.elnomex.core;

import java.util.Map;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.transports.IElnoMexTransport;

/**
 * A connection that sends requests to remotable objects on the other side and receives their responses.
 */
public interface IElnoMexConnection {
    byte getState();

    boolean isServer();

    Object getTag();

    void setTag(Object obj);

    IAsyncResult beginIntialize(IElnoMexTransport transport, Map<String, Object> parameters, IAsyncCallback asyncCallback, Object asyncState);

    void endInitialize(IAsyncResult asyncResult);

    ElnoMexResponse remoteCall(ElnoMexRequest request);

    IAsyncResult beginRemoteCall(ElnoMexRequest request, IAsyncCallback callback, Object state);

    /**
     * Takes the IAsyncResult returned by beginRemoteCall.
     */
    ElnoMexResponse endRemoteCall(IAsyncResult asyncResult);

    void keepAlive();

    long ping();

    boolean close(boolean fairly);
}
