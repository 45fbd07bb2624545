package org.elnomex.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.elnomex.core.exception.ElnoMexSerializationException;
import org.elnomex.tools.ElnoMexGuid;
import org.junit.Test;

public class ElnoMexWriterReaderTest {
	private static final String LONG_TEXT = "Příliš žluťoučký kůň úpěl ďábelské ódy. ".repeat(20);

	private static void writeAll(ElnoMexWriter writer, ElnoMexGuid guid, int[] ints) {
		writer.write(true);
		writer.write((byte) -7);
		writer.write((short) -12345);
		writer.write(0x12345678);
		writer.write(Long.MIN_VALUE + 3);
		writer.write(3.25f);
		writer.write(-1.0e300);
		writer.write(new Date(1234567890123L));
		writer.write(guid);
		writer.writeString(LONG_TEXT);
		writer.writeString((String) null);
		writer.writeString("");
		writer.writeZetCode(0);
		writer.writeZetCode(-1);
		writer.writeZetCode(300);
		writer.writeZetCode(Integer.MIN_VALUE);
		writer.writeZetCode(Long.MAX_VALUE);
		writer.writeZetCode(Long.MIN_VALUE);
		writer.writeArray(ints);
		writer.writeArray(new String[] { "a", null, LONG_TEXT });
		writer.writeArray(null);
	}

	private static void readAll(ElnoMexReader reader, ElnoMexGuid guid, int[] ints) {
		assertTrue(reader.readBoolean());
		assertEquals(-7, reader.readByte());
		assertEquals(-12345, reader.readInt16());
		assertEquals(0x12345678, reader.readInt32());
		assertEquals(Long.MIN_VALUE + 3, reader.readInt64());
		assertEquals(3.25f, reader.readSingle(), 0);
		assertEquals(-1.0e300, reader.readDouble(), 0);
		assertEquals(new Date(1234567890123L), reader.readDate());
		assertEquals(guid, reader.readGuid());
		assertEquals(LONG_TEXT, reader.readString());
		assertNull(reader.readString());
		assertEquals("", reader.readString());
		assertEquals(0, reader.readZetCodeAsInt32());
		assertEquals(-1, reader.readZetCodeAsInt32());
		assertEquals(300, reader.readZetCodeAsInt32());
		assertEquals(Integer.MIN_VALUE, reader.readZetCodeAsInt32());
		assertEquals(Long.MAX_VALUE, reader.readZetCodeAsInt64());
		assertEquals(Long.MIN_VALUE, reader.readZetCodeAsInt64());
		assertArrayEquals(ints, (int[]) reader.readArray(int[].class));
		assertArrayEquals(new String[] { "a", null, LONG_TEXT }, (String[]) reader.readArray(String[].class));
		assertNull(reader.readArray(int[].class));
	}

	@Test
	public void valuesRoundTripInBothByteOrdersAcrossBlocks() {
		byte[] guidBytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			guidBytes[i] = (byte) (i * 17 + 1);
		}
		ElnoMexGuid guid = ElnoMexGuid.fromByteArray(guidBytes);
		int[] ints = new int[100];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = i * 1000003 - 7;
		}

		for (boolean bigEndian : new boolean[] { true, false }) {
			ElnoMexSmartStream stream = new ElnoMexSmartStream(16);
			writeAll(new ElnoMexWriter(stream, null, bigEndian), guid, ints);
			assertTrue(stream.getBuffersCount() > 50);

			ElnoMexReader reader = new ElnoMexReader(stream, null, bigEndian);
			readAll(reader, guid, ints);
			assertEquals(0, stream.getRead_RemainingBytes());
			try {
				reader.readInt32();
				fail("reading past the end must fail");
			} catch (IndexOutOfBoundsException expected) {
			}
		}
	}

	@Test(timeout = 10000)
	public void malformedStringBytesFailTheReadInsteadOfHanging() {
		ElnoMexSmartStream stream = new ElnoMexSmartStream(16);
		ElnoMexWriter writer = new ElnoMexWriter(stream);
		writer.writeZetCode(2);
		writer.write((byte) 0xFF);
		writer.write((byte) 0xFE);
		try {
			new ElnoMexReader(stream).readString();
			fail("bytes that are not UTF-8 must fail the read");
		} catch (ElnoMexSerializationException expected) {
		}
		assertEquals(0, stream.getRead_Position());
	}

	@Test
	public void partsOfArraysAndJaggedArraysAreWrittenAndUnsupportedElementsRefused() {
		ElnoMexSmartStream stream = new ElnoMexSmartStream(16);
		ElnoMexWriter writer = new ElnoMexWriter(stream);
		ElnoMexGuid guid = ElnoMexGuid.fromByteArray(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		writer.writeArray(new int[] { 1, 2, 3, 4 }, 1, 2);
		writer.writeArray(new ElnoMexGuid[][] { { guid }, null });
		try {
			writer.writeArray(new Object[] { "not", "supported" });
			fail("an array of plain objects must be refused");
		} catch (ElnoMexSerializationException expected) {
		}

		ElnoMexReader reader = new ElnoMexReader(stream);
		assertArrayEquals(new int[] { 2, 3 }, (int[]) reader.readArray(int[].class));
		assertEquals(2, reader.readZetCodeAsInt32());
		assertEquals(1, reader.readZetCodeAsInt32());
		assertEquals(guid, reader.readGuid());
		assertEquals(-1, reader.readZetCodeAsInt32());
		assertEquals(0, stream.getRead_RemainingBytes());
	}
}
