/*
 * Runs a TCP transport over an ElnoMexSmartSocket using a begin/end asynchronous pattern for
 * connecting, sending, receiving and accepting. The atomic state inherited from the base class
 * gates every operation. beginConnect moves NONE to CONNECTING and connectionFinish moves it to
 * CONNECTED; startListening moves NONE to LISTENING; internalClose forces CLOSED from any state
 * and keeps the first close reason. Each begin method creates an ElnoMexAsyncResult and passes it
 * as the state of a socket call, together with one of the inner callback classes, which later
 * completes or fails it; the matching end method rethrows any stored failure. Receiving alternates
 * between continueReceive and the receive callback until the requested byte range is satisfied.
 * Accepted sockets are wrapped in new server-side transports and handed to the user's channel
 * callback.
 */
package org.elnomex.transports;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.core.exception.ElnoMexException;
import org.elnomex.core.exception.ElnoMexTransportClosedException;
import org.elnomex.internalutils.Debug;
import org.elnomex.internalutils.Log;
import org.elnomex.internalutils.ProtocolItem;
import org.elnomex.internalutils.Utils;
import org.elnomex.serialization.ElnoMexSmartStream;
import org.elnomex.serialization.ElnoMexSmartStream_OffsetMax;
import org.elnomex.tools.ElnoMexAsyncResult;

/**
 * An instance serves one role at a time (outgoing connection, accepted connection or listener),
 * because connecting and listening both require the NONE state and closing ends in CLOSED, which
 * no method leaves.
 */
public class ElnoMexTransportTcp extends ElnoMexTransportBase
{
	/**
	 * All raw I/O goes through this wrapper. The constructor creates it or wraps a given socket,
	 * and internalClose closes it.
	 */
	protected ElnoMexSmartSocket _socket;

	/**
	 * Listen backlog passed to bindAndListen when the parameters have no "backlog" entry.
	 */
	protected final int DEFAULT_LISTEN_BACKLOG = Integer.MAX_VALUE;
	/**
	 * Number of accepts startListening keeps pending when "accepts" is not given. Each accept
	 * completion issues one replacement accept.
	 */
	protected final int DEFAULT_SIMULTANEOUS_ACCEPTS = 3;

	protected final String PARAM_NAME_LISTEN_BACKLOG = "backlog";
	protected final String PARAM_NAME_SIMULTANEOUS_ACCEPTS = "accepts";

	/**
	 * Key looked up case-insensitively by getPortFromConfiguration when the address has no port.
	 */
	public static final String PARAM_NAME_DEFAULT_PORT = "default_tcp_port";

	/**
	 * Passed to the socket's timed close during a fair close, after shutdown.
	 */
	protected final int SOCKET_CLOSE_TIMEOUT = 300;

	/**
	 * Prefix of close reasons and exception messages when an operation fails after the socket has
	 * been involved.
	 */
	protected final String TRANSPORT_FAILED_PREFIX = "The transport has failed: ";

	/**
	 * Callback objects are created once and reused by every operation. The per-operation
	 * ElnoMexAsyncResult travels as the async state, so one callback instance can serve many
	 * operations.
	 */
	protected IAsyncCallback _socketSendCallback;
	protected IAsyncCallback _socketAcceptCallback;
	protected IAsyncCallback _socketReceieveCallback;
	/**
	 * Set by startListening and read by acceptFinish for every accepted connection.
	 */
	protected IElnoMexChannelEstabilished _channelEstabilishedUserCallback;
	protected Object _channelEstabilishedUserCallbackState;

	/**
	 * Wall-clock milliseconds of the latest connect, send or asynchronous receive start. The
	 * synchronous receive path does not update it.
	 */
	protected AtomicLong _lastSocketActionTicks = new AtomicLong(System.currentTimeMillis());

	/**
	 * Endpoint text appended by toString. It stays null until a connect, listen or accept assigns
	 * it.
	 */
	protected String _toStringInfo;

	/**
	 * continueReceive asks the socket how many bytes are available only when the remaining minimum
	 * is at most this value. For example, with minBytes 20000 the query is skipped and an
	 * asynchronous receive starts at once.
	 */
	protected int _maxSocketAvailableBytes = 8192;

	/**
	 * Upper bound on the byte count of a single asynchronous receive. It is held in an atomic so
	 * the setter and the receive path can run on different threads.
	 */
	protected AtomicInteger _maxSocketReceiveBytes = new AtomicInteger(131072);

	/**
	 * Size of the discard buffer used when a receive has no target stream.
	 */
	protected final int BUFFER_DEV_NULL_SIZE = 16384;

	/**
	 * Static, so a single discard buffer is shared by all instances. It is allocated on the first
	 * receive without a target.
	 */
	protected static byte[] _bufferDevNull;

	/**
	 * Attached as _tag to each accepted transport. acceptFinish clears it again when a user
	 * callback is registered.
	 */
	protected Map<String, Object> _listenParameters;

	//#region constructor(s)

	public ElnoMexTransportTcp()
	{
		// Delegates with null, so a fresh unconnected socket wrapper is created.
		this(null);
	}

	/**
	 * Used with a non-null socket by the accept callback, to wrap a connection that is already
	 * established.
	 */
	protected ElnoMexTransportTcp(Socket sock)
	{
		super();

		if (sock == null)
		{
			_socket = new ElnoMexSmartSocket();
		}
		else
		{
			_socket = new ElnoMexSmartSocket(sock);
		}
	}

	//#endregion

	//#region public properties

	public int getMaxSocketReceiveBytes()
	{
		return _maxSocketReceiveBytes.get();
	}

	/**
	 * Only positive values are accepted; the value caps socketBeginBytes in continueReceive.
	 */
	public void setMaxSocketReceiveBytes(int value)
	{
		if (value <= 0)
			throw new IllegalArgumentException("MaxSocketReceiveBytes must be greater than zero.");

		_maxSocketReceiveBytes.set(value);
	}

	/**
	 * Builds a new Date from the stored milliseconds on every call.
	 */
	public Date getLastSocketAction()
	{
		return new Date(_lastSocketActionTicks.get());
	}

	//#endregion

	//#region misc

	@Override
	public String toString()
	{
		// The field is read once into a local, so the null check and the concatenation see the
		// same value even if another thread reassigns it.
		String toStringInfo = _toStringInfo;

		if (toStringInfo != null)
		{
			return "TCP[" + ElnoMexTransportState.toString(_state.get()) + " " + toStringInfo + "]";
		}
		else
		{
			return "TCP[" + ElnoMexTransportState.toString(_state.get()) + "]";
		}
	}

	//#endregion

	//#region connect

	protected class MyAsyncResult extends ElnoMexAsyncResult
	{
		/**
		 * Resolved target of the connect. SocketConnectCallback reuses these fields to restart the
		 * connect without resolving again.
		 */
		public int port;
		public InetAddress[] IPAddresses;
		public String hostname;
		public Map<String, Object> parameters;

		/**
		 * The tag is null; MyAsyncResult carries its data in its own fields instead.
		 */
		public MyAsyncResult(IAsyncCallback asyncCallback, Object asyncState)
		{
			super(asyncCallback, asyncState, null);
		}
	}

	/**
	 * Parses the address, picks a port, claims the CONNECTING state and starts the socket connect.
	 * It returns before the connection exists. A negative port from parseUrl means the address
	 * gave none; for example, "default_tcp_port" set to 8080 in the parameters then yields port
	 * 8080, which still has to fall within 0-65535.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public IAsyncResult beginConnect(String address, Map<String, Object> parameters, IAsyncCallback callback, Object callbackState)
			throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.beginConnect",
					"this=%s, address=%s, parameters=%s, callback=%s, callbackState=%s",
					toString(),
					address.toString(),
					parameters == null ? "N/A" : parameters.toString(),
					callback == null ? "N/A" : callback.toString(),
					callbackState == null ? "N/A" : callbackState.toString());
		// Becomes true just before socket-related work that must not be undone quietly. Earlier
		// failures only return the state from CONNECTING to NONE, while later ones close the
		// transport. In the DNS branch it is set after getAllByName, so a lookup failure stays
		// non-fatal.
		boolean exceptionIsFatal = false;
		try
		{
			try
			{
				// check whether arguments are valid

				if (address == null)
				{
					throw new IllegalArgumentException("address");
				}

				ProtocolItem protocolItem = new ProtocolItem();
				if (!Utils.parseUrl(address, protocolItem))
				{
					throw new IllegalArgumentException("Cannot parse the remote host address ('" + address + "').");
				}

				int port = protocolItem.getPort();
				if (port < 0)
				{
					port = getPortFromConfiguration(address, parameters);
				}

				if (port < 0 || port > 65535)
				{
					throw new IllegalArgumentException("The port number must be in range 0-65535 (address '" + address
							+ "', port '" + port + "').");
				}

				// If the compare-and-set fails, the current state is read only to choose and word
				// the exception below.
				int prevState = STATE_NONE;

				if (!_state.compareAndSet(STATE_NONE, STATE_CONNECTING))
				{
					prevState = _state.get();
				}

				// check whether state is valid for connect

				if (prevState == STATE_CLOSED)
				{
					throw new ElnoMexTransportClosedException(_closeReason.get().toString());
				}

				if (prevState != STATE_NONE)
				{
					throw new IllegalStateException("beginConnect method cannot be called in '"
							+ ElnoMexTransportState.toString(prevState) + "'.");
				}

				// Carries the user callback and state, and keeps the resolved addresses for any
				// retry.
				MyAsyncResult mainAr = new MyAsyncResult(callback, callbackState);

				mainAr.parameters = parameters;
				mainAr.hostname = protocolItem.getHostName();
				mainAr.port = port;

				// The InetSocketAddress constructor tries to resolve the name. When that succeeds,
				// only the single address it found is tried; otherwise getAllByName is called in
				// the else branch.
				InetSocketAddress ipAddress = new InetSocketAddress(protocolItem.getHostName(), port);

				if (!ipAddress.isUnresolved())
				{
					if (Log.enabled)
						Log.event("Hostname is an IP address (%s:%d), connecting immediately", protocolItem.getHostName(), port);

					// Placeholder shown until connectionFinish replaces it with the real local and
					// remote addresses.
					String toStringInfo = String.format("??? -> %s:%d", protocolItem.getHostName(), port);

					exceptionIsFatal = true;

					_toStringInfo = toStringInfo;

					mainAr.IPAddresses = new InetAddress[] { ipAddress.getAddress() };

					_lastSocketActionTicks.set(System.currentTimeMillis());

					_socket.beginConnect(mainAr.IPAddresses, mainAr.port, new SocketConnectCallback(), mainAr);
				}
				else
				{
					if (Log.enabled)
						Log.event("Resolving hostname using DNS (%s)...", protocolItem.getHostName());

					mainAr.IPAddresses = InetAddress.getAllByName(protocolItem.getHostName());

					exceptionIsFatal = true;

					_lastSocketActionTicks.set(System.currentTimeMillis());

					_socket.beginConnect(mainAr.IPAddresses, mainAr.port, new SocketConnectCallback(), mainAr);
				}

				// The caller passes this result to endConnect to learn the outcome.
				return mainAr;
			}
			catch (Exception ex)
			{
				if (Log.enabled)
					Log.exception(ex);

				// A fatal failure closes the transport and is rethrown as
				// ElnoMexTransportClosedException carrying the same message used as the close
				// reason.
				if (exceptionIsFatal)
				{
					String message = TRANSPORT_FAILED_PREFIX + ex.getMessage();
					internalClose(false, message);
					ex = new ElnoMexTransportClosedException(ex, message);
				}
				else
				{
					// The compare-and-set reverts only the CONNECTING state; any other state is
					// left as it is.
					_state.compareAndSet(STATE_CONNECTING, STATE_NONE);
				}

				throw ex;
			}
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.beginConnect");
		}
	}

	/**
	 * Completes the socket connect. An IOException while still CONNECTING triggers another connect
	 * attempt; any other failure closes the transport and fails the caller's result instead of
	 * throwing.
	 */
	protected class SocketConnectCallback implements IAsyncCallback
	{
		@Override
		@SuppressWarnings("rawtypes")
		public void finished(IAsyncResult asyncResult) throws InterruptedException
		{
			if (Log.enabled)
				Log.enter("ElnoMexTransportTcp.socketConnectCallback", "this=%s, asyncResult=%s",
						toString(), asyncResult == null ? "N/A" : asyncResult.toString());

			MyAsyncResult mainAr = null;

			try
			{
				mainAr = (MyAsyncResult) asyncResult.getAsyncState();
				mainAr.trackSynchronousCompletion(asyncResult.isCompletedSynchronously());

				try
				{
					// Rethrows the connect failure recorded by the socket, if there is one.
					_socket.endConnect(asyncResult);

				}
				catch (IOException ex)
				{
					// This retry repeats each time endConnect throws an IOException while the
					// state is CONNECTING. Once a close moves the state away, the next failure is
					// rethrown instead.
					if (_state.get() == STATE_CONNECTING)
					{
						// only when state is Opening, we have to reinitiate connect,
						// as it is possible that the Connect operation failed,
						// because the thread, which initiated Connect termineted
						// (Closing socket can be a legitimate cause of termination of Opening)

						if (Log.enabled)
							Log.event("Oops, the thread which initiated the connection has terminated, reinitiating connect.");

						_lastSocketActionTicks.set(System.currentTimeMillis());

						_socket.beginConnect(mainAr.IPAddresses, mainAr.port, new SocketConnectCallback(), mainAr);

						return;
					}

					throw ex; // when we got in here, EndConnect failed and state is other than Opening
				}

				// Throws if the transport was closed or changed state meanwhile. The catch below
				// turns that into a failed result.
				connectionFinish(mainAr);
			}
			catch (Exception ex)
			{
				if (Log.enabled)
					Log.event("Exception occured (will be delegated to user callback): %s", ex);

				String message = TRANSPORT_FAILED_PREFIX + ex.getMessage();
				internalClose(false, message);

				// mainAr is null only if reading or casting the async state failed, which leaves
				// no result to report the failure to.
				if (mainAr != null)
				{
					mainAr.failed(new ElnoMexTransportClosedException(ex, message));
				}
				else
				{
					Debug.assertTrue(false);
					throw new ElnoMexException(ex.getMessage());
				}
			}
			finally
			{
				if (Log.enabled)
					Log.exit("ElnoMexTransportTcp.socketConnectCallback");
			}
		}
	}

	/**
	 * Moves CONNECTING to CONNECTED and completes the caller's result. If a close won the race,
	 * the closed exception propagates to SocketConnectCallback, which fails the result.
	 * internalClose is then called again and returns false, because the transport is already
	 * closed.
	 */
	protected void connectionFinish(MyAsyncResult mainAsyncResult)
	{
		Debug.assertTrue(mainAsyncResult != null);

		int prevState = STATE_CONNECTING;

		if (!_state.compareAndSet(STATE_CONNECTING, STATE_CONNECTED))
		{
			prevState = _state.get();
		}

		if (prevState == STATE_CLOSED)
		{
			throw new ElnoMexTransportClosedException(_closeReason.get());
		}

		if (prevState != STATE_CONNECTING)
		{
			throw new IllegalStateException("State of transport changed unexpectedly to '"
					+ ElnoMexTransportState.toString(prevState) + "'.");
		}

		// Now that the socket is connected, both addresses are known and replace the "???"
		// placeholder.
		_toStringInfo = _socket.getLocalSocketAddress().toString() + " -> " + _socket.getRemoteSocketAddress().toString();

		mainAsyncResult.completed();
	}

	/**
	 * Its only effect is to surface the outcome: getFrom recovers the ElnoMexAsyncResult, and
	 * end() rethrows whatever failure the connect callback stored.
	 */
	@Override
	public void endConnect(IAsyncResult asyncResult) throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.endConnect", "this=%s, asyncResult=%s",
					toString(),
					asyncResult == null ? "N/A" : asyncResult.toString());
		try
		{
			ElnoMexAsyncResult mainAr = ElnoMexAsyncResult.getFrom(asyncResult);

			mainAr.end(); // rethrows exceptions, if any

		}
		catch (Exception ex)
		{
			if (Log.enabled)
				Log.exception(ex);

			throw ex;
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.endConnect");
		}
	}

	/**
	 * Scans the parameters for the default-port key, ignoring case, and stops at the first match.
	 * It throws when the key is absent or the map is null. The caller does the range check on the
	 * converted value.
	 */
	private int getPortFromConfiguration(String address, Map<String, Object> parameters)
	{
		Object portObj = null;

		if (parameters != null)
		{
			for (Map.Entry<String, Object> pair : parameters.entrySet())
			{
				if (PARAM_NAME_DEFAULT_PORT.equalsIgnoreCase(pair.getKey()))
				{
					portObj = pair.getValue();
					break;
				}
			}
		}

		if (portObj == null)
			throw new IllegalArgumentException(
					"The port number was specified neither in address nor in the configuration parameters ('" + address
							+ "').");

		int port = Utils.convertParamToInt32(portObj, PARAM_NAME_DEFAULT_PORT, false);

		if (Log.enabled)
			Log.event("No port specified in the address, using default port (%d)", port);

		return port;
	}

	//#endregion

	//#region send

	@Override
	public void send(ElnoMexSmartStream source)
	{
		try
		{
			IAsyncResult asyncResult = this.beginSend(source, null, null);

			this.endSend(asyncResult);
		}
		catch (Exception ex)
		{
			Log.event("ElnoMexTransportTcp.send - Sending error %s", ex.toString());
			throw new ElnoMexException(ex, "ElnoMexTransportTcp.send");
		}
	}

	/**
	 * This and the other protected socket* methods are the single places where raw socket calls
	 * are made, so a subclass can override them.
	 */
	protected void socketBeginSend(byte[] buffer, int offset, int size, IAsyncCallback callback, Object state)
	{
		_socket.beginSend(buffer, offset, size, callback, state);
	}

	/**
	 * Overload for streams that consist of several buffers; the socket sends the whole list as one
	 * operation.
	 */
	private void socketBeginSend(List<byte[]> buffers, IAsyncCallback callback, Object state)
	{
		_socket.beginSend(buffers, callback, state);
	}

	protected int socketEndSend(IAsyncResult asyncResult) throws Exception
	{
		return _socket.endSend(asyncResult);
	}

	/**
	 * Validates the arguments and state, then sends the whole stream. An empty stream completes at
	 * once without any socket call. The stream is stored as the result's tag so the callback can
	 * check the byte count and restart the send.
	 */
	@Override
	public IAsyncResult beginSend(ElnoMexSmartStream source, IAsyncCallback callback, Object callbackState) throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.beginSend", "this=%s, source=%s, callback=%s, callbackState=%s",
					toString(), source.toString(),
					callback != null ? callback.toString() : "N/A",
					callbackState != null ? callbackState.toString() : "N/A");

		boolean exceptionIsFatal = false;

		try
		{
			try
			{
				// check parameters

				if (source == null)
				{
					throw new NullPointerException("source");
				}

				// The state is read once. The checks below need CONNECTED; CLOSED gets the
				// dedicated closed exception with the recorded reason.
				int state = _state.get();

				if (state == STATE_CLOSED)
				{
					throw new ElnoMexTransportClosedException(_closeReason.get());
				}

				if (state != STATE_CONNECTED)
				{
					throw new IllegalStateException("BeginSend method cannot be called in '"
							+ ElnoMexTransportState.toString(state) + "' state.");
				}

				ElnoMexAsyncResult asyncResult = new ElnoMexAsyncResult(callback, callbackState, source);

				// prepare data

				long sourceLength = source.getLength();

				// Completing here still lets endSend work normally on the returned result.
				if (sourceLength == 0)
				{
					if (Log.enabled)
						Log.event("The stream is empty...");

					asyncResult.completed();
					return asyncResult;
				}

				if (_socketSendCallback == null)
				{
					_socketSendCallback = new SocketSendCallback();
				}

				_lastSocketActionTicks.set(System.currentTimeMillis());

				// With one buffer, the whole length starts at offset 0 of that buffer; the cast to
				// int is why the length must fit in an int.
				if (source.getBuffersCount() == 1)
				{
					Debug.assertTrue(sourceLength <= Integer.MAX_VALUE);
					exceptionIsFatal = true;

					this.socketBeginSend(source.getFirstBuffer(), 0, (int) sourceLength, _socketSendCallback, asyncResult);
				}
				else
				{
					// With several buffers, getArraySegment supplies the list handed to the socket
					// as one send.
					exceptionIsFatal = true;

					this.socketBeginSend(source.getArraySegment(), _socketSendCallback, asyncResult);
				}

				return asyncResult;
			}
			catch (Exception ex)
			{
				if (Log.enabled)
					Log.exception(ex);

				// Once the socket send has been attempted, any failure closes the transport before
				// it is rethrown.
				if (exceptionIsFatal)
				{
					String message = TRANSPORT_FAILED_PREFIX + ex.getMessage();
					internalClose(false, message);
					throw new ElnoMexTransportClosedException(ex, message);
				}
				else
				{
					throw ex;
				}
			}
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.beginSend");
		}
	}

	/**
	 * Completes a socket send. It checks that the full stream length was written, and restarts the
	 * whole send if an IOException arrives while the transport is still connected.
	 */
	protected class SocketSendCallback implements IAsyncCallback
	{
		@Override
		@SuppressWarnings("rawtypes")
		public void finished(IAsyncResult asyncResult) throws InterruptedException
		{
			if (Log.enabled)
				Log.enter("ElnoMexTransportTcp.socketSendCallback", "this=%s, asyncResult=%s",
						toString(), asyncResult == null ? "N/A" : asyncResult.toString());

			ElnoMexAsyncResult mainAr = null;

			try
			{
				mainAr = (ElnoMexAsyncResult) asyncResult.getAsyncState();
				mainAr.trackSynchronousCompletion(asyncResult.isCompletedSynchronously());

				// The stream stored by beginSend, needed both for the length check and for a
				// restart.
				ElnoMexSmartStream source = (ElnoMexSmartStream) mainAr.getTag();

				int bytes;

				try
				{
					bytes = socketEndSend(asyncResult);

				}
				catch (Exception ex)
				{
					// The restart goes through beginSend again with the original callback and
					// state, so it starts from the beginning of the stream.
					if (_state.get() == STATE_CONNECTED && (ex instanceof IOException))
					{
						// only when state is Open, we have to reinitiate send,
						// as it is possible that the Send operation failed,
						// because the thread, which initiated Send terminated
						// (unblocking EndSend may cause, that an exception
						// will be thrown, so we have to initiate Send again)

						if (Log.enabled)
							Log.event("Oops, the thread which initiated the send has terminated, reinitiating send.");

						// TODO: this is not always dangerous!
						// if EndSend returned and there was exception, we can be sure, that nothing has been sent
						// in other abnormal cases (when the thread blocked on EndSend was terminated, but it should not be!)
						// we do not know whether some part of the data has been already sent

						beginSend(source, mainAr.getAsyncCallback(), mainAr.getAsyncState());
						return;
					}

					throw ex; // when we got in here, EndSend failed and state is other than Open
				}

				// A negative count skips the comparison. For example, a 1000-byte stream with 600
				// bytes reported sent throws here, and the catch below closes the transport.
				if (bytes >= 0 && source.getLength() != bytes)
				{
					throw new ElnoMexException("Not all data has been sent to the socket (%d bytes sent of total %d).",
							bytes, source.getLength());
				}

				mainAr.completed();
			}
			catch (Exception ex)
			{
				if (Log.enabled)
					Log.event("Exception occured (will be delegated to user callback): %s", ex);

				String message = TRANSPORT_FAILED_PREFIX + ex.getMessage();
				internalClose(false, message);

				if (mainAr != null)
				{
					mainAr.failed(new ElnoMexTransportClosedException(ex, message));
				}
				else
				{
					Debug.assertTrue(false);
					throw new ElnoMexException(ex.getMessage());
				}
			}
			finally
			{
				if (Log.enabled)
					Log.exit("ElnoMexTransportTcp.socketSendCallback");
			}
		}
	}

	/**
	 * getFrom recovers the result, and end() rethrows any failure the send callback recorded.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void endSend(IAsyncResult asyncResult) throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.endSend", "this=%s, asyncResult=%s",
					toString(),
					asyncResult == null ? "N/A" : asyncResult.toString());
		try
		{
			ElnoMexAsyncResult mainAr = ElnoMexAsyncResult.getFrom(asyncResult);

			mainAr.end();
		}
		catch (Exception ex)
		{
			if (Log.enabled)
				Log.exception(ex);

			throw ex;
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.endSend");
		}
	}

	//#endregion

	//#region receive

	protected IAsyncResult socketBeginReceive(byte[] buffer, int offset, int size, IAsyncCallback callback, Object state)
	{
		// Returns the socket's own result; the transport's result travels inside it as the state.
		return _socket.beginReceive(buffer, offset, size, callback, state);
	}

	protected int socketEndReceive(IAsyncResult asyncResult) throws Exception
	{
		return _socket.endReceive(asyncResult);
	}

	/**
	 * Bytes the socket reports as readable right now; continueReceive uses this to decide between
	 * a synchronous and an asynchronous read.
	 */
	protected int socketGetAvailable() throws Exception
	{
		return _socket.getAvailable();
	}

	protected int socketReceive(byte[] buffer, int offset, int size) throws IOException
	{
		return _socket.receive(buffer, offset, size);
	}

	/**
	 * Progress of a single beginReceive call, shared by continueReceive and the receive callback
	 * across every read step.
	 */
	protected class SocketReceiveState
	{
		public int minBytes;
		public int maxBytes;
		public ElnoMexSmartStream target;
		/**
		 * Running total of bytes consumed so far, from both synchronous and asynchronous reads;
		 * endReceive returns it.
		 */
		public int bytesAlreadyReceived;
		/**
		 * Link back to the caller's result, so whichever step satisfies the range can complete it.
		 */
		ElnoMexAsyncResult asyncResult;

		@Override
		public String toString()
		{
			return String.format("SocketReceiveState[MinBytes=%d, MaxBytes=%d, BytesAlreadyReceived=%d, Target=%s]",
					minBytes, maxBytes, bytesAlreadyReceived, target != null ? target.toString() : "N/A");
		}
	}

	/**
	 * Receives between minBytes and maxBytes into target, or discards the data when target is
	 * null. Valid input has 0 <= minBytes <= maxBytes and maxBytes > 0. For example, minBytes 0
	 * and maxBytes 100 finish as soon as the socket reports no data available.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public IAsyncResult beginReceive(int minBytes, int maxBytes, ElnoMexSmartStream target,
			IAsyncCallback callback, Object callbackState) throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.beginReceive", "this=%s, minBytes=%d, maxBytes=%d, target=%s, callback=%s, callbackState=%s",
					toString(), minBytes, maxBytes, target != null ? target.toString() : "N/A",
					callback != null ? callback.toString() : "N/A",
					callbackState != null ? callbackState.toString() : "N/A");
		try
		{
			if (minBytes < 0)
			{
				throw new IllegalArgumentException(
						"Minimum number of bytes to receive must be greater than or equal to zero.");
			}

			if (maxBytes <= 0)
			{
				throw new IllegalArgumentException("Maximum number of bytes to receive must be greater than zero.");
			}

			if (minBytes > maxBytes)
			{
				throw new IllegalArgumentException(
						"Minimum number of bytes to receive must be less than or equal to maximum.");
			}

			// Without a target, a range wider than one value means the number of discarded bytes
			// depends on what happens to be available.
			if (Log.enabled && target == null && minBytes != maxBytes)
			{
				Log.event("WARNING: received data is to be ignored, but minBytes != maxBytes !!!");
			}

			ElnoMexAsyncResult asyncResult = new ElnoMexAsyncResult(callback, callbackState);
			SocketReceiveState receiveState = new SocketReceiveState();

			receiveState.minBytes = minBytes;
			receiveState.maxBytes = maxBytes;
			receiveState.target = target;
			receiveState.asyncResult = asyncResult;
			Debug.assertTrue(receiveState.bytesAlreadyReceived == 0);

			// The receive callback finds this state through the tag of the result that it gets as
			// its async state.
			asyncResult.setTag(receiveState);

			// The state is checked only after the result is built. A failure here is rethrown
			// without closing the transport.
			int state = _state.get();

			if (state == STATE_CLOSED)
			{
				throw new ElnoMexTransportClosedException(_closeReason.get());
			}

			if (state != STATE_CONNECTED)
			{
				throw new IllegalStateException("BeginReceive method cannot be called in '"
						+ ElnoMexTransportState.toString(state) + "' state.");
			}

			if (_socketReceieveCallback == null)
			{
				_socketReceieveCallback = new SocketReceieveCallback();
			}

			// The operation may already be complete when this returns, if enough data was
			// available right away.
			continueReceive(receiveState);

			return asyncResult;
		}
		catch (Exception ex)
		{
			if (Log.enabled)
				Log.exception(ex);

			throw ex;
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.beginReceive");
		}
	}

	/**
	 * Performs one receive step. It finishes when the maximum is reached or the minimum is met
	 * with nothing pending, and reads synchronously when the available data already covers the
	 * remaining minimum. Otherwise it starts an asynchronous read that re-enters here through the
	 * callback. Example: min 10, max 100, nothing received, 40 bytes available and a 4096-byte
	 * block gives a synchronous read of 40 bytes.
	 */
	protected void continueReceive(SocketReceiveState state)
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.continueReceive", "this=%s, state=%s", toString(),
					state.toString());

		try
		{
			byte[] buffer;
			int bufferOffset;
			int bufferBytes;
			int socketBytes = 0;

			ElnoMexSmartStream target = state.target;

			// Both counts shrink as bytes arrive. The minimum count can drop to zero or below once
			// it is met.
			int minRemainingBytes = state.minBytes - state.bytesAlreadyReceived;
			int maxRemainingBytes = state.maxBytes - state.bytesAlreadyReceived;

			Debug.assertTrue(maxRemainingBytes >= 0 && minRemainingBytes <= maxRemainingBytes);

			// Reaching the maximum ends the operation regardless of the minimum.
			if (maxRemainingBytes == 0)
			{
				if (Log.enabled)
					Log.event("Maximum bytes received, finishing...");

				if (target != null)
				{
					target.write_Flush();
				}

				state.asyncResult.completed();
				return;
			}

			// Above the threshold, socketBytes stays 0, so the synchronous branch cannot be taken
			// and an asynchronous read follows.
			if (minRemainingBytes <= _maxSocketAvailableBytes)
			{
				// check how many data we should receive synchronously

				socketBytes = socketGetAvailable();

				Debug.assertTrue(socketBytes >= 0);

				if (Log.enabled)
					Log.event("Bytes available on the socket: %d", socketBytes);
			}

			// The minimum is met and nothing more is ready, so the operation finishes instead of
			// waiting for more data.
			if (minRemainingBytes <= 0 && socketBytes == 0)
			{
				if (Log.enabled)
					Log.event("Minimum bytes received and no more data available on the socket, finishing...");

				if (target != null)
				{
					target.write_Flush();
				}

				state.asyncResult.completed();

				return; // minBytes already received, no more data available -> return
			}

			if (target != null)
			{
				// write_GetBlock returns a writable region of the target stream; its offset and
				// size come back through outPar.
				ElnoMexSmartStream_OffsetMax outPar = new ElnoMexSmartStream_OffsetMax();
				buffer = target.write_GetBlock(outPar);

				bufferOffset = outPar.getOffset();
				bufferBytes = outPar.getMaxBytes();

				Debug.assertTrue(bufferBytes > 0);
			}
			else
			{
				// we have no target so need to receive in fixed size buffer
				// and ignore results

				if (_bufferDevNull == null)
				{
					_bufferDevNull = new byte[BUFFER_DEV_NULL_SIZE];
				}

				// Discarded data is read into the shared buffer at offset 0.
				buffer = _bufferDevNull;
				bufferOffset = 0;
				bufferBytes = _bufferDevNull.length;
			}

			// The available data and the block both cover the remaining minimum, so one
			// synchronous read will satisfy it. socketBytes is positive here because a zero count
			// with the minimum met returned earlier.
			if (minRemainingBytes <= socketBytes && minRemainingBytes <= bufferBytes)
			{
				Debug.assertTrue(socketBytes > 0 && maxRemainingBytes > 0);

				// The read size is the smallest of the block size, the available count and the
				// remaining maximum. For example, block 4096, 40 available and 100 remaining give
				// 40.
				int receiveBytes = bufferBytes;

				if (receiveBytes > socketBytes)
				{
					receiveBytes = socketBytes;
				}

				if (receiveBytes > maxRemainingBytes)
				{
					receiveBytes = maxRemainingBytes;
				}

				if (Log.enabled)
					Log.event(
							"Synchronously receiving available bytes: BufferOffset=%d, Bytes=%d, BufferSize=%d, BytesAvailable=%d",
							bufferOffset, receiveBytes, buffer.length, socketBytes);

				// The bytes are already available, so the read is expected to return exactly
				// receiveBytes, as the assertion below checks.
				int bytesRead = socketReceive(buffer, bufferOffset, receiveBytes);

				Debug.assertTrue(bytesRead == receiveBytes);

				if (target != null)
				{
					// Commits the bytes written into the block obtained from write_GetBlock.
					target.write_FinalizeBlock(bytesRead);
				}

				state.bytesAlreadyReceived += bytesRead;

				if (target != null)
				{
					target.write_Flush();
				}

				// A single synchronous read ends the operation, even if the remaining maximum
				// could take more.
				state.asyncResult.completed();

				return; // minBytes already received -> finish
			}

			// if here:
			// 1) minRemainingBytes > 0
			// 2) socketBytes = 0 || minRemainingBytes > socketBytes
			// 3) bufferBytes = 0 || minRemainingBytes > bufferBytes

			int socketBeginBytes = 0;

			Debug.assertTrue(minRemainingBytes > 0);

			// The asynchronous read asks for the smallest of the block size, the remaining minimum
			// and the configured cap. For example, block 4096, 500 remaining and a cap of 131072
			// give 500.
			socketBeginBytes = bufferBytes;

			if (socketBeginBytes > minRemainingBytes)
			{
				socketBeginBytes = minRemainingBytes;
			}

			int maxSocketReceiveBytes = _maxSocketReceiveBytes.get();

			if (socketBeginBytes > maxSocketReceiveBytes)
			{
				socketBeginBytes = maxSocketReceiveBytes;
			}

			if (Log.enabled)
				Log.event("Begining asynchronously receive next data: BufferOffset=%d, Bytes=%d, BufferSize=%d",
						bufferOffset, socketBeginBytes, buffer.length);

			_lastSocketActionTicks.set(System.currentTimeMillis());

			// The caller's result is passed as the async state, which is how the callback reaches
			// the SocketReceiveState through its tag.
			socketBeginReceive(buffer, bufferOffset, socketBeginBytes, _socketReceieveCallback, state.asyncResult);
		}
		catch (Exception ex)
		{
			if (Log.enabled)
				Log.exception(ex);

			String message = TRANSPORT_FAILED_PREFIX + ex.getMessage();
			internalClose(false, message);
			throw new ElnoMexTransportClosedException(ex, message);
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.continueReceive");
		}
	}

	/**
	 * Completes one asynchronous read, adds its count to the state and calls continueReceive for
	 * the next step. Depending on the exception, it treats a failure as a peer close, a reason to
	 * retry, or fatal.
	 */
	protected class SocketReceieveCallback implements IAsyncCallback
	{
		@Override
		@SuppressWarnings("rawtypes")
		public void finished(IAsyncResult asyncResult) throws InterruptedException
		{

			if (Log.enabled)
				Log.enter("ElnoMexTransportTcp.socketReceieveCallback", "this=%s, asyncResult=%s",
						toString(), asyncResult == null ? "N/A" : asyncResult.toString());

			ElnoMexAsyncResult mainAr = null;

			try
			{
				mainAr = (ElnoMexAsyncResult) asyncResult.getAsyncState();
				mainAr.trackSynchronousCompletion(asyncResult.isCompletedSynchronously());

				SocketReceiveState state = (SocketReceiveState) mainAr.getTag();

				int bytesReceived;

				try
				{
					bytesReceived = socketEndReceive(asyncResult);
				}
				catch (Exception ex)
				{
					// Special handling applies only while CONNECTED; in any other state the
					// exception is rethrown below.
					if (_state.get() == STATE_CONNECTED)
					{
						// only when state is Open, we have to reinitiate receive,
						// as it is possible that the Receive operation failed,
						// because the thread, which initiated Receive terminated
						// (unblocking EndReceive may cause, that an exception will be thrown)

						if (ex instanceof SocketException && ex.getMessage().equals("Connection reset"))
						{
							if (Log.enabled)
								Log.event("Connection was close by peer.");

							String message = "Transport has been closed by the remote host";
							internalClose(false, message);
							mainAr.failed(new ElnoMexTransportClosedException(message));
							return;
						}
						else if (ex instanceof IOException)
						{
							// Any other IOException retries the step with the same state, keeping
							// the byte total counted so far.
							if (Log.enabled)
								Log.event("Oops, the thread which initiated the receive has terminated, reinitiating receive.");

							// TODO: we can not be sure whether some data has not been read

							continueReceive(state);
							return;
						}
					}

					throw ex; // when we got in here, EndReceieve failed and state is other than Open
				}

				// The code treats a zero-byte completion as the peer having closed the connection.
				if (bytesReceived == 0)
				{
					if (Log.enabled)
						Log.event("Received 0 bytes - socket has been closed by remote side.");

					String message = "Transport has been closed by the remote host";
					internalClose(false, message);

					mainAr.failed(new ElnoMexTransportClosedException(message));

					return; // finished asynchronous operation
				}

				if (Log.enabled)
					Log.event("Received %d bytes", bytesReceived);

				// The new bytes are counted and committed before continueReceive decides whether
				// the range is satisfied.
				state.bytesAlreadyReceived += bytesReceived;

				if (state.target != null)
				{
					state.target.write_FinalizeBlock(bytesReceived);
				}

				continueReceive(state);
			}
			catch (Exception ex)
			{
				if (Log.enabled)
					Log.event("Exception occured (will be delegated to user callback): %s", ex.getMessage());

				String message = TRANSPORT_FAILED_PREFIX + ex.getMessage();
				internalClose(false, message);

				if (mainAr != null)
				{
					// Exceptions that are already closed exceptions, such as those from
					// continueReceive, are passed on without wrapping them again.
					mainAr.failed((ex instanceof ElnoMexTransportClosedException) ? ex :
							new ElnoMexTransportClosedException(ex, message));
				}
				else
				{
					Debug.assertTrue(false);
					throw new ElnoMexException(ex.getMessage());
				}
			}
			finally
			{
				if (Log.enabled)
					Log.exit("ElnoMexTransportTcp.socketReceieveCallback");
			}
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public int endReceive(IAsyncResult asyncResult) throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.endReceive", "this=%s, asyncResult=%s",
					toString(),
					asyncResult == null ? "N/A" : asyncResult.toString());
		try
		{
			// The state is taken from the tag before end() rethrows, and is used only if the
			// operation succeeded.
			ElnoMexAsyncResult mainAr = ElnoMexAsyncResult.getFrom(asyncResult);
			SocketReceiveState state = (SocketReceiveState) mainAr.getTag();

			mainAr.end(); // rethrows exceptions

			if (Log.enabled)
				Log.event("Receive operation finished: %s", state.toString());

			// The total includes bytes from both synchronous and asynchronous steps.
			return state.bytesAlreadyReceived;
		}
		catch (Exception ex)
		{
			if (Log.enabled)
				Log.exception(ex);

			throw ex;
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.endReceive");
		}
	}

	//#endregion

	//#region close

	@Override
	public boolean close(boolean fairly)
	{
		// Returns true when this call performed the close, and false if the transport was already
		// closed.
		return internalClose(fairly, "The transport has been closed by the user.");
	}

	/**
	 * Marks the transport CLOSED and closes the socket. The getAndSet ensures only one caller does
	 * the socket work, and the compare-and-set keeps the first reason ever given. A fair close
	 * shuts the socket down and then closes it with a timeout, falling back to a plain close on
	 * error. A transport that never left NONE is always closed directly.
	 */
	protected boolean internalClose(boolean fairly, String reason)
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.internalClose", "this=%s, fairly=%s, reason=%s",
					toString(),
					fairly ? "true" : "false",
					reason);

		try
		{
			try
			{
				// A null reason is replaced, so _closeReason is never set to null.
				if (reason == null)
				{
					reason = "Transport has been closed for an unknown reason.";
				}

				// Succeeds only for the first caller; later reasons are dropped.
				_closeReason.compareAndSet(null, reason);

				int prevState = _state.getAndSet(STATE_CLOSED);

				if (prevState == STATE_CLOSED)
				{
					if (Log.enabled)
						Log.event("Transport is already closed...");

					// A repeated close does nothing and reports false.
					return false;
				}

				if (fairly && prevState != STATE_NONE)
				{
					try
					{
						_socket.shutdown();
						_socket.close(SOCKET_CLOSE_TIMEOUT);
					}
					catch (Exception ex2)
					{
						// that's ok
						if (Log.enabled)
							Log.event("Exception occured while trying to close connection fairly (will be ignored): %s", ex2.toString());

						_socket.close();
					}
				}
				else
				{
					_socket.close();
				}

				return true;
			}

			catch (Exception ex2)
			{
				// that's ok
				if (Log.enabled)
					Log.event("Exception occured (will be ignored): %s", ex2.toString());

				// The state is already CLOSED at this point, so the close counts as done even
				// though the socket call failed.
				return true;
			}
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.internalClose");
		}
	}

	//#endregion

	//#region listen

	@Override
	public void startListening(String address, Map<String, Object> parameters,
			IElnoMexChannelEstabilished callback, Object callbackState) throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.startListening",
					"this=%s, address=%s, parameters=%s, callback=%s}, callbackState=%s",
					toString(),
					address,
					parameters != null ? parameters.toString() : "N/A",
					callback != null ? callback.toString() : "N/A",
					callbackState != null ? callbackState.toString() : "N/A");

		boolean exceptionIsFatal = false;
		try
		{
			if (address == null)
			{
				throw new NullPointerException("address");
			}

			// prepare parameters

			ProtocolItem protocolItem = new ProtocolItem();

			if (!Utils.parseUrl(address, protocolItem))
			{
				throw new IllegalArgumentException("Cannot parse the address ('" + address + "').");
			}

			int port = protocolItem.getPort();
			if (port < 0)
			{
				port = getPortFromConfiguration(address, parameters);
			}

			if (port < 0 || port > 65535)
			{
				throw new IllegalArgumentException("The port number must be in range 0-65535 (was " + port + ").");
			}

			InetSocketAddress endPoint = new InetSocketAddress(protocolItem.getHostName(), port);

			// The host must resolve to an address here; no DNS list is tried, unlike beginConnect.
			if (endPoint.isUnresolved())
			{
				throw new IllegalArgumentException("The host name must be an IP address (was '" + protocolItem.getHostName() + "').");
			}

			int listenBacklog = Utils.getParameter(parameters, PARAM_NAME_LISTEN_BACKLOG,
					DEFAULT_LISTEN_BACKLOG, true);
			int simultaneousAccepts = Utils.getParameter(parameters, PARAM_NAME_SIMULTANEOUS_ACCEPTS,
					DEFAULT_SIMULTANEOUS_ACCEPTS, true);

			if (Log.enabled)
				Log.event("Parameters processed (backlog: %d, accepts: %d)",
						listenBacklog, simultaneousAccepts);

			int prevState = STATE_NONE;

			if (!_state.compareAndSet(STATE_NONE, STATE_LISTENING))
			{
				prevState = _state.get();
			}

			if (prevState == STATE_CLOSED)
			{
				throw new ElnoMexTransportClosedException(_closeReason.get());
			}

			if (prevState != STATE_NONE)
			{
				throw new IllegalStateException("StartListening method cannot be called if the instance is in '"
						+ ElnoMexTransportState.toString(prevState) + "' state.");
			}

			// From here on the socket may be touched, so a failure must close the transport.
			exceptionIsFatal = true;

			// The "L" suffix marks a listening instance in toString.
			_toStringInfo = endPoint.toString() + "L";
			_channelEstabilishedUserCallback = callback;
			_channelEstabilishedUserCallbackState = callbackState;
			// Each startListening call creates a new accept callback that all pending accepts
			// share.
			_socketAcceptCallback = new SocketAcceptCallback();
			_listenParameters = parameters;

			// open connection, start listen, execute asynchronous accept

			_socket.bindAndListen(endPoint, listenBacklog);

			// Issues simultaneousAccepts accepts at once; a count of 0 or less starts none. With
			// the default of 3, three accepts are pending.
			for (int i = simultaneousAccepts - 1; i >= 0; --i)
			{
				_socket.beginAccept(_socketAcceptCallback, null);
			}
		}
		catch (Exception ex)
		{
			if (Log.enabled)
				Log.exception(ex);

			if (exceptionIsFatal)
			{
				String message = TRANSPORT_FAILED_PREFIX + ex.getMessage();
				internalClose(false, message);
				throw new ElnoMexTransportClosedException(ex, message);
			}
			else
			{
				throw ex;
			}
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.startListening");
		}
	}

	/**
	 * Handles one finished accept. It first issues a replacement accept, so the number pending
	 * stays constant. It then wraps the new socket as a connected server transport, or closes the
	 * socket if listening has stopped. Exceptions are logged and dropped, because this runs on a
	 * socket thread.
	 */
	protected class SocketAcceptCallback implements IAsyncCallback
	{
		@Override
		@SuppressWarnings("rawtypes")
		public void finished(IAsyncResult asyncResult) throws InterruptedException
		{
			if (Log.enabled)
				Log.enter("ElnoMexTransportTcp.socketAcceptCallback", "this=%s, asyncResult=%s",
						toString(), asyncResult == null ? "N/A" : asyncResult.toString());

			try
			{
				// get new socket

				Socket newSocket;

				try
				{
					newSocket = _socket.endAccept(asyncResult);

				}
				catch (IOException ex)
				{
					// TODO: this is not always dangerous!!!
					// if EndAccept returned and there was exception, we can be sure, that no connection has been accepted
					// in other abnormal cases (when the thread blocked on EndAccept was terminated, but it should not be!)
					// there is a chance that one connection will be accepted, but will not be reported

					if (_state.get() == STATE_LISTENING)
					{
						// only when state is Listening, we have to reinitiate accept, as it is possible
						// that the first Accept operation failed, because the thread, which initiated Close,
						// terminated (unblocking BeginAccept may cause, that an exception will be thrown)

						if (Log.enabled)
							Log.event("Oops, the thread which initiated the accept has terminated, reinitiating the accept.");

						// A null socket marks a failed accept: the code below only issues the
						// replacement accept and returns.
						newSocket = null;
					}
					else
					{
						throw ex; // when we got in here, EndAccept failed and state is other than Listening
					}
				}

				// accept next socket

				try
				{
					Debug.assertTrue(_socketAcceptCallback != null);

					// The replacement is issued even if the transport was closed meanwhile; the
					// resulting exception is ignored.
					_socket.beginAccept(_socketAcceptCallback, null);
				}
				catch (Exception ex2)
				{
					// that's ok, maybe we are in Closing state
					if (Log.enabled)
						Log.event("Restart of BeginAccept operation on the socket threw an exception (will be ignored): %s", ex2.toString());
				}

				if (newSocket == null)
				{
					return; // new socket was not provided, reinitiating accept finished
				}

				// The state is checked after the replacement accept, so a close in between causes
				// the new socket to be closed instead of reported.
				if (_state.get() == STATE_LISTENING)
				{
					// everything went fine, the listening is still working
					ElnoMexTransportTcp transport = new ElnoMexTransportTcp(newSocket);

					// The ACCEPTING state lets acceptFinish check that nothing else touched the
					// new transport before it becomes CONNECTED.
					transport._state.set(STATE_ACCEPTING);
					transport._toStringInfo = newSocket.getLocalSocketAddress().toString() + " <- "
							+ newSocket.getRemoteSocketAddress().toString();
					// The new transport is marked as a server and gets its own endpoint text and
					// timestamp.
					transport._lastSocketActionTicks.set(System.currentTimeMillis());
					transport._isServer = true;
					transport._tag = _listenParameters; // to have information about related listening

					acceptFinish(transport);
				}
				else
				{
					if (Log.enabled)
						Log.event("Listening stopped meanwhile, new socket will be closed.");

					// we are not in listening mode anymore, shutdown completed and new socket has to be closed
					// (close new socket, which would have been created by reinitiated accept)
					newSocket.close();
				}
			}
			catch (Exception ex)
			{
				// This also swallows the state exceptions thrown by acceptFinish.
				if (Log.enabled)
					Log.event("Exception occured (will be ignored): %s", ex.getMessage());
			}
			finally
			{
				if (Log.enabled)
					Log.exit("ElnoMexTransportTcp.socketAcceptCallback");
			}
		}
	}

	/**
	 * Promotes a freshly accepted transport from ACCEPTING to CONNECTED and hands it to the user's
	 * callback, together with this listener and the stored state. The CLOSED check uses this
	 * listener's close reason in its message.
	 */
	protected void acceptFinish(ElnoMexTransportTcp transport)
	{
		Debug.assertTrue(transport != null);

		if (transport._state.get() == STATE_CLOSED)
		{
			throw new ElnoMexTransportClosedException(_closeReason.get());
		}

		if (transport._state.get() != STATE_ACCEPTING)
		{
			throw new IllegalStateException("State of transport changed unexpectedly to '"
					+ ElnoMexTransportState.toString(transport._state.get()) + "'.");
		}

		// The state becomes CONNECTED before the user callback runs, so the callback can start
		// sending and receiving at once.
		transport._state.set(STATE_CONNECTED);

		if (_channelEstabilishedUserCallback != null)
		{
			// this callback is invoked in foreign thread, and exception from it can not be thrown here
			// because it would be local to new thread created by socket
			// it would propagate to endAccept, which executes BeginAccept and gets exceptions from socket
			// to stop listening mechanism they have to be catched here and ignored

			transport._tag = null;
			// the tag was conained listen parameters, but now it will have to be changed
			// to be reserved for user state

			try
			{
				_channelEstabilishedUserCallback.callDelegateMehthod(this, transport, _channelEstabilishedUserCallbackState);
			}
			catch (Exception ex3)
			{
				// Any other exception from the user callback is only logged.
				if ((ex3 instanceof InterruptedException))
				{
					Thread.interrupted(); // clear the interrupted flag
				}

				if (Log.enabled)
					Log.event("User's ElnoMexChannelEstabilished callback function thrown an exception (will be ignored): %s",
							ex3.getMessage());
			}
		}
	}

	/**
	 * Allowed only while LISTENING. It closes the whole transport without a fair shutdown, so the
	 * instance ends in CLOSED and cannot listen again. Pending accept callbacks then see a state
	 * other than LISTENING.
	 */
	@Override
	public void stopListening() throws Exception
	{
		if (Log.enabled)
			Log.enter("ElnoMexTransportTcp.stopListening", "this=%s", toString());
		try
		{
			int state = _state.get();

			if (state == STATE_CLOSED)
			{
				throw new ElnoMexTransportClosedException(_closeReason.get());
			}

			if (state != STATE_LISTENING)
			{
				throw new IllegalStateException("StopListening method cannot be called if the instance is in '"
						+ ElnoMexTransportState.toString(state) + "' state.");
			}

			// closing socket should cause termination of pending BeginAccept
			// we are not interested in closing mode, as we are 'closing' only a listening socket
			// (so we can close it immediately because its shutdown does nothing)

			internalClose(false, "Listening has been stopped by the user.");
		}
		catch (Exception ex)
		{
			if (Log.enabled)
				Log.exception(ex);

			throw ex;
		}
		finally
		{
			if (Log.enabled)
				Log.exit("ElnoMexTransportTcp.stopListening");
		}
	}

	//#endregion
}
