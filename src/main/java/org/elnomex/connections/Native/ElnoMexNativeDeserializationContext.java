package org.elnomex.connections.Native;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.elnomex.core.IElnoMexConnection;
import org.elnomex.serialization.ElnoMexReader;

/**
 * The state of one native deserialization: the reader and the objects read so far, by stream position.
 */
public class ElnoMexNativeDeserializationContext
{
	private final ElnoMexReader _reader;
	/**
	 * Keyed by the stream position of each object's signature byte, so a back-reference offset
	 * added to the current start resolves directly to a key.
	 */
	private final Map<Long, Object> _backReferences = new HashMap<Long, Object>();

	/**
	 * Caches the constructor of the last complex type read, so a run of objects of one type skips
	 * the reflection lookup.
	 */
	Class _cachedCtorInfoType;
	Constructor<?> _cachedCtorInfo;

	public ElnoMexNativeDeserializationContext(ElnoMexReader reader, IElnoMexConnection connection)
	{
		if (reader == null)
			throw new IllegalArgumentException("reader");

		_reader = reader;
	}

	public ElnoMexReader getReader()
	{
		return _reader;
	}

	/**
	 * Returns the object read at the position, or null.
	 */
	public Object getBackReference(long position)
	{
		return _backReferences.get(position);
	}

	public void addBackReference(long position, Object obj)
	{
		_backReferences.put(position, obj);
	}

	/**
	 * Forgets the objects read at or after the position.
	 */
	public void rollbackBackreferences(long position)
	{
		// Called after a failed read, so later back-references cannot reach objects from the
		// discarded data.
		_backReferences.keySet().removeIf(p -> p >= position);
	}
}
