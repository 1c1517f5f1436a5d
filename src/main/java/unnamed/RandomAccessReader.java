package unnamed;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * A seekable source of bytes, shaped like javax.imageio.stream.ImageInputStream, that the TIFF,
 * Exif and raw readers parse files with. The multi-byte reads follow the byte order set with
 * setByteOrder. In bit reading mode, readBit and readBits take their bits from the data of a JPEG
 * entropy-coded segment, where every 0xFF is followed by a stuffed 0x00 that is skipped.
 */
public abstract class RandomAccessReader implements AutoCloseable {

	/**
	 * Positions are absolute byte offsets, the same ones getStreamPosition returns.
	 */
	public abstract void seek(long pos) throws IOException;

	public abstract long getStreamPosition() throws IOException;

	/**
	 * Reads one byte as 0-255, or -1 at the end of the data.
	 */
	public abstract int read() throws IOException;

	public abstract int read(byte[] b, int off, int len) throws IOException;

	/**
	 * Covers the whole array; readFully(b) is the call for when all of b must be filled.
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public abstract byte readByte() throws IOException;

	public abstract int readUnsignedByte() throws IOException;

	public abstract short readShort() throws IOException;

	public abstract int readUnsignedShort() throws IOException;

	public abstract int readInt() throws IOException;

	public abstract void readFully(byte[] b) throws IOException;

	public abstract int skipBytes(int n) throws IOException;

	/**
	 * Governs readShort, readUnsignedShort and readInt; single bytes and the bit reads do not
	 * depend on it.
	 */
	public abstract void setByteOrder(ByteOrder order);

	public abstract ByteOrder getByteOrder();

	/**
	 * Turns bit reading on or off. Either way the bits kept from a previous byte are dropped, so
	 * the next readBit starts on a byte boundary.
	 */
	public abstract void setBitReading(boolean on);

	/**
	 * Reads the next bit, most significant bit first.
	 */
	public abstract int readBit() throws IOException;

	/**
	 * Reads numBits bits (0 to 64) as an unsigned number, most significant bit first.
	 */
	public abstract long readBits(int numBits) throws IOException;

	@Override
	public abstract void close() throws IOException;
}
