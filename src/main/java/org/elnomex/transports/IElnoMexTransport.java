package org.elnomex.transports;

import java.util.Map;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.serialization.ElnoMexSmartStream;

/**
 * A transport that connects to or listens for a peer, and sends and receives the bytes of streams.
 */
public interface IElnoMexTransport
{
	String getState();

	boolean isServer();

	Object getTag();

	void setTag(Object val);

	/**
	 * Each begin call returns an IAsyncResult that is passed to the matching end call. With a null
	 * callback, the caller waits in the end call, as the tests do for connect.
	 */
	IAsyncResult beginConnect(String hosts, Map<String, Object> options, IAsyncCallback callback, Object state) throws Exception;

	void endConnect(IAsyncResult asyncResult) throws Exception;

	void send(ElnoMexSmartStream stream);

	boolean close(boolean force);

	IAsyncResult beginSend(ElnoMexSmartStream stream, IAsyncCallback callback, Object state) throws Exception;

	void endSend(IAsyncResult asyncResult) throws Exception;

	/**
	 * Receives at least minBytes and at most maxBytes into the stream; a null stream skips the bytes.
	 */
	IAsyncResult beginReceive(int minBytes, int maxBytes, ElnoMexSmartStream stream, IAsyncCallback callback, Object state) throws Exception;

	/**
	 * Returns the number of bytes received.
	 */
	int endReceive(IAsyncResult asyncResult) throws Exception;

	/**
	 * The newChannel delegate runs once for each accepted connection and receives this state
	 * object unchanged.
	 */
	void startListening(String ipAddress, Map<String, Object> configuration, IElnoMexChannelEstabilished newChannel, Object state) throws Exception;

	void stopListening() throws Exception;
}
