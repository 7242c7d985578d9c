/*
 * Checks DataStore at its edges: reads that stop at a count set below the buffer length, and
 * writes that grow an empty buffer and then go back to patch a value.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DataStoreTest {

	@Test
	public void readsGiveMinusOneAtTheCountAndDoNotThrow() {
		DataStore data = new DataStore(new byte[] {1, (byte)0xff, 2, 3, 4});
		data.setCount(4);
		assertEquals(1, data.readByte());
		assertEquals(0x02ff, data.readWord());
		// Two bytes from position 3 would pass the count of 4, so -1 comes back and the position
		// stays at 3.
		assertEquals(-1, data.readWord());
		assertEquals(3, data.getPos());
		assertEquals(3, data.readByte());
		assertEquals(-1, data.readByte());
		byte[] id = new byte[4];
		data.read(id);
		assertArrayEquals(new byte[4], id);
		assertEquals(-1, data.readInt());
	}

	@Test
	public void aLengthRewrittenInTheMiddleKeepsWhatFollows() {
		DataStore data = new DataStore(new byte[0]);
		data.setCount(0);
		data.write("VER ".getBytes());
		int lengthAt = data.getPos();
		data.writeInt(0);
		data.writeWord(0xcd);
		int end = data.getPos();
		data.setPos(lengthAt);
		data.writeInt(2);
		data.setPos(end);
		// Only the low byte of 0x1ff is kept; the patched length leaves the word 0xcd after it in
		// place.
		data.writeByte(0x1ff);
		assertArrayEquals(new byte[] {'V', 'E', 'R', ' ', 2, 0, 0, 0, (byte)0xcd, 0, (byte)0xff}, data.getData());
	}
}
