package org.elnomex.core.exception;

import java.util.Arrays;

/**   
 * An exception thrown by a remote method.                     
 *   
 */
public class ElnoMexRemoteCallException extends ElnoMexException {
	/**
	 * These stay null, and the fault code stays 0, for whatever a constructor does not set; the
	 * no-argument and Exception constructors never set the fault code or the remote stack trace.
	 */
	protected String _remoteExceptionType, _remoteMessage, _remoteStackTrace;
	protected int _remoteFaultCode;

	/**
	 * Creates a new exception with an unknown remote cause.
	 */
    public ElnoMexRemoteCallException() {
    	// The casts pick the String overload; with both values null the message is the "unknown
    	// exception" text.
    	super(createMessage((String)null, (String)null));
	}

	/**
	 * Creates a new exception from remoteFaultCode, remoteExceptionType, remoteMessage and remoteStackTrace.
	 * 
	 * @param remoteFaultCode It is the formal fault code that is thrown by the server.
	 * @param remoteExceptionType The type name of the remote exception.
	 * @param remoteMessage The message that is provided by the exception.
	 * @param remoteStackTrace The stack trace is for debug purpose.
	 */
	public ElnoMexRemoteCallException(int remoteFaultCode, String remoteExceptionType, String remoteMessage, String remoteStackTrace) {
    	// The message must be built before the fields are assigned, because the call to super has
    	// to come first.
    	super(createMessage(remoteMessage, remoteExceptionType));
		_remoteMessage = remoteMessage;
		_remoteExceptionType = remoteExceptionType;
		_remoteStackTrace = remoteStackTrace;
		_remoteFaultCode = remoteFaultCode;
	}

	/**
	 * Creates a new exception taking the remoteExceptionType and remoteMessage from innerException.
	 * 
	 * @param innerException The exception info is created from innerException instance.
	 */
	public ElnoMexRemoteCallException(Exception innerException) {
    	// The message is built before the null check can run, because super must be called first;
    	// a null innerException still ends in a NullPointerException.
    	super(createMessage(innerException));
    	if (innerException == null) { throw new NullPointerException("innerException"); }
    	
		_remoteMessage = innerException.getMessage();
		_remoteExceptionType = innerException.getClass().getName();
	}

    /**
     * Only when both values are null or empty is the result the "unknown" text. Otherwise a null
     * becomes "NA" but an empty string is kept, e.g. ("boom", null) gives "Remote method thrown an
     * exception [NA: boom]".
     */
    protected static String createMessage(String remoteMessage, String remoteExceptionType) {
    	if ((remoteMessage == null || remoteMessage.isEmpty()) && (remoteExceptionType == null ||
    		remoteExceptionType.isEmpty())) {
    		return "Remote method thrown an unknown exception";
    	} else {
    		return "Remote method thrown an exception ["
    			+(remoteExceptionType == null?"NA":remoteExceptionType) 
    			+": "+(remoteMessage == null?"NA":remoteMessage)+"]";
    	}
    }

    protected static String createMessage(Exception innerException) {
    	if (innerException == null) {
    		return "Remote method thrown an unknown exception";
    	} else {
    		return "Remote method thrown an exception ["
    			+ innerException.getClass().getName()
    			+": "+ innerException.getMessage()+"]";
    	}
    }
	
    /**
     * Handle getter for stack trace.
     * @return The stack trace string.
     */
	public String getStackTraceInString() {
		// Without a remote trace only the local frames are returned.
		if (_remoteStackTrace == null || _remoteStackTrace.isEmpty()) {
			return Arrays.toString(super.getStackTrace());
		}
		
		// The remote trace comes first, then the local frames, separated by a marker line; %n is
		// the platform line separator.
		return String.format("%s%n--- end of server stack trace ---%n%s", 
				_remoteStackTrace, Arrays.toString(super.getStackTrace()));
	}

    /**
     * Handle getter for remote exception type name
     * @return The exception type name.
     */
	public String getRemoteExceptionType() {
		return _remoteExceptionType;
	}

    /**
     * Handle getter for remote exception message
     * @return The exception message.
     */
	public String getRemoteExceptionMessage() {
		return _remoteMessage;
	}

    /**
     * Handle getter for remote fault code.
     * @return The fault code.
     */
	public int getRemoteFaultCode() {
		return _remoteFaultCode;
	}

    /**
     * Handle getter for remote exception stack trace info.
     * @return The stack trace.
     */
	public String getRemoteStackTrace() {
		return _remoteStackTrace;
	}
}
