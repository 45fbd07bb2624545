package org.elnomex.connections.Native;

/**
 * Serializes and deserializes values of a specific type on behalf of the native serializer.
 */
public interface IElnoMexNativeSerializationSurrogate
{
    boolean serialize(ElnoMexNativeSerializationContext context, Class type, Object object);
    /**
     * When getResult() is false, getObject() is null and only objectInfo is carried.
     */
    DeserializeResult deserialize(ElnoMexNativeDeserializationContext context, Class type);
}
