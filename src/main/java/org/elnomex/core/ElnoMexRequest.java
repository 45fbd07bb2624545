package org.elnomex.core;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A request to call a method of a remotable object.
 * Flags: 2 no nesting, 4 one way, 8 leave the exception in the response, 0x10 slow deserialization of the
 * response, 0x20 exact inputs, 0x40 exact outputs.
 */
public class ElnoMexRequest {
    private String _objectKey;
    private String _methodKey;
    private Object[] _inputs;
    private List<ElnoMexValueDefinition> _inputsDefinition;
    private List<ElnoMexValueDefinition> _outputsDefinition;
    /**
     * Flags combine by OR: one way with exact inputs is 4 | 0x20 = 0x24. The highest flag, 0x40,
     * keeps the byte positive.
     */
    private byte _flags;
    /**
     * This is null until it is set; no empty map is created by default.
     */
    private Map<String, String> _context;
    /**
     * Date(0) has getTime() == 0, so by default a request has no timeout.
     */
    private Date _timeout = new Date(0);

    public String getObjectKey() {
        return _objectKey;
    }

    public void setObjectKey(String value) {
        _objectKey = value;
    }

    public String getMethodKey() {
        return _methodKey;
    }

    public void setMethodKey(String value) {
        _methodKey = value;
    }

    public Object[] getInputs() {
        return _inputs;
    }

    public void setInputs(Object[] value) {
        _inputs = value;
    }

    public List<ElnoMexValueDefinition> getInputsDefinition() {
        return _inputsDefinition;
    }

    public void setInputsDefinition(List<ElnoMexValueDefinition> value) {
        _inputsDefinition = value;
    }

    public List<ElnoMexValueDefinition> getOutputsDefinition() {
        return _outputsDefinition;
    }

    public void setOutputsDefinition(List<ElnoMexValueDefinition> value) {
        _outputsDefinition = value;
    }

    public byte getFlags() {
        return _flags;
    }

    public void setFlags(byte value) {
        _flags = value;
    }

    public Map<String, String> getContext() {
        return _context;
    }

    public void setContext(Map<String, String> value) {
        _context = value;
    }

    /**
     * The timeout of the call; its getTime() gives milliseconds, zero means no timeout.
     */
    public Date getTimeout() {
        return _timeout;
    }

    /**
     * Only getTime() is read as a duration: new Date(5000) means five seconds, not a point in
     * calendar time.
     */
    public void setTimeout(Date value) {
        _timeout = value;
    }
}
