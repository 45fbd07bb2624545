/*
 * Integration tests that start a TCP listener on a loopback port before each test and wrap every
 * accepted transport in an initialized ElnoMexConnectionNative server. Clients are built the same
 * way over a connecting transport, and the tests drive remote calls against the shared Calculator
 * object registered under "calc". They cover synchronous and asynchronous calls, how method and
 * request flags change execution, how errors and timeouts reach the caller, nested and recursive
 * call-backs, and closing from either side. Every connection is recorded so that stopServer can
 * close it, and the static manager settings that tests change are reset there.
 */
package org.elnomex.connections.Native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.elnomex.core.ElnoMexManager;
import org.elnomex.core.ElnoMexMethodDefinition;
import org.elnomex.core.ElnoMexRequest;
import org.elnomex.core.ElnoMexResponse;
import org.elnomex.core.ElnoMexValueDefinition;
import org.elnomex.core.IElnoMexConnection;
import org.elnomex.core.IElnoMexRemotable;
import org.elnomex.core.IElnoMexWorker;
import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;
import org.elnomex.core.exception.ElnoMexConnectionClosedException;
import org.elnomex.core.exception.ElnoMexException;
import org.elnomex.core.exception.ElnoMexRemoteCallException;
import org.elnomex.core.exception.ElnoMexRemoteCallTimeoutException;
import org.elnomex.tools.ElnoMexAsyncResult;
import org.elnomex.transports.ElnoMexTransportTcp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ElnoMexConnectionNativeTest {
	static final ElnoMexValueDefinition INT = new ElnoMexValueDefinition(int.class);
	static final ElnoMexValueDefinition STRING = new ElnoMexValueDefinition(String.class);
	static final ElnoMexValueDefinition DATE = new ElnoMexValueDefinition(Date.class);
	static final ElnoMexValueDefinition DOUBLES = new ElnoMexValueDefinition(double[].class);

	/** The test's remotable object; each method key has a definition, "add" is the default behaviour. */
	static class Calculator implements IElnoMexRemotable {
		/**
		 * Keyed by method key; getMethodDefinition answers from this map, so a key missing here
		 * reaches the server as an unknown method.
		 */
		final Map<String, ElnoMexMethodDefinition> _methods = new HashMap<String, ElnoMexMethodDefinition>();
		/**
		 * Set by the default branch, so a test can check which thread ran the most recent "add"
		 * call.
		 */
		volatile Thread _lastAddThread;
		/**
		 * Lowest "bounce" depth reached so far. Tests reset it to Integer.MAX_VALUE before each
		 * chain, because each bounce only ever lowers it through Math.min.
		 */
		volatile int _deepest = Integer.MAX_VALUE;

		void define(String key, int flags, IElnoMexWorker worker, List<ElnoMexValueDefinition> inputs, ElnoMexValueDefinition... outputs) {
			// The flags are narrowed to a byte, so only the low eight bits of the int take effect.
			_methods.put(key, new ElnoMexMethodDefinition((byte) flags, inputs, List.of(outputs), worker));
		}

		@Override
		public ElnoMexMethodDefinition getMethodDefinition(String methodKey, IElnoMexConnection connection) {
			return _methods.get(methodKey);
		}

		@Override
		public ElnoMexResponse executeRequest(ElnoMexRequest request, IElnoMexConnection connection) throws Exception {
			Object[] in = request.getInputs();
			ElnoMexResponse response = new ElnoMexResponse();
			// Copies the request's context into the response, which lets
			// synchronousCallsReturnTheirOutputsAndContext check that the context makes the round
			// trip.
			response.setContext(request.getContext());
			switch (request.getMethodKey()) {
			case "fail":
				throw new IllegalStateException("failed on purpose");
			case "slow":
				Thread.sleep((Integer) in[0]);
				response.setOutputs(new Object[] { in[0] });
				break;
			case "echo":
				response.setOutputs(new Object[] { in[0] + "!", in[1], in[2] });
				break;
			case "callback":
				// Calls "add" back over the same connection the request came in on, and returns
				// that nested call's outputs as its own.
				response.setOutputs(connection.remoteCall(request("add", in)).getOutputs());
				break;
			case "bounce":
				int n = (Integer) in[0];
				_deepest = Math.min(_deepest, n);
				if (n > 0) {
					// Each level calls "bounce" back with n - 1, so a call with n = 2 runs the
					// levels 2, 1 and 0 in turn, alternating between the two peers.
					connection.remoteCall(request("bounce", n - 1));
				}
				response.setOutputs(new Object[] { n });
				break;
			default:
				_lastAddThread = Thread.currentThread();
				response.setOutputs(new Object[] { (Integer) in[0] + (Integer) in[1] });
			}
			return response;
		}

		@Override
		public IAsyncResult beginExecuteRequest(ElnoMexRequest request, IElnoMexConnection connection, IAsyncCallback callback, Object state) {
			ElnoMexAsyncResult result = new ElnoMexAsyncResult(callback, state);
			new Thread(() -> {
				try {
					Thread.sleep(20);
					result.setTag(executeRequest(request, connection));
					result.completed();
				} catch (Exception ex) {
					result.failed(ex);
				}
			}).start();
			return result;
		}

		@Override
		public ElnoMexResponse endExecuteRequest(IAsyncResult asyncResult) throws Exception {
			ElnoMexAsyncResult result = ElnoMexAsyncResult.getFrom(asyncResult);
			// end() rethrows a failure recorded by beginExecuteRequest, so getTag is read only
			// after a successful run.
			result.end();
			return (ElnoMexResponse) result.getTag();
		}
	}

	static final Calculator CALCULATOR = new Calculator();
	static final List<Object> WORKER_CALLS = Collections.synchronizedList(new ArrayList<Object>());

	static {
		// Both inputs and the single output are ints for every method that adds, so one list
		// serves all of them.
		List<ElnoMexValueDefinition> twoInts = List.of(INT, INT);
		for (String key : new String[] { "add", "callback" }) {
			CALCULATOR.define(key, 0, null, twoInts, INT);
		}
		CALCULATOR.define("quick", 4, null, twoInts, INT);
		CALCULATOR.define("async", 1, null, twoInts, INT);
		CALCULATOR.define("asyncSlowDeserialization", 1 | 8, null, twoInts, INT);
		CALCULATOR.define("exact", 0x20 | 0x40, null, twoInts, INT);
		// Records the state it is handed and then calls runSeparate on a thread of its own.
		// WORKER_CALLS is static and shared by all tests, so the size check in
		// methodFlagsChooseHowTheCallIsExecuted holds only while no other test calls "worker".
		CALCULATOR.define("worker", 0, (callback, state) -> {
			WORKER_CALLS.add(state);
			new Thread(() -> callback.runSeparate(state)).start();
		}, twoInts, INT);
		// "fail" takes no inputs and declares no outputs, because executeRequest throws before any
		// output could be produced.
		CALCULATOR.define("fail", 0, null, List.of());
		CALCULATOR.define("slow", 0, null, List.of(INT), INT);
		CALCULATOR.define("bounce", 0, null, List.of(INT), INT);
		CALCULATOR.define("echo", 0, null, List.of(STRING, DATE, DOUBLES), STRING, DATE, DOUBLES);
	}

	private final List<ElnoMexConnectionNative> _connections = Collections.synchronizedList(new ArrayList<ElnoMexConnectionNative>());
	private final BlockingQueue<ElnoMexConnectionNative> _servers = new LinkedBlockingQueue<ElnoMexConnectionNative>();
	private ElnoMexTransportTcp _listener;
	private int _port;

	/**
	 * Takes the input and output definitions from the Calculator's definition of the method. An
	 * unknown key such as "nothing" falls back to two ints in and one int out, so the request can
	 * still be sent.
	 */
	static ElnoMexRequest requestTo(String objectKey, String methodKey, Object... inputs) {
		ElnoMexMethodDefinition definition = CALCULATOR._methods.get(methodKey);
		ElnoMexRequest request = new ElnoMexRequest();
		request.setObjectKey(objectKey);
		request.setMethodKey(methodKey);
		request.setInputs(inputs);
		request.setInputsDefinition(definition != null ? definition.getInputs() : List.of(INT, INT));
		request.setOutputsDefinition(definition != null ? definition.getOutputs() : List.of(INT));
		return request;
	}

	static ElnoMexRequest request(String methodKey, Object... inputs) {
		return requestTo("calc", methodKey, inputs);
	}

	@Before
	public void startServer() throws Exception {
		ElnoMexManager.registerObject("calc", CALCULATOR);
		// Opening and closing a ServerSocket on port 0 picks a free port. The try block closes it
		// first, so the listener below can bind to that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			_port = socket.getLocalPort();
		}
		_listener = new ElnoMexTransportTcp();
		// Runs once for each accepted connection and finishes initializing the server side before
		// the connection is recorded. _connections is used for cleanup, and _servers lets a test
		// take the server end of the connection.
		_listener.startListening("tcp://127.0.0.1:" + _port, null, (listener, transport, state) -> {
			ElnoMexConnectionNative server = new ElnoMexConnectionNative();
			server.endInitialize(server.beginIntialize(transport, null, null, null));
			_connections.add(server);
			_servers.add(server);
		}, null);
	}

	@After
	public void stopServer() throws Exception {
		// Iterates over a copy, because the accept callback can add to _connections while the loop
		// runs.
		for (ElnoMexConnectionNative connection : new ArrayList<ElnoMexConnectionNative>(_connections)) {
			connection.close(false);
		}
		_listener.stopListening();
		// Restores the static manager settings that some tests change, so that a setting cannot
		// carry over into the next test.
		ElnoMexManager.setHideRemoteExceptionDetails(false);
		ElnoMexManager.setMaxRecursionDepth(8);
		ElnoMexManager.setMaxReceiveMessageSize(16 * 1024 * 1024);
	}

	private ElnoMexConnectionNative connect() throws Exception {
		ElnoMexTransportTcp transport = new ElnoMexTransportTcp();
		transport.endConnect(transport.beginConnect("tcp://127.0.0.1:" + _port, null, null, null));
		ElnoMexConnectionNative client = new ElnoMexConnectionNative();
		client.endInitialize(client.beginIntialize(transport, null, null, null));
		_connections.add(client);
		return client;
	}

	private static int add(IElnoMexConnection connection, String methodKey, int a, int b) {
		return (Integer) connection.remoteCall(request(methodKey, a, b)).getOutputs()[0];
	}

	/** Returns the exception that a call ended with: the remote call's, or the one wrapped by the connection. */
	private static Exception callFailure(IElnoMexConnection connection, ElnoMexRequest request) {
		try {
			connection.remoteCall(request);
		} catch (ElnoMexException ex) {
			// Gives back the wrapped exception when there is one, so that a test sees the
			// remote-call or timeout exception rather than the wrapper around it.
			return ex.getInnerException() != null ? ex.getInnerException() : ex;
		}
		fail("the call must fail");
		// Never reached, because fail throws. The return only satisfies the compiler.
		return null;
	}

	@Test(timeout = 30000)
	public void synchronousCallsReturnTheirOutputsAndContext() throws Exception {
		ElnoMexConnectionNative client = connect();
		assertEquals(7, add(client, "add", 3, 4));
		for (int i = 0; i < 5; i++) {
			assertEquals(i * 2, add(client, "add", i, i));
		}

		// "echo" appends "!" to the string and returns the Date and the double array unchanged, so
		// all three value types travel both ways.
		ElnoMexRequest echo = request("echo", "hello", new Date(123456789L), new double[] { 1.5, -2 });
		echo.setContext(Map.of("user", "alice", "locale", "cs"));
		ElnoMexResponse response = client.remoteCall(echo);
		assertEquals("hello!", response.getOutputs()[0]);
		assertEquals(new Date(123456789L), response.getOutputs()[1]);
		assertArrayEquals(new double[] { 1.5, -2 }, (double[]) response.getOutputs()[2], 0);
		assertEquals(Map.of("user", "alice", "locale", "cs"), response.getContext());

		ElnoMexConnectionNative second = connect();
		assertEquals(30, add(second, "add", 10, 20));
		assertEquals(9, add(client, "add", 4, 5));
		// Two connect() calls were made, so exactly two server connections must have been queued,
		// and no more.
		assertNotNull(_servers.poll(5, TimeUnit.SECONDS));
		assertNotNull(_servers.poll(5, TimeUnit.SECONDS));
		assertTrue(_servers.isEmpty());
	}

	@Test(timeout = 30000)
	public void asynchronousCallsInFlightGetTheirOwnResults() throws Exception {
		ElnoMexConnectionNative client = connect();
		BlockingQueue<Object> callbackResults = new LinkedBlockingQueue<Object>();
		IAsyncCallback callback = asyncResult -> callbackResults.add(
				(Integer) client.endRemoteCall(asyncResult).getOutputs()[0] - (Integer) asyncResult.getAsyncState());
		List<IAsyncResult> pending = new ArrayList<IAsyncResult>();
		for (int i = 0; i < 40; i++) {
			// Every fourth call uses "asyncSlowDeserialization" and every third carries request
			// flag 0x10, so the 40 calls in flight mix both variations.
			ElnoMexRequest request = request(i % 4 == 0 ? "asyncSlowDeserialization" : "add", i, 1000);
			request.setFlags((byte) (i % 3 == 0 ? 0x10 : 0));
			// Even calls get the callback and finish inside it; odd calls get none and are ended
			// in the loop below, so each result is ended exactly once. The state is the index i.
			pending.add(client.beginRemoteCall(request, i % 2 == 0 ? callback : null, i));
		}
		for (int i = 0; i < 40; i++) {
			if (i % 2 != 0) {
				assertEquals(i + 1000, client.endRemoteCall(pending.get(i)).getOutputs()[0]);
			}
		}
		// Twenty even indices each produce one callback value, and each must be 1000; a mixed-up
		// response would give some other difference.
		for (int i = 0; i < 20; i++) {
			assertEquals(1000, callbackResults.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test(timeout = 30000)
	public void methodFlagsChooseHowTheCallIsExecuted() throws Exception {
		ElnoMexConnectionNative client = connect();
		assertEquals(3, add(client, "quick", 1, 2));
		assertEquals(5, add(client, "async", 2, 3));
		assertEquals(7, add(client, "asyncSlowDeserialization", 3, 4));
		assertEquals(9, add(client, "worker", 4, 5));
		assertEquals(1, WORKER_CALLS.size());
		assertTrue(WORKER_CALLS.get(0).toString().contains("MethodKey=worker"));

		assertEquals(11, add(client, "exact", 5, 6));
		ElnoMexRequest tooMany = request("exact", 1, 2, 3);
		tooMany.setInputsDefinition(List.of(INT, INT, INT));
		// "exact" is defined with 0x20 | 0x40, so sending three inputs where two are expected is
		// refused.
		assertTrue(callFailure(client, tooMany).getMessage().contains("number of input arguments does not match"));
		ElnoMexRequest exactInputs = request("add", 1, 2, 3);
		exactInputs.setInputsDefinition(List.of(INT, INT, INT));
		// Without 0x20, the extra third input is accepted: the result is 1 + 2 = 3, and the third
		// input is left unused.
		assertEquals(3, client.remoteCall(exactInputs).getOutputs()[0]);
		// The same request with 0x20 set on the request itself is refused, just as the method flag
		// refused "exact" above.
		exactInputs.setFlags((byte) 0x20);
		assertTrue(callFailure(client, exactInputs).getMessage().contains("number of input arguments does not match"));
		ElnoMexRequest exactOutputs = request("add", 1, 2);
		exactOutputs.setOutputsDefinition(List.of(INT, INT));
		exactOutputs.setFlags((byte) 0x40);
		assertTrue(callFailure(client, exactOutputs).getMessage().contains("number of output arguments does not match"));
		// Asynchronous variants of the output-count mismatch must also fail, both with and without
		// flag 0x10, and the reason arrives as the inner exception.
		for (int flags : new int[] { 0x40, 0x40 | 0x10 }) {
			exactOutputs.setFlags((byte) flags);
			try {
				client.endRemoteCall(client.beginRemoteCall(exactOutputs, null, null));
				fail("an asynchronous call whose response cannot be read must fail");
			} catch (ElnoMexException ex) {
				assertTrue(ex.getInnerException().getMessage().contains("number of output arguments does not match"));
			}
		}
		assertEquals(3, add(client, "add", 1, 2));
	}

	@Test(timeout = 30000)
	public void errorsArriveAsExceptionsAndTheConnectionStaysUsable() throws Exception {
		ElnoMexConnectionNative client = connect();
		ElnoMexRemoteCallException unknownObject = (ElnoMexRemoteCallException) callFailure(client, requestTo("nobody", "add", 1, 2));
		assertEquals("The remotable object was not found (object 'nobody').", unknownObject.getRemoteExceptionMessage());
		assertEquals(3, add(client, "add", 1, 2));

		// A 200-character object key must be refused with its own message. The request is given a
		// timeout of its own for this call.
		ElnoMexRequest longKey = requestTo("x".repeat(200), "add", 1, 2);
		longKey.setTimeout(new Date(5000));
		assertEquals("The object key or method key was too long.", ((ElnoMexRemoteCallException) callFailure(client, longKey)).getRemoteExceptionMessage());

		ElnoMexRemoteCallException unknownMethod = (ElnoMexRemoteCallException) callFailure(client, request("nothing", 1, 2));
		assertTrue(unknownMethod.getRemoteExceptionMessage().contains("does not know the method"));
		assertEquals(3, add(client, "add", 1, 2));

		ElnoMexRemoteCallException thrown = (ElnoMexRemoteCallException) callFailure(client, request("fail"));
		assertEquals(IllegalStateException.class.getName(), thrown.getRemoteExceptionType());
		assertEquals("failed on purpose", thrown.getRemoteExceptionMessage());
		assertTrue(thrown.getMessage().contains("failed on purpose"));

		ElnoMexRequest leaveInResponse = request("fail");
		// With request flag 8, the remote failure is returned in the response's getException
		// instead of being thrown by remoteCall.
		leaveInResponse.setFlags((byte) 8);
		assertEquals("failed on purpose", ((ElnoMexRemoteCallException) client.remoteCall(leaveInResponse).getException()).getRemoteExceptionMessage());

		// With details hidden, the remote type is reported as ElnoMexException and the message is
		// replaced by a generic one.
		ElnoMexManager.setHideRemoteExceptionDetails(true);
		ElnoMexRemoteCallException hidden = (ElnoMexRemoteCallException) callFailure(client, request("fail"));
		assertEquals(ElnoMexException.class.getName(), hidden.getRemoteExceptionType());
		assertTrue(hidden.getRemoteExceptionMessage().contains("does not permit to show any exception details"));
		assertEquals(3, add(client, "add", 1, 2));
	}

	@Test(timeout = 30000)
	public void nestedCallRunsOnTheThreadBlockedInTheOuterCall() throws Exception {
		ElnoMexConnectionNative client = connect();
		// Lets the client serve the nested "add" call while its own call is waiting, so the
		// call-back cannot deadlock.
		client.setBlockIncomingRequests(false);
		assertEquals(12, add(client, "callback", 5, 7));
		// The nested "add" must run on the test thread that was blocked in the outer remote call.
		assertSame(Thread.currentThread(), CALCULATOR._lastAddThread);
		assertEquals(3, add(client, "add", 1, 2));
	}

	@Test(timeout = 30000)
	public void recursionLimitStopsADeepCallBackChain() throws Exception {
		ElnoMexConnectionNative client = connect();
		client.setBlockIncomingRequests(false);
		// With a depth limit of 3, bounce(2) needs levels 2, 1 and 0 and succeeds, so _deepest
		// reaches 0.
		ElnoMexManager.setMaxRecursionDepth(3);
		CALCULATOR._deepest = Integer.MAX_VALUE;
		assertEquals(2, client.remoteCall(request("bounce", 2)).getOutputs()[0]);
		assertEquals(0, CALCULATOR._deepest);

		CALCULATOR._deepest = Integer.MAX_VALUE;
		assertTrue(callFailure(client, request("bounce", 10)) instanceof ElnoMexRemoteCallException);
		// bounce(10) runs levels 10, 9 and 8 before the next nested call is refused. _deepest
		// therefore stops at 8, and the refusal travels back to the client as a remote-call
		// exception.
		assertEquals(10 - 2, CALCULATOR._deepest);
		assertEquals(3, add(client, "add", 1, 2));
	}

	@Test(timeout = 30000)
	public void timedOutAndOversizedCallsFailAndTheConnectionGoesOn() throws Exception {
		ElnoMexConnectionNative client = connect();
		ElnoMexRequest slow = request("slow", 3000);
		// The call must fail well before the 3000 ms sleep ends, as the 2000 ms check below
		// confirms.
		slow.setTimeout(new Date(200));
		long start = System.currentTimeMillis();
		Exception timedOut = callFailure(client, slow);
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertEquals(ElnoMexRemoteCallTimeoutException.class.getName(), ((ElnoMexRemoteCallException) timedOut).getRemoteExceptionType());

		start = System.currentTimeMillis();
		IAsyncResult pending = client.beginRemoteCall(slow, null, null);
		ElnoMexRequest quick = request("add", 1, 2);
		// A later call that has a timeout of its own must still succeed, and it must not reset or
		// extend the timeout of the pending slow call.
		quick.setTimeout(new Date(5000));
		assertEquals(3, client.remoteCall(quick).getOutputs()[0]);
		try {
			client.endRemoteCall(pending);
			fail("the pending call must time out, the later one with its own timeout must not stop that");
		} catch (ElnoMexException ex) {
			assertTrue(ex.getInnerException() instanceof ElnoMexRemoteCallTimeoutException);
		}
		assertTrue(System.currentTimeMillis() - start < 2000);

		// The 5000-character string makes the "echo" request larger than the 1000-byte limit. The
		// test expects that call to end with a remote timeout within its 300 ms limit.
		ElnoMexManager.setMaxReceiveMessageSize(1000);
		ElnoMexRequest oversized = request("echo", "x".repeat(5000), new Date(0), new double[0]);
		oversized.setTimeout(new Date(300));
		assertEquals(ElnoMexRemoteCallTimeoutException.class.getName(), ((ElnoMexRemoteCallException) callFailure(client, oversized)).getRemoteExceptionType());
		assertEquals(3, add(client, "add", 1, 2));
	}

	@Test(timeout = 30000)
	public void closeFailsPendingCallsAndLaterCalls() throws Exception {
		for (boolean serverCloses : new boolean[] { false, true }) {
			ElnoMexConnectionNative client = connect();
			// The server queue is an instance field and JUnit creates a new test instance per
			// test, so the first poll in each round returns the server end of this client.
			ElnoMexConnectionNative server = _servers.poll(5, TimeUnit.SECONDS);
			CountDownLatch closed = new CountDownLatch(1);
			client.connectionClosed = (sender, args) -> closed.countDown();
			IAsyncResult pending = client.beginRemoteCall(request("slow", 5000), null, null);
			// Gives the slow call time to reach the server before the close.
			Thread.sleep(100);

			long start = System.currentTimeMillis();
			(serverCloses ? server : client).close(true);
			try {
				client.endRemoteCall(pending);
				fail("the pending call must fail");
			} catch (ElnoMexException ex) {
				String expected = serverCloses ? "closed by the remote host" : "closed by the user";
				assertTrue(ex.getInnerException().getMessage(), ex.getInnerException().getMessage().contains(expected));
			}
			assertTrue(System.currentTimeMillis() - start < 2000);
			assertTrue(closed.await(5, TimeUnit.SECONDS));
			assertTrue(callFailure(client, request("add", 1, 2)) instanceof ElnoMexConnectionClosedException);
		}
	}
}
