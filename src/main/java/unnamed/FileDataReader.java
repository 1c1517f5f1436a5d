package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

/**
 * RandomAccessReader over an ImageInputStream: byte reads, seeks and the byte order go to the
 * stream, which stays open when this reader is closed; in bit reading mode the bits are taken byte by byte here, skipping the 0x00 that a JPEG
 * encoder stuffs after every 0xFF of the entropy-coded data.
 */
public class FileDataReader extends RandomAccessReader {

	private ImageInputStream stream;
	private boolean bitReading = false;
	// bits of the current byte not yet handed out, and how many of them there are
	private int bitBuffer = 0;
	private int bitCount = 0;
	// set when a marker ends the entropy-coded data
	private boolean markerReached = false;

	public FileDataReader(ImageInputStream stream) {
		this.stream = stream;
	}

	@Override
	public void seek(long pos) throws IOException {
		// A seek drops any half-used byte and the marker flag, so bit reading resumes on a whole
		// byte at the new position.
		bitCount = 0;
		markerReached = false;
		stream.seek(pos);
	}

	@Override
	public long getStreamPosition() throws IOException {
		return stream.getStreamPosition();
	}

	@Override
	public int read() throws IOException {
		return stream.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return stream.read(b, off, len);
	}

	@Override
	public byte readByte() throws IOException {
		return stream.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return stream.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		return stream.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return stream.readUnsignedShort();
	}

	@Override
	public int readInt() throws IOException {
		return stream.readInt();
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		stream.readFully(b);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return stream.skipBytes(n);
	}

	@Override
	public void setByteOrder(ByteOrder order) {
		stream.setByteOrder(order);
	}

	@Override
	public ByteOrder getByteOrder() {
		return stream.getByteOrder();
	}

	@Override
	public void setBitReading(boolean on) {
		bitReading = on;
		bitCount = 0;
		markerReached = false;
		bitBuffer = 0;
	}

	@Override
	public int readBit() throws IOException {
		if (!bitReading) {
			// Outside bit reading mode the stream's own bit reader is used, with no handling of
			// stuffed bytes or markers.
			return stream.readBit();
		}
		if (bitCount == 0) {
			if (markerReached) {
				// past the end of the entropy-coded data every bit reads as 0
				return 0;
			}
			int b = stream.read();
			if (b < 0) {
				throw new EOFException();
			}
			if (b == 0xFF) {
				// the stuffed 0x00 after 0xFF is not data; any other byte makes 0xFF the start of
				// a marker, which ends the data and is left in the stream
				int next = stream.read();
				if (next != 0x00) {
					// Steps back to the 0xFF. From 0xFF at p and a marker byte at p + 1, the
					// stream returns to p. At end of stream only the 0xFF was consumed, so it
					// steps back 1.
					stream.seek(stream.getStreamPosition() - (next < 0 ? 1 : 2));
					markerReached = true;
					return 0;
				}
			}
			bitBuffer = b;
			bitCount = 8;
		}
		bitCount--;
		// Bits are handed out high bit first: for 0xB4 the first read returns 1, the second 0.
		return (bitBuffer >> bitCount) & 1;
	}

	@Override
	public long readBits(int numBits) throws IOException {
		if (!bitReading) {
			return stream.readBits(numBits);
		}
		long value = 0;
		for (int i = 0; i < numBits; i++) {
			// The first bit read becomes the highest. More than 64 bits push the earliest out of
			// the long.
			value = (value << 1) | readBit();
		}
		return value;
	}

	/**
	 * Lets go of the stream without closing it: the stream belongs to the caller, who closes it
	 * (every caller opens it in its own try-with-resources or closes it right after this reader).
	 */
	@Override
	public void close() throws IOException {
		// Any later read through this reader throws NullPointerException.
		stream = null;
		bitCount = 0;
	}
}
