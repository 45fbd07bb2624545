/*
 * Carries the result of a remote call back to its caller: the output values, or the exception the
 * call ended with, plus a string context map. The setters do no checks, so any mix of outputs and
 * exception can be set.
 */
package org.elnomex.core;

import java.util.Map;

/**
 * The response to a request: its outputs, or the exception that the call ended with.
 */
public class ElnoMexResponse {
    private Object[] _outputs;
    private Exception _exception;
    private Map<String, String> _context;

    public ElnoMexResponse() {
    }

    /**
     * Builds a failed response; the outputs and the context stay null.
     */
    public ElnoMexResponse(Exception exception) {
        _exception = exception;
    }

    public Object[] getOutputs() {
        return _outputs;
    }

    public void setOutputs(Object[] value) {
        _outputs = value;
    }

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }

    public Map<String, String> getContext() {
        return _context;
    }

    public void setContext(Map<String, String> value) {
        _context = value;
    }
}
