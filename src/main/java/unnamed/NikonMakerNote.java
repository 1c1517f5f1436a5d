/*
 * Parses the Nikon maker note block of an image file into public fields and a readable text
 * summary. The constructor checks for the vendor header, reads the maker note's byte-order mark
 * and first IFD offset, then walks each 12-byte IFD entry. For each entry it switches on the tag
 * id to decode the value, store selected results (ISO, serial number, color space, compression,
 * shutter count, linearization table, color balance bytes, white balance levels) and append a
 * "MakerNote - name: value" line to description. The reader is shared with the caller: after a
 * full parse its position is left past the last entry and its byte order is restored.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.stream.DoubleStream;

public class NikonMakerNote {

  /**
   * Set from the maker note's own byte-order mark, which can differ from the byte order the
   * caller's reader was using.
   */
  public boolean bigEndian;
  public String description;
  /**
   * Keeps 1 when no color space entry is present; tag 0x1E overwrites it with the stored short.
   */
  public short colorSpace = 1;
  /**
   * Stays 0 when the compression entry is absent; the parser gives names only to the values 1 to
   * 4.
   */
  public int nefCompression = 0;
  public int shutterCount = 0;

  /**
   * True once tag 0x96 has been read; the linearization fields below are filled in only then.
   */
  public boolean hasLinearizationTable = false;
  public int linearizationByte1;
  public int linearizationByte2;
  public int[] linearizationCoefficients;
  /**
   * Read as unsigned 16 bits, so it ranges from 0 to 65535, and it sets the length of
   * linearizationPoints.
   */
  public int linearizationPointCount;
  // row from which the lossy data uses the second Huffman tree (version 0x44 0x20 only)
  public int linearizationSplit;
  public int[] linearizationPoints;

  /**
   * Absolute reader position of the first color balance byte, taken after any seek to the value's
   * offset.
   */
  public long colorBalanceOffset;
  public byte[] colorBalanceData;
  /**
   * One ratio per component of tag 0xC, computed as numerator over denominator in floating point,
   * so a zero denominator yields an infinite or NaN entry rather than an exception.
   */
  public double[] whiteBalanceRbLevels;

  public String serialNumber;
  /**
   * -1 means tag 0x2 was not found.
   */
  public int isoValue = -1;

  /**
   * Byte size of one component, indexed by the entry's format field; codes 1 to 12 follow the TIFF
   * field types, from BYTE (1 byte) through DOUBLE (8 bytes).
   */
  static private final int[] BYTES_PER_FORMAT = new int[]{1,1,1,2,4,8,1,1,2,4,8,4,8,8};

  /**
   * @param reader    to read from the file
   * @param makerNote offset of the maker note start
   * @param offset    value placed in the upper 16 bits of each tag id
   * @throws IOException if an I/O error occurs while accessing the data
   */
  public NikonMakerNote(RandomAccessReader reader, long makerNote, int offset) throws IOException {

    reader.seek(makerNote);
    ByteOrder byteOrder = reader.getByteOrder();

    // The first 18 bytes are read as characters, and the parse stops silently, leaving every field
    // at its default, unless they contain NIKON in any letter case.
    String Nikon = "";
    for (int i = 0; i < 18; i++) {
      char c = (char) reader.readByte();
      Nikon += c;
    }
    if (!Nikon.toUpperCase().trim().contains("NIKON"))
      return;

    // Offsets stored in entries are relative to makerNote + 10, which is where the byte-order mark
    // is read.
    reader.seek(makerNote + 10);
    int base = (int) reader.getStreamPosition();

    // 0x4949 selects little-endian, and any other value is treated as big-endian. The reader
    // itself is switched because the linearization table is read through reader.read and readShort
    // directly.
    short order = TagValueReader.readByteOrder(reader);
    if (order == 0x4949) {
      reader.setByteOrder(ByteOrder.LITTLE_ENDIAN);
      bigEndian = false;
    } else {
      reader.setByteOrder(ByteOrder.BIG_ENDIAN);
      bigEndian = true;
    }

    reader.seek(makerNote + 14);
    int firstIfdOffset = TagValueReader.readInt(reader, order);
    // After the 4-byte offset is read, the position is makerNote + 18, which is base + 8, so
    // subtracting 8 lands at base + firstIfdOffset. For example, an offset of 8 puts the IFD
    // straight after the header.
    reader.seek(reader.getStreamPosition() + firstIfdOffset - 8);

    int nrEntries;
    String value = "";

    // The entry count is the IFD's first short; each entry then takes 12 bytes: tag, format,
    // component count and a 4-byte value or offset.
    nrEntries = TagValueReader.readShort(reader, order);
    description = "Nikon MakerNote contains " + nrEntries + " tags";

    while (nrEntries-- > 0) {
      int tag = TagValueReader.readShort(reader, order) & 0xffff;

      short format = TagValueReader.readShort(reader, order);
      int components = TagValueReader.readInt(reader, order);
      // Start of the following entry: the current position plus the 4-byte value field. Any case
      // may move the reader, so the loop seeks back here at the end.
      int nextTag = (int) (reader.getStreamPosition() + 4);

      int bytesCount;
      // Format codes past the end of the table count as one byte per component.
      if (format < BYTES_PER_FORMAT.length)
        bytesCount = BYTES_PER_FORMAT[format];
      else
        bytesCount = BYTES_PER_FORMAT[0];

      // When the value is larger than 4 bytes, the field holds its offset from base instead of the
      // value itself. For example, 3 shorts (6 bytes) are fetched through the offset, while 2
      // shorts (4 bytes) are read in place.
      if (components * bytesCount > 4) {
        int offs = TagValueReader.readInt(reader, order);
        reader.seek(offs + base);
      }

      String tagName;
      // With a non-zero offset the id gains bits above 16, so none of the named cases match and
      // every entry falls to the default branch.
      int ifdTag = tag | (offset << 16);

      switch (ifdTag) {
        case 0x1:
          tagName = "MakerNoteVersion";
          value = "";
          for (int i = 0; i < components; i++) {
            char c = (char) reader.readByte();
            value += c;
          }
          break;
        case 0x2:
          tagName = "ISO";
          // The first of the two shorts is kept only in the text; the second becomes isoValue.
          short unknown1 = TagValueReader.readShort(reader, order);
          isoValue = TagValueReader.readShort(reader, order);
          value = unknown1 + " " + isoValue;
          break;
        case 0x3:
          tagName = "ColorMode";
          value = TagValueReader.readStringValue(components, reader, order);
          break;
        case 0x4:
          tagName = "Quality";
          value = TagValueReader.readStringValue(components, reader, order);
          break;
        case 0x5:
          tagName = "WhiteBalance";
          value = TagValueReader.readStringValue(components, reader, order);
          break;
        case 0x6:
          tagName = "Sharpening";
          value = TagValueReader.readStringValue(components, reader, order);
          break;
        case 0x7:
          tagName = "FocusMode";
          value = TagValueReader.readStringValue(components, reader, order);
          break;
        case 0x8:
          tagName = "FlashSetting";
          value = TagValueReader.readStringValue(components, reader, order);
          break;
        case 0x9:
          tagName = "FlashType";
          value = TagValueReader.readStringValue(components, reader, order);
          break;
        case 0xB:
          tagName = "WhiteBalanceFineTune";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xC:
          tagName = "WB_RBLevels";
          DoubleStream.Builder rbLevels = DoubleStream.builder();
          value = "";
          // Each component is read as two ints (8 bytes), numerator first and then denominator.
          for (int i=0; i<components; i++) {
            int a = TagValueReader.readInt(reader, order);
            int b = TagValueReader.readInt(reader, order);
            rbLevels.add((double)a/b);
            value += " " + a + "/" + b;
          }
          whiteBalanceRbLevels = rbLevels.build().toArray();
          break;
        case 0xD:
          tagName = "ProgramShift";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xE:
          tagName = "ExposureDifference";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x11:
          tagName = "PreviewIFD";
          break;
        case 0x12:
          tagName = "FlashExposureComp";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x13:
          tagName = "ISOSetting";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x17:
          tagName = "ExternalFlashExposureComp";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x18:
          tagName = "FlashExposureBracketValue";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x19:
          tagName = "ExposureBracketValue";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x1B:
          tagName = "CropHiSpeed";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x1C:
          tagName = "ExposureTuning";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x1D:
          tagName = "SerialNumber";
          serialNumber = TagValueReader.readStringValue(components, reader, order);
          value = serialNumber;
          break;
        case 0x1E:
          tagName = "ColorSpace";
          colorSpace = TagValueReader.readShort(reader, order);
          if (colorSpace == 1)
            value = "sRGB";
          else if (colorSpace == 2)
            value = "Adobe RGB";
          else
            value = Integer.toString(colorSpace);
          break;
        case 0x1F:
          tagName = "VRInfo";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x20:
          tagName = "ImageAuthentication";
          // Only a single byte is read, whatever the format or component count.
          value = Integer.toString(reader.read());
          if (value.equals("0"))
            value = "Off";
          else if (value.equals("1"))
            value = "On";
          break;
        case 0x22:
          tagName = "ActiveD-Lighting";
          // Codes not in the list below stay as their decimal string.
          value = Integer.toString(TagValueReader.readValue(format, reader, order));
          if (value.equals("0"))
            value = "Off";
          else if (value.equals("1"))
            value = "Low";
          else if (value.equals("3"))
            value = "Normal";
          else if (value.equals("5"))
            value = "High";
          else if (value.equals("7"))
            value = "Extra High";
          else if (value.equals("65535"))
            value = "Auto";
          break;
        case 0x23:
          tagName = "PictureControlData";
          break;
        case 0x24:
          tagName = "WorldTime";
          break;
        case 0x25:
          tagName = "ISOInfo";
          break;
        case 0x83:
          tagName = "LensType";
          value = Integer.toString(reader.read());
          break;
        case 0x84:
          tagName = "Lens";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x87:
          tagName = "FlashMode";
          value = Integer.toString(reader.read());
          if (value.equals("0"))
            value = "Did Not Fire";
          else if (value.equals("1"))
            value = " Fired, Manual";
          else if (value.equals("3"))
            value = "Not Ready";
          else if (value.equals("7"))
            value = "Fired, External";
          else if (value.equals("8"))
            value = "Fired, Commander Mode";
          else if (value.equals("9"))
            value = "Fired, TTL Mode";
          break;
        case 0x89:
          tagName = "ShootingMode";
          value = Integer.toString(TagValueReader.readValue(format, reader, order));
          break;
        case 0x8B:
          tagName = "LensFStops";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x8C:
          tagName = "ContrastCurve";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x91:
          tagName = "ShotInfo";
          value = "not shown";
          break;
        case 0x93:
          tagName = "NEFCompression";
          nefCompression = TagValueReader.readShort(reader, order);
          if (nefCompression == 1)
            value = "Lossy (type 1)";
          else if (nefCompression == 2)
            value = "Uncompressed";
          else if (nefCompression == 3)
            value = "Lossless";
          else if (nefCompression == 4)
            value = "Lossy (type 2)";
          else
            value = Integer.toString(nefCompression);
          break;
        case 0x95:
          tagName = "NoiseReduction";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x96:
          // The table is read with the reader's own methods, which use the byte order set on the
          // reader above rather than the order parameter passed to TagValueReader.
          hasLinearizationTable = true;
          tagName = "NEFLinearizationTable";
          // Position of the two version bytes; the split value below is located relative to it.
          long savedOffset = reader.getStreamPosition();
          value = "";
          linearizationByte1 = reader.read();
          linearizationByte2 = reader.read();
          value += Integer.toHexString(linearizationByte1) + Integer.toHexString(linearizationByte2);
          // versions 0x49 .. and .. 0x58 keep the predictors and the curve 2110 bytes further on
          if (linearizationByte1 == 0x49 || linearizationByte2 == 0x58)
            reader.seek(reader.getStreamPosition() + 2110);
          // Four predictor values follow, then the curve's point count and its points, all 16-bit.
          linearizationCoefficients = new int[4];
          for (int i = 0; i < 4; i++) {
            linearizationCoefficients[i] = reader.readShort();
            value += " " + linearizationCoefficients[i];
          }
          // Masked to unsigned so that counts above 32767 do not go negative; for example, 0x8001
          // gives 32769.
          linearizationPointCount = reader.readShort() & 0xffff;
          value += " " + linearizationPointCount;
          // A count of 0 gives a zero-length array.
          linearizationPoints = new int[linearizationPointCount];
          for (int i = 0; i < linearizationPointCount; i++) {
            linearizationPoints[i] = reader.readShort();
            value += " " + linearizationPoints[i];
          }
          // version 0x44 0x20 carries one more value 562 bytes after the table start
          if (linearizationByte1 == 0x44 && linearizationByte2 == 0x20) {
            reader.seek(savedOffset + 562);
            linearizationSplit = reader.readShort() & 0xffff;
            value += " " + linearizationSplit;
          }
          break;
        case 0x97:
          tagName = "ColorBalance";
          ByteArrayOutputStream colorBalanceBytes = new ByteArrayOutputStream();
          // Recorded after any offset seek, so it is the absolute position of the first color
          // balance byte.
          colorBalanceOffset = reader.getStreamPosition();
          value = "";
          // Bytes are copied raw; the text shows them as signed values from -128 to 127.
          for (int i = 0; i < components; i++) {
            byte colorBalanceByte = reader.readByte();
            colorBalanceBytes.write(colorBalanceByte);
            value += " " + colorBalanceByte;
          }
          colorBalanceData = colorBalanceBytes.toByteArray();
          break;
        case 0x98:
          tagName = "LensData";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0x99:
          tagName = "RawImageCenter";
          value = Integer.toString(TagValueReader.readValue(format, reader, order));
          break;
        case 0x9E:
          tagName = "RetouchHistory";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xA7:
          tagName = "ShutterCount";
          // Read as a single number decoded according to the entry's format.
          shutterCount = TagValueReader.readValue(format, reader, order);
          value = Integer.toString(shutterCount);
          break;
        case 0xA8:
          tagName = "FlashInfo";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xB0:
          tagName = "MultiExposure";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xB1:
          tagName = "HighISONoiseReduction";
          value = Integer.toString(TagValueReader.readShort(reader, order));
          if (value.equals("0"))
            value = "Off";
          else if (value.equals("1"))
            value = "Minimal";
          else if (value.equals("2"))
            value = "Low";
          else if (value.equals("4"))
            value = "Normal";
          else if (value.equals("6"))
            value = "High";
          break;
        case 0xB6:
          tagName = "PowerUpTime";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xB7:
          tagName = "AFInfo2";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xB8:
          tagName = "FileInfo";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        case 0xB9:
          tagName = "AFTune";
          value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
        default:
          tagName = "tag " + Integer.toHexString(ifdTag);
          // Entries with more than 1024 components are left out of the text to keep description
          // small; the reader still moves on through nextTag.
          if (components > 1024)
            value = "not shown";
          else
            value = TagValueReader.readValueAsString(format, components, reader, order);
          break;
      }

      // Each entry adds one line, separated by the platform line separator.
      description += System.getProperty("line.separator") + "MakerNote - " + tagName + ": " + value;

      // Returning to the next entry's start makes the loop independent of how far each case read
      // or seeked.
      reader.seek(nextTag);
    }
    // Restores the caller's byte order; an IOException thrown earlier propagates before this line
    // runs.
    reader.setByteOrder(byteOrder);
  }
}
