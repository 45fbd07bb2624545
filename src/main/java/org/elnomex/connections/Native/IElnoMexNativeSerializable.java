/*
 * Contract for a type that writes itself through a serialization context and reads itself back
 * through a deserialization context.
 */
package org.elnomex.connections.Native;

public interface IElnoMexNativeSerializable
{
    void writeTo(ElnoMexNativeSerializationContext context);
    void readFrom(ElnoMexNativeDeserializationContext context);
}
