package org.elnomex.transports;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.core.exception.ElnoMexException;
import org.elnomex.internalutils.ThreadPool;
import org.elnomex.tools.ElnoMexAsyncResult;

/**
 * Class used to encapsulate a plain Java Socket, the twin of ElnoMexSmartSslSocket.
 * Each begin method runs its operation on the thread pool; the end methods report a failure as an
 * ElnoMexException wrapping the socket's exception. Sends are written one whole message after another,
 * in the order they were begun.
 */
public class ElnoMexSmartSocket
{
	/**
	 * Replaced only by the constructors; every operation below works on this one socket.
	 */
	Socket _socket;
	ServerSocket _listener;
	/**
	 * Tail of the send queue; every beginSend appends to it under the lock, so writes run one
	 * after another in call order.
	 */
	CompletableFuture<Void> _sendChain = CompletableFuture.completedFuture(null);

	private interface SocketOperation
	{
		Object run() throws IOException;
	}

	public ElnoMexSmartSocket()
	{
		this(new Socket());
	}

	//construct a socket based on an existing (accepted) socket
	public ElnoMexSmartSocket(Socket socket)
	{
		_socket = socket;
	}

	//getter passthrough for the underlying socket
	public SocketAddress getLocalSocketAddress()
	{
		return _socket.getLocalSocketAddress();
	}

	//getter passthrough for the underlying socket
	public SocketAddress getRemoteSocketAddress()
	{
		return _socket.getRemoteSocketAddress();
	}

	//return the available amount of data
	public int getAvailable() throws Exception
	{
		return _socket.getInputStream().available();
	}

	/**
	 * Returns at once; the operation runs on a pool thread, which completes the result.
	 */
	private ElnoMexAsyncResult start(SocketOperation operation, IAsyncCallback callback, Object state)
	{
		ElnoMexAsyncResult asyncResult = new ElnoMexAsyncResult(callback, state);
		ThreadPool.getWorker().submit(() -> execute(operation, asyncResult));
		return asyncResult;
	}

	private void execute(SocketOperation operation, ElnoMexAsyncResult asyncResult)
	{
		// Marks the result as asynchronous, because it is always finished on a worker thread.
		asyncResult.trackSynchronousCompletion(false);
		try
		{
			// The operation's return value is kept in the tag, and end() hands it back.
			asyncResult.setTag(operation.run());
		}
		catch (Exception ex)
		{
			// Every failure reaches end() as an ElnoMexException wrapping the socket's exception.
			asyncResult.failed(new ElnoMexException(ex, ex.toString()));
			return;
		}
		asyncResult.completed();
	}

	private Object end(IAsyncResult asyncResult) throws Exception
	{
		ElnoMexAsyncResult sar = ElnoMexAsyncResult.getFrom(asyncResult);
		sar.end();
		return sar.getTag();
	}

	public IAsyncResult beginConnect(InetAddress[] ipAddress, int port, IAsyncCallback callback, Object state)
	{
		return start(() ->
		{
			// Only the first address of the array is tried.
			_socket.connect(new InetSocketAddress(ipAddress[0], port));
			return null;
		}, callback, state);
	}

	public void endConnect(IAsyncResult asyncResult) throws Exception
	{
		end(asyncResult);
	}

	public IAsyncResult beginSend(byte[] buffer, int offset, int size, IAsyncCallback callback, Object state)
	{
		// The whole array is sent without a copy, so the caller must leave it unchanged until the
		// send ends; a slice is copied.
		byte[] message = (offset == 0 && size == buffer.length) ? buffer : Arrays.copyOfRange(buffer, offset, offset + size);
		return beginSend(Collections.singletonList(message), callback, state);
	}

	public IAsyncResult beginSend(List<byte[]> buffers, IAsyncCallback callback, Object state)
	{
		ElnoMexAsyncResult asyncResult = new ElnoMexAsyncResult(callback, state);
		SocketOperation operation = () ->
		{
			int sentBytes = 0;
			for (byte[] item : buffers)
			{
				_socket.getOutputStream().write(item, 0, item.length);
				sentBytes += item.length;
			}
			_socket.getOutputStream().flush();
			// The total byte count becomes the tag that endSend returns as an Integer.
			return sentBytes;
		};

		synchronized (this)
		{
			// exceptionally(ex -> null) keeps a failed link from cancelling the sends queued after
			// it.
			_sendChain = _sendChain.exceptionally(ex -> null).thenRunAsync(() -> execute(operation, asyncResult), ThreadPool.getWorker());
		}
		return asyncResult;
	}

	public int endSend(IAsyncResult asyncResult) throws Exception
	{
		return (Integer) end(asyncResult);
	}

	//receives at most size bytes; 0 means the peer has closed the connection
	public IAsyncResult beginReceive(byte[] buffer, int offset, int size, IAsyncCallback callback, Object state)
	{
		// read returns -1 at end of stream; it is reported as 0, so 0 means the peer has closed.
		return start(() -> Math.max(_socket.getInputStream().read(buffer, offset, size), 0), callback, state);
	}

	public int endReceive(IAsyncResult asyncResult) throws Exception
	{
		return (Integer) end(asyncResult);
	}

	//receives exactly size bytes, unless the peer closes the connection first
	public int receive(byte[] buffer, int offset, int size) throws IOException
	{
		InputStream stream = _socket.getInputStream();
		int received = 0;
		// One read may return fewer bytes than asked; fewer than size come back only when the
		// stream ends first.
		while (received < size)
		{
			int bytes = stream.read(buffer, offset + received, size - received);
			if (bytes < 0)
				break;
			received += bytes;
		}
		return received;
	}

	//shutdowns the output of the connection, the peer receives the end of the stream
	public void shutdown()
	{
		try
		{
			_socket.shutdownOutput();
		}
		catch (IOException ex)
		{
		}
	}

	//closes the connection, waiting at most timeout seconds for unsent data
	public void close(int timeout)
	{
		try
		{
			// With SO_LINGER on, close() blocks for up to timeout seconds while unsent data
			// drains.
			_socket.setSoLinger(true, timeout);
		}
		catch (IOException ex)
		{
		}
		close();
	}

	//closes the connection and the listener, if any
	public void close()
	{
		try
		{
			_socket.close();
			if (_listener != null)
				_listener.close();
		}
		catch (IOException ex)
		{
		}
	}

	void bindAndListen(InetSocketAddress endPoint, int listenBacklog) throws IOException
	{
		_listener = new ServerSocket();
		_listener.bind(endPoint, listenBacklog);
	}

	IAsyncResult beginAccept(IAsyncCallback callback, Object state)
	{
		// The accepted Socket becomes the tag that endAccept returns.
		return start(() -> _listener.accept(), callback, state);
	}

	Socket endAccept(IAsyncResult asyncResult) throws Exception
	{
		return (Socket) end(asyncResult);
	}
}
