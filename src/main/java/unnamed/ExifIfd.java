/*
 * Reads one Exif sub-directory from a seekable stream and turns each entry into a display line,
 * all inside the constructor. It finds the entry count at ifdOffset plus offset, then walks the
 * 12-byte entries: tag ID, data format, component count and a four-byte value-or-offset field.
 * Known tags are decoded case by case. Some values are also copied into public fields, the maker
 * note goes to a Canon, Nikon or Sony parser chosen from cameraMaker, and the interoperability
 * pointer opens a further directory. Callers read the public fields and description once
 * construction returns.
 */
package unnamed;

import java.io.IOException;

public class ExifIfd {
	/**
	 * offset is the base added to every stored offset, and ifdOffset is relative to it. When the
	 * constructor returns normally, the reader sits just past the last entry. An IOException
	 * thrown part way leaves the fields set by earlier entries and no object.
	 */
	public ExifIfd(RandomAccessReader reader, short byteOrder, int offset, int ifdOffset, String cameraMaker) throws IOException {
		String tagName = null;
		String tagValue = null;
		int numberOfTags = 0;
		int tagID = 0;
		short dataFormat = 0;
		int dataComponentCount = 0;
		int nextIFDPointer = 0;

		// read tags------------------------
		reader.seek(ifdOffset + offset);
		numberOfTags = TagValueReader.readShort(reader, byteOrder);

		description = "Exif contains " + numberOfTags + " tags";
		
		// The post-decrement runs the body exactly numberOfTags times for a positive count. A
		// count of zero leaves description as the header line only.
		for (; numberOfTags-- > 0;) {
			// read tag structure
			tagID = TagValueReader.readShort(reader, byteOrder) & 0xFFFF;
			dataFormat = TagValueReader.readShort(reader, byteOrder);
			dataComponentCount = TagValueReader.readInt(reader, byteOrder);

			// save next tag position
			long currentOffset = reader.getStreamPosition();
			// Adding 4 skips the value field, so nextIFDPointer is the start of the next entry.
			// For example, an entry at 100 is read up to 108, and the next entry starts at 112.
			currentOffset += 4;
			nextIFDPointer = (int) currentOffset;

			// get number of data bytes; if they do not fit into the four
			// value bytes, the value field holds an offset to the data
			int numberOfDataBytes = 0;
			// dataFormat is a signed short used as a table index, so both bounds are checked.
			// Unknown formats count as one byte per component.
			if (dataFormat >= 0 && dataFormat < typeByteSizes.length) {
				// For example, format 5 with 1 component gives 8 * 1 = 8 bytes, which is stored
				// elsewhere. Format 2 with 4 components gives 4 bytes, which sit in place.
				numberOfDataBytes = typeByteSizes[dataFormat]
						* dataComponentCount;
			} else
				numberOfDataBytes = typeByteSizes[0] * dataComponentCount;

			// Above four bytes the value field holds an offset relative to offset, so the reader
			// jumps there. Otherwise it stays on the value field and the cases read the data in
			// place.
			if (numberOfDataBytes > 4) {
				reader.seek((TagValueReader.readInt(reader, byteOrder))
						+ offset);
			}

			// Each case reads from the current position and may leave the reader anywhere, because
			// the seek at the end of the loop restores the entry position.
			switch (tagID) {
			case EXIF_VERSION:
				tagName = "ExifVersion";
				// Four ASCII bytes get a dot after the second one. For example, bytes
				// '0','2','3','0' give "02.30".
				char[] versionCharacters = new char[4];
				tagValue = "";
				for (int i = 0; i < 4; i++) {
					versionCharacters[i] = (char) reader.readByte();

					if (i == 1)
						tagValue = tagValue + versionCharacters[i] + '.';
					else
						tagValue = tagValue + versionCharacters[i];
				}
				break;
			case EXPOSURE_TIME:
				tagName = "ExposureTime";
				int[] exposureTimeRational = new int[2];
				// A denominator of 1 uses the numerator as is. Otherwise the value is the float
				// quotient, for example 1/250 gives 0.004.
				exposureTimeRational = TagValueReader.readRational(reader, byteOrder);
				if (exposureTimeRational[1] == 1) {
					exposureTime = (float) exposureTimeRational[0];
				} else {
					exposureTime = (float) exposureTimeRational[0]
							/ exposureTimeRational[1];
				}
				tagValue = Float.toString(exposureTime);
				break;

			case F_NUMBER:
				tagName = "FNumber";
				// The text keeps the raw fraction, for example "28/10". apertureValue becomes 2.8
				// only when the denominator is non-zero.
				int[] fNumberRational = TagValueReader.readRational(reader, byteOrder);
				tagValue = fNumberRational[0] + "/" + fNumberRational[1];
				if (fNumberRational[1] != 0) {
					apertureValue = (double) fNumberRational[0] / fNumberRational[1];
				}
				break;

			case EXPOSURE_PROGRAM:
				tagName = "ExposureProgram";
				// readShort returns a signed short, which is printed as a decimal number.
				tagValue = Integer.toString(TagValueReader.readShort(reader, byteOrder));
				break;

			case SPECTRAL_SENSITIVITY:
				tagName = "SpectralSensitivity";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case ISO_SPEED_RATINGS:
				tagName = "ISOSpeedRatings";
				// The mask keeps the count in 0..65535, so a real reading can never equal the -1
				// default.
				isoSpeed = TagValueReader.readShort(reader, byteOrder) & 0xFFFF;
				tagValue = Integer.toString(isoSpeed);
				break;

			case SENSITIVITY_TYPE:
				// These two tags are named by their decimal ID, for example 0x8830 gives "tag
				// 34864", while the default case uses hex.
				tagName = "tag " + Integer.toString(tagID);
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case RECOMMENDED_EXPOSURE_INDEX:
				tagName = "tag " + Integer.toString(tagID);
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case DATE_TIME_ORIGINAL:
				tagName = "DateTimeOriginal";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				// The raw string is kept in dateTimeOriginal, and stays null when the tag is
				// absent.
				dateTimeOriginal = tagValue;
				break;

			case DATE_TIME_DIGITIZED:
				tagName = "DateTimeDigitized";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case COMPONENTS_CONFIGURATION:
				tagName = "ComponentsConfiguration";
				tagValue = "";
				// Each of the four signed bytes is appended as a decimal with no separator, for
				// example 1,2,3,0 gives "1230".
				for (int i = 0; i < 4; i++) {
					tagValue = tagValue + reader.readByte();
				}
				break;

			case COMPRESSED_BITS_PER_PIXEL:
				tagName = "CompressedBitsPerPixel";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case SHUTTER_SPEED_VALUE:
				tagName = "ShutterSpeedValue";
				// The numerator and then the denominator are read as two 32-bit ints and printed
				// unreduced as "n/d". Later cases of the same form do the same.
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case APERTURE_VALUE:
				tagName = "ApertureValue";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case BRIGHTNESS_VALUE:
				tagName = "BrightnessValue";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case EXPOSURE_BIAS_VALUE:
				tagName = "ExposureBiasValue";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case MAX_APERTURE_VALUE:
				tagName = "MaxApertureValue";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case SUBJECT_DISTANCE:
				tagName = "SubjectDistance";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case METERING_MODE:
				tagName = "MeteringMode";
				tagValue = Integer.toString(TagValueReader.readShort(reader, byteOrder));
				break;

			case LIGHT_SOURCE:
				tagName = "LightSource";
				// readValue picks the read width from dataFormat, unlike the fixed readShort used
				// by other cases.
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				break;

			case FLASH:
				tagName = "Flash";
				// Only the listed codes get text. Any other value falls to the default case and is
				// printed as a signed decimal.
				short value = TagValueReader.readShort(reader, byteOrder);
				switch (value) {
					case 0x0000:
						tagValue = "Flash did not fire";
						break;
					case 0x0001:
						tagValue = "Flash fired";
						break;
					case 0x0005:
						tagValue = "Strobe return light not detected";
						break;
					case 0x0007:
						tagValue = "Strobe return light detected";
						break;
					case 0x0009:
						tagValue = "Flash fired, compulsory flash mode";
						break;
					case 0x000D:
						tagValue = "Flash fired, compulsory flash mode, return light not detected";
						break;
					case 0x000F:
						tagValue = "Flash fired, compulsory flash mode, return light detected";
						break;
					case 0x0010:
						tagValue = "Flash did not fire, compulsory flash mode";
						break;
					case 0x0018:
						tagValue = "Flash did not fire, auto mode";
						break;
					case 0x0019:
						tagValue = "Flash fired, auto mode";
						break;
					case 0x001D:
						tagValue = "Flash fired, auto mode, return light not detected";
						break;
					case 0x001F:
						tagValue = "Flash fired, auto mode, return light detected";
						break;
					case 0x0020:
						tagValue = "No flash function";
						break;
					case 0x0041:
						tagValue = "Flash fired, red-eye reduction mode";
						break;
					case 0x0045:
						tagValue = "Flash fired, red-eye reduction mode, return light not detected";
						break;
					case 0x0047:
						tagValue = "Flash fired, red-eye reduction mode, return light detected";
						break;
					case 0x0049:
						tagValue = "Flash fired, compulsory flash mode, red-eye reduction mode";
						break;
					case 0x004D:
						tagValue = "Flash fired, compulsory flash mode, red-eye reduction mode, return light not detected";
						break;
					case 0x004F:
						tagValue = "Flash fired, compulsory flash mode, red-eye reduction mode, return light detected";
						break;
					case 0x0059:
						tagValue = "Flash fired, auto mode, red-eye reduction mode";
						break;
					case 0x005D:
						tagValue = "Flash fired, auto mode, return light not detected, red-eye reduction mode";
						break;
					case 0x005F:
						tagValue = "Flash fired, auto mode, return light detected, red-eye reduction mode";
						break;
					default:
						tagValue = Integer.toString(value);
				}
				break;

			case FOCAL_LENGTH:
				tagName = "FocalLength";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case SUBJECT_AREA:
				tagName = "SubjectArea";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case MAKER_NOTE:
				tagName = "MakerNote";
				// This is the position after the seek above. For a maker note longer than four
				// bytes it is the start of the note data, as an absolute stream position that
				// already includes offset.
				long makerNoteOffset = reader.getStreamPosition();
				tagValue = Long.toString(makerNoteOffset);

				// The brand is matched as an upper-cased substring, tested in the order Canon,
				// Nikon, Sony, and only the first match builds a parser. A null or other maker
				// leaves all three note fields null. The Nikon parser gets neither byteOrder nor
				// offset.
				if (cameraMaker != null) {
					if (cameraMaker.toUpperCase().trim().contains("CANON")) {
						canonNote = new CanonMakerNoteParser(reader, byteOrder, offset, makerNoteOffset, 0);
					} else if (cameraMaker.toUpperCase().trim().contains("NIKON")) {
						nikonNote = new NikonMakerNote(reader, makerNoteOffset, 0);
					} else if (cameraMaker.toUpperCase().trim().contains("SONY")) {
						sonyNote = new SonyMakerNote(reader, byteOrder, offset, makerNoteOffset, 0);
					}
				}

				break;

			case USER_COMMENT:
				tagName = "UserComment";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case SUBSEC_TIME:
				tagName = "SubsecTime";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case SUBSEC_TIME_ORIGINAL:
				tagName = "SubsecTimeOriginal";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case SUBSEC_TIME_DIGITIZED:
				tagName = "subsecTimeDigitized";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case FLASH_PIX_VERSION:
				tagName = "FlashpixVersion";
				char[] version = new char[4];
				tagValue = "";
				for (int i = 0; i < 4; i++) {
					version[i] = (char) reader.readByte();

					if (i == 1)
						tagValue = tagValue + version[i] + '.';
					else
						tagValue = tagValue + version[i];
				}
				break;

			case COLOR_SPACE:
				tagName = "ColorSpace";
				// The value is stored in colorSpace whatever it is, and only the text is mapped.
				colorSpace = TagValueReader.readValue(dataFormat, reader, byteOrder);
				if (colorSpace == 1) {
					tagValue = "sRGB";
				} else if (colorSpace == 0xFFFF || colorSpace == 0xFFFFFFFF) {
					tagValue = "Uncalibrated";
				} else {
					tagValue = Integer.toString(colorSpace);
				}
				break;

			case PIXEL_X_DIMENSION:
				tagName = "PixelXDimension";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				break;

			case PIXEL_Y_DIMENSION:
				tagName = "PixelYDimension";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				break;

			case FOCAL_PLANE_X_RESOLUTION:
				tagName = "FocalPlaneXResolution";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case FOCAL_PLANE_Y_RESOLUTION:
				tagName = "FocalPlaneYResolution";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case FOCAL_PLANE_RESOLUTION_UNIT:
				tagName = "FocalPlaneResolutionUnit";
				// Codes 1, 2 and 3 get unit names, and any other value stays numeric.
				short planeUnit = TagValueReader.readShort(reader, byteOrder);
				if (planeUnit == 1) {
					tagValue = "None";
				} else if (planeUnit == 2) {
					tagValue = "Inch";
				} else if (planeUnit == 3) {
					tagValue = "Centimeter";
				} else {
					tagValue = Integer.toString(planeUnit);
				}
				break;

			case SENSING_METHOD:
				tagName = "SensingMethod";
				tagValue = Short.toString(TagValueReader.readShort(reader, byteOrder));
				break;

			case FILE_SOURCE:
				tagName = "FileSource";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case SCENE_TYPE:
				tagName = "SceneType";
				tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				break;

			case CFA_PATTERN: {
				tagName = "CFAPattern";
				byte cfaDataByte;
				tagValue = "";
				String cfaString = null;
				// At most 1024 components are read.
				if (dataComponentCount <= 1024) {
					for (int i = 0; i < dataComponentCount; i++) {
						// Each byte maps 0, 1, 2 to R, G, B and any other value to its decimal.
						// For example, bytes 0,1,1,2 give "RGGB".
						cfaDataByte = (byte) reader.read();
						if (cfaDataByte == 0)
							cfaString = "R";
						else if (cfaDataByte == 1)
							cfaString = "G";
						else if (cfaDataByte == 2)
							cfaString = "B";
						else
							cfaString = Integer.toString(cfaDataByte);

						tagValue = tagValue + cfaString;
					}

					cfaPattern = tagValue;
				} else {
					// Above the cap no bytes are read and cfaPattern keeps its previous value,
					// null if unset.
					tagValue = "not shown";
				}
				break;
			}

			case CUSTOM_RENDERED:
				tagName = "CustomRendered";
				short rendering = TagValueReader.readShort(reader, byteOrder);
				if (rendering == 0) {
					tagValue = "Normal process";
				} else if (rendering == 1) {
					tagValue = "Custom process";
				} else {
					tagValue = Short.toString(rendering);
				}
				break;

			case EXPOSURE_MODE:
				tagName = "ExposureMode";
				short mode = TagValueReader.readShort(reader, byteOrder);
				if (mode == 0) {
					tagValue = "Auto exposure";
				} else if (mode == 1) {
					tagValue = "Manual exposure";
				} else if (mode == 2) {
					tagValue = "Auto bracket";
				} else {
					tagValue = Short.toString(mode);
				}
				break;

			case WHITE_BALANCE:
				tagName = "WhiteBalance";
				short balance = TagValueReader.readShort(reader, byteOrder);
				if (balance == 0) {
					tagValue = "Auto white balance";
				} else if (balance == 1) {
					tagValue = "Manual white balance";
				} else {
					tagValue = Integer.toString(balance);
				}
				break;

			case DIGITAL_ZOOM_RATIO:
				tagName = "DigitalZoomRatio";
				tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
				break;

			case FOCAL_LENGTH_IN_FILM:
				tagName = "FocalLengthIn35mmFilm";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				break;

			case SCENE_CAPTURE_TYPE:
				tagName = "SceneCaptureType";
				short sceneCaptureType = TagValueReader.readShort(reader, byteOrder);
				if (sceneCaptureType == 0) {
					tagValue = "Standard";
				} else if (sceneCaptureType == 1) {
					tagValue = "Landscape";
				} else if (sceneCaptureType == 2) {
					tagValue = "Portrait";
				} else if (sceneCaptureType == 3) {
					tagValue = "Night scene";
				} else {
					tagValue = Integer.toString(sceneCaptureType);
				}
				break;

			case GAIN_CONTROL:
				tagName = "GainControl";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader,	byteOrder));
				// The mapping compares the decimal text. Values outside 0..4 stay as their
				// numbers, and the next four cases follow the same pattern with their own ranges.
				if (tagValue.equals("0")) {
					tagValue = "None";
				} else if (tagValue.equals("1")) {
					tagValue = "Low gain up";
				} else if (tagValue.equals("2")) {
					tagValue = "High gain up";
				} else if (tagValue.equals("3")) {
					tagValue = "Low gain down";
				} else if (tagValue.equals("4")) {
					tagValue = "High gain down";
				}

				break;

			case CONTRAST:
				tagName = "Contrast";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				if (tagValue.equals("0")) {
					tagValue = "Normal";
				} else if (tagValue.equals("1")) {
					tagValue = "Low";
				} else if (tagValue.equals("2")) {
					tagValue = "High";
				}
				break;

			case SATURATION:
				tagName = "Saturation";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				if (tagValue.equals("0")) {
					tagValue = "Normal";
				} else if (tagValue.equals("1")) {
					tagValue = "Low";
				} else if (tagValue.equals("2")) {
					tagValue = "High";
				}
				break;

			case SHARPNESS:
				tagName = "Sharpness";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				if (tagValue.equals("0")) {
					tagValue = "Normal";
				} else if (tagValue.equals("1")) {
					tagValue = "Soft";
				} else if (tagValue.equals("2")) {
					tagValue = "Hard";
				}
				break;

			case SUBJECT_DISTANCE_RANGE:
				tagName = "SubjectDistanceRange";
				tagValue = Integer.toString(TagValueReader.readValue(dataFormat, reader, byteOrder));
				if (tagValue.equals("0")) {
					tagValue = "Unknown";
				} else if (tagValue.equals("1")) {
					tagValue = "Macro";
				} else if (tagValue.equals("2")) {
					tagValue = "Close";
				} else if (tagValue.equals("3")) {
					tagValue = "Distant";
				}
				break;

			case LENS_MODEL:
				tagName = "LensModel";
				// The string is trimmed before it is stored, so lensModel and the display line
				// match.
				lensModel = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder).trim();
				tagValue = lensModel;
				break;

			case INTEROPERABILITY_IFD:
				tagName = "Interoperability IFD";
				// The pointer is relative to offset and is passed on as is. Building the directory
				// moves the reader, which the seek at the end of the loop undoes.
				long interoperabilityPointer = TagValueReader.readInt(reader, byteOrder);
				tagValue = Long.toString(interoperabilityPointer);

				interopIfd = new InteroperabilityDirectory(reader, byteOrder, offset, interoperabilityPointer);
				break;

			default:
				tagName = "tag " + Integer.toHexString(tagID);
				// Unknown tags are named in lower-case hex, for example "tag a433". Over 1024
				// components the value is not read.
				if (dataComponentCount <= 1024) {
					tagValue = TagValueReader.readValueAsString(dataFormat, dataComponentCount, reader, byteOrder);
				} else {
					tagValue = "not shown";
				}
				break;
			}

			// Each entry adds one line, for example "Exif - FNumber: 28/10", using the platform
			// line separator.
			description = description + System.getProperty("line.separator")	+ "Exif - " + tagName + ": " + tagValue;

			// Returning to the saved entry position keeps the walk aligned whatever the case
			// consumed or however far it seeked.
			reader.seek(nextIFDPointer);
		}
	}

	/**
	 * Stays 0 when no ExposureTime tag is present.
	 */
	public float exposureTime;
	public String dateTimeOriginal;
	/**
	 * Holds the raw ColorSpace reading, 0 when the tag is absent.
	 */
	public int colorSpace;
	public String cfaPattern;
	/**
	 * -1 means no ISOSpeedRatings tag was read.
	 */
	public int isoSpeed = -1;
	// f-number from the FNumber tag, 0 when the file has none
	public double apertureValue;
	public String lensModel;
	// name of the camera profile, when the directory names one
	public String profileName;
	/**
	 * Only the brand matched from cameraMaker is set, and only when a MakerNote tag is present.
	 * The others stay null.
	 */
	public CanonMakerNoteParser canonNote;
	public NikonMakerNote nikonNote;
	public SonyMakerNote sonyNote;
	/**
	 * Set only when an interoperability tag is present.
	 */
	public InteroperabilityDirectory interopIfd;

	/**
	 * Starts with the tag-count header and gains one line per entry in file order.
	 */
	public String description;

	/**
	 * Tag IDs are compared against the masked, unsigned 16-bit ID from each entry.
	 */
	private static final int EXIF_VERSION = 0x9000;
	private static final int EXPOSURE_TIME = 0x829A;
	private static final int F_NUMBER = 0x829D;
	private static final int EXPOSURE_PROGRAM = 0x8822;
	private static final int SPECTRAL_SENSITIVITY = 0x8824;
	private static final int ISO_SPEED_RATINGS = 0x8827;
	private static final int SENSITIVITY_TYPE = 0x8830;
	private static final int RECOMMENDED_EXPOSURE_INDEX = 0x8832;
	private static final int DATE_TIME_ORIGINAL = 0x9003;
	private static final int DATE_TIME_DIGITIZED = 0x9004;
	private static final int COMPONENTS_CONFIGURATION = 0x9101;
	private static final int COMPRESSED_BITS_PER_PIXEL = 0x9102;
	private static final int SHUTTER_SPEED_VALUE = 0x9201;
	private static final int APERTURE_VALUE = 0x9202;
	private static final int BRIGHTNESS_VALUE = 0x9203;
	private static final int EXPOSURE_BIAS_VALUE = 0x9204;
	private static final int MAX_APERTURE_VALUE = 0x9205;
	private static final int SUBJECT_DISTANCE = 0x9206;
	private static final int METERING_MODE = 0x9207;
	private static final int LIGHT_SOURCE = 0x9208;
	private static final int FLASH = 0x9209;
	private static final int FOCAL_LENGTH = 0x920A;
	private static final int SUBJECT_AREA = 0x9214;
	private static final int MAKER_NOTE = 0x927C;
	private static final int USER_COMMENT = 0x9286;
	private static final int SUBSEC_TIME = 0x9290;
	private static final int SUBSEC_TIME_ORIGINAL = 0x9291;
	private static final int SUBSEC_TIME_DIGITIZED = 0x9292;
	private static final int FLASH_PIX_VERSION = 0xA000;
	private static final int COLOR_SPACE = 0xA001;
	private static final int PIXEL_X_DIMENSION = 0xA002;
	private static final int PIXEL_Y_DIMENSION = 0xA003;
	private static final int FOCAL_PLANE_X_RESOLUTION = 0xA20E;
	private static final int FOCAL_PLANE_Y_RESOLUTION = 0xA20F;
	private static final int FOCAL_PLANE_RESOLUTION_UNIT = 0xA210;
	private static final int SENSING_METHOD = 0xA217;
	private static final int FILE_SOURCE = 0xA300;
	private static final int SCENE_TYPE = 0xA301;
	private static final int CFA_PATTERN = 0xA302;
	private static final int CUSTOM_RENDERED = 0xA401;
	private static final int EXPOSURE_MODE = 0xA402;
	private static final int WHITE_BALANCE = 0xA403;
	private static final int DIGITAL_ZOOM_RATIO = 0xA404;
	private static final int FOCAL_LENGTH_IN_FILM = 0xA405;
	private static final int SCENE_CAPTURE_TYPE = 0xA406;
	private static final int GAIN_CONTROL = 0xA407;
	private static final int CONTRAST = 0xA408;
	private static final int SATURATION = 0xA409;
	private static final int SHARPNESS = 0xA40A;
	private static final int SUBJECT_DISTANCE_RANGE = 0xA40C;
	private static final int INTEROPERABILITY_IFD = 0xA005;
	private static final int LENS_MODEL = 0xA434;

	// bytes per component for each data format
	private static final int[] typeByteSizes = { 1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8,
			4, 8, 8 };
}
