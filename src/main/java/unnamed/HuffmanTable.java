package unnamed;

import java.io.IOException;

/**
 * One Huffman table of a lossless JPEG (DHT segment): decodes the bit length of a difference and
 * then the difference itself, as ITU T.81 annex F and H describe (dcraw's ljpeg_diff). The bits
 * come from the reader, which must be in bit reading mode so that the 0x00 stuffed after each 0xFF
 * is skipped.
 */
public class HuffmanTable {

	// Per code length 1 to 16: the smallest and largest code, and the index of the first symbol.
	private int[] minCode = new int[17];
	private int[] maxCode = new int[17];
	private int[] firstSymbol = new int[17];
	private byte[] symbols;

	/**
	 * Builds the canonical codes from the table data at off: 16 counts (codes of length 1 to 16),
	 * then the symbols in code order.
	 *
	 * @return this table
	 */
	public HuffmanTable build(byte[] data, int off) {
		int total = 0;
		for (int i = 0; i < 16; i++) {
			total += data[off + i] & 0xff;
		}
		symbols = new byte[total];
		// The table data must hold 16 + total bytes from off, otherwise arraycopy throws.
		System.arraycopy(data, off + 16, symbols, 0, total);

		int code = 0;
		int index = 0;
		for (int length = 1; length <= 16; length++) {
			int count = data[off + length - 1] & 0xff;
			firstSymbol[length] = index;
			minCode[length] = code;
			// -1 marks a length that has no code.
			maxCode[length] = count == 0 ? -1 : code + count - 1;
			code += count;
			index += count;
			// In a canonical code, the codes of the next length continue from (last code + 1) * 2.
			code <<= 1;
		}
		return this;
	}

	/**
	 * Reads one code and returns its symbol: the number of bits of the difference that follows.
	 */
	public int decodeLength(RandomAccessReader reader) throws IOException {
		int code = 0;
		for (int length = 1; length <= 16; length++) {
			code = (code << 1) | reader.readBit();
			// A length whose maxCode is -1 has no codes and is passed over, even when code happens
			// to be 0.
			if (maxCode[length] >= 0 && code <= maxCode[length] && code >= minCode[length]) {
				// The symbol index is the first symbol of this length plus the code's offset
				// within that length.
				return symbols[firstSymbol[length] + code - minCode[length]] & 0xff;
			}
		}
		// Sixteen bits without a match means the stream or the table is corrupt.
		throw new IOException("Bad Huffman code");
	}

	/**
	 * Reads the difference of the given bit length: a leading 0 bit means a negative value. A length
	 * of 16 has no bits and stands for -32768.
	 */
	public int decodeDifference(RandomAccessReader reader, int bits) throws IOException {
		if (bits == 0) {
			return 0;
		}
		if (bits == 16) {
			return -32768;
		}
		int diff = (int) reader.readBits(bits);
		if ((diff & (1 << (bits - 1))) == 0) {
			// A leading 0 bit marks a negative value, which is read as value - (2^bits - 1). With
			// 3 bits, 010 (2) gives 2 - 7 = -5, while 110 (6) stays 6.
			diff -= (1 << bits) - 1;
		}
		return diff;
	}
}
