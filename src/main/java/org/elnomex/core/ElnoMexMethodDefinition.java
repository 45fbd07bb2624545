package org.elnomex.core;

import java.util.List;

/**
 * Describes a remotable method: its flags, the definitions of its inputs and outputs, and the worker
 * that runs it (null for the thread pool).
 * Flags: 1 asynchronous execution, 2 no nesting, 4 quick execution on the receiving thread,
 * 8 slow deserialization on the thread pool, 0x10 the call must nest, 0x20 exact inputs, 0x40 exact outputs.
 */
public class ElnoMexMethodDefinition {
    /**
     * The highest flag, 0x40, still fits in a signed byte. Flags combine by OR: asynchronous with
     * exact inputs is 1 | 0x20 = 0x21.
     */
    private final byte _flags;
    private final List<ElnoMexValueDefinition> _inputs;
    private final List<ElnoMexValueDefinition> _outputs;
    private final IElnoMexWorker _elnoMexWorker;

    /**
     * The lists are stored as given, so later changes by the caller show through the getters.
     */
    public ElnoMexMethodDefinition(byte flags, List<ElnoMexValueDefinition> inputs, List<ElnoMexValueDefinition> outputs, IElnoMexWorker elnoMexWorker) {
        _flags = flags;
        _inputs = inputs;
        _outputs = outputs;
        _elnoMexWorker = elnoMexWorker;
    }

    public byte getFlags() {
        return _flags;
    }

    public List<ElnoMexValueDefinition> getInputs() {
        return _inputs;
    }

    public List<ElnoMexValueDefinition> getOutputs() {
        return _outputs;
    }

    public IElnoMexWorker getElnoMexWorker() {
        return _elnoMexWorker;
    }
}
