/*
 * Walks a maker-note directory once, inside the constructor, and turns each 12-byte entry into a
 * "MakerNote - name: value" line appended to description. For each entry it reads the tag, type
 * and count, and remembers where the next entry begins. It seeks to an out-of-line value when the
 * payload is longer than four bytes, formats the value by tag, then seeks back. Three tags also
 * fill public results: ColorSpace sets colorSpace, SensorInfo fills sensorInfo, and ColorData
 * picks four values into colorData. When the constructor returns, the reader sits just past the
 * last entry.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public class CanonMakerNoteParser {

	/**
	 * Masks the sign-extended short back to 0..65535, so a tag stored as 0xFFFF reads as 65535
	 * rather than -1.
	 */
	private final int tagMask = 0x0000FFFF;
	/**
	 * Byte size of one value for each field type code, indexed by the type; index 0 also serves as
	 * the size for type codes past the end of the table.
	 */
	private final int[] typeSizes = {1,1,1,2,4,8,1,1,2,4,8,4,8,8};

	/**
	 * A header line with the entry count, followed by one line per entry, joined with the platform
	 * line separator.
	 */
	public String description;
	/**
	 * Four values copied out of the ColorData entry; null when that entry is absent, and all zeros
	 * when the chosen slice does not fit.
	 */
	public double[] colorData;
	public int colorSpace;
	/**
	 * Every short of the SensorInfo entry, or null when that entry is absent.
	 */
	public int[] sensorInfo;
	
	public CanonMakerNoteParser(RandomAccessReader rdr, short tagType, int offsetBase, long valLong, int ifdIndex) throws IOException {

		int tagId, count, tagVal, tagIndex, valueCount;
		String value, tagName;
		short type;
		
		// Stays 1 unless a ColorSpace entry overwrites it with whatever short it holds.
		colorSpace = 1; // sRGB default
		
		// valLong is the maker note's offset relative to offsetBase; the first short there is the
		// entry count.
		rdr.seek(valLong + offsetBase);
		count = TagValueReader.readShort(rdr,tagType);
		description = "Canon MakerNote contains " + count + " tags";
		// The post-decrement runs the body exactly count times, so a zero or negative count adds
		// no lines.
		while(count-- > 0){
			tagVal = TagValueReader.readShort(rdr,tagType) & tagMask;
			type = TagValueReader.readShort(rdr, tagType);
			valueCount = TagValueReader.readInt(rdr,tagType);
			// The value field starts here. Adding its 4 bytes gives the start of the next 12-byte
			// entry, which the seek at the bottom returns to however far the value reading moved.
			valLong = rdr.getStreamPosition();
			valLong += 4;
			tagIndex = 0;
			// Type codes past the size table fall back to index 0, which means one byte per value.
			if(type < typeSizes.length) {tagIndex = type;}
			// values longer than 4 bytes are stored at an offset
			if(typeSizes[tagIndex] * valueCount > 4){
				// Example: type 3 (2 bytes) with count 2 is 4 bytes and stays inline. With count 3
				// it is 6 bytes, so the field holds an offset, which is also relative to
				// offsetBase.
				rdr.seek(TagValueReader.readInt(rdr,tagType) + offsetBase);
			}
			// The directory index goes into the upper 16 bits. Every case below is under 0x10000,
			// so the cases match only when ifdIndex is 0; any other index sends every entry to
			// default.
			tagId = ifdIndex << 16;
			tagId |= tagVal;
			switch(tagId){
			case 1:
				tagName = "CanonCameraSettings";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 2:
				tagName = "CanonFocalLength";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 4:
				tagName = "CanonShotInfo";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 5:
				tagName = "CanonPanorama";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 6:
				tagName = "CanonImageType";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 7:
				tagName = "CanonFirmwareVersion";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 8:
				tagName = "FileNumber";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 9:
				tagName = "OwnerName";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 10:
				tagName = "UnknownD30";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 12:
				tagName = "SerialNumber";
				value = Integer.toString(TagValueReader.readValue(type,rdr,tagType));
				break;
			case 13:
				tagName = "CanonCameraInfo";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 15:
				tagName = "CustomFunctions";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 16:
				tagName = "CanonModelID";
				value = "0x" + Integer.toHexString(TagValueReader.readInt(rdr,tagType));
				break;
			case 18:
				tagName = "CanonAFInfo";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readValue(type,rdr,tagType);
				}
				break;
			case 19:
				tagName = "ThumbnailImageValidArea";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 21:
				tagName = "SerialNumberFormat";
				value = Integer.toHexString(TagValueReader.readInt(rdr,tagType));
				break;
			case 38:
				tagName = "CanonAFInfo2";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 0x00000083:
				tagName = "OriginalDecisionDataOffset";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00000093:
				tagName = "CanonFileInfo";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00000095:
				tagName = "LensModel";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00000096:
				tagName = "SerialInfo: ";
				value = "InternalSerialNumber " + TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00000097:
				tagName = "DustRemovalData";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00000098:
				tagName = "CropInfo";
				value = "";
				// Reads four shorts whatever valueCount says.
				for(tagVal = 0; tagVal < 4; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 0x00000099:
				tagName = "CustomFunctions2";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x0000009a:
				tagName = "AspectInfo";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readValue(type,rdr,tagType);
				}
				break;
			case 0x000000a0:
				tagName = "ProcessingInfo";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 0x000000aa:
				tagName = "MeasuredColor";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 0x000000b4:
				tagName = "ColorSpace";
				// Only the first short is read, even if the entry holds more.
				colorSpace = TagValueReader.readShort(rdr,tagType);
				if(colorSpace == 1) {value = "sRGB";}
				else if(colorSpace == 2) {value = "Adobe RGB";}
				else {value = Integer.toString(colorSpace);}
				break;
			case 0x000000d0:
				tagName = "VRDOffset";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x000000e0:
				tagName = "SensorInfo";
				sensorInfo = readShorts(rdr, tagType, valueCount);
				value = "";
				for(tagVal = 0; tagVal < sensorInfo.length; tagVal++){
					value += " " + sensorInfo[tagVal];
				}
				break;
			case 0x00004001:
				tagName = "ColorData";
				int[] cData = readShorts(rdr, tagType, valueCount);
				colorData = new double[4];
				int indx = 0;
				value = "";
				for(tagVal = 0; tagVal < cData.length; tagVal++){
					value += " " + cData[tagVal];
				}
				// Example: a 582-short array gives indx 50, so colorData takes cData[25] through
				// cData[28]. A 5120-short array gives indx 142, which takes cData[71] through
				// cData[74]. Any unlisted length uses 126, which starts at cData[63].
				if (cData.length == 582) {indx = 50;}
				else if (cData.length == 653) {indx = 68;}
				else if(cData.length == 5120) {indx = 142;}
				else {indx = 126;}
				// If the array is shorter than indx/2 + 4, colorData is left as four zeros instead
				// of the copy running out of bounds.
				if (indx/2 + colorData.length <= cData.length) {
					for(tagVal = 0; tagVal < colorData.length; tagVal++) {colorData[tagVal] = cData[indx/2+tagVal];}
				}
				cData = null;
				break;
			case 0x00004002:
				// The value is never read; the seek after the switch still moves the reader to the
				// next entry.
				tagName = "tag " + Integer.toHexString(tagId);
				value = "not shown";
				break;
			case 0x00004003:
				tagName = "ColorInfo";
				value = "";
				for(tagVal = 0; tagVal < valueCount; tagVal++){
					value += " " + TagValueReader.readShort(rdr,tagType);
				}
				break;
			case 0x00004005:
				tagName = "tag " + Integer.toHexString(tagId);
				value = "not shown";
				break;
			case 0x00004010:
				tagName = "CustomPictureStyleFileName";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00004015:
				tagName = "VignettingCorr";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00004016:
				tagName = "VignettingCorr2";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00004018:
				tagName = "LightingOpt";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00004019:
				tagName = "LensInfo";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00004020:
				tagName = "AmbienceInfo";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			case 0x00004024:
				tagName = "FilterInfo";
				value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);
				break;
			default:
				tagName = "tag " + Integer.toHexString(tagId);
				// Entries with more than 1024 values are not read, so their contents never reach
				// description; the later seek still lands on the next entry.
				if(valueCount > 1024){value = "not shown";}
				else {value = TagValueReader.readValueAsString(type, valueCount, rdr, tagType);}
				break;
			}

			// Every entry adds exactly one line, including those shown as "not shown".
			description += System.getProperty("line.separator") + "MakerNote - " + tagName + ": " + value;
			// Returns to the saved start of the next entry, so entries are read in order no matter
			// where an offset jump led.
			rdr.seek((int) valLong);
		}
		rdr = null;
	}

	/**
	 * Reads count shorts in order and grows the buffer as it goes, rather than allocating count
	 * slots at once. A negative count returns an empty array. For count 3000 the buffer starts at
	 * 1024 slots, doubles to 2048, then is capped at 3000.
	 */
	private static int[] readShorts(RandomAccessReader rdr, short tagType, int count) throws IOException {
		int[] values = new int[Math.min(Math.max(count, 0), 1024)];
		for (int n = 0; n < count; n++) {
			if (n == values.length) {
				values = Arrays.copyOf(values, (int) Math.min((long) count, Math.max(1L, values.length * 2L)));
			}
			values[n] = TagValueReader.readShort(rdr, tagType);
		}
		return values;
	}
}
