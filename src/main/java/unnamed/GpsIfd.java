/*
 * Reads the GPS sub-directory at ifdOffset plus offset and builds a text listing of its entries in
 * description, all inside the constructor. It walks each 12-byte entry the same way the Exif
 * directory is walked. For entries over four bytes it follows the stored offset, names the eleven
 * known tags, and prints the others as hex-tagged values. Decoded values are only written into
 * description.
 */
package unnamed;

import java.io.IOException;

public class GpsIfd {

	/**
	 * ifdOffset is relative to offset, and so is every value offset read from an entry. A normal
	 * return leaves the reader after the last entry.
	 */
	public GpsIfd(RandomAccessReader reader, short byteOrder, int offset, long ifdOffset)
	throws IOException {
		int indexCount = 0;
		int tagID = 0;
		short dataFormat = 0;
		int dataComponentCount = 0;
		long currentOffset = 0;
		int nextOffset = 0;
		int nextIFDPointer = 0;
		int numberOfDataBytes = 0;
		String tagName = null;
		String tagValue = null;

		reader.seek(ifdOffset + offset);
		// A count of zero or less skips the loop, leaving only the header line.
		indexCount = TagValueReader.readShort(reader, byteOrder);
		description = "GPSString IFD contains " + indexCount + " tags";

		while (indexCount-- > 0) {
			// Masking gives an unsigned ID to compare with the tag constants.
			tagID = TagValueReader.readShort(reader, byteOrder) & 0xFFFF;
			dataFormat = TagValueReader.readShort(reader, byteOrder);
			dataComponentCount = TagValueReader.readInt(reader, byteOrder);

			currentOffset = reader.getStreamPosition();
			nextOffset = 4;
			currentOffset += nextOffset;
			// This is the start of the next entry, past the four-byte value field, used by the
			// seek at the end of the loop.
			nextIFDPointer = (int) currentOffset;

			// values larger than four bytes are stored at an offset
			if (dataFormat >= 0 && dataFormat < gpsTypeByteSizes.length) {
				// For example, format 5 with 3 components gives 24 bytes, so the value field is
				// taken as an offset.
				numberOfDataBytes = gpsTypeByteSizes[dataFormat]
				                                      * dataComponentCount;
			} else
				numberOfDataBytes = gpsTypeByteSizes[0] * dataComponentCount;

			if (numberOfDataBytes > 4) {
				reader.seek((offset + TagValueReader.readInt(reader, byteOrder)));
			}

			switch (tagID) {
			case GPS_VERSION_ID:
				tagName = "GPSVersionID";
				tagValue = "";
				byte[] verByte = new byte[4];
				for (int j = 0; j < 4; j++) {
					verByte[j] = reader.readByte();
					if (j < 3)
						tagValue = tagValue + verByte[j] + ".";
					else
						tagValue = tagValue + verByte[j];
				}
				break;
			case GPS_LATITUDE_REF:
				tagName = "GPSLatitudeRef";
				// The remaining known tags pass format and count to the generic reader, so their
				// text depends only on how they are stored.
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_LATITUDE:
				tagName = "GPSLatitude";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_LONGITUDE_REF:
				tagName = "GPSLongitudeRef";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_LONGITUDE:
				tagName = "GPSLongitude";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_ALTITUDE_REF:
				tagName = "GPSAltitudeRef";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_ALTITUDE:
				tagName = "GPSAltitude";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_TIME_STAMP:
				tagName = "GPSTimeStamp";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_SATELLITES:
				tagName = "GPSSatellites";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_STATUS:
				tagName = "GPSStatus";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case GPS_MEASURE_MODE:
				tagName = "GPSMeasureMode";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			default:
				// As in the Exif walk, unknown tags are named in hex, and values with more than
				// 1024 components are not read.
				tagName = "tag " + Integer.toHexString(tagID);
				if (dataComponentCount <= 1024) {
					tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				} else {
					tagValue = "not shown";
				}
				break;
			}

			// Adds one line per entry, for example "GPS - GPSLatitudeRef: N".
			description = description + System.getProperty("line.separator")	+ "GPS - " + tagName + ": " + tagValue;

			// Re-seeking to the saved entry start keeps the walk aligned after any jump to
			// out-of-line data.
			reader.seek(nextIFDPointer);
		}
	}

	public String description;

	/**
	 * The GPS tags are numbered from 0, so these IDs overlap no Exif tag constant.
	 */
	private static final int GPS_VERSION_ID = 0x0000;
	private static final int GPS_LATITUDE_REF = 0x0001;
	private static final int GPS_LATITUDE = 0x0002;
	private static final int GPS_LONGITUDE_REF = 0x0003;
	private static final int GPS_LONGITUDE = 0x0004;
	private static final int GPS_ALTITUDE_REF = 0x0005;
	private static final int GPS_ALTITUDE = 0x0006;
	private static final int GPS_TIME_STAMP = 0x0007;
	private static final int GPS_SATELLITES = 0x0008;
	private static final int GPS_STATUS = 0x0009;
	private static final int GPS_MEASURE_MODE = 0x000A;


	// bytes per component for each data format
	private static final int[] gpsTypeByteSizes = { 1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8,
		4, 8, 8 };

}
