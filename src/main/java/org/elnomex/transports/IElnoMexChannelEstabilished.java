package org.elnomex.transports;

/**
 * Called by a listening transport for each connection it accepts.
 */
public interface IElnoMexChannelEstabilished
{
	/**
	 * @param listener The listening transport.
	 * @param newTransport The new, connected server transport.
	 * @param state The state object given to startListening().
	 */
	void callDelegateMehthod(IElnoMexTransport listener, IElnoMexTransport newTransport, Object state) throws Exception;
}
