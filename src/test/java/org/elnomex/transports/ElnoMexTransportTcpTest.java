package org.elnomex.transports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.elnomex.core.async.IAsyncResult;
import org.elnomex.core.exception.ElnoMexException;
import org.elnomex.core.exception.ElnoMexTransportClosedException;
import org.elnomex.internalutils.Log;
import org.elnomex.serialization.ElnoMexSmartStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElnoMexTransportTcpTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private final BlockingQueue<Object[]> _accepted = new LinkedBlockingQueue<Object[]>();
	private final List<ElnoMexTransportTcp> _transports = new ArrayList<ElnoMexTransportTcp>();

	@After
	public void closeTransports() {
		for (ElnoMexTransportTcp transport : _transports) {
			transport.close(false);
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private ElnoMexTransportTcp newTransport() {
		ElnoMexTransportTcp transport = new ElnoMexTransportTcp();
		_transports.add(transport);
		return transport;
	}

	private ElnoMexTransportTcp listen(String address, Map<String, Object> parameters) throws Exception {
		ElnoMexTransportTcp listener = newTransport();
		listener.startListening(address, parameters, (l, t, s) -> _accepted.add(new Object[] { l, t, s }), "listen state");
		return listener;
	}

	private ElnoMexTransportTcp connect(int port) throws Exception {
		ElnoMexTransportTcp client = newTransport();
		client.endConnect(client.beginConnect("tcp://127.0.0.1:" + port, null, null, null));
		return client;
	}

	private ElnoMexTransportTcp accepted() throws InterruptedException {
		ElnoMexTransportTcp transport = (ElnoMexTransportTcp) _accepted.poll(10, TimeUnit.SECONDS)[1];
		_transports.add(transport);
		return transport;
	}

	static ElnoMexSmartStream streamOf(byte[] bytes) {
		ElnoMexSmartStream stream = new ElnoMexSmartStream();
		stream.write_PutBytes(bytes);
		return stream;
	}

	static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		new Random(count).nextBytes(bytes);
		return bytes;
	}

	private static byte[] receive(ElnoMexTransportTcp transport, int count) throws Exception {
		ElnoMexSmartStream stream = new ElnoMexSmartStream();
		assertEquals(count, transport.endReceive(transport.beginReceive(count, count, stream, null, null)));
		return stream.read_GetBytes((int) stream.getLength());
	}

	@Test
	public void listenAcceptConnectSendAndReceive() throws Exception {
		int port = freePort();
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Default_TCP_Port", String.valueOf(port));
		parameters.put("BACKLOG", 10);
		parameters.put("accepts", "2");
		ElnoMexTransportTcp listener = listen("tcp://127.0.0.1", parameters);
		assertTrue(listener.toString().startsWith("TCP[Listening"));

		ElnoMexTransportTcp client = connect(port);
		Object[] accepted = _accepted.poll(10, TimeUnit.SECONDS);
		assertSame(listener, accepted[0]);
		assertEquals("listen state", accepted[2]);
		ElnoMexTransportTcp server = (ElnoMexTransportTcp) accepted[1];
		_transports.add(server);
		assertTrue(server.isServer());
		assertFalse(client.isServer());
		assertEquals("Connected", server.getState());
		assertTrue(client.toString().startsWith("TCP[Connected /127.0.0.1:"));

		byte[] small = randomBytes(100);
		byte[] large = randomBytes(300000);
		client.send(streamOf(small));
		client.endSend(client.beginSend(streamOf(large), null, null));
		assertArrayEquals(small, receive(server, small.length));
		assertArrayEquals(large, receive(server, large.length));

		byte[][] messages = { randomBytes(10), randomBytes(5000), randomBytes(20) };
		for (byte[] message : messages) {
			client.beginSend(streamOf(message), null, null);
		}
		for (byte[] message : messages) {
			assertArrayEquals(message, receive(server, message.length));
		}

		server.send(streamOf(large));
		server.send(streamOf(small));
		assertEquals(large.length, client.endReceive(client.beginReceive(large.length, large.length, null, null, null)));
		assertArrayEquals(small, receive(client, small.length));
	}

	@Test
	public void closeFailsThePendingReceiveOfThePeer() throws Exception {
		int port = freePort();
		listen("tcp://127.0.0.1:" + port, null);
		for (boolean fairly : new boolean[] { true, false }) {
			ElnoMexTransportTcp client = connect(port);
			ElnoMexTransportTcp server = accepted();
			IAsyncResult pending = server.beginReceive(1, 1, new ElnoMexSmartStream(), null, null);

			assertTrue(client.close(fairly));
			assertFalse(client.close(fairly));
			assertTrue(client.toString().startsWith("TCP[Closed /127.0.0.1:"));
			try {
				server.endReceive(pending);
				fail("the receive must fail when the peer closes");
			} catch (ElnoMexTransportClosedException expected) {
				assertTrue(expected.getMessage().contains("closed by the remote host"));
			}
			try {
				server.beginSend(streamOf(new byte[1]), null, null);
				fail("a closed transport must refuse to send");
			} catch (ElnoMexTransportClosedException expected) {
			}
			assertRefused(ElnoMexException.class, () -> server.send(streamOf(new byte[1])));
		}
	}

	@Test(timeout = 10000)
	public void aResetByThePeerFailsThePendingReceive() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The socket hook reports the socket's own exception, as a socket other than ElnoMexSmartSocket may.
			ElnoMexTransportTcp client = new ElnoMexTransportTcp() {
				@Override
				protected int socketEndReceive(IAsyncResult asyncResult) throws Exception {
					try {
						return super.socketEndReceive(asyncResult);
					} catch (ElnoMexException ex) {
						throw ex.getInnerException();
					}
				}
			};
			_transports.add(client);
			client.endConnect(client.beginConnect("tcp://127.0.0.1:" + listener.getLocalPort(), null, null, null));
			IAsyncResult pending = client.beginReceive(1, 1, new ElnoMexSmartStream(), null, null);
			Socket accepted = listener.accept();
			accepted.setSoLinger(true, 0);
			accepted.close();
			assertRefused(ElnoMexTransportClosedException.class, () -> client.endReceive(pending));
			assertEquals("Closed", client.getState());
		}
	}

	@Test
	public void stopListeningStopsAccepting() throws Exception {
		int port = freePort();
		ElnoMexTransportTcp listener = listen("tcp://127.0.0.1:" + port, null);
		listener.stopListening();
		assertEquals("Closed", listener.getState());
		try {
			// The kernel may still complete a connect while the accept threads of the closed listener unwind;
			// such a connection is closed at once and never reported.
			ElnoMexTransportTcp client = connect(port);
			assertRefused(ElnoMexTransportClosedException.class, () -> client.endReceive(client.beginReceive(1, 1, null, null, null)));
		} catch (ElnoMexTransportClosedException expected) {
		}
		assertNull(_accepted.poll(100, TimeUnit.MILLISECONDS));
		try {
			listener.stopListening();
			fail("a closed listener cannot stop listening");
		} catch (ElnoMexTransportClosedException expected) {
		}
	}

	private static void assertRefused(Class<? extends Exception> type, ThrowingRunnable action) {
		try {
			action.run();
			fail("expected " + type.getSimpleName());
		} catch (Exception ex) {
			assertTrue(ex.toString(), type.isInstance(ex));
		}
	}

	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test(timeout = 20000)
	public void mistakesAreRefused() throws Exception {
		ElnoMexTransportTcp transport = newTransport();
		assertEquals("TCP[Uninitialized]", transport.toString());
		assertRefused(IllegalArgumentException.class, () -> transport.startListening("not an address", null, null, null));
		assertRefused(IllegalArgumentException.class, () -> transport.startListening("tcp://127.0.0.1", null, null, null));
		assertRefused(IllegalArgumentException.class, () -> transport.startListening("tcp://127.0.0.1:65536", null, null, null));
		assertRefused(IllegalArgumentException.class, () -> transport.startListening("tcp://no.such.host.invalid:1234", null, null, null));
		Map<String, Object> badBacklog = new HashMap<String, Object>();
		badBacklog.put("backlog", "0");
		assertRefused(IllegalArgumentException.class, () -> transport.startListening("tcp://127.0.0.1:1234", badBacklog, null, null));
		assertRefused(IllegalArgumentException.class, () -> transport.beginConnect("tcp://127.0.0.1:70000", null, null, null));
		assertRefused(IllegalStateException.class, () -> transport.beginSend(streamOf(new byte[1]), null, null));
		assertEquals("Uninitialized", transport.getState());

		int port = freePort();
		IAsyncResult connecting = transport.beginConnect("tcp://127.0.0.1:" + port, null, null, null);
		assertRefused(ElnoMexTransportClosedException.class, () -> transport.endConnect(connecting));
		assertEquals("Closed", transport.getState());
		assertRefused(ElnoMexTransportClosedException.class, () -> transport.beginReceive(1, 1, null, null, null));

		listen("tcp://127.0.0.1:" + port, null);
		ElnoMexTransportTcp client = connect(port);
		assertRefused(IllegalStateException.class, () -> client.beginConnect("tcp://127.0.0.1:" + port, null, null, null));

		assertEquals(ElnoMexTransportState.Accepting, ElnoMexTransportState.valueOf("Accepting").toInt());
		assertEquals("Listening", ElnoMexTransportState.valueOf("Listening").toString());
		assertRefused(IllegalArgumentException.class, () -> ElnoMexTransportState.valueOf("Open"));
	}

	@Test(timeout = 10000)
	public void connectToAnUnknownHostFailsPromptly() throws Exception {
		ElnoMexTransportTcp transport = newTransport();
		assertRefused(UnknownHostException.class, () -> transport.endConnect(transport.beginConnect("tcp://no-such-host.invalid:1234", null, null, null)));
		assertEquals("Uninitialized", transport.getState());
	}

	@Test
	public void logWritesTimestampedCallsToAFile() throws Exception {
		File file = _folder.newFile("transport.log");
		Files.write(file.toPath(), "old content\n".getBytes(StandardCharsets.UTF_8));
		int port = freePort();
		listen("tcp://127.0.0.1:" + port, null);
		Log.enableToFile(file.getPath(), false);
		try {
			connect(port).send(streamOf(new byte[] { 1, 2, 3 }));
		} finally {
			Log.enabled = false;
			Log.getTarget().close();
			Log.setTarget(null);
		}

		String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertFalse(log.contains("old content"));
		assertTrue(log, log.matches("(?s)\\[\\d+\\.\\d+\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] +\\d+: ElnoMexTransportTcp\\.beginConnect\\(this=TCP\\[Uninitialized\\], address=tcp://127\\.0\\.0\\.1:.*"));
		assertTrue(log.contains("ElnoMexTransportTcp.endConnect() finished"));
		assertTrue(log.contains("ElnoMexTransportTcp.beginSend(this=TCP[Connected"));
		assertTrue(log.contains("ElnoMexTransportTcp.endSend() finished"));
		assertRefused(NullPointerException.class, () -> Log.enableToFile(null, true));
	}
}
