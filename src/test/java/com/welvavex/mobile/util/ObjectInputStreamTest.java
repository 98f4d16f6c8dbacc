package com.welvavex.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvavex.mobile.ui.mapping.MapTile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.Test;

/**
 * Reads what ObjectOutputStream writes: presence flags, unread fields left behind by
 * doneReadingObject, skipped objects and the end of the stream.
 */
public class ObjectInputStreamTest {

	@Test
	public void readsPresentFieldsSkipsUnreadOnesAndWholeObjectsThenEnds() throws Exception {
		// one ObjectOutputStream per object, as the serializers write them, then concatenated
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject((byte) 5);
		oos.addField(false);
		oos.addField();
		dos.writeUTF("unread name");
		oos.addField();
		dos.writeInt(42);
		oos.endObject();
		oos.writeTo(stream);
		oos = new ObjectOutputStream();
		dos = new DataOutputStream(oos);
		oos.startObject((byte) 99);
		oos.addField();
		dos.writeDouble(1.5);
		oos.endObject();
		oos.writeTo(stream);
		oos = new ObjectOutputStream();
		dos = new DataOutputStream(oos);
		oos.startObject((byte) 3);
		oos.addField();
		dos.writeInt(7);
		oos.endObject();
		oos.writeTo(stream);

		ObjectInputStream ois = new ObjectInputStream(new PositionalInputStream(stream.toByteArray()));
		assertEquals(5, ois.peek());
		assertEquals(5, ois.read());
		ois.startReadingObject();
		assertFalse(ois.nextFieldPresent());
		assertTrue(ois.nextFieldPresent());
		// the present name is left unread: doneReadingObject must still reach the next object
		ois.doneReadingObject();
		assertEquals(99, ois.peek());
		ois.skipObject();
		assertEquals(3, ois.readByte());
		ois.startReadingObject();
		assertTrue(ois.nextFieldPresent());
		assertEquals(7, ois.readInt());
		assertFalse(ois.nextFieldPresent());
		ois.doneReadingObject();
		assertEquals(-1, ois.peek());
		try {
			ois.readInt();
			fail("read past the end");
		} catch (EOFException expected) {
		}
		ois.close();
	}

	@Test
	public void twoTilesWrittenIntoOneStreamReadBackEach() throws Exception {
		// one stream for several objects, as a bulk tile request writes them
		ObjectOutputStream oos = new ObjectOutputStream();
		new MapTile('a', "0231").serialize(oos);
		new MapTile('t', "1302").serialize(oos);

		ObjectInputStream ois = new ObjectInputStream(new PositionalInputStream(oos.toByteArray()));
		assertEquals(10, ois.readByte());
		assertEquals("0231", MapTile.deserialize(ois).quadKey);
		assertEquals(10, ois.readByte());
		MapTile second = MapTile.deserialize(ois);
		assertEquals('t', second.mapType);
		assertEquals("1302", second.quadKey);
		assertNull(second.img);
		assertEquals(-1, ois.peek());
		ois.close();
	}
}
