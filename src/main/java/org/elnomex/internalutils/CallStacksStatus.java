/*
 * Carries the result of a CallStacks operation: a status code plus, depending on the constructor
 * used, a chain depth, a causal call guid or a top-most flag. Fields not supplied by the chosen
 * constructor hold -1, ElnoMexGuid.empty() or false, so callers should read only the field that
 * matches the operation they called.
 */
package org.elnomex.internalutils;

import org.elnomex.tools.ElnoMexGuid;

public class CallStacksStatus {
	final short _status; 
	final int _depth; 
	final ElnoMexGuid _causalCallGuid;
	final boolean _isTopMost;

	
	/**
	 * Codes are 0 and distinct powers of two, but CallStacks always passes a single code, never a
	 * combination.
	 */
	public final static short Success = 0;
	public final static short SuccessStackRended = 1;
	public final static short CallNotFound = 2;
	public final static short CallNotTopMost = 4;
	public final static short CallAlreadyPresent = 8;
	public final static short CallConnectionMismatch = 16;
	public final static short CausalCallNotFound = 32;
	public final static short CausalCallNotTopMost = 64;
	public final static short CausalCallConnectionMismatch = 128;
	public final static short ConnectionNotFound = 256;
	
	public CallStacksStatus(short val) {
		_status = val;
		// -1 marks a depth that was not supplied; only a successful pushCall fills it in.
		_depth = -1;
		_causalCallGuid = ElnoMexGuid.empty();
		_isTopMost = false;
	}
	
	public CallStacksStatus(short val, int depth) {
		_status = val;
		_depth = depth;
		_causalCallGuid = ElnoMexGuid.empty();
		_isTopMost = false;
	}

	/**
	 * Used by getCausalCallForConnection on success to hand back the untagged guid of the causal
	 * call it found.
	 */
	public CallStacksStatus(short val, ElnoMexGuid causalCallGuid) {
		_status = val;
		_depth = -1;
		_causalCallGuid = causalCallGuid;
		_isTopMost = false;
	}

	public CallStacksStatus(short val, boolean isTopMost) {
		_status = val;
		_depth = -1;
		_causalCallGuid = ElnoMexGuid.empty();
		_isTopMost = isTopMost;
	}

	public short getStatus() { return _status; }
	public int getDepth() { return _depth; }
	public ElnoMexGuid getCausalCallGuid() { return _causalCallGuid; }
	public boolean isTopMost() { return _isTopMost; }
	
	@Override
	public String toString() {
		// Any code without a case, including ConnectionNotFound (256) or a combined value, falls
		// through to the ConnectionNotFound text.
		switch(_status) {
		case Success: return "Success";
		case SuccessStackRended: return "SuccessStackRended";
		case CallNotFound: return "CallNotFound";
		case CallNotTopMost: return "CallNotTopMost";
		case CallAlreadyPresent: return "CallAlreadyPresent";
		case CallConnectionMismatch: return "CallConnectionMismatch";
		case CausalCallNotFound: return "CausalCallNotFound";
		case CausalCallNotTopMost: return "CausalCallNotTopMost";
		case CausalCallConnectionMismatch: return "CausalCallConnectionMismatch";
		}
		return "ConnectionNotFound";
	}
}
