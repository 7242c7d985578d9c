/**
 * The bytes that the parsers read a map from and write it to, with a position and a count. The
 * count is the end of what may be read, and when writing the end of what has been written.
 * Numbers are little-endian, as the scenario format is.
 */
public class DataStore {

	private byte[] data;
	private int pos = 0;
	private int count;

	public DataStore(byte[] data) {
		this.data = data;
		this.count = data.length;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Reads size bytes as an unsigned little-endian number, or gives -1 when they would run past
	 * the count. The position moves on only when the value is read.
	 */
	private int readNumber(int size) {
		if (pos + size > count)
			return -1;
		int value = 0;
		for (int i = size - 1; i >= 0; i--)
			value = (value << 8) | (data[pos + i] & 0xff);
		pos += size;
		return value;
	}

	public int readByte() {
		return readNumber(1);
	}

	public int readWord() {
		return readNumber(2);
	}

	public int readInt() {
		return readNumber(4);
	}

	/**
	 * Fills bytes from the position and moves on by its length. Bytes past the count are left as
	 * they are, so reading at the end of the data does not throw.
	 */
	public void read(byte[] bytes) {
		int n = Math.min(bytes.length, count - pos);
		if (n > 0)
			System.arraycopy(data, pos, bytes, 0, n);
		pos += bytes.length;
	}

	/**
	 * Overwrites at the position, growing the buffer as needed; a write that ends past the count
	 * moves the count there.
	 */
	public void write(byte[] bytes) {
		int end = pos + bytes.length;
		if (end > data.length) {
			byte[] temp = new byte[Math.max(end, data.length * 2)];
			System.arraycopy(data, 0, temp, 0, data.length);
			data = temp;
		}
		System.arraycopy(bytes, 0, data, pos, bytes.length);
		pos = end;
		if (end > count)
			count = end;
	}

	private void writeNumber(int value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte)(value >> (8 * i));
		write(bytes);
	}

	public void writeByte(int value) {
		writeNumber(value, 1);
	}

	public void writeWord(int value) {
		writeNumber(value, 2);
	}

	public void writeInt(int value) {
		writeNumber(value, 4);
	}

	/**
	 * The bytes from 0 to the count.
	 */
	public byte[] getData() {
		byte[] bytes = new byte[count];
		System.arraycopy(data, 0, bytes, 0, count);
		return bytes;
	}
}
