package org.elnomex.internalutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProtocolItemTest {
	@Test
	public void parseUrlSplitsAnAddressIntoItsParts() {
		ProtocolItem item = new ProtocolItem();
		assertTrue(Utils.parseUrl("TCP://user:secret@host.example:1234/some/place", item));
		assertEquals("tcp", item.getProtocol());
		assertEquals("user", item.getUserName());
		assertEquals("secret", item.getPassword());
		assertEquals("host.example", item.getHostName());
		assertEquals(1234, item.getPort());
		assertEquals("some/place", item.getLocation());

		ProtocolItem noPort = new ProtocolItem();
		assertTrue(Utils.parseUrl("tcp://127.0.0.1", noPort));
		assertEquals("127.0.0.1", noPort.getHostName());
		assertEquals(-1, noPort.getPort());
		assertNull(noPort.getUserName());
		assertNull(noPort.getLocation());

		assertFalse(Utils.parseUrl("127.0.0.1:1234", new ProtocolItem()));
		assertFalse(Utils.parseUrl("tcp://host:port", new ProtocolItem()));
		for (String empty : new String[] { null, "" }) {
			try {
				new ProtocolItem().initialize(empty);
				fail("a null or empty address must be refused");
			} catch (NullPointerException expected) {
			}
		}
	}

	@Test
	public void parametersAreFoundIgnoringCaseAndChecked() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("BackLog", " 12 ");
		parameters.put("accepts", 3L);
		parameters.put("zero", 0);
		parameters.put("word", "many");
		assertEquals(12, Utils.getParameter(parameters, "backlog", 5, true));
		assertEquals(3, Utils.getParameter(parameters, "ACCEPTS", 5, true));
		assertEquals(5, Utils.getParameter(parameters, "missing", 5, true));
		assertEquals(5, Utils.getParameter(null, "backlog", 5, true));
		assertEquals(0, Utils.getParameter(parameters, "zero", 5, false));
		for (String name : new String[] { "zero", "word" }) {
			try {
				Utils.getParameter(parameters, name, 5, true);
				fail("an invalid parameter must be refused");
			} catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage().contains("'" + name + "'"));
			}
		}
	}
}
