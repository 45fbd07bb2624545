package org.elnomex.transports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.elnomex.core.async.IAsyncResult;
import org.junit.Test;

public class ElnoMexSmartSslSocketTest {
	private static final String PASSWORD = "changeit";

	private static String keyStore() throws Exception {
		return new File(ElnoMexSmartSslSocketTest.class.getResource("/elnomex-test.jks").toURI()).getPath();
	}

	private static byte[] receive(ElnoMexSmartSslSocket socket, int count) throws Exception {
		byte[] buffer = new byte[count];
		int received = 0;
		while (received < count) {
			int bytes = socket.endReceive(socket.beginReceive(buffer, received, count - received, null, null));
			assertTrue(bytes > 0);
			received += bytes;
		}
		return buffer;
	}

	private static void connectSendReceive(boolean needClientAuth, String alias) throws Exception {
		int port = ElnoMexTransportTcpTest.freePort();
		ElnoMexSmartSslSocket listener = new ElnoMexSmartSslSocket();
		listener.setSSLServerParams(keyStore(), PASSWORD, keyStore(), PASSWORD, needClientAuth, null);
		listener.bindAndListen(new InetSocketAddress("127.0.0.1", port), 5);
		IAsyncResult accepting = listener.beginAccept(null, null);

		CountDownLatch handshaken = new CountDownLatch(1);
		ElnoMexSmartSslSocket client = new ElnoMexSmartSslSocket();
		client.setSSLClientParams(keyStore(), PASSWORD, keyStore(), PASSWORD, alias, event -> handshaken.countDown());
		IAsyncResult connecting = client.beginConnect(new InetAddress[] { InetAddress.getByName("127.0.0.1") }, port, null, null);
		SSLSocket accepted = listener.endAccept(accepting);
		ElnoMexSmartSslSocket server = new ElnoMexSmartSslSocket(accepted);

		byte[] one = ElnoMexTransportTcpTest.randomBytes(1000);
		byte[] first = ElnoMexTransportTcpTest.randomBytes(20000);
		byte[] second = ElnoMexTransportTcpTest.randomBytes(30);
		IAsyncResult receiving = server.beginReceive(new byte[1], 0, 1, null, null);
		client.endConnect(connecting);
		assertTrue(handshaken.await(10, TimeUnit.SECONDS));
		if (needClientAuth) {
			assertEquals("CN=elnomex-test-" + alias, accepted.getSession().getPeerPrincipal().getName());
		}

		assertEquals(one.length, client.endSend(client.beginSend(one, 0, one.length, null, null)));
		assertEquals(1, server.endReceive(receiving));
		assertArrayEquals(Arrays.copyOfRange(one, 1, one.length), receive(server, one.length - 1));
		assertEquals(first.length + second.length, client.endSend(client.beginSend(Arrays.asList(first, second), null, null)));
		assertArrayEquals(first, receive(server, first.length));
		assertArrayEquals(second, receive(server, second.length));

		server.endSend(server.beginSend(second, 0, second.length, null, null));
		assertArrayEquals(second, receive(client, second.length));

		client.close();
		assertEquals(-1, server.endReceive(server.beginReceive(new byte[1], 0, 1, null, null)));
		server.close(1);
		listener.close();
	}

	@Test(timeout = 60000)
	public void handshakeSendAndReceiveWithAndWithoutClientCertificate() throws Exception {
		connectSendReceive(false, null);
		connectSendReceive(true, "client");
	}

	@Test(timeout = 60000)
	public void aServerWhoseCertificateDoesNotNameTheHostIsRefused() throws Exception {
		int port = ElnoMexTransportTcpTest.freePort();
		ElnoMexSmartSslSocket listener = new ElnoMexSmartSslSocket();
		listener.setSSLServerParams(keyStore(), PASSWORD, keyStore(), PASSWORD, false, null);
		listener.bindAndListen(new InetSocketAddress("127.0.0.1", port), 5);
		IAsyncResult accepting = listener.beginAccept(null, null);

		// The test certificates name the address 127.0.0.1 only.
		ElnoMexSmartSslSocket client = new ElnoMexSmartSslSocket();
		client.setSSLClientParams(keyStore(), PASSWORD, keyStore(), PASSWORD, null, null);
		IAsyncResult connecting = client.beginConnect(new InetAddress[] { InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 }) }, port, null, null);
		ElnoMexSmartSslSocket server = new ElnoMexSmartSslSocket(listener.endAccept(accepting));
		server.beginReceive(new byte[1], 0, 1, null, null);
		try {
			client.endConnect(connecting);
			fail("a certificate that does not name the host must be refused");
		} catch (SSLHandshakeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("localhost"));
		}
		client.close();
		server.close();
		listener.close();
	}

	@Test
	public void missingKeyStoreOrPasswordIsRefused() throws Exception {
		ElnoMexSmartSslSocket socket = new ElnoMexSmartSslSocket();
		try {
			socket.setSSLClientParams(null, PASSWORD, null, null, null, null);
			fail("a missing key store must be refused");
		} catch (NullPointerException expected) {
		}
		try {
			socket.setSSLServerParams(keyStore(), "", null, null, false, null);
			fail("a missing password must be refused");
		} catch (NullPointerException expected) {
		}
		try {
			socket.setSSLClientParams(keyStore() + ".missing", PASSWORD, null, null, null, null);
			fail("a key store that does not exist must be refused");
		} catch (java.io.FileNotFoundException expected) {
		}
	}
}
