package org.elnomex.internalutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.elnomex.connections.Native.ElnoMexConnectionNative;
import org.elnomex.core.IElnoMexConnection;
import org.elnomex.tools.ElnoMexGuid;
import org.junit.Test;

public class CallStacksTest {
	private final CallStacks _stacks = new CallStacks();
	private final IElnoMexConnection _a = new ElnoMexConnectionNative();
	private final IElnoMexConnection _b = new ElnoMexConnectionNative();
	private final IElnoMexConnection _c = new ElnoMexConnectionNative();

	private static ElnoMexGuid guid(int first) {
		byte[] bytes = new byte[16];
		bytes[0] = (byte) first;
		bytes[15] = 1;
		return ElnoMexGuid.fromByteArray(bytes);
	}

	private final ElnoMexGuid _g1 = guid(0x01);
	private final ElnoMexGuid _g2 = guid(0x82);
	private final ElnoMexGuid _g3 = guid(0x03);
	private final ElnoMexGuid _g4 = guid(0x84);
	private final ElnoMexGuid _unknown = guid(0x05);

	@Test
	public void nestedCallsOfAProcessThatCallsItself() {
		// a: the caller's outbound g1; b: the same call inbound, which calls back (g2) and is called back on a.
		assertEquals("Success", _stacks.createCallStack(true, _a, _g1).toString());
		assertEquals("CallAlreadyPresent", _stacks.createCallStack(true, _a, _g1).toString());
		assertEquals("Success", _stacks.createCallStack(false, _b, _g1).toString());
		CallStacksStatus pushed = _stacks.pushCall(true, _b, _g2, _b, _g1);
		assertEquals("Success", pushed.toString());
		assertEquals(2, pushed.getDepth());
		pushed = _stacks.pushCall(false, _a, _g2, _a, _g1);
		assertEquals("Success", pushed.toString());
		assertEquals(2, pushed.getDepth());

		CallStacksStatus causal = _stacks.getCausalCallForConnection(_a, _g2, _a);
		assertEquals("Success", causal.toString());
		assertEquals(_g2, causal.getCausalCallGuid());
		assertEquals("CausalCallNotFound", _stacks.getCausalCallForConnection(_a, _g2, _c).toString());
		assertEquals("CallConnectionMismatch", _stacks.getCausalCallForConnection(_b, _g2, _a).toString());
		assertEquals("CallNotFound", _stacks.getCausalCallForConnection(_a, _unknown, _a).toString());

		assertTrue(_stacks.isTopMostCall(false, _a, _g2).isTopMost());
		assertFalse(_stacks.isTopMostCall(true, _a, _g1).isTopMost());
		assertEquals("CallNotFound", _stacks.isTopMostCall(true, _a, _unknown).toString());
		assertEquals("CallConnectionMismatch", _stacks.isTopMostCall(true, _b, _g1).toString());

		assertEquals("CausalCallNotFound", _stacks.pushCall(true, _a, _g3, _a, _unknown).toString());
		assertEquals("CausalCallConnectionMismatch", _stacks.pushCall(false, _c, _g3, _c, _g1).toString());
		assertEquals("CausalCallNotTopMost", _stacks.pushCall(false, _a, _g3, _a, _g1).toString());

		assertEquals("CallConnectionMismatch", _stacks.removeCall(true, _b, _g1).toString());
		assertEquals("SuccessStackRended", _stacks.removeCall(true, _a, _g1).toString());
		assertTrue(_stacks.isTopMostCall(false, _a, _g2).isTopMost());
		assertEquals("Success", _stacks.removeCall(false, _a, _g2).toString());
		assertEquals("CallNotFound", _stacks.removeCall(false, _a, _g2).toString());
	}

	@Test
	public void removeAllCallsOfAConnection() {
		_stacks.createCallStack(false, _c, _g3);
		_stacks.pushCall(true, _c, _g4, _c, _g3);
		assertEquals("CallNotTopMost", _stacks.getCausalCallForConnection(_c, _g3, _c).toString());
		_stacks.createCallStack(true, _a, _g1);

		List<ElnoMexGuid> removed = new ArrayList<ElnoMexGuid>();
		assertEquals("Success", _stacks.removeAllCalls(_c, removed).toString());
		assertEquals(2, removed.size());
		assertTrue(removed.contains(_g3) && removed.contains(_g4));
		assertEquals("ConnectionNotFound", _stacks.removeAllCalls(_c, null).toString());
		assertEquals("CallNotFound", _stacks.isTopMostCall(false, _c, _g3).toString());
		assertEquals("CallNotFound", _stacks.isTopMostCall(true, _c, _g4).toString());
		assertTrue(_stacks.isTopMostCall(true, _a, _g1).isTopMost());
	}
}
