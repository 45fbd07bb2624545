package org.elnomex.core;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;

/**
 * An object registered in ElnoMexManager whose methods are called remotely.
 */
public interface IElnoMexRemotable {
    /**
     * Returns the definition of the method, or null if the object does not know it.
     */
    ElnoMexMethodDefinition getMethodDefinition(String methodKey, IElnoMexConnection connection) throws Exception;

    /**
     * Executes the request synchronously.
     */
    ElnoMexResponse executeRequest(ElnoMexRequest request, IElnoMexConnection connection) throws Exception;

    /**
     * Starts asynchronous execution of a method whose definition has flag 1; the callback is called with
     * a result whose async state is the given state.
     */
    IAsyncResult beginExecuteRequest(ElnoMexRequest request, IElnoMexConnection connection, IAsyncCallback callback, Object state) throws Exception;

    /**
     * Finishes asynchronous execution and returns the response.
     */
    ElnoMexResponse endExecuteRequest(IAsyncResult asyncResult) throws Exception;
}
