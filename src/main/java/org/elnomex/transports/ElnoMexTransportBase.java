/*
 * Base for transports: it keeps the lifecycle state as an atomic integer using the same codes as
 * ElnoMexTransportState, along with a close reason, a server flag and a caller-supplied tag.
 * Connecting, sending, receiving, listening and closing are left to subclasses. getState turns the
 * stored code into its name, and dispose calls close(false).
 */
package org.elnomex.transports;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.serialization.ElnoMexSmartStream;

public abstract class ElnoMexTransportBase  implements IElnoMexTransport 
{
    /**
     * Same values as the ElnoMexTransportState constants so getState can name them; each nonzero
     * state is a single bit (1, 2, 8, 16, 32).
     */
    protected static final int STATE_NONE = 0;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2;
    protected static final int STATE_LISTENING = 8;
    protected static final int STATE_CLOSED = 32;
    protected static final int STATE_ACCEPTING = 16;
    /**
     * Atomic so a state change written on a worker thread is visible to other threads, and
     * compareAndSet can move between states in one step.
     */
    protected final AtomicInteger _state = new AtomicInteger();
    protected final AtomicReference<String> _closeReason = new AtomicReference<String>();
    protected boolean _isServer;
    protected Object _tag;

    public ElnoMexTransportBase() 
    {
        _state.set(STATE_NONE);
        _closeReason.set(null);
    }

    @Override
    public String getState() 
    {
        // A code with no matching name comes back as NA.
        return ElnoMexTransportState.toString(_state.get());
    }
    @Override
    public boolean isServer() {
        return _isServer;
    }
    @Override
    public Object getTag() {
        return _tag;
    }
    @Override
    public void setTag(Object val) {
        _tag = val;
    }
    @Override
    public abstract IAsyncResult beginConnect(String hosts, Map<String, Object> options, IAsyncCallback callback, Object state)throws Exception;

    @Override
    public abstract void endConnect(IAsyncResult asyncResult)throws Exception;

    @Override
    public abstract void send(ElnoMexSmartStream stream);

    @Override
    public abstract boolean close(boolean force);

    @Override
    public abstract IAsyncResult beginSend(ElnoMexSmartStream stream, IAsyncCallback callback, Object state)throws Exception;

    @Override
    public abstract void endSend(IAsyncResult asyncResult)throws Exception;

    @Override
    public abstract IAsyncResult beginReceive(int retriesAllowed, int timeoutForEachRead, ElnoMexSmartStream stream, IAsyncCallback callback, Object state)throws Exception;

    @Override
    public abstract int endReceive(IAsyncResult asyncResult)throws Exception;

    @Override
    public abstract void startListening(String ipAddress, Map<String, Object> configuration, IElnoMexChannelEstabilished newChannel, Object state)throws Exception;

    @Override
    public abstract void stopListening()throws Exception;
    
    /**
     * Uses a non-forced close.
     */
    public void dispose() 
    {
        close(false);
    }

}
