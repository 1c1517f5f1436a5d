package unnamed;

import java.io.IOException;

/**
 * Reads the values of TIFF and Exif directory entries. The byte order is the TIFF byte order mark
 * (0x4949 "II" little-endian, 0x4D4D "MM" big-endian); the bytes are put together here, so the
 * reader's own byte order does not matter. Field types: 1 BYTE, 2 ASCII, 3 SHORT, 4 LONG,
 * 5 RATIONAL, 6 SBYTE, 7 UNDEFINED, 8 SSHORT, 9 SLONG, 10 SRATIONAL, 11 FLOAT, 12 DOUBLE.
 */
public final class TagValueReader {

	/**
	 * Comparing against 0x4949 is enough because both marks are symmetric. Any other value,
	 * including a malformed mark, is read as big-endian below.
	 */
	private static final short LITTLE_ENDIAN = 0x4949;

	private TagValueReader() {
	}

	/**
	 * Reads the two bytes of a byte order mark as they stand in the file (0x4949 or 0x4D4D).
	 */
	public static short readByteOrder(RandomAccessReader reader) throws IOException {
		int b0 = reader.readUnsignedByte();
		int b1 = reader.readUnsignedByte();
		// The first byte goes high. "II" and "MM" read the same either way, so the file's byte
		// order is not yet needed here.
		return (short) ((b0 << 8) | b1);
	}

	/**
	 * Reads the 4-byte offset of the next IFD; 0 ends the chain.
	 */
	public static int readIfdOffset(RandomAccessReader reader, short byteOrder) throws IOException {
		return readInt(reader, byteOrder);
	}

	public static short readShort(RandomAccessReader reader, short byteOrder) throws IOException {
		int b0 = reader.readUnsignedByte();
		int b1 = reader.readUnsignedByte();
		if (byteOrder == LITTLE_ENDIAN)
			return (short) ((b1 << 8) | b0);
		return (short) ((b0 << 8) | b1);
	}

	public static int readInt(RandomAccessReader reader, short byteOrder) throws IOException {
		int b0 = reader.readUnsignedByte();
		int b1 = reader.readUnsignedByte();
		int b2 = reader.readUnsignedByte();
		int b3 = reader.readUnsignedByte();
		if (byteOrder == LITTLE_ENDIAN)
			return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
		return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
	}

	private static long readLong(RandomAccessReader reader, short byteOrder) throws IOException {
		// The masks stop the low word from sign-extending into the high 32 bits: readInt returning
		// -1 becomes 4294967295 before the OR.
		long first = readInt(reader, byteOrder) & 0xFFFFFFFFL;
		long second = readInt(reader, byteOrder) & 0xFFFFFFFFL;
		// In little-endian the first four bytes are the low word.
		if (byteOrder == LITTLE_ENDIAN)
			return (second << 32) | first;
		return (first << 32) | second;
	}

	/**
	 * Reads a RATIONAL or SRATIONAL as {numerator, denominator}.
	 */
	public static int[] readRational(RandomAccessReader reader, short byteOrder) throws IOException {
		int numerator = readInt(reader, byteOrder);
		int denominator = readInt(reader, byteOrder);
		return new int[] { numerator, denominator };
	}

	/**
	 * Reads one value of the given field type as an int: unsigned types are zero-extended, signed
	 * ones sign-extended, rationals give the truncated quotient (0 for a zero denominator) and
	 * floating point values are truncated.
	 */
	public static int readValue(short format, RandomAccessReader reader, short byteOrder) throws IOException {
		switch (format) {
		case 1:
		case 2:
		case 7:
			return reader.readUnsignedByte();
		case 3:
			// The mask keeps SHORT unsigned: bytes FF FF give 65535 here, but -1 as SSHORT below.
			return readShort(reader, byteOrder) & 0xFFFF;
		case 5:
		case 10: {
			int[] r = readRational(reader, byteOrder);
			if (r[1] == 0)
				return 0;
			if (format == 5)
				return (int) ((r[0] & 0xFFFFFFFFL) / (r[1] & 0xFFFFFFFFL));
			// SRATIONAL divides signed and truncates toward zero: -7 / 2 gives -3.
			return r[0] / r[1];
		}
		case 6:
			return reader.readByte();
		case 8:
			return readShort(reader, byteOrder);
		case 11:
			// The narrowing cast truncates toward zero. NaN gives 0, and values outside the int
			// range clamp to Integer.MIN_VALUE or MAX_VALUE.
			return (int) Float.intBitsToFloat(readInt(reader, byteOrder));
		case 12:
			return (int) Double.longBitsToDouble(readLong(reader, byteOrder));
		case 4:
		case 9:
		// Unknown format codes also read four bytes.
		default:
			return readInt(reader, byteOrder);
		}
	}

	/**
	 * Reads count ASCII characters; the text ends at the first NUL.
	 */
	public static String readStringValue(int count, RandomAccessReader reader, short byteOrder) throws IOException {
		// A negative count reads nothing and gives an empty string.
		byte[] bytes = new byte[Math.max(count, 0)];
		// All count bytes are consumed even past the NUL, so the reader ends after the field.
		reader.readFully(bytes);
		int length = 0;
		while (length < bytes.length && bytes[length] != 0)
			length++;
		// ISO-8859-1 maps each byte to exactly one char, so no byte is rejected or merged.
		return new String(bytes, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads count values of the given field type as text: ASCII as the string up to its NUL, the
	 * other types as their values separated by spaces, rationals as "numerator/denominator".
	 */
	public static String readValueAsString(short format, int count, RandomAccessReader reader, short byteOrder) throws IOException {
		if (format == 2)
			return readStringValue(count, reader, byteOrder);
		StringBuilder text = new StringBuilder();
		// A count of zero or less gives an empty string.
		for (int i = 0; i < count; i++) {
			if (i > 0)
				text.append(' ');
			switch (format) {
			case 5: {
				int[] r = readRational(reader, byteOrder);
				// Both parts print unsigned: 0xFFFFFFFF prints as 4294967295.
				text.append(r[0] & 0xFFFFFFFFL).append('/').append(r[1] & 0xFFFFFFFFL);
				break;
			}
			case 10: {
				int[] r = readRational(reader, byteOrder);
				text.append(r[0]).append('/').append(r[1]);
				break;
			}
			case 4:
				text.append(readInt(reader, byteOrder) & 0xFFFFFFFFL);
				break;
			case 11:
				text.append(Float.intBitsToFloat(readInt(reader, byteOrder)));
				break;
			case 12:
				text.append(Double.longBitsToDouble(readLong(reader, byteOrder)));
				break;
			default:
				// BYTE, UNDEFINED, SHORT, SBYTE, SSHORT and SLONG take readValue's extension
				// rules.
				text.append(readValue(format, reader, byteOrder));
				break;
			}
		}
		return text.toString();
	}
}
