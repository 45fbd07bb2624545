/*
 * Runs a remote call over loopback TCP in one process. It picks a free port and registers a
 * Calculator under "calculator". A TCP listener opens a server-side native connection on each
 * accepted transport. The client connects, opens its own native connection and sends a request
 * naming the method from args[0] with two parsed integers. It prints the first output or the error
 * message, then closes both connections and the listener before exiting.
 */
import java.net.ServerSocket;
import java.util.List;

import org.elnomex.connections.Native.ElnoMexConnectionNative;
import org.elnomex.core.ElnoMexManager;
import org.elnomex.core.ElnoMexMethodDefinition;
import org.elnomex.core.ElnoMexRequest;
import org.elnomex.core.ElnoMexResponse;
import org.elnomex.core.ElnoMexValueDefinition;
import org.elnomex.core.IElnoMexConnection;
import org.elnomex.core.IElnoMexRemotable;
import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.core.exception.ElnoMexException;
import org.elnomex.transports.ElnoMexTransportTcp;

/**
 * Starts a server on 127.0.0.1 with one registered object, connects a client and calls the method named on
 * the command line with the given integers: java -cp target/elnomex-1.0-SNAPSHOT.jar example/RemoteCallExample.java add 3 4
 */
public class RemoteCallExample
{
	/**
	 * One int definition serves both the signature the server advertises and the inputs and
	 * outputs the request declares.
	 */
	static final ElnoMexValueDefinition INT = new ElnoMexValueDefinition(int.class);

	/** The remotable object: it knows one method, "add". */
	static class Calculator implements IElnoMexRemotable
	{
		@Override
		public ElnoMexMethodDefinition getMethodDefinition(String methodKey, IElnoMexConnection connection)
		{
			// Only "add" resolves: two int inputs, one int output. Any other method key yields
			// null.
			return methodKey.equals("add") ? new ElnoMexMethodDefinition((byte) 0, List.of(INT, INT), List.of(INT), null) : null;
		}

		@Override
		public ElnoMexResponse executeRequest(ElnoMexRequest request, IElnoMexConnection connection)
		{
			ElnoMexResponse response = new ElnoMexResponse();
			// Unboxes both inputs and returns their sum as the single output; for "add 3 4" this
			// gives 7, and int overflow wraps.
			response.setOutputs(new Object[] { (Integer) request.getInputs()[0] + (Integer) request.getInputs()[1] });
			return response;
		}

		@Override
		public IAsyncResult beginExecuteRequest(ElnoMexRequest request, IElnoMexConnection connection, IAsyncCallback callback, Object state)
		{
			// Only the synchronous executeRequest path is implemented; both asynchronous entry
			// points throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public ElnoMexResponse endExecuteRequest(IAsyncResult asyncResult)
		{
			throw new UnsupportedOperationException();
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port;
		// Binding to port 0 lets the operating system choose a free port, and the socket is closed
		// so the listener can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		String address = "tcp://127.0.0.1:" + port;

		// Server: register the object, accept connections and open a connection on each.
		ElnoMexManager.registerObject("calculator", new Calculator());
		// A one-element array lets the lambda store the connection; each accept overwrites it, so
		// only the latest is kept.
		ElnoMexConnectionNative[] server = new ElnoMexConnectionNative[1];
		ElnoMexTransportTcp listener = new ElnoMexTransportTcp();
		listener.startListening(address, null, (listening, transport, state) ->
		{
			server[0] = new ElnoMexConnectionNative();
			// Passing the begin result straight into endInitialize runs the initialization
			// synchronously.
			server[0].endInitialize(server[0].beginIntialize(transport, null, null, null));
		}, null);

		// Client: connect, open a connection and call the method.
		ElnoMexTransportTcp transport = new ElnoMexTransportTcp();
		transport.endConnect(transport.beginConnect(address, null, null, null));
		ElnoMexConnectionNative client = new ElnoMexConnectionNative();
		client.endInitialize(client.beginIntialize(transport, null, null, null));

		ElnoMexRequest request = new ElnoMexRequest();
		request.setObjectKey("calculator");
		request.setMethodKey(args[0]);
		// Needs at least three arguments; Integer.parseInt throws NumberFormatException on
		// non-numeric input.
		request.setInputs(new Object[] { Integer.parseInt(args[1]), Integer.parseInt(args[2]) });
		request.setInputsDefinition(List.of(INT, INT));
		request.setOutputsDefinition(List.of(INT));
		try
		{
			System.out.println(client.remoteCall(request).getOutputs()[0]);
		}
		catch (ElnoMexException ex)
		{
			// Prefers the wrapped inner exception's message when one is present.
			System.out.println("Remote error: " + (ex.getInnerException() != null ? ex.getInnerException() : ex).getMessage());
		}

		client.close(true);
		server[0].close(true);
		listener.stopListening();
		// System.exit ends the JVM even if transport threads are still running.
		System.exit(0);
	}
}
