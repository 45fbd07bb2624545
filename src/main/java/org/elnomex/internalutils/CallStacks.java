/*
 * Tracks chains of nested remote calls: each chain is a linked list whose last item is the latest
 * call, and every call added is indexed both by a direction-tagged guid and by its connection.
 * createCallStack starts a new chain for a call with no cause. pushCall appends a call to the
 * chain holding its causal call, which must be that chain's top item and be keyed on the opposite
 * direction. removeCall and removeAllCalls drop items from both indexes, calling rend on any items
 * above them first. Failures come back as CallStacksStatus codes rather than exceptions.
 */
package org.elnomex.internalutils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elnomex.core.IElnoMexConnection;
import org.elnomex.tools.ElnoMexGuid;

public class CallStacks {
	/**
	 * Pairs a call's connection with its guid as given, without the direction bit, so lookups can
	 * compare it against the caller's untagged guid.
	 */
	private class CallStackRecord {
		private IElnoMexConnection _connection; 
		private ElnoMexGuid _callGuid; 

		public CallStackRecord(IElnoMexConnection connection, ElnoMexGuid callGuid) {
			Debug.assertTrue(connection != null && 
					!callGuid.equals(ElnoMexGuid.empty()));
			_connection = connection;
			_callGuid = callGuid;
		}
		
		public IElnoMexConnection getConnection() { return _connection; }
		public ElnoMexGuid getCallGuid() { return _callGuid; }
	}

	/**
	 * Keys are guids with the top bit forced by direction, so one guid can be held once as inbound
	 * and once as outbound; values are the item inside its chain.
	 */
	Map<ElnoMexGuid, LinkedListItem<CallStackRecord>> _stackItems = new HashMap<ElnoMexGuid, LinkedListItem<CallStackRecord>>();
	/**
	 * Every item put in _stackItems is also added to its connection's set, and an entry is dropped
	 * rather than left with an empty set, so any set present here is non-empty.
	 */
	Map<IElnoMexConnection, Set<LinkedListItem<CallStackRecord>>> _connections = new HashMap<IElnoMexConnection, Set<LinkedListItem<CallStackRecord>>>();
	
	public CallStacksStatus createCallStack(boolean outbound, IElnoMexConnection connection, ElnoMexGuid callGuid) {
		Debug.assertTrue(connection != null);
		Debug.assertTrue(!callGuid.equals(ElnoMexGuid.empty()));

		// A fresh list per call makes this call the bottom of a new chain; the list and record are
		// built before the duplicate check and are simply discarded on CallAlreadyPresent.
		LinkedListEx<CallStackRecord> stack = new LinkedListEx<CallStackRecord>();
		
		CallStackRecord record = new CallStackRecord(connection, callGuid);
		
		LinkedListItem<CallStackRecord> stackItem = stack.addItem(record);

		// For a guid whose first byte is 0x12, outbound gives a key byte of 0x92 and inbound keeps
		// 0x12.
		ElnoMexGuid callGuidX = setMostSigBit(callGuid, outbound);
		
		if (_stackItems.containsKey(callGuidX)) {
			return new CallStacksStatus(CallStacksStatus.CallAlreadyPresent);
		}
		_stackItems.put(callGuidX, stackItem);

		Set<LinkedListItem<CallStackRecord>> connectionRecords;
		if (!_connections.containsKey(connection)) {
			connectionRecords = new HashSet<LinkedListItem<CallStackRecord>>(3);  
			_connections.put(connection, connectionRecords);
		} else {
			connectionRecords = _connections.get(connection);
		}
		connectionRecords.add(stackItem);
		
		return new CallStacksStatus(CallStacksStatus.Success);
	}

	public CallStacksStatus pushCall(boolean outbound, IElnoMexConnection connection, ElnoMexGuid callGuid,
			IElnoMexConnection causalConnection, ElnoMexGuid causalCallGuid) {
		Debug.assertTrue(connection != null);
		Debug.assertTrue(!callGuid.equals(ElnoMexGuid.empty()));

		Debug.assertTrue(causalConnection != null);
		Debug.assertTrue(!causalCallGuid.equals(ElnoMexGuid.empty()));

		// The cause is looked up on the opposite direction, so an outbound call needs an inbound
		// causal call and vice versa; outbound=true looks up the causal guid with its top bit
		// clear.
		ElnoMexGuid causalCallGuidX = setMostSigBit(causalCallGuid, !outbound);
		if (!_stackItems.containsKey(causalCallGuidX)) {
			return new CallStacksStatus(CallStacksStatus.CausalCallNotFound);
		}
		LinkedListItem<CallStackRecord> causalStackItem = _stackItems.get(causalCallGuidX);
		LinkedListEx<CallStackRecord> stack = causalStackItem.getOwner();
		Debug.assertTrue(causalStackItem.getData().getCallGuid().equals(causalCallGuid));
		// Connections are compared by reference, not by equals.
		if (causalStackItem.getData().getConnection() != causalConnection) {
			return new CallStacksStatus(CallStacksStatus.CausalCallConnectionMismatch);
		}
		// Only the top item of a chain may gain a new call, so each chain stays a single line of
		// nesting.
		if (!causalStackItem.isLastItem()) {
			return new CallStacksStatus(CallStacksStatus.CausalCallNotTopMost);
		}

		// Checked before adding, so a duplicate leaves the chain untouched.
		if (_stackItems.containsKey(setMostSigBit(callGuid, outbound))) {
			return new CallStacksStatus(CallStacksStatus.CallAlreadyPresent);
		}

		CallStackRecord record = new CallStackRecord(connection, callGuid);
		
		LinkedListItem<CallStackRecord> stackItem = stack.addItem(record);

		Debug.assertTrue(!_stackItems.containsKey(setMostSigBit(callGuid, outbound)));
		ElnoMexGuid callGuidX = setMostSigBit(callGuid, outbound);
		_stackItems.put(callGuidX, stackItem);
		Set<LinkedListItem<CallStackRecord>> connectionRecords;
		if (!_connections.containsKey(connection)) {
			connectionRecords = new HashSet<LinkedListItem<CallStackRecord>>(3);  
			_connections.put(connection, connectionRecords);
		} else {
			connectionRecords = _connections.get(connection);
		}
		connectionRecords.add(stackItem);

		// Depth is the chain's count after the push, e.g. 2 for a call pushed onto a chain just
		// started by createCallStack.
		return new CallStacksStatus(CallStacksStatus.Success, stack.getCount());
	}

	public CallStacksStatus getCausalCallForConnection(IElnoMexConnection connection, ElnoMexGuid callGuid,
			IElnoMexConnection causalConnection) {
		Debug.assertTrue(connection != null);
		Debug.assertTrue(!callGuid.equals(ElnoMexGuid.empty()));

		Debug.assertTrue(causalConnection != null);

		// Only inbound calls are looked up here, and the call must be its chain's top item.
		ElnoMexGuid callGuidX = setMostSigBit(callGuid, false);
		if (!_stackItems.containsKey(callGuidX)) {
			return new CallStacksStatus(CallStacksStatus.CallNotFound);
		}
		LinkedListItem<CallStackRecord> stackItem = _stackItems.get(callGuidX);
		Debug.assertTrue(stackItem.getData().getCallGuid().equals(callGuid));
		if (stackItem.getData().getConnection() != connection) {
			return new CallStacksStatus(CallStacksStatus.CallConnectionMismatch);
		}
		if (!stackItem.isLastItem()) {
			return new CallStacksStatus(CallStacksStatus.CallNotTopMost);
		}

		// Walks from the top toward the bottom via getPrevius and returns the first guid whose
		// connection matches; the call itself is checked first, so its own guid is returned when
		// its connection equals causalConnection. Returned guids are untagged.
		do {
			if (stackItem.getData().getConnection() == causalConnection) {
				return new CallStacksStatus(CallStacksStatus.Success, stackItem.getData().getCallGuid());
			}
			stackItem = stackItem.getPrevius(); 
		} while(stackItem != null);
		
		return new CallStacksStatus(CallStacksStatus.CausalCallNotFound);
	}

	public CallStacksStatus removeCall(boolean outbound, IElnoMexConnection connection, ElnoMexGuid callGuid) {
		Debug.assertTrue(connection != null);
		Debug.assertTrue(callGuid != null);

		// The direction flag must match the one used when the call was added, or the lookup finds
		// nothing.
		ElnoMexGuid callGuidX = setMostSigBit(callGuid, outbound);
		
		if (!_stackItems.containsKey(callGuidX)) {
			return new CallStacksStatus(CallStacksStatus.CallNotFound);
		}

		LinkedListItem<CallStackRecord> stackItem = _stackItems.get(callGuidX);
		//See if ownership and presence are consistent
		Debug.assertTrue(stackItem.getData().getCallGuid().equals(callGuid));
		if (stackItem.getData().getConnection() != connection) {
			return new CallStacksStatus(CallStacksStatus.CallConnectionMismatch);
		}
		
		LinkedListEx<CallStackRecord> stack = stackItem.getOwner();
		Set<LinkedListItem<CallStackRecord>> connectionRecords = _connections.get(connection);
		Debug.assertTrue(connectionRecords.contains(stackItem));
		
		// Dropping the whole entry when this is the connection's last item keeps _connections free
		// of empty sets.
		if (connectionRecords.size() == 1) {
			_connections.remove(connection);
		} else {
			connectionRecords.remove(stackItem);
		}

		CallStacksStatus status = null;
		// If calls sit above this one, rend is called on the next item and the result becomes
		// SuccessStackRended; the assertion that follows expects this item to be last afterward.
		if (!stackItem.isLastItem()) { 
			stack.rend(stackItem.getNext());
			status = new CallStacksStatus(CallStacksStatus.SuccessStackRended);
		} 

		Debug.assertTrue(stackItem.isLastItem()); //what ever happens this has to last item;

		_stackItems.remove(callGuidX);

		stack.removeItemLL(stackItem);
		
		return status!=null?status:new CallStacksStatus(CallStacksStatus.Success);
	}

	/**
	 * Removes every call the connection owns, in whatever order its HashSet yields them;
	 * callGuids, when not null, receives each untagged guid, and ConnectionNotFound comes back
	 * only when the connection has no entry.
	 */
	public CallStacksStatus removeAllCalls(IElnoMexConnection connection, Collection<ElnoMexGuid> callGuids) {
		Debug.assertTrue(connection != null);
		if (!_connections.containsKey(connection)) {
			return new CallStacksStatus(CallStacksStatus.ConnectionNotFound);
		}
		Set<LinkedListItem<CallStackRecord>> connectionItems = _connections.get(connection);
		
		// The entry is removed up front, and the loop then runs on the detached set.
		_connections.remove(connection);

		for(LinkedListItem<CallStackRecord> stackItem : connectionItems) {
			if (callGuids != null) {
				callGuids.add(stackItem.getData().getCallGuid());
			}
			LinkedListEx<CallStackRecord> stack = stackItem.getOwner();
			if (!stackItem.isLastItem()) {
				stack.rend(stackItem.getNext());
			} 
			// The direction is not stored, so it is inferred: the outbound key is removed only if
			// it maps to this very item, otherwise the inbound key is removed.
			ElnoMexGuid callGuidOutbound = setMostSigBit(stackItem.getData().getCallGuid(), true);
			if (_stackItems.containsKey(callGuidOutbound) && stackItem.equals(_stackItems.get(callGuidOutbound))) {
					_stackItems.remove(callGuidOutbound);
			} else {
				ElnoMexGuid callGuidInbound = setMostSigBit(stackItem.getData().getCallGuid(), false);
				_stackItems.remove(callGuidInbound);
			}
			
			stack.removeItemLL(stackItem);
		}
		return new CallStacksStatus(CallStacksStatus.Success);
	}

	/**
	 * Reports through isTopMost whether the call is its chain's top item; a missing or foreign
	 * call gives CallNotFound or CallConnectionMismatch, whose isTopMost is false.
	 */
	public CallStacksStatus isTopMostCall(boolean outbound, IElnoMexConnection connection, ElnoMexGuid callGuid) {
		Debug.assertTrue(connection != null);
		Debug.assertTrue(!callGuid.equals(ElnoMexGuid.empty()));

		ElnoMexGuid callGuidX = setMostSigBit(callGuid, outbound);
		
		if (!_stackItems.containsKey(callGuidX)) {
			return new CallStacksStatus(CallStacksStatus.CallNotFound);
		}
		LinkedListItem<CallStackRecord> stackItem = _stackItems.get(callGuidX);
		//See if ownership is consistent
		if (stackItem.getData().getConnection() != connection) {
			return new CallStacksStatus(CallStacksStatus.CallConnectionMismatch);
		}

		return new CallStacksStatus(CallStacksStatus.Success, stackItem.isLastItem());
	}
	
	/**
	 * The HashMap copy constructor sizes each new table for the current entries, so capacity grown
	 * by earlier peaks is released; the item and set objects themselves are shared, not copied.
	 */
	public void trimExcess() {
		_stackItems = new HashMap<ElnoMexGuid, LinkedListItem<CallStackRecord>>(_stackItems);
		_connections = new HashMap<IElnoMexConnection, Set<LinkedListItem<CallStackRecord>>>(_connections); 
	}

	// The most significant bit of the guid distinguishes outbound (set) from inbound (clear) calls.
	private static ElnoMexGuid setMostSigBit(ElnoMexGuid guid, boolean value) {
		byte[] byteArray = guid.toByteArray();
		// Masking with 0x7F clears the top bit and OR with 0x80 sets it: a first byte of 0xA5
		// becomes 0x25 for inbound and stays 0xA5 for outbound.
		byteArray[0] = (byte)((byteArray[0] & 0x7F) | (value?0x80:0));
		return ElnoMexGuid.fromByteArray(byteArray);
	}

	private static boolean getMostSigBit(ElnoMexGuid guid) {
		byte[] byteArray = guid.toByteArray();
		return (byteArray[0] & 0x80) != 0;
	}
}
