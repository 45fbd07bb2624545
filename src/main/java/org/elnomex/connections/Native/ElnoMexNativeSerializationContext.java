package org.elnomex.connections.Native;

import java.util.IdentityHashMap;
import java.util.Map;

import org.elnomex.core.IElnoMexConnection;
import org.elnomex.serialization.ElnoMexWriter;

/**
 * The state of one native serialization: the writer and the back-references of the objects written so far.
 */
public class ElnoMexNativeSerializationContext
{
	private final ElnoMexWriter _writer;
	/**
	 * Identity map: equal but distinct instances, such as two equal strings, get separate entries
	 * and are each written in full.
	 */
	private final Map<Object, Long> _backReferences = new IdentityHashMap<Object, Long>();

	public ElnoMexNativeSerializationContext(ElnoMexWriter writer, IElnoMexConnection connection)
	{
		if (writer == null)
			throw new IllegalArgumentException("writer");

		_writer = writer;
	}

	public ElnoMexWriter getWriter()
	{
		return _writer;
	}

	/**
	 * Returns the stream position where the object was written, or -1 if it was not.
	 */
	public long getBackReference(Object obj)
	{
		Long position = _backReferences.get(obj);
		// Callers test the result with >= 0, so -1 stands for "not written yet".
		return position != null ? position : -1;
	}

	public void addBackReference(Object obj, long position)
	{
		_backReferences.put(obj, position);
	}

	/**
	 * Forgets the objects written at or after the position.
	 */
	public void rollbackBackreferences(long position)
	{
		// Removal is by stored position, so every object registered at or after a failed write's
		// start is dropped.
		_backReferences.values().removeIf(p -> p >= position);
	}
}
