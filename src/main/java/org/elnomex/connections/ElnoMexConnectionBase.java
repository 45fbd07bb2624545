package org.elnomex.connections;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.elnomex.connections.Native.DeserializeResult;
import org.elnomex.core.IElnoMexConnection;
import org.elnomex.core.IElnoMexRemotable;
import org.elnomex.core.IElnoMexWorker;
import org.elnomex.core.ElnoMexConnectionState;
import org.elnomex.core.ElnoMexManager;
import org.elnomex.core.ElnoMexMethodDefinition;
import org.elnomex.core.ElnoMexRequest;
import org.elnomex.core.ElnoMexResponse;
import org.elnomex.core.ElnoMexValueDefinition;
import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.core.async.IElnoMexEventHandler;
import org.elnomex.core.async.IElnoMexWaitCallback;
import org.elnomex.core.async.WaitHandler;
import org.elnomex.core.exception.ElnoMexConnectionClosedException;
import org.elnomex.core.exception.ElnoMexException;
import org.elnomex.core.exception.ElnoMexRemoteCallException;
import org.elnomex.core.exception.ElnoMexRemoteCallTimeoutException;
import org.elnomex.internalutils.CallStacks;
import org.elnomex.internalutils.CallStacksStatus;
import org.elnomex.internalutils.Debug;
import org.elnomex.internalutils.Log;
import org.elnomex.internalutils.ThreadPool;
import org.elnomex.internalutils.Utils;
import org.elnomex.serialization.ElnoMexSmartStream;
import org.elnomex.tools.ElnoMexAsyncResult;
import org.elnomex.tools.ElnoMexGuid;
import org.elnomex.transports.IElnoMexTransport;

/**
 * A base class for connection.
 */
public abstract class ElnoMexConnectionBase implements IElnoMexConnection {

    /**
     * The first state of the connection. Initialization of connection has not started yet.
     */
    protected final int STATE_NONE = 0;
    /**
     * Connection is being initialized.
     */
    protected final int STATE_INITIALIZING = 1;
    /**
     * Connection is opened.
     */
    protected final int STATE_OPEN = 4;
    /**
     * Connection has been closed and cannot be reopened (other connection has to be initialized).
     */
    protected final int STATE_CLOSED = 8;

    /**
     * The transport object implementing data transfer methods for this connection.
     */
    protected IElnoMexTransport _transport;
    /**
     * Current state of connection.
     */
    protected AtomicInteger _state = new AtomicInteger(STATE_NONE);
    /**
     * Reason why this connection has been closed.
     */
    protected String _closeReason;
    /**
     * A user supplied state object associated with the connection.
     */
    protected Object _tag;
    /**
     * If set, indicates that server-side handling of incoming request messages (on this connection) is blocked for
     * some reason. After initialization, client-side connections have this flag true and server-side connections
     * have it false.
     */
    protected boolean _blockIncomingRequests = true;
    /**
     * Disables tracking of nested calls for all outgoing requests.
     */
    protected boolean _forceNoNestedCallsTracking;
    /**
     * List of pending calls that have been sent by this connection and are waiting for a response.
     */
    protected final Map<ElnoMexGuid, RemoteCallInfo> _pendingCalls = new ConcurrentHashMap();
    /**
     * Information structure used to inform controlMessageReceiving() method what to do in the reading mechanism.
     */
    protected MessageReceivingAction _receivingMessageAction;
    /**
     * Stream for receiving incoming messages.
     */
    protected ElnoMexSmartStream _receivingMessageStream;
    /**
     * Contains GUID of the call that the current thread is executing as a server, so all synchronous calls
     * made from there will be marked as nested to this call.
     */
    static final ThreadLocal<ElnoMexGuid> _causalCallGuid = new ThreadLocal();
    /**
     * Set together with _causalCallGuid on the thread that executes a received request, and both
     * are null on other threads.
     */
    static final ThreadLocal<IElnoMexConnection> _causalConnection = new ThreadLocal();
    /**
     * Maintains call-stacks of calls on all connections.
     */
    private static final CallStacks _callStacks = new CallStacks();
    /**
     * Maximum recursion allowed.
     */
    static AtomicInteger _maxRecursion = new AtomicInteger(8);
    /**
     * Initial size of the stream in which the message data is received.
     */
    protected int _receiveStreamInitialSize = 16384;
    /**
     * Receive completion callback.
     */
    protected IAsyncCallback _transportReceiveCallback;
    /**
     * Send completion callback.
     */
    protected final IAsyncCallback _transportSendCallback = new TransportSendCallback();
    /**
     * Callback for executing request on thread pool worker (to release IOCP thread quickly).
     */
    protected final ExecuteRequestHandler _executeRequestCallback = new ExecuteRequestHandler();
    /**
     * Callback for notifying this connection about timeouted calls.
     */
    protected final TimeoutHandler _timeoutTimerCallback = new TimeoutHandler();

    /**
     * Empty constructor and protected....
     */
    protected ElnoMexConnectionBase() {
    }

    /**
     * Completion callback for asynchronous request execution on a remotable object.
     */
    protected final ManagerExecuteRequestCallback _managerExecuteRequestCallback = new ManagerExecuteRequestCallback();
    protected final FinishPendingCallSlowPart _finishPendingCallSlowPartCallback = new FinishPendingCallSlowPart();
    /**
     * Event fired when the connection has been closed.
     */
    public IElnoMexEventHandler connectionClosed;

    /**
     * Gets the state of the connection. If connection is closed, it cannot be reopened, another
     * connection has to be created if there is such need.
     *
     */
    @Override
    public byte getState() {
        // The states 0, 1, 4 and 8 all fit in a byte, so the cast keeps the value.
        return (byte) _state.get();
    }

    /**
     *
     * Determines if this connection is server-side connection.
     *
     */
    @Override
    public boolean isServer() {
        return _transport.isServer();
    }

    /**
     *
     * A user supplied state object associated with the connection.
     *
     */
    @Override
    public Object getTag() {
        return _tag;
    }

    @Override
    public synchronized void setTag(Object obj) {
        _tag = obj;

    }

    /**
     *
     * Gets the value indicating if the connection should treat all incoming calls as blocked. After
     * initialization it is true for client connections and false for server connections.
     *
     */
    public boolean getBlockIncomingRequests() {
        return _blockIncomingRequests;
    }

    /**
     *
     * Sets the value indicating if the connection should treat all incoming calls as blocked.
     *
     */
    public void setBlockIncomingRequests(boolean value) {
        _blockIncomingRequests = value;
    }

    /**
     * Starts initialization of the connection: stores the reference to the transport and finishes
     * the initialization.
     *
     */
    @Override
    public IAsyncResult beginIntialize(IElnoMexTransport transport, Map<String, Object> parameters, IAsyncCallback asyncCallback, Object asyncState) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.beginIntialize", "this=%s, transport=%s, parameters=%s, asyncCallback=%s, asyncState=%s", toString(), transport, parameters, asyncCallback, asyncState);
        }
        try {
            // Check arguments.
            if (transport == null) {
                throw new IllegalArgumentException("transport");
            }

            // Only one caller can move the state from NONE to INITIALIZING. Any other caller reads
            // the current state and is rejected below; for a closed connection it gets the close
            // reason.
            int prevState = _state.compareAndSet(STATE_NONE, STATE_INITIALIZING) ? STATE_NONE : _state.get();
            // Check state. It should be NONE, closed connecion is unacceptable here.
            if (prevState == STATE_CLOSED) {
                // The connection has been already closed.
                throw new ElnoMexConnectionClosedException(_closeReason);
            }
            if (prevState != STATE_NONE) {
                throw new IllegalArgumentException("BeginIntialize method cannot be called in '" + ElnoMexConnectionState.getStringOf(prevState) + "' state.");
            }
            // Assign transport.
            _transport = transport;
            // Client-side connections are blocked by default, server-side ones are not.
            _blockIncomingRequests = !transport.isServer();
            ElnoMexAsyncResult asyncResult = new ElnoMexAsyncResult(asyncCallback, asyncState);
            // The base initializeFinish completes asyncResult before returning, so the result
            // handed back is already completed.
            initializeFinish(parameters, asyncResult);
            return asyncResult;
        } catch (Exception ex) {
            if (Log.enabled) {
                Log.exception(ex);
            }
            // Rethrow exception with proper stack trace.
            throw new ElnoMexException(ex, "ElnoMexConnectionBase.beginIntialize");
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.beginIntialize");
            }
        }
    }

    /**
     * Finishes the asynchronous initialization of the connection, makes the object usable.
     *
     * @param asyncResult
     */
    @Override
    public void endInitialize(IAsyncResult asyncResult) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.endInitialize", "this=%s, asyncResult=%s", toString(), asyncResult);
        }
        try {
            // Receiving starts only after initialization has ended without error. finished(null)
            // runs the first-time setup on a throwaway callback instance; later receives complete
            // on _transportReceiveCallback.
            ElnoMexAsyncResult mainAr = ElnoMexAsyncResult.getFrom(asyncResult);
            // Wait for the initialization to finish.
            mainAr.end();
            // Start receiving on the connection.
            (new TransportReceiveCallback()).finished(null);
        } catch (Exception ex) {
            if (Log.enabled) {
                Log.exception(ex);
            }
            // Rethrow exception with proper stack trace.
            throw new ElnoMexException(ex, "ElnoMexConnectionBase.endInitialize");
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.endInitialize");
            }
        }
    }

    /**
     * Executes remotable request on the specified connection. The result is blocking, i.e. the call waits for
     * the response and returns the response when it is received.
     *
     * @param request Request to execute (executing methods etc.)
     */
    @Override
    public ElnoMexResponse remoteCall(ElnoMexRequest request) {
        ElnoMexResponse result = (ElnoMexResponse) internalRemoteCall(request, false, null, null);
        Debug.assertTrue(result != null);
        return result;
    }

    /**
     * Executes remotable request.
     *
     * @param request Request to execute (executing methods etc.)
     */
    @Override
    public IAsyncResult beginRemoteCall(ElnoMexRequest request, IAsyncCallback callback, Object state) {
        IAsyncResult asyncResult = (IAsyncResult) internalRemoteCall(request, true, callback, state);
        Debug.assertTrue(asyncResult != null);
        return asyncResult;
    }

    /**
     * Finishes asynchronous remote request and returns the response.
     *
     * @param asyncResult Object that represents pending request.
     */
    @Override
    public ElnoMexResponse endRemoteCall(IAsyncResult asyncResult) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.endRemoteCall", "this=%s, asyncResult=%s", toString(), asyncResult.toString());
        }
        try {
            ElnoMexAsyncResult mainAr = ElnoMexAsyncResult.getFrom(asyncResult);
            mainAr.end();
            // The tag is the RemoteCallInfo attached when the call was begun. Its response is set
            // before the async result completes.
            RemoteCallInfo remoteCallInfo = (RemoteCallInfo) mainAr.getTag();
            Debug.assertTrue(remoteCallInfo.response != null);
            return remoteCallInfo.response;
        } catch (Exception ex) {
            if (Log.enabled) {
                Log.exception(ex);
            }
            // Rethrow exception with proper stack trace.
            throw new ElnoMexException(ex, "endRemoteCall");
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.endRemoteCall");
            }
        }
    }

    /**
     * Keep-alive is not implemented by this connection.
     */
    @Override
    public void keepAlive() {
        throw new UnsupportedOperationException("The method or operation is not implemented.");
    }

    /**
     * Ping is not implemented by this connection.
     */
    @Override
    public long ping() {
        throw new UnsupportedOperationException("The method or operation is not implemented.");
    }

    /**
     *
     * Closes the connection; all pending remote calls are finished with a failure response.
     *
     * @param fairly If true, the close of connection will wait for closing of handshake. Otherwise
     * the connection is closed immediately.
     * @return True if connection has been closed, false if connection was already closed, or is being closed by
     * different thread.
     */
    @Override
    public boolean close(boolean fairly) {
        return internalClose(fairly, true, "The connection has been closed by the user.");
    }

    /**
     * Returns current connection from which the method is invoked. This is to provide the user code with an
     * ability to get current connection in one of remotable object's methods. To get correct result, the method
     * has to be called from the method of the remotable object. If not called from the remotable method context,
     * null is returned.
     *
     */
    public static IElnoMexConnection getContextConnection() {
        return _causalConnection.get();
    }

    /**
     * Maximum number of recursive nested remote calls allowed in any call-stack. Exception will be thrown when
     * the nesting depth exceeds the maximum allowed recursion depth. If this value is zero or less, recursion
     * depth will not be checked.
     *
     */
    public static int getMaxRecursion() {
        return _maxRecursion.get();
    }

    /**
     * Maximum number of recursive nested remote calls allowed in any call-stack. Exception will be thrown when
     * the nesting depth exceeds the maximum allowed recursion depth. If this value is zero or less, recursion
     * depth will not be checked.
     *
     */
    public static void setMaxRecursion(int value) {
        _maxRecursion.set(value);
    }

    /**
     * Serializes a request message into a stream.
     *
     */
    public abstract void serializeMessage(ElnoMexRequest request, RemoteCallInfo callInfo, ElnoMexSmartStream stream);

    /**
     * Serializes a response message into a stream.
     *
     */
    public abstract void serializeMessage(ElnoMexResponse response, LocalCallInfo callInfo, ElnoMexSmartStream stream);

    /**
     * Reads received data and determines how to continue receiving. Returns error text, or null on success.
     *
     * @param action Passes out the information how to handle the stream before the method is called again.
     */
    public abstract String controlMessageReceiving(ElnoMexSmartStream stream, MessageReceivingAction action);

    /**
     * Deserializes message from specified stream. A request that cannot be read is returned as an exception
     * together with its call information, so that the caller gets a failure response.
     *
     */
    public abstract DeserializeResult deserializeMessage(ElnoMexSmartStream stream);

    /**
     * Bottom half of deserialization of a message. This method should deserialize imported arrays and resolve
     * type-info strings.
     *
     */
    public abstract void deserializeMessageBottomHalf(LocalCallInfo callInfo);

    /**
     * Bottom half of deserialization of a message. This method should deserialize imported arrays and resolve
     * type-info strings.
     *
     */
    public abstract void deserializeMessageBottomHalf(RemoteCallInfo callInfo);

    private class TransportReceiveCallback implements IAsyncCallback {

        public TransportReceiveCallback() {
        }

        @Override
        public void finished(IAsyncResult asyncResult) {
            if (Log.enabled) {
                Log.enter("ElnoMexConnectionBase.TransportReceiveCallback", "this=%s, asyncResult=%s", toString(), asyncResult);
            }
            try {
                // Finish the receive operation, or perform first-time initialization when called without result.
                if (asyncResult != null) {
                    // A null result is the bootstrap call from endInitialize. No receive has
                    // completed yet, so nothing is ended here. The receiving state is created
                    // before controlMessageReceiving first sees the empty stream.
                    _transport.endReceive(asyncResult);
                } else {
                    if (Log.enabled) {
                        Log.event("Performing first time initialization...");
                    }
                    // Create the object, initial control will be done with new empty stream.
                    _receivingMessageAction = new MessageReceivingAction();
                    // Create new stream for receiving messages.
                    _receivingMessageStream = new ElnoMexSmartStream(_receiveStreamInitialSize);
                    // Create new receive callback.
                    _transportReceiveCallback = new TransportReceiveCallback();
                }
                // Control the received data and calculate special stream needs.
                MessageReceivingAction action = _receivingMessageAction;
                ElnoMexSmartStream currentStream = _receivingMessageStream;
                // The action object is reused across calls, and controlMessageReceiving fills it
                // from the current stream. Any error text closes the connection, and no further
                // receive is posted.
                String errorText = controlMessageReceiving(currentStream, action);
                if (errorText != null) {
                    if (Log.enabled) {
                        Log.event("ControlMessageReceiving() failed with following error: %s", errorText);
                    }
                    // Close the connection.
                    internalClose(false, true, "The connection has failed: " + errorText);
                    return;
                }
                byte flags = action.flags;
                // The stream is swapped out before the next receive is posted. The transport then
                // writes into the new stream, while currentStream goes to dispatch unchanged.
                if ((flags & MessageReceivingActionFlags.DispatchReceivedMessage) != 0) {
                    if (Log.enabled) {
                        Log.event("Message has been received completely (%d bytes)...", currentStream.getLength());
                    }
                    // Create new stream for receiving subsequent messages.
                    _receivingMessageStream = new ElnoMexSmartStream(_receiveStreamInitialSize);
                    // If there is data excess, copy it to new stream.
                    if ((flags & MessageReceivingActionFlags.DataExcess) != 0) {
                        if (Log.enabled) {
                            Log.event("Data excess will be copied to new stream (%d bytes)...", action.excessBytes);
                        }
                        // The tail of the completed stream belongs to the next message. For
                        // example, a 1000-byte stream with excessBytes 200 has its last 200 bytes,
                        // from offset 800, copied to the new stream, so no received data is lost.
                        _receivingMessageStream.write_FromStream(currentStream, currentStream.getLength() - action.excessBytes, action.excessBytes);
                    }
                }

                // First process the 'ignore' flag (performance).
                if ((flags & MessageReceivingActionFlags.IgnoreSubsequentData) != 0) {
                    if (Log.enabled) {
                        Log.event("Next data is to be ignored (%d bytes)...", action.ignoreBytes);
                    }
                    // The ignoring receive passes no target stream and asks for exactly
                    // ignoreBytes bytes, with min and max equal. Its completion comes back to this
                    // same callback with the same action object.
                    Debug.assertTrue(action.ignoreBytes > 0);
                    Debug.assertTrue((flags & MessageReceivingActionFlags.ReceiveNextData) == 0);
                    // Place fake receive operation to ignore data.
                    _transport.beginReceive(action.ignoreBytes, action.ignoreBytes, null, _transportReceiveCallback, null);
                } else if ((flags & MessageReceivingActionFlags.ReceiveNextData) != 0) {
                    if (Log.enabled) {
                        Log.event("Start receiving next data (min %d, max %d bytes)...", action.receiveMinBytes, action.receiveMaxBytes);
                    }
                    Debug.assertTrue(action.receiveMinBytes > 0 && action.receiveMinBytes <= action.receiveMaxBytes);
                    // Place receive operation for next data.
                    _transport.beginReceive(action.receiveMinBytes, action.receiveMaxBytes, _receivingMessageStream, _transportReceiveCallback, null);
                }

                // Dispatch the received message.
                if ((flags & MessageReceivingActionFlags.DispatchReceivedMessage) != 0) {
                    // The next receive is posted before dispatching, so reading goes on while the
                    // message is handled, even for a method run directly on this thread. If the
                    // action sets neither receive flag, this callback posts no further receive.
                    handleReceivedMessage(currentStream);
                }

            } catch (Exception ex) {
                // Any failure in the receive path closes the connection. The exception is not
                // passed on, and no further receive is posted.
                if (Log.enabled) {
                    Log.event("Exception occured (will be ignored, but connection will be closed): %s", ex.getMessage());
                }
                // Close the connection.
                internalClose(false, true, "The connection has failed: " + ex.getMessage());
                return;
            } finally {
                if (Log.enabled) {
                    Log.exit("ElnoMexConnectionBase.TransportReceiveCallback");
                }
            }
        }
    }

    private class TransportSendCallback implements IAsyncCallback {

        public TransportSendCallback() {
        }

        @Override
        public void finished(IAsyncResult asyncResult) {
            if (Log.enabled) {
                Log.enter("ElnoMexConnectionBase.TransportSendCallback", "this=%s, asyncResult=%s, asyncState=%s", toString(), asyncResult.toString(), asyncResult.getAsyncState().toString());
            }
            try {
                // Finish the send operation.
                _transport.endSend(asyncResult);
            } catch (Exception ex) {
                // A failed send completion closes the whole connection, and internalClose then
                // finishes pending calls with failure responses.
                if (Log.enabled) {
                    Log.event("Exception occured (will be ignored, but connection will be closed): %s", ex.getMessage());
                }
                // Close the connection.
                internalClose(false, true, "The connection has failed: " + ex.getMessage());
                return;
            } finally {
                if (Log.enabled) {
                    Log.exit("ElnoMexConnectionBase.TransportSendCallback");
                }
            }
        }
    }

    /**
     * Worker for executing call on a thread pool worker thread (to release IOCP thread).
     */
    protected class ExecuteRequestHandler implements IElnoMexWaitCallback {

        /**
         * The shared instance is queued on a worker with the call as state, and runs through
         * runSeparate, which does not read this field. A fresh instance per call is submitted to
         * the pool, and runs through call() with the call set here.
         */
        private LocalCallInfo _localCallInfo;

        public ExecuteRequestHandler() {
        }

        /**
         * Sets "context" information for invoking the executeRequest() method.
         *
         */
        public void setLocalCallInfo(LocalCallInfo value) {
            _localCallInfo = value;
        }

        /**
         * Executes the request handed over as the state (by a worker).
         *
         * @param state The LocalCallInfo of the call.
         */
        @Override
        public void runSeparate(Object state) {
            executeRequest(state);
        }

        @Override
        public Object call() throws Exception {
            executeRequest(_localCallInfo);
            return null;
        }
    }

    /**
     * Waits for the timeout of a call and then notifies the connection.
     */
    protected class TimeoutHandler implements IElnoMexWaitCallback {

        long _timeOutMiliseconds;
        Object _tag;

        public TimeoutHandler() {
        }

        /**
         * Sets the timeout and the call it applies to.
         *
         */
        public void setTimeOut(long value, Object obj) {
            _timeOutMiliseconds = value;
            _tag = obj;
        }

        /**
         * Not supported.
         *
         * @param state
         */
        @Override
        public void runSeparate(Object state) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Object call() throws Exception {
            // The task holds a pool thread for the whole timeout. If its Future is cancelled with
            // interruption, the sleep ends with InterruptedException and the timeout callback is
            // skipped.
            Thread.sleep(_timeOutMiliseconds);
            timeoutTimerCallback(_tag);
            return null;
        }
    }

    /**
     * Structure that holds pointers to some data used and associated with one remote call. The object is created when
     * a remote call on this connection is requested, and destroyed after the call has been executed and the response
     * has been processed. Nested requests received for a synchronous call are processed on the blocked caller thread.
     * If an asynchronous call is requested, the asynchronous-result object is stored here.
     *
     */
    public class RemoteCallInfo {

        /**
         * Both GUIDs start empty; nestedToCallGuid stays empty when the call is not nested.
         */
        public RemoteCallInfo() {
            callGuid = ElnoMexGuid.empty();
            nestedToCallGuid = ElnoMexGuid.empty();
        }

        /**
         * GUID of this call.
         */
        public ElnoMexGuid callGuid;
        /**
         * Connection on which the call has been sent / is executing.
         */
        public ElnoMexConnectionBase connection;
        /**
         * Inputs definition.
         */
        public List<ElnoMexValueDefinition> inputsDefinition;
        /**
         * Outputs definition.
         */
        public List<ElnoMexValueDefinition> outputsDefinition;
        /**
         * Flags of this request message.
         */
        public byte flags;
        /**
         * Message actual size in bytes written out during serialization.
         */
        public long messageSize;
        /**
         * GUID of a call to nest this call to. Default to empty GUID.
         */
        public ElnoMexGuid nestedToCallGuid;
        /**
         * Information about asynchronous result, for asynchronous calls.
         */
        ElnoMexAsyncResult asyncResult;
        /**
         * Event used to block caller thread.
         */
        public WaitHandler callerBlock;
        /**
         * If set, it is a nested call to be executed on the thread blocked in this call.
         */
        public LocalCallInfo nestedCall;
        /**
         * If set, the call has been finished successfully (or failed).
         */
        public boolean finished;
        /**
         * Timer for this call.
         */
        public Future timeoutTimer;
        /**
         * Stream where a response data is deserialized. If set, it is used to delay the bottom half of
         * deserialization.
         */
        public ElnoMexSmartStream responseMessageStream;
        /**
         * Response received for this call.
         */
        public ElnoMexResponse response;

        /**
         *
         * Diagnostic-oriented string representation of the object. Useful mainly for call-stack dumps etc.
         *
         */
        @Override
        public String toString() {
            return String.format("RemoteCallInfo[CallGuid=%s,Connection=%s,NestedToCallGuid=%s,NestedCall.CallGuid=%s,Finished=%s,Response=%s]", this.callGuid.toString(), this.connection.toString(), this.nestedToCallGuid.toString(), (this.nestedCall != null ? this.nestedCall.callGuid.toString() : "?"), this.finished ? "1" : "0", this.response);
        }
    }

    /**
     * This holds the state of a request received from the peer and executed here. It lives from
     * deserialization until the response is sent. responseAlreadySent goes from 0 to 1 exactly
     * once, in sendResponse.
     */
    public class LocalCallInfo {

        public LocalCallInfo() {
            responseAlreadySent = new AtomicInteger(0);
            nestedToCallGuid = ElnoMexGuid.empty();
        }
        /**
         * GUID of this call.
         */
        public ElnoMexGuid callGuid;
        /**
         * Connection on which the call has been received / was executed.
         */
        public ElnoMexConnectionBase connection;
        /**
         * Request stream for processing the call bottom-half.
         */
        public ElnoMexSmartStream requestMessageStream;
        /**
         * Deserialized request that is going to be processed.
         */
        public ElnoMexRequest request;
        /**
         * GUID of a call to nest this call to. Default to empty GUID.
         */
        public ElnoMexGuid nestedToCallGuid;
        /**
         * Remotable object handling this call.
         */
        IElnoMexRemotable remotable;
        /**
         * Method definition for the called method.
         */
        public ElnoMexMethodDefinition methodDefinition;
        /**
         * Worker assigned for this call.
         */
        IElnoMexWorker worker;
        /**
         * Call to which this call is nested to.
         */
        RemoteCallInfo nestedTo;

        /**
         * This flag is used to prevent from sending response for this call twice. Response for specified call is sent
         * in at least two cases:
         * -If deserialization of the message fails,
         * -If executeRequest() or endExecuteRequest() method throws an exception (in such case we need to send a failed
         * response instead of the received failed response).
         */
        AtomicInteger responseAlreadySent;
        /**
         * AsyncResult used to wait for the asynchronous operation to complete.
         */
        IAsyncResult asyncResult;

        /**
         *
         * Diagnostic-oriented string representation of the object. Useful mainly for call-stack dumps etc.
         *
         */
        @Override
        public String toString() {
            return String.format("LocalCallInfo[CallGuid=%s,Connection=%s,ObjectKey=%s,MethodKey=%s,NestedTo.CallGuid=%s]", this.callGuid.toString(), this.connection.toString(), (this.request != null ? this.request.getObjectKey() : "?"), (this.request != null ? this.request.getMethodKey() : "?"), (this.nestedTo != null ? this.nestedTo.callGuid.toString() : "?"));
        }
    }

    /**
     * Information structure used to inform controlMessageReceiving() method what to do in the reading mechanism.
     *
     */
    protected class MessageReceivingAction {

        public MessageReceivingAction() {
        }
        /**
         * Actions to be done before next controlMessageReceiving() is to be called.
         */
        public byte flags;
        /**
         * If ReceiveNextData flag is set, min to receive (count of bytes).
         */
        public int receiveMinBytes;
        /**
         * If ReceiveNextData flag is set, max to receive (count of bytes).
         */
        public int receiveMaxBytes;
        /**
         * If IgnoreSubsequentData flag is set, count of bytes to ignore.
         */
        public int ignoreBytes;
        /**
         * If the DataExcess flag is set, count of bytes at the end of the stream that belong to the following
         * message.
         */
        public int excessBytes;
    }

    /**
     * These are bit flags that controlMessageReceiving combines in action.flags. For example, 1 |
     * 4 | 8 = 13 dispatches a message, carries its tail over and keeps reading.
     */
    protected static class MessageReceivingActionFlags {

        /**
         * No action specified.
         */
        public static final byte None = 0;
        /**
         * Message has been completely received, it will be dispatched. A new stream is created
         * to receive new data.
         */
        public static final byte DispatchReceivedMessage = 1;
        /**
         * The ReceiveNextData flag must NOT be specified with this flag. This specifies that following data
         * part (ignoreBytes bytes long) is to be ignored.
         */
        public static final byte IgnoreSubsequentData = 2;
        /**
         * Specifies that a next data is to be received from the transport.
         */
        public static final byte ReceiveNextData = 4;
        /**
         * The excessBytes member field indicates the data excess present in the received stream, which is to
         * be copied to the new stream.
         */
        public static final byte DataExcess = 8;
    }

    /**
     * Finishes an asynchronous remote call with slow deserialization on a thread pool thread.
     */
    protected class FinishPendingCallSlowPart implements IElnoMexWaitCallback {

        private RemoteCallInfo _remoteCallInfo;

        public FinishPendingCallSlowPart() {
        }

        /**
         * Sets remote call info object to process using this method.
         *
         */
        public void setRemoteCallInfo(RemoteCallInfo value) {
            _remoteCallInfo = value;
        }

        @Override
        public void runSeparate(Object state) {
        }

        @Override
        public Object call() throws Exception {
            // This runs on a pool thread for a response to a request that set flag 0x10. The
            // completion rules match finishPendingCall: flag 8 leaves an exception inside the
            // response and completes normally, and a failure while deserializing fails the async
            // result.
            RemoteCallInfo remoteCallInfo = _remoteCallInfo;
            Debug.assertTrue(remoteCallInfo != null && remoteCallInfo.asyncResult != null);
            if (Log.enabled) {
                Log.enter("ElnoMexConnectionBase.FinishPendingCallSlowPart", "this=%s, remoteCallInfo=%s", toString(), remoteCallInfo.toString());
            }
            try {
                // Deserialize the bottom half of the message.
                deserializeMessageBottomHalf(remoteCallInfo);
                Debug.assertTrue(remoteCallInfo.response != null);
                // Check if the response contains and exception. If yes, complete asynchronously with exception.
                // Otherwise complete asynchronously without any exception.
                Exception exception = remoteCallInfo.response.getException();
                if (exception != null && (remoteCallInfo.flags & 8) == 0) {
                    remoteCallInfo.asyncResult.failed(exception);
                } else {
                    remoteCallInfo.asyncResult.completed();
                }
            } catch (Exception ex) {
                if (Log.enabled) {
                    Log.event("Exception occured (will be ignored): %s", ex.toString());
                }
                remoteCallInfo.asyncResult.failed(ex);
            } finally {
                if (Log.enabled) {
                    Log.exit("ElnoMexConnectionBase.FinishPendingCallSlowPart");
                }
            }
            return remoteCallInfo;
        }
    }

    /**
     * Completion callback for asynchronous request execution on a remotable object.
     *
     */
    protected class ManagerExecuteRequestCallback implements IAsyncCallback {

        public ManagerExecuteRequestCallback() {
        }

        @Override
        public void finished(IAsyncResult asyncResult) {
            if (Log.enabled) {
                Log.enter("ElnoMexConnectionBase.ManagerExecuteRequestCallback", "this=%s, asyncResult=%s", toString(), (asyncResult != null ? asyncResult.toString() : "NA"));
            }
            LocalCallInfo callInfo = null;
            try {
                if (asyncResult == null) {
                    throw new NullPointerException("asyncResult");
                }
                // Cast the callInfo from async state (will be used for calling endExecuteRequest()).
                Object asyncState = asyncResult.getAsyncState();
                // The state is the LocalCallInfo that executeRequest passed to
                // beginExecuteRequest. A failure before it is known cannot be answered to the peer
                // and is rethrown. Any later failure becomes a failure response, which
                // sendResponse drops if a response was already sent.
                callInfo = (LocalCallInfo) asyncState;
                if (callInfo == null) {
                    throw new NullPointerException("Original user state object was not supplied via IAsyncResult.AsyncState (was '" + Utils.objectToString(asyncState) + "').");
                }
                if (Log.enabled) {
                    Log.event("LocalCallInfo extracted: %s", callInfo.toString());
                }
                // Call the remotable's endExecuteRequest() to get response.
                ElnoMexResponse response = callInfo.remotable.endExecuteRequest(asyncResult);
                // Send the response.
                sendResponse(callInfo, response);
            } catch (Exception ex) {
                if (callInfo != null) {
                    if (Log.enabled) {
                        Log.event("Exception occured (will be treated as a response): %s", ex.toString());
                    }
                    // Send a failed response.
                    sendResponse(callInfo, new ElnoMexResponse(ex));
                } else {
                    if (Log.enabled) {
                        Log.exception(ex);
                    }
                    // Rethrow exception with proper stack trace.
                    throw new ElnoMexException(ex, "ManagerExecuteRequestCallback");
                }
            } finally {
                if (Log.enabled) {
                    Log.exit("ElnoMexConnectionBase.ManagerExecuteRequestCallback");
                }
            }
        }
    }

    /**
     * Called by inherited objects to inform them that the initialization has been finished and that they
     * should let the blocked calling thread continue.
     */
    protected void initializeFinish(Map<String, Object> parameters, ElnoMexAsyncResult asyncResult) {
        // This moves INITIALIZING to OPEN only if nothing else changed the state. If a close ran
        // in between, the state is STATE_CLOSED, and this throws instead of completing
        // asyncResult.
        int prevState = _state.compareAndSet(STATE_INITIALIZING, STATE_OPEN) ? STATE_INITIALIZING : _state.get();
        // Check if we were trying to close connection.
        if (prevState == STATE_CLOSED) {
            // The connection has been already closed.
            throw new ElnoMexConnectionClosedException(_closeReason);
        }
        if (prevState != STATE_INITIALIZING) {
            throw new IllegalArgumentException("initializeFinish method cannot be called in '" + ElnoMexConnectionState.getStringOf(prevState) + "' state.");
        }
        asyncResult.completed();
    }

    /**
     * Internal request call method used for both blocking and non-blocking calls.
     *
     */
    protected Object internalRemoteCall(ElnoMexRequest request, boolean isAsync, IAsyncCallback callback, Object callbackState) {

        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.internalRemoteCall", "this=%s, request=%s, isAsync=%s, callback=%s, callbackState=%s", toString(), request.toString(), Boolean.toString(isAsync), (callback != null ? callback.toString() : "NA"), (callbackState != null ? callbackState.toString() : "NA"));

        }
        try {
            // Check for errors...
            if (request == null) {
                throw new NullPointerException("request");
            }
            // Connection should be in OPEN state.
            int state = _state.get();
            if (state == STATE_CLOSED) {
                // The connection has been already closed;
                throw new ElnoMexConnectionClosedException(_closeReason);
            }
            if (state != STATE_OPEN) {
                // Connection must be opened when the method is called...
                throw new IllegalArgumentException("Remote call cannot be invoked if connection is in '" + ElnoMexConnectionState.getStringOf(state) + "' state.");
            }

            // Validate the timeout (only values up to one hour are used).
            int timeoutMiliseconds = -1;
            long timeoutTicks = request.getTimeout().getTime();
            // Only timeouts from 2 ms up to one hour (3,600,000 ms) start a timer. For example,
            // 30000 gives a 30 s timer. A value of 0, 1 or 3,600,001 leaves timeoutMiliseconds at
            // -1, and the call waits without limit. The upper bound also keeps the int cast exact.
            if (timeoutTicks > 1 && timeoutTicks <= 1000 * 60 * 60) {
                timeoutMiliseconds = (int) timeoutTicks;
            }

            RemoteCallInfo callInfo = new RemoteCallInfo();
            callInfo.connection = this;
            callInfo.callGuid = ElnoMexManager.getNewGuid();
            callInfo.flags = request.getFlags();
            // Null definitions become an empty value, so callInfo never holds null definitions.
            callInfo.inputsDefinition = request.getInputsDefinition() != null ? request.getInputsDefinition() : Utils.EMPTY_VALUE_DEFINITION_ARRAY;
            callInfo.outputsDefinition = request.getOutputsDefinition() != null ? request.getOutputsDefinition() : Utils.EMPTY_VALUE_DEFINITION_ARRAY;

            ElnoMexAsyncResult asyncResult = null;

            if (isAsync) {
                // Setup asynchronous operation.
                asyncResult = new ElnoMexAsyncResult(callback, callbackState);
                // Associate the callInfo with AsyncResult.
                asyncResult.setTag(callInfo);
                // Pass reference to asyncResult so it can be completed.
                callInfo.asyncResult = asyncResult;
                asyncResult.trackSynchronousCompletion(false);
            } else {
                // Prepare for internal (blocking) operation. The event will be set.
                callInfo.callerBlock = new WaitHandler();
            }

            // If sending fails, the connection is closed and the exception rethrown.
            boolean closeConnectionOnException = false;

            try {
                // Nesting is disabled by flag 2 of the request or by _forceNoNestedCallsTracking.
                boolean nest = !_forceNoNestedCallsTracking && (request.getFlags() & 2) == 0;
                // We can have only both causal connection and causal call, or none of them.
                Debug.assertTrue((_causalConnection.get() == null && _causalCallGuid.get() == null) || (_causalConnection.get() != null && _causalCallGuid.get() != null && !_causalCallGuid.get().equals(ElnoMexGuid.empty())));

                IElnoMexConnection causalConnection;
                // causalConnection is assigned only when nest is true. A thread that is not
                // executing a received request has no causal connection, and its call starts a new
                // call-stack below.
                if (nest && (causalConnection = _causalConnection.get()) != null) {
                    // Find the call associated with the thread.
                    // This is that call to which current call will nest.
                    ElnoMexGuid causalCallGuid = _causalCallGuid.get();
                    synchronized (_callStacks) {
                        // This finds which call on this connection the new call nests under. If
                        // the causal call runs on this connection, the result is the causal GUID
                        // itself. If it runs on another connection, the result is a different call
                        // found here, or CausalCallNotFound with an empty GUID, and then the call
                        // goes out without a nesting target.
                        CallStacksStatus status = _callStacks.getCausalCallForConnection(causalConnection, causalCallGuid, this);
                        callInfo.nestedToCallGuid = status.getCausalCallGuid();
                        // Success, or CausalCallNotFound when only unrelated calls were found.
                        short statusValue = status.getStatus();
                        if (statusValue != CallStacksStatus.Success && statusValue != CallStacksStatus.CausalCallNotFound) {
                            throw new ElnoMexException("An error occured while looking for the causal call for the "
                                    + "current connection (" + status.toString() + "). This may be caused by the fact "
                                    + "that some asynchronous remote method call made from current thread is still pending. "
                                    + "You should set ElnoMexRequestFlags.NoRemoteNesting flag if this is the case.");
                        }
                        Debug.assertTrue((statusValue == CallStacksStatus.CausalCallNotFound && callInfo.nestedToCallGuid.equals(ElnoMexGuid.empty()))
                                || (statusValue == CallStacksStatus.Success && !callInfo.nestedToCallGuid.equals(ElnoMexGuid.empty())));
                        Debug.assertTrue((causalConnection == this && callInfo.nestedToCallGuid.equals(causalCallGuid))
                                || (causalConnection != this && !callInfo.nestedToCallGuid.equals(causalCallGuid)));
                        // Push the call to call-stack, check if the recursion depth is in acceptable range.
                        status = _callStacks.pushCall(true, this, callInfo.callGuid, causalConnection, causalCallGuid);
                        int callStackDepth = status.getDepth();
                        if (status.getStatus() != CallStacksStatus.Success) {
                            throw new ElnoMexException("An error occured while pushing the call to call-stack " + "(" + status.toString() + ").");
                        }
                        // The push adds to a stack that already holds the causal call, so the
                        // depth is at least 2.
                        Debug.assertTrue(callStackDepth > 1);
                        int maxRecursion = _maxRecursion.get();
                        // Depth counts the whole chain of nested calls. With the default limit of
                        // 8, a push giving depth 9 is undone and rejected; a limit of 0 or less
                        // skips the check. The call is removed here explicitly because it is not
                        // yet in _pendingCalls, so the cleanup in the catch below would not touch
                        // the call-stacks.
                        if (maxRecursion > 0 && callStackDepth > maxRecursion) {
                            // Removal should not fail.
                            status = _callStacks.removeCall(true, this, callInfo.callGuid);
                            Debug.assertTrue(status.getStatus() == CallStacksStatus.Success);
                            throw new ElnoMexException("Maximum recursion depth reached (current depth %d, maximum %d).", callStackDepth, maxRecursion);
                        }
                    }
                } else {
                    // Create a new call-stack entry.
                    CallStacksStatus status;
                    // A call that is not nested starts its own call-stack as the first entry.
                    synchronized (_callStacks) {
                        status = _callStacks.createCallStack(true, this, callInfo.callGuid);
                    }
                    if (status.getStatus() != CallStacksStatus.Success) {
                        throw new ElnoMexException("Creation of new call-stack failed (" + status.toString() + ").");
                    }
                }

                // The call is registered before it is serialized and sent. A response that arrives
                // on the receiving thread, even before beginSend returns, then finds it in
                // _pendingCalls. A timeout or close from this point on also finds and finishes it.
                synchronized (_pendingCalls) {
                    _pendingCalls.put(callInfo.callGuid, callInfo);
                }
                // Serialize message to buffer.
                ElnoMexSmartStream stream = new ElnoMexSmartStream();
                serializeMessage(request, callInfo, stream);
                // Update actual message size.
                callInfo.messageSize = stream.getLength();
                // Send the request.
                if (Log.enabled) {
                    Log.event("Sending remote call to tranposrt (CallGuid=%s, MessageSize=%d)", callInfo.callGuid.toString(), callInfo.messageSize);
                }
                Debug.assertNotNull("TransportSendCallback() is null", _transportSendCallback);
                // Setup the timeout timer.
                if (timeoutMiliseconds > 0) {
                    // Each call gets its own handler, because the handler keeps the timeout and
                    // the call in fields.
                    TimeoutHandler timeoutTimerCallback = new TimeoutHandler();
                    timeoutTimerCallback.setTimeOut(timeoutMiliseconds, callInfo);
                    callInfo.timeoutTimer = ThreadPool.getWorker().submit(timeoutTimerCallback);
                }
                // Only an exception thrown by beginSend closes the connection. Failures before it
                // (call-stack checks, serialization, timer setup) only undo the call and rethrow.
                closeConnectionOnException = true;
                _transport.beginSend(stream, _transportSendCallback, callInfo);
                closeConnectionOnException = false;
                // An asynchronous call returns right after sending, and its completion comes from
                // finishPendingCall. Only synchronous calls go on into the wait loop below.
                if (isAsync) {
                    // Return the AsyncResult object for the asynchronous call.
                    return asyncResult;
                }
            } catch (Exception ex) {
                if (Log.enabled) {
                    Log.event("An exception occured, cleaning internal structures: %s", ex.getMessage());
                }
                // Remove the call from pending calls and call-stacks.
                finishPendingCall(callInfo, true, null, null);
                // Close the block so it will not be used (asynchronous calls have none).
                if (callInfo.callerBlock != null) {
                    callInfo.callerBlock.close();
                    callInfo.callerBlock = null;
                }
                if (closeConnectionOnException) {
                    internalClose(true, true, "The connection has failed: " + ex.getMessage());
                }
                // Rethrow exception with proper stack trace.
                throw new ElnoMexException(ex, "internalRemoteCall");
            }
            // The caller thread stays in this loop until its call is finished. Each wake-up finds
            // one of two things. Either the call is finished, or there is a nested request that
            // the peer sent back on this connection while the call was pending. A nested request
            // runs on this thread, and then the loop waits again, so one synchronous call can
            // serve several nested calls one after another.
            while (true) {
                // Block and wait for the response or a nested call.
                callInfo.callerBlock.waitOne();

                LocalCallInfo subseqCallInfo;
                synchronized (callInfo) {
                    // Gets the nested-call. If this is null, the processing must be finished (i.e. Finished is set).
                    if ((subseqCallInfo = callInfo.nestedCall) == null) {
                        Debug.assertTrue(callInfo.finished);
                        callInfo.callerBlock.close();
                        callInfo.callerBlock = null;
                        // For synchronous calls the bottom half is deserialized here, on the
                        // caller thread; finishPendingCall only stored the stream.
                        if (callInfo.responseMessageStream != null) {
                            // Deserialize the bottom half of the message now.
                            deserializeMessageBottomHalf(callInfo);
                        }

                        // Check if the call has ended with an exception, and throw it if yes.
                        Exception exception;
                        // If flag 8 of the request is set, the exception is left in the response instead of being thrown.
                        if (((callInfo.flags & 8) == 0) && (exception = callInfo.response.getException()) != null) {
                            if (Log.enabled) {
                                Log.event("Remote call finished with exception (will be thrown): %s", callInfo.response.getException());
                            }
                            // Exceptions that are not ElnoMexRemoteCallException are wrapped in
                            // one. The outer catch wraps the thrown exception again, so failures
                            // from this method reach the caller as ElnoMexException.
                            if (!ElnoMexRemoteCallException.class.isAssignableFrom(exception.getClass())) {
                                exception = new ElnoMexRemoteCallException(exception);
                            }
                            throw exception;
                        }
                        // Return the stored response that is attached to the callInfo object.
                        if (Log.enabled) {
                            Log.event("Remote call finished, returning response: %s", callInfo.response.toString());
                        }
                        return callInfo.response;
                    }
                    Debug.assertTrue(subseqCallInfo != null);
                }

                // Execute the subsequent (nested) method call on this thread.
                if (Log.enabled) {
                    Log.event("Executing subsequent method call [%s]", subseqCallInfo.toString());
                }
                executeRequest(subseqCallInfo);
            }
        } catch (Exception ex) {
            if (Log.enabled) {
                Log.exception(ex);
            }
            // Rethrow exception with proper stack trace.
            throw new ElnoMexException(ex, "internalRemoteCall");
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.internalRemoteCall");
            }
        }
    }

    /**
     * This answers a request that cannot be dispatched. The problem text becomes the message of
     * the failure response, with the inner exception attached when there is one.
     */
    private void problemFound(LocalCallInfo localCallInfo, String problemText, Exception problemInnerException) {
        if (Log.enabled) {
            Log.event("Some problem found: %s (%s)", problemText, problemInnerException);
        }

        // Construct a failure response and send it.
        sendResponse(localCallInfo, new ElnoMexResponse(new ElnoMexException(problemText, problemInnerException)));
    }

    /**
     * Called when a message has been received completely and must be dispatched.
     *
     * @param messageStream Stream containing the received message.
     */
    private void handleReceivedMessage(ElnoMexSmartStream messageStream) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.handleReceivedMessage", "this=%s, messageStream=%s", toString(), messageStream);
        }
        LocalCallInfo localCallInfo = null;
        try {
            // Deserialize the message.
            Object payload = null;
            Object callInfoObj = null;
            Exception exception = null;
            try {
                // Deserialization can return a request it could not read as an Exception payload,
                // together with its call info. That case and a thrown exception both go to the
                // fault handling below.
                DeserializeResult dr = deserializeMessage(messageStream);
                payload = dr.getObject();
                callInfoObj = dr.getObjectInfo();
                if (payload instanceof Exception) {
                    exception = (Exception) payload;
                }
            } catch (Exception ex) {
                if (Log.enabled) {
                    Log.event("Deserialization of message thrown an exception: %s", ex.toString());
                }
                exception = ex;
            }
            // If a fault has occured, finish the management.
            if (exception != null)
            {
                if (Log.enabled) {
                    Log.event("Deserialization encountered problems, finishing: %s", exception.toString());
                }
                // A fault on a request is answered to the peer. A fault on a response finishes the
                // local pending call with that failure. Without call info, the message is dropped.
                if (callInfoObj instanceof LocalCallInfo) {
                    if (Log.enabled) {
                        Log.event("Sending response...");
                    }
                    ElnoMexResponse response = new ElnoMexResponse(exception);
                    sendResponse((LocalCallInfo) callInfoObj, response);
                } else if (callInfoObj instanceof RemoteCallInfo) {
                    if (Log.enabled) {
                        Log.event("Finishing pending call...");
                    }
                    ElnoMexResponse response = new ElnoMexResponse(exception);
                    finishPendingCall((RemoteCallInfo) callInfoObj, true, response, null);
                } else {
                    if (Log.enabled) {
                        Log.event("No information obtained from the message...");
                    }
                }
                return;
            }

            // A response carries the RemoteCallInfo of the pending call it answers. The stream is
            // passed on, so the bottom half can be deserialized later on the caller's thread or a
            // pool thread.
            if (ElnoMexResponse.class.isAssignableFrom(payload.getClass())) {
                // Received a response; finish the pending call it belongs to.
                ElnoMexResponse response = (ElnoMexResponse) payload;
                RemoteCallInfo remoteCallInfo = (RemoteCallInfo) callInfoObj;
                finishPendingCall(remoteCallInfo, true, response, messageStream);
                return;
            }

            // Received a request to get called. Take deserialized request, and continue the dispatching.
            ElnoMexRequest request = (ElnoMexRequest) payload;
            localCallInfo = (LocalCallInfo) callInfoObj;
            String problemText = null;
            Exception problemInnerException = null;
            // Retrieve the remotable object instance.
            String objectKey = request.getObjectKey(); // Remotable object key.
            // Every rejection below answers the peer with a failure response through problemFound
            // and stops dispatching; the request is not executed.
            if (objectKey == null) {
                problemText = "Object key cannot be null.";
                problemFound(localCallInfo, problemText, problemInnerException);
                return;
            }
            localCallInfo.remotable = ElnoMexManager.getRegisteredObject(objectKey);
            if (localCallInfo.remotable == null) {
                problemText = "The remotable object was not found (object '" + objectKey.toString() + "').";
                problemFound(localCallInfo, problemText, problemInnerException);
                return;
            }
            // Retrieve the method definition.
            String methodKey = request.getMethodKey(); // The method key.
            if (methodKey == null) {
                problemText = "Method key cannot be null.";
                problemFound(localCallInfo, problemText, problemInnerException);
                return;
            }
            try {
                localCallInfo.methodDefinition = localCallInfo.remotable.getMethodDefinition(methodKey, this);
                localCallInfo.worker = localCallInfo.methodDefinition != null ? localCallInfo.methodDefinition.getElnoMexWorker() : null;
            } catch (Exception ex) {
                problemText = "Remotable object's GetMethodDefinition() method thrown an exception "
                        + "(object '" + objectKey.toString() + "', method '" + methodKey.toString() + "').";
                problemInnerException = ex;
                problemFound(localCallInfo, problemText, problemInnerException);
                return;
            }
            if (localCallInfo.methodDefinition == null) {
                problemText = "The remotable object does not know the method (object '" + objectKey.toString() + "', method '" + methodKey.toString() + "').";
                problemFound(localCallInfo, problemText, problemInnerException);
                return;
            }
            byte flags = localCallInfo.methodDefinition.getFlags();
            // If the call names a causal call and method flag 2 does not forbid nesting, look up the pending call
            // to nest to. If method flag 0x10 is set, a missing pending call is reported as a problem.
            if (!localCallInfo.nestedToCallGuid.equals(ElnoMexGuid.empty()) && (flags & 2) == 0) {
                // Holding _pendingCalls keeps the lookup consistent with finishPendingCall and
                // internalClose, which remove entries under the same lock. _callStacks is always
                // taken after _pendingCalls, never the other way round.
                synchronized (_pendingCalls) {
                    if (!_pendingCalls.containsKey(localCallInfo.nestedToCallGuid)
                            && (flags & 0x10) != 0) {
                        problemText = "The pending remote call to nest to was not found (pending call GUID '"
                                + localCallInfo.nestedToCallGuid.toString() + "').";
                        problemFound(localCallInfo, problemText, problemInnerException);
                        return;
                    }
                    localCallInfo.nestedTo = _pendingCalls.get(localCallInfo.nestedToCallGuid);
                    // There was a causal call (can be finished meanwhile)...
                    RemoteCallInfo nestedTo = localCallInfo.nestedTo;
                    if (nestedTo != null && (nestedTo.flags & 2) == 0) {
                        // The nestedTo should have the same connection as the message received was.
                        Debug.assertTrue(nestedTo.connection == this);
                        // A remote call may only be nested if there is no other remote call nested
                        // to it already.
                        if (nestedTo.nestedCall != null) {
                            problemText = "Another nested call is still executing.";
                            problemFound(localCallInfo, problemText, problemInnerException);
                            return;
                        }
                        synchronized (_callStacks) {
                            CallStacksStatus status = _callStacks.pushCall(false, this, localCallInfo.callGuid, this, nestedTo.callGuid);
                            if (status.getStatus() != CallStacksStatus.Success) {
                                problemText = "Error pushing the call to call-stack (" + status.toString() + ").";
                                problemFound(localCallInfo, problemText, problemInnerException);
                                return;
                            }
                            Debug.assertTrue(status.getDepth() > 1);
                            int maxRecursionDepth = ElnoMexManager.getMaxRecursionDepth();
                            // The limit here comes from ElnoMexManager.getMaxRecursionDepth(), not
                            // from _maxRecursion, which limits outgoing calls. The pushed call is
                            // removed again, so the rejection leaves the stack as it was.
                            if (status.getDepth() > maxRecursionDepth) {
                                // Removal should not fail.
                                _callStacks.removeCall(false, this, localCallInfo.callGuid);
                                problemText = "Maximum recursion depth of " + Integer.toString(maxRecursionDepth) + " reached.";
                                problemFound(localCallInfo, problemText, problemInnerException);
                                return;
                            }
                        }
                    }
                } // synchronized (_pendingCalls).
            }

            // If the call is not nested, create a new call-stack to represent this new request.
            if (localCallInfo.nestedTo == null) {
                CallStacksStatus status;
                synchronized (_callStacks) {
                    status = _callStacks.createCallStack(false, this, localCallInfo.callGuid);
                }
                if (status.getStatus() != CallStacksStatus.Success) {
                    problemText = "Error creating new call-stack (" + status.toString() + ").";
                    problemFound(localCallInfo, problemText, problemInnerException);
                    return;
                }
            }

            // Method flag 4 marks a quick method, executed on the thread executing this function.
            if ((flags & 4) != 0) {
                if (Log.enabled) {
                    Log.event("Executing fast method in IOCP thread.");
                }
                executeRequest(localCallInfo);
                return;
            }

            // Method flag 1 marks asynchronous execution; flag 8 marks slow deserialization.
            if ((flags & 1) != 0) {
                // Bottom-half deserialization happens inside executeRequest. With method flag 8
                // the whole start of the call therefore moves to a pool thread. Without it, only
                // beginExecuteRequest runs here, and the response is sent from
                // ManagerExecuteRequestCallback.
                if ((flags & 8) != 0) {
                    if (Log.enabled) {
                        Log.event("Executing async method with slow deserialization on thread pool.");
                    }
                    ExecuteRequestHandler executeRequestCallback = new ExecuteRequestHandler();
                    executeRequestCallback.setLocalCallInfo(localCallInfo);
                    ThreadPool.getWorker().submit(executeRequestCallback);
                    return;
                } else {
                    if (Log.enabled) {
                        Log.event("Executing async method in IOCP thread.");
                    }
                    // No need to dispatch to thread pool thread.
                    executeRequest(localCallInfo);
                    return;
                }
            }

            // There was a causal call already defined for the call, and the call is still on-stack.
            if (localCallInfo.nestedTo != null) {
                RemoteCallInfo nestedTo = localCallInfo.nestedTo;
                Debug.assertTrue((flags & 2) == 0);
                Debug.assertTrue((nestedTo.flags & 2) == 0);
                LocalCallInfo other = null;
                // This lock pairs with the caller's loop in internalRemoteCall. The call is handed
                // over only while the pending call is not finished. The caller checks nestedCall
                // before finished, so a response that arrives after this point does not skip the
                // handed-over call.
                synchronized (nestedTo) {
                    // We must not have already another nested call.
                    other = nestedTo.nestedCall;
                    Debug.assertTrue(other == null);

                    if (!nestedTo.finished && other == null)
                    {
                        if (Log.enabled) {
                            Log.event("Executing sync method on blocked causal thread.");
                        }
                        // Hand the call over to the blocked causal thread.
                        nestedTo.nestedCall = localCallInfo;
                        // Unlock the causal call so it can continue.
                        nestedTo.callerBlock.set();
                        return;
                    }
                }
                if (Log.enabled) {
                    Log.event("Causal call to nest to is not available.");
                }

                // The call now runs detached from the causal thread. Clearing nestedTo keeps
                // sendResponse from touching the pending call. Without method flag 0x10 it falls
                // through to the worker or the thread pool.
                localCallInfo.nestedTo = null;
                if ((flags & 0x10) != 0) {
                    if (other != null)
                    {
                        problemText = "WARNING: There is already another nested call in execution (nested call GUID " + other.callGuid.toString() + ").";
                    } else {
                        problemText = "The pending remote call to nest to finished meanwhile (pending call GUID '" + localCallInfo.nestedToCallGuid.toString() + "').";
                    }
                    problemFound(localCallInfo, problemText, problemInnerException);
                    return;
                }
            }

            // Dispatch the call to worker designated by the remotable object. If there's no worker
            // assigned, the request will be put to thread-pool.
            if (localCallInfo.worker != null) {
                if (Log.enabled) {
                    Log.event("Executing sync method on supplied worker (%s).", localCallInfo.worker.toString());
                }
                // Supplied worker.
                localCallInfo.worker.queueWorkItem(_executeRequestCallback, localCallInfo);
            } else {
                if (Log.enabled) {
                    Log.event("Executing sync method on thread-pool.");
                }
                // Thread pool worker.
                ExecuteRequestHandler executeRequestCallback = new ExecuteRequestHandler();
                executeRequestCallback.setLocalCallInfo(localCallInfo);
                ThreadPool.getWorker().submit(executeRequestCallback);
            }
        } catch (Exception ex) {
            if (Log.enabled) {
                Log.event("Exception occured (will be ignored), trying to send response: %s", ex.toString());
            }
            // Check if the exception occured before the response was sent.
            if (localCallInfo != null && localCallInfo.responseAlreadySent.get() == 0) {
                if (Log.enabled) {
                    Log.event("Trying to send failure response.");
                }
                // Send a failed response.
                sendResponse(localCallInfo, new ElnoMexResponse(ex));
            }
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.handleReceivedMessage");
            }
        }
    }

    /**
     * Close the current connection. The close operation can be caused also when the connection fails or times out.
     *
     * @param fairly If true, the close of connection will wait for closing of handshake. Otherwise
     * the connection is closed immediately.
     * @param reason Reason of the close, used in failure responses of pending calls.
     * @return True if connection has been closed, false if connection was already closed, or is being closed by
     * different thread.
     */
    public boolean internalClose(boolean fairly, boolean notifyManager, String reason) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.internalClose", "this=%s, fairly=%s, reason=%s, notifyManager=%s", this, (fairly ? "1" : "0"), reason, (notifyManager ? "1" : "0"));
        }
        try {

            try {
                if (reason == null) {
                    reason = "Connection has been closed for an unknown reason.";
                }
                // The first reason is kept and later closes do not overwrite it, so exceptions
                // thrown on this connection report the original cause.
                if (Utils.isNullOrEmpty(_closeReason)) {
                    _closeReason = reason;
                }
                // Check the state.
                int prevState = _state.getAndSet(STATE_CLOSED);
                // getAndSet makes closing happen once. Only the caller that saw NONE, INITIALIZING
                // or OPEN does the cleanup and returns true. Every later caller sees STATE_CLOSED
                // and returns false.
                if (prevState != STATE_NONE && prevState != STATE_INITIALIZING && prevState != STATE_OPEN) {
                    if (Log.enabled) {
                        Log.event("Connection already closed...");
                    }
                    return false;
                }

                // Resources are only used if initialization has started.
                if (prevState != STATE_NONE) {
                    // Finish pending calls.
                    synchronized (_pendingCalls) {
                        String exceptionMessage = "The connection has been closed: " + reason;
                        // cleanUp is false, so the map is not changed during the iteration. The
                        // call-stack entries of all calls on this connection are removed in one
                        // step below. Each waiting caller is released with a failure response
                        // naming the close reason.
                        for (RemoteCallInfo callInfo : _pendingCalls.values()) {
                            finishPendingCall(callInfo, false, new ElnoMexResponse(new ElnoMexException(exceptionMessage)), null);
                        }
                        synchronized (_callStacks) {
                            // Remove all calls that reference this connection.
                            _callStacks.removeAllCalls(this, null);
                        }
                    }
                    // Close the transport.
                    try {
                        _transport.close(fairly);
                    } catch (Exception ex) {
                        // Ignore the Exception.
                        if (Log.enabled) {
                            Log.event("IElnoMexTransport.close() thrown an exception (will be ignored): %s", ex.getMessage());
                        }
                    }
                }
                // Fire the event.
                if (connectionClosed != null) {
                    // The event fires on every first close, including one made before
                    // initialization started.
                    connectionClosed.doEvent(this, null);
                }
                return true;
            } catch (Exception ex) {
                // Ignore the Exception.
                if (Log.enabled) {
                    Log.event("Exception occured (will be ignored): %s", ex.toString());
                }
                return true;
            }
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.internalClose");
            }
        }
    }

    /**
     * This method finishes pending call's blocking operation.
     *
     */
    protected void finishPendingCall(RemoteCallInfo remoteCallInfo, boolean cleanUp, ElnoMexResponse response, ElnoMexSmartStream messageStream) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.finishPendingCall", "this=%s, remoteCallInfo=%s, cleanUp=%s, response=%s, messageStream=%s", this.toString(), remoteCallInfo.toString(), Boolean.toString(cleanUp), response, messageStream);
        }
        try {
            // We should be the connection that the remoteCallInfo is associated with.
            Debug.assertTrue(this == remoteCallInfo.connection);

            // Check if the request was already finished...
            if (remoteCallInfo.finished) {
                return;
            }

            // Remove the call from pending calls and call-stacks.
            if (cleanUp) {
                CallStacksStatus status;
                // With cleanUp set, removing the entry from _pendingCalls claims the call. When a
                // response, a timeout and a failed send race, only the one that removes the entry
                // goes on; the others return here.
                synchronized (_pendingCalls) {
                    // If the call is not pending any more, it has been already finished.
                    if (_pendingCalls.remove(remoteCallInfo.callGuid) == null) {
                        return;
                    }
                    synchronized (_callStacks) {
                        status = _callStacks.removeCall(true, this, remoteCallInfo.callGuid);
                    }
                } // synchronized (_pendingCalls).

                // Check if the operation was OK.
                Debug.assertTrue(status.getStatus() == CallStacksStatus.Success || status.getStatus() == CallStacksStatus.SuccessStackRended);

                if (Log.enabled) {
                    Log.event("Internal structures cleaned [callGuid=%s, callStacksStatus=%s]", remoteCallInfo.callGuid.toString(), status.toString());
                }
            }

            ElnoMexAsyncResult asyncResult = null;
            // Data-exclusive access to a RemoteCallInfo.
            synchronized (remoteCallInfo) {
                // This check under the lock is the final guard. It also covers internalClose,
                // which skips the removal above. Whoever sets finished first delivers the
                // response, and every later caller returns without effect.
                if (remoteCallInfo.finished) {
                    return;
                }
                remoteCallInfo.finished = true;
                // Set the response stream for the delayed bottom half of deserialization.
                remoteCallInfo.responseMessageStream = messageStream;
                // Stop the timer immediately.
                if (remoteCallInfo.timeoutTimer != null) {
                    // Cancelling with interruption wakes the sleeping TimeoutHandler, so it does
                    // not fire for a call that is already finished.
                    if (!remoteCallInfo.timeoutTimer.isDone() && !remoteCallInfo.timeoutTimer.isCancelled()) {
                        remoteCallInfo.timeoutTimer.cancel(true);
                    }
                    remoteCallInfo.timeoutTimer = null;
                }

                // Check if response has been passed by the invoker.
                if (response != null) {

                    remoteCallInfo.response = response;
                    // There is no pending asynchronous operation, release the waiting caller.
                    if (remoteCallInfo.asyncResult == null) {
                        // The synchronous caller is woken while this lock is held. It reads
                        // finished and the response under the same lock.
                        remoteCallInfo.callerBlock.set();
                        return;
                    }
                    asyncResult = remoteCallInfo.asyncResult;
                }
            } // synchronized(remoteCallInfo){}.

            // Complete an asynchronous call.
            if (asyncResult != null) {
                // Only a response received from the peer comes with a stream. Responses built
                // locally for a timeout, a close or a read fault are already complete.
                if (messageStream != null) {
                    // Request flag 0x10 dispatches the bottom half of deserialization to a thread pool thread.
                    if ((remoteCallInfo.flags & 0x10) != 0) {
                        FinishPendingCallSlowPart finishPendingCallSlowPartCallback = new FinishPendingCallSlowPart();
                        finishPendingCallSlowPartCallback.setRemoteCallInfo(remoteCallInfo);
                        ThreadPool.getWorker().submit(finishPendingCallSlowPartCallback);
                        return;
                    } else {
                        deserializeMessageBottomHalf(remoteCallInfo);
                    }
                }

                // response is non-null here, because asyncResult is taken only when a response was
                // passed. Request flag 8 keeps a remote exception inside the response and
                // completes normally, as on the synchronous path.
                Exception exception = response.getException();
                if (exception != null && (remoteCallInfo.flags & 8) == 0) {
                    asyncResult.failed(exception);
                } else {
                    asyncResult.completed();
                }
            }

        } catch (Exception ex) {
            if (Log.enabled) {
                Log.event("Exception occured (will be ignored): %s", ex.toString());
            }
            if (remoteCallInfo != null && remoteCallInfo.asyncResult != null) {
                remoteCallInfo.asyncResult.failed(ex);
            }
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.finishPendingCall");
            }
        }
    }

    /**
     * Executes request and sends a response back.
     *
     * @param localCallInfoObj Call to execute, details about the request and remotable object that will execute it.
     */
    private void executeRequest(Object localCallInfoObj) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.executeRequest", "this=%s, localCallInfoObj=%s", toString(), localCallInfoObj.toString());
        }
        LocalCallInfo localCallInfo = (LocalCallInfo) localCallInfoObj;
        // Method flag 1 marks asynchronous execution.
        boolean async = (localCallInfo.methodDefinition.getFlags() & 1) != 0;
        // Save the current causal call and connection so they can be restored afterwards.
        ElnoMexGuid prevCausalCallGuid = _causalCallGuid.get();
        IElnoMexConnection prevCausalConnection = _causalConnection.get();
        try {
            // Bottom-half deserialization runs on the executing thread, before the causal context
            // is set. If it fails, the failure is answered to the peer as a failure response.
            deserializeMessageBottomHalf(localCallInfo);
            // Set the current call and connection to be used as causal call.
            _causalCallGuid.set(localCallInfo.callGuid);
            _causalConnection.set(localCallInfo.connection);
            // While the remotable runs, outgoing synchronous calls from this thread nest under
            // this call. The previous values are restored rather than cleared. This may be a
            // nested call executing inside internalRemoteCall on a thread that is itself serving
            // another call.
            if (async) {
                // Start asynchronous request execution; the response is sent from the completion callback.
                localCallInfo.asyncResult = localCallInfo.remotable.beginExecuteRequest(localCallInfo.request, this, _managerExecuteRequestCallback, localCallInfo);
            } else {
                // Execute the operation synchronously and send the response.
                ElnoMexResponse response = localCallInfo.remotable.executeRequest(localCallInfo.request, this);
                sendResponse(localCallInfo, response);
            }
            // Restore the causal call and connection to previous state.
            _causalCallGuid.set(prevCausalCallGuid);
            _causalConnection.set(prevCausalConnection);
        } catch (Exception ex) {
            // Restore the causal call and connection to previous state.
            _causalCallGuid.set(prevCausalCallGuid);
            _causalConnection.set(prevCausalConnection);
            // Send a failed response, unless a response has already been sent.
            if (Log.enabled) {
                Log.event("Exception occured (will be treated as a response): %s", ex.toString());
            }
            // sendResponse returns false when a response was already sent or sending failed; both
            // cases end in the log line below.
            if (localCallInfo.responseAlreadySent.get() == 0 && sendResponse(localCallInfo, new ElnoMexResponse(ex))) {
                return;
            }
            if (Log.enabled) {
                Log.event("Response was already sent, exception will be ignored.");
            }
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.executeRequest");
            }
        }
    }

    /**
     * Sends response message back to the caller.
     *
     * @param localCallInfo Call information.
     * @param response Response to send back to the caller.
     * @return True if sent successfully, false otherwise.
     */
    protected boolean sendResponse(LocalCallInfo localCallInfo, ElnoMexResponse response) {
        if (Log.enabled) {
            Log.enter("ElnoMexConnectionBase.sendResponse", "this=%s, localCallInfo=%s, response=%s", toString(), localCallInfo.toString(), response.toString());
        }
        try {
            // Set response as sent.
            if (!localCallInfo.responseAlreadySent.compareAndSet(0, 1)) {
                if (Log.enabled) {
                    Log.event("Response has already been sent.");
                }
                return false;
            }

            // Set the NestedCall in the NestedTo RemoteCallInfo to null, to indicate it has finished.
            if (localCallInfo.nestedTo != null) {
                RemoteCallInfo nestedTo = localCallInfo.nestedTo;
                synchronized (nestedTo) {
                    // Clearing nestedCall lets the blocked caller thread accept the next nested
                    // call or finish its own call.
                    if (nestedTo.nestedCall == localCallInfo) {
                        nestedTo.nestedCall = null;
                    } else {
                        Debug.assertTrue(false);
                    }
                }
            }

            // Remove the call from call-stacks.
            CallStacksStatus status;
            synchronized (_callStacks) {
                status = _callStacks.removeCall(false, this, localCallInfo.callGuid);
            }
            Debug.assertTrue(status.getStatus() == CallStacksStatus.Success || status.getStatus() == CallStacksStatus.SuccessStackRended);

            // This loop runs at most twice. A non-fault response that fails to serialize is turned
            // into a fault and serialized again. A fault that fails to serialize is rethrown and
            // closes the connection. When details are hidden, the replacement fault is hidden as
            // well.
            do {
                // Remove exception details if the configuration says so.
                if (ElnoMexManager.getHideRemoteExceptionDetails() && response.getException() != null) {
                    if (Log.enabled) {
                        Log.event("Removing exception details from the response.");
                    }
                    response.setException(new ElnoMexException("An exception occured while dispatching or executing the remote call. Server configuration does not permit to show any exception details."));
                }

                // Serialize the response message. A failure of a non-fault message is replaced by a fault message.
                ElnoMexSmartStream stream = new ElnoMexSmartStream();
                try {
                    serializeMessage(response, localCallInfo, stream);
                } catch (Exception ex2) {
                    if (Log.enabled) {
                        Log.event("The serialization of response message thrown an exception: %s", ex2.toString());
                    }
                    // Do not try to send the message again, if it was a fault-message that caused the error.
                    if (response.getException() == null) {
                        if (Log.enabled) {
                            Log.event("It was a non-fault message, trying to serialize fault-message...");
                        }
                        response.setException(new ElnoMexException(ex2, "Serialization of response message failed."));
                        continue;
                    }
                    if (Log.enabled) {
                        Log.event("It was an fault-message, rethrowing exception...");
                    }
                    // Rethrow exception with proper stack trace.
                    throw new ElnoMexException(ex2, "sendResponse");
                }
                Debug.assertNotNull("TransportSendCallback() is null", _transportSendCallback);

                // Send the message.
                _transport.beginSend(stream, _transportSendCallback, localCallInfo);
                break;
            } while (true);
        } catch (Exception ex) {
            // The call cannot be answered, so the connection is closed, which also fails all
            // pending outgoing calls on it.
            if (Log.enabled) {
                Log.event("Sending of response thrown an exception (will be ignored), connection will be closed: %s", ex.getMessage());
            }
            // Close the connection.
            internalClose(false, true, "The connection has failed: Transport message could not be serialized or sent. " + ex.getMessage());
            return false;
        } finally {
            if (Log.enabled) {
                Log.exit("ElnoMexConnectionBase.sendResponse");
            }
        }
        return true;
    }

    /**
     * Callback for cancelling timed-out call.
     */
    protected void timeoutTimerCallback(Object state) {
        if (Log.enabled) {
            Log.enter("TimeoutTimerCallback", "state=%s", Utils.objectToString(state));
        }
        try {
            RemoteCallInfo callInfo = (RemoteCallInfo) state;
            // Finish the call with a timeout exception (no effect if already finished).
            Exception exception = new ElnoMexRemoteCallTimeoutException();
            ElnoMexResponse response = new ElnoMexResponse(exception);
            finishPendingCall(callInfo, true, response, null);
        } catch (Exception ex) {
            if (Log.enabled) {
                Log.event("Exception occured (will be ignored): %s", ex.toString());
            }
        } finally {
            if (Log.enabled) {
                Log.exit("TimeoutTimerCallback");
            }
        }
    }
};
