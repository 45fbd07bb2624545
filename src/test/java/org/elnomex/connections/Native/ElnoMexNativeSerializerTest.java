/*
 * Tests of the native serializer that write values through one serialization context into a shared
 * in-memory stream, then read them back in the same order through one deserialization context.
 * Both contexts live for a whole test, so a value written a second time can be sent as a back
 * reference and read back as the same instance. The tests cover primitives, boxes and nulls,
 * declared supertypes, complex objects framed by their length, arrays, registered surrogates and
 * their order, and that errors leave the stream at the start of the failed value.
 */
package org.elnomex.connections.Native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.elnomex.internalutils.TypeCode;
import org.elnomex.serialization.ElnoMexReader;
import org.elnomex.serialization.ElnoMexSmartStream;
import org.elnomex.serialization.ElnoMexWriter;
import org.elnomex.tools.ElnoMexGuid;
import org.junit.Test;

public class ElnoMexNativeSerializerTest {
	private final ElnoMexSmartStream _stream = new ElnoMexSmartStream(16);
	/**
	 * A single writer context serves every write in a test, which lets repeated strings, objects
	 * and arrays be written as back references.
	 */
	private final ElnoMexNativeSerializationContext _out = new ElnoMexNativeSerializationContext(new ElnoMexWriter(_stream), null);
	/**
	 * Created on the first read, after the test has finished writing, and then reused so that back
	 * references resolve against the objects already read.
	 */
	private ElnoMexNativeDeserializationContext _in;

	public static class Node implements IElnoMexNativeSerializable {
		public int value;
		public String name;
		public Node child;

		public Node() {
		}

		Node(int value, String name, Node child) {
			this.value = value;
			this.name = name;
			this.child = child;
		}

		@Override
		public void writeTo(ElnoMexNativeSerializationContext context) {
			// Each field is written with its declared type and read back in the same order. child
			// is itself a Node, so nesting and null children go through the same path.
			ElnoMexNativeSerializer.serialize(context, int.class, value);
			ElnoMexNativeSerializer.serialize(context, String.class, name);
			ElnoMexNativeSerializer.serialize(context, Node.class, child);
		}

		@Override
		public void readFrom(ElnoMexNativeDeserializationContext context) {
			value = (Integer) ElnoMexNativeSerializer.deserialize(context, int.class);
			name = (String) ElnoMexNativeSerializer.deserialize(context, String.class);
			child = (Node) ElnoMexNativeSerializer.deserialize(context, Node.class);
		}
	}

	/** Writes two ints, reads back only the first. */
	public static class Partial implements IElnoMexNativeSerializable {
		public int value;

		@Override
		public void writeTo(ElnoMexNativeSerializationContext context) {
			ElnoMexNativeSerializer.serialize(context, int.class, value);
			// The second int is written but never read back; the test checks that the reader skips
			// it and continues after the object.
			ElnoMexNativeSerializer.serialize(context, int.class, -1);
		}

		@Override
		public void readFrom(ElnoMexNativeDeserializationContext context) {
			value = (Integer) ElnoMexNativeSerializer.deserialize(context, int.class);
		}
	}

	/** Writes an int, reads a string after it. */
	public static class Greedy implements IElnoMexNativeSerializable {
		@Override
		public void writeTo(ElnoMexNativeSerializationContext context) {
			ElnoMexNativeSerializer.serialize(context, int.class, 1);
		}

		@Override
		public void readFrom(ElnoMexNativeDeserializationContext context) {
			ElnoMexNativeSerializer.deserialize(context, int.class);
			// Reads a string past the single int this object wrote, going beyond its own bytes.
			context.getReader().readString();
		}
	}

	public static class Failing implements IElnoMexNativeSerializable {
		@Override
		public void writeTo(ElnoMexNativeSerializationContext context) {
			ElnoMexNativeSerializer.serialize(context, String.class, "written before the failure");
			// Throws after writing a value, so the test can check that the partly written bytes
			// are removed from the stream.
			throw new IllegalStateException("writeTo failed");
		}

		@Override
		public void readFrom(ElnoMexNativeDeserializationContext context) {
		}
	}

	/**
	 * Declines both directions, so the serializer has to fall through to the next surrogate or to
	 * its own handling.
	 */
	private static IElnoMexNativeSerializationSurrogate decliner() {
		return new IElnoMexNativeSerializationSurrogate() {
			@Override
			public boolean serialize(ElnoMexNativeSerializationContext context, Class type, Object object) {
				return false;
			}

			@Override
			public DeserializeResult deserialize(ElnoMexNativeDeserializationContext context, Class type) {
				return new DeserializeResult(false, null);
			}
		};
	}

	private void write(Class type, Object value) {
		ElnoMexNativeSerializer.serialize(_out, type, value);
	}

	private Object read(Class type) {
		if (_in == null) {
			_in = new ElnoMexNativeDeserializationContext(new ElnoMexReader(_stream), null);
		}
		return ElnoMexNativeSerializer.deserialize(_in, type);
	}

	@Test
	public void primitivesBoxesAndTheirNullsRoundTrip() {
		ElnoMexGuid guid = ElnoMexGuid.fromByteArray(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		Object[][] values = {
				{ boolean.class, true }, { Boolean.class, false }, { byte.class, (byte) -3 }, { Byte.class, (byte) 7 },
				{ short.class, (short) -300 }, { Short.class, (short) 300 }, { int.class, -123456 }, { Integer.class, 42 },
				{ long.class, Long.MIN_VALUE }, { Long.class, 5L }, { float.class, 1.5f }, { Float.class, -2.5f },
				{ double.class, Math.PI }, { Double.class, -0.125 }, { char.class, 'ž' }, { Character.class, 'A' },
				{ Date.class, new Date(1700000000000L) }, { ElnoMexGuid.class, guid }, { String.class, "dlouhý řetězec" } };
		// Boxed types written as null read back as their zero value (false, 0 or '\0') and a GUID
		// as ElnoMexGuid.empty(), while a null String stays null.
		Object[][] nulls = {
				{ Boolean.class, false }, { Byte.class, (byte) 0 }, { Short.class, (short) 0 }, { Integer.class, 0 },
				{ Long.class, 0L }, { Float.class, 0.0f }, { Double.class, 0.0 }, { Character.class, '\0' },
				{ ElnoMexGuid.class, ElnoMexGuid.empty() }, { String.class, null } };
		for (Object[] value : values) {
			write((Class) value[0], value[1]);
		}
		for (Object[] value : nulls) {
			write((Class) value[0], null);
		}
		// A null Date reads back as null, unlike the boxed types above.
		write(Date.class, null);

		for (Object[] value : values) {
			assertEquals(value[1], read((Class) value[0]));
		}
		for (Object[] value : nulls) {
			assertEquals(value[1], read((Class) value[0]));
		}
		assertNull(read(Date.class));
		// Zero bytes left over shows that every value's read consumed exactly the bytes its write
		// produced.
		assertEquals(0, _stream.getRead_RemainingBytes());
	}

	@Test
	public void declaredSupertypesAndDateSubclassesGetTheirOwnTypeCode() {
		Node node = new Node(5, "declared as Object", null);
		// A Node declared as Object is still read back as a Node, and a Timestamp declared as its
		// own type reads back as an equal Date.
		write(Object.class, node);
		write(java.sql.Timestamp.class, new java.sql.Timestamp(1700000000000L));
		assertEquals("declared as Object", ((Node) read(Node.class)).name);
		assertEquals(new Date(1700000000000L), read(Date.class));
		assertFalse(TypeCode.isTheSameTypeCode(1, null));
	}

	@Test
	public void stringWrittenTwiceIsWrittenOnceThenAsBackReference() {
		String text = "a string long enough to notice the difference";
		write(String.class, text);
		long once = _stream.getLength();
		write(String.class, text);
		// The 45-character string costs fewer than 4 bytes the second time, so it is written as a
		// reference to the first copy.
		assertTrue(_stream.getLength() - once < 4);

		assertEquals(text, read(String.class));
		assertEquals(text, read(String.class));
	}

	@Test
	public void complexObjectsWithNullsNestingAndBackReferences() {
		Node shared = new Node(2, "shared", null);
		Node root = new Node(1, "root", shared);
		write(Node.class, root);
		write(Node.class, null);
		// shared was already written as root's child, so reading it here must return the very same
		// instance.
		write(Node.class, shared);
		write(int.class, 99);

		Node rootRead = (Node) read(Node.class);
		assertEquals(1, rootRead.value);
		assertEquals("root", rootRead.name);
		assertEquals(2, rootRead.child.value);
		assertEquals("shared", rootRead.child.name);
		assertNull(rootRead.child.child);
		assertNull(read(Node.class));
		assertSame(rootRead.child, read(Node.class));
		assertEquals(99, read(int.class));
	}

	@Test
	public void complexObjectIsFramedByItsLength() {
		Partial partial = new Partial();
		partial.value = 7;
		write(Partial.class, partial);
		write(int.class, 8);
		write(Greedy.class, new Greedy());

		// Reading the Partial yields 7, and the next read still gets 8, so the unread -1 was
		// skipped by its length frame.
		assertEquals(7, ((Partial) read(Partial.class)).value);
		assertEquals(8, read(int.class));
		long position = _stream.getRead_Position();
		try {
			read(Greedy.class);
			fail("an object reading past its own bytes must fail");
		} catch (ElnoMexNativeSerializationException expected) {
		}
		// A failed read leaves the position where the Greedy value started, not partway through
		// it.
		assertEquals(position, _stream.getRead_Position());
	}

	@Test
	public void arraysRoundTripWithContext() {
		int[] ints = { 1, -2, 300000 };
		Date[] dates = { new Date(0), new Date(1234567L) };
		ElnoMexGuid[] guids = { ElnoMexGuid.empty(), ElnoMexGuid.fromByteArray(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6 }) };
		Node[] nodes = { new Node(1, "one", null), null, new Node(3, "three", null) };
		write(int[].class, ints);
		write(byte[].class, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		write(double[].class, new double[] { 0.5, -1e10 });
		// The array contains the same string twice and a null between them, so both a back
		// reference and a null element travel inside an array.
		write(String[].class, new String[] { "x", null, "x" });
		write(ElnoMexGuid[].class, guids);
		write(Date[].class, dates);
		write(int[].class, null);
		write(Node[].class, nodes);
		write(int[].class, ints);

		int[] intsRead = (int[]) read(int[].class);
		assertArrayEquals(ints, intsRead);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, (byte[]) read(byte[].class));
		assertArrayEquals(new double[] { 0.5, -1e10 }, (double[]) read(double[].class), 0);
		assertArrayEquals(new String[] { "x", null, "x" }, (String[]) read(String[].class));
		assertArrayEquals(guids, (ElnoMexGuid[]) read(ElnoMexGuid[].class));
		assertArrayEquals(dates, (Date[]) read(Date[].class));
		assertNull(read(int[].class));
		Node[] nodesRead = (Node[]) read(Node[].class);
		assertEquals(3, nodesRead.length);
		assertEquals("one", nodesRead[0].name);
		assertNull(nodesRead[1]);
		assertEquals(3, nodesRead[2].value);
		// The second write of the same int array reads back as the same instance as the first.
		assertSame(intsRead, read(int[].class));
	}

	@Test
	public void surrogatesAreUsedBothWaysInOrderAndCanBeUnregistered() {
		IElnoMexNativeSerializationSurrogate decliner = decliner();
		IElnoMexNativeSerializationSurrogate stringBuilders = new IElnoMexNativeSerializationSurrogate() {
			@Override
			public boolean serialize(ElnoMexNativeSerializationContext context, Class type, Object object) {
				if (type != StringBuilder.class) {
					return false;
				}
				context.getWriter().writeString(object.toString());
				return true;
			}

			@Override
			public DeserializeResult deserialize(ElnoMexNativeDeserializationContext context, Class type) {
				if (type != StringBuilder.class) {
					return new DeserializeResult(false, null);
				}
				return new DeserializeResult(new StringBuilder(context.getReader().readString()));
			}
		};
		try {
			assertTrue(ElnoMexNativeSerializer.registerSerializationSurrogate(stringBuilders, null));
			// Inserts decliner before stringBuilders. Registering decliner again returns false, so
			// the order is decliner, then stringBuilders.
			assertTrue(ElnoMexNativeSerializer.registerSerializationSurrogate(decliner, stringBuilders));
			assertFalse(ElnoMexNativeSerializer.registerSerializationSurrogate(decliner, null));
			assertEquals(Arrays.asList(decliner, stringBuilders), Arrays.asList(ElnoMexNativeSerializer.getSurrogates().toArray()));

			write(StringBuilder.class, new StringBuilder("built"));
			write(int.class, 5);
			assertEquals("built", read(StringBuilder.class).toString());
			// The surrogate consumed exactly its own bytes, leaving the 1 + 4 bytes of the int
			// written after it.
			assertEquals(1 + 4, _stream.getRead_RemainingBytes());
			assertEquals(5, read(int.class));
		} finally {
			ElnoMexNativeSerializer.unregisterSerializationSurrogate(decliner);
			assertTrue(ElnoMexNativeSerializer.unregisterSerializationSurrogate(stringBuilders));
		}
		// A second unregister of the same surrogate returns false, and with both removed the list
		// is empty.
		assertFalse(ElnoMexNativeSerializer.unregisterSerializationSurrogate(stringBuilders));
		assertTrue(ElnoMexNativeSerializer.getSurrogates().isEmpty());
		try {
			// Inserting before a surrogate that is not registered throws IllegalArgumentException.
			ElnoMexNativeSerializer.registerSerializationSurrogate(decliner, stringBuilders);
			fail("inserting before an unregistered surrogate must fail");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test(timeout = 10000)
	public void aSerializationThatFindsTheSurrogatesRebuiltWhileItWaitedUsesThem() throws Exception {
		IElnoMexNativeSerializationSurrogate decliner = decliner();
		ElnoMexNativeSerializer.registerSerializationSurrogate(decliner, null);
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		Thread serializing = new Thread(() -> {
			try {
				write(int.class, 3);
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		try {
			// Holding the surrogates lock makes the writing thread block. The loop waits until it
			// is BLOCKED, and getSurrogatesArray then rebuilds the array while the writer waits;
			// the write must still succeed afterwards.
			synchronized (ElnoMexNativeSerializer._surrogates) {
				serializing.start();
				while (serializing.getState() != Thread.State.BLOCKED) {
					Thread.sleep(1);
				}
				ElnoMexNativeSerializer.getSurrogatesArray();
			}
			serializing.join();
		} finally {
			ElnoMexNativeSerializer.unregisterSerializationSurrogate(decliner);
		}
		assertNull(failure.get());
		assertEquals(3, read(int.class));
	}

	@Test
	public void errorsLeaveTheStreamWhereTheValueStarted() {
		try {
			// A value whose class differs from the declared type is refused before anything is
			// written.
			write(Integer.class, "not an integer");
			fail("an object of another type than declared must be refused");
		} catch (IllegalArgumentException expected) {
		}

		write(int.class, 1);
		long length = _stream.getLength();
		try {
			write(Failing.class, new Failing());
			fail("a failing writeTo must fail the serialization");
		} catch (ElnoMexNativeSerializationException expected) {
			assertEquals("writeTo failed", expected.getCause().getMessage());
		}
		// The failed write of a Failing removes the string it had already written, so the stream
		// length is back to what it was.
		assertEquals(length, _stream.getLength());
		write(String.class, "written before the failure");

		try {
			// The first value in the stream is an int, so reading it as a String fails and leaves
			// the read position at 0, and the next reads return both values in order.
			read(String.class);
			fail("a declared type that does not match the signature must fail");
		} catch (ElnoMexNativeSerializationException expected) {
		}
		assertEquals(0, _stream.getRead_Position());
		assertEquals(1, read(int.class));
		assertEquals("written before the failure", read(String.class));
	}
}
