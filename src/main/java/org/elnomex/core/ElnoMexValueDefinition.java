package org.elnomex.core;

/**
 * The declared type of an input or output value.
 */
public class ElnoMexValueDefinition {
    /**
     * A raw Class accepts any type, and null is not rejected.
     */
    private final Class _type;

    public ElnoMexValueDefinition(Class type) {
        _type = type;
    }

    public Class getType() {
        return _type;
    }
}
