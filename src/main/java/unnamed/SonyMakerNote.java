/*
 * Parses one Sony maker-note directory from a seekable reader and turns every entry into a line of
 * text in description. All the work happens in the constructor. It seeks to offset plus
 * baseOffset, reads a 16-bit entry count, then walks 12-byte entries, each holding a tag id, a
 * format, a component count and a 4-byte inline value or offset. For each entry it builds a key
 * from the tag id and tagGroup, picks a display name, and either decodes the raw number into a
 * label itself or hands format and count to TagValueReader for generic formatting. The reader's
 * position is shared state that every read moves, so after each entry the code seeks to the start
 * of the next one before going on.
 */
package unnamed;

import java.io.IOException;

/**
 * Parsing is finished by the time the constructor returns, so description is complete as soon as
 * an instance exists; the class has no other methods and keeps no field referring to the reader.
 */
public class SonyMakerNote {
    /**
     * Clears the sign-extended upper bits of a 16-bit read: an id stored as 0xB000 comes back from
     * readShort as -20480, and -20480 & 65535 = 45056, which lets it match the cases below.
     */
    private final int ushortMask = 65535;
    /**
     * Byte size of one component for each format code 0 to 13, indexed by an entry's format field;
     * for example format 3 gives 2 bytes and format 5 gives 8. Index 0 also serves as the fallback
     * for codes outside the table.
     */
    private final int[] bytesPerFormat = {1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8};
    /**
     * Text result of the parse: a header line with the entry count, followed by one line per entry
     * in the order the entries appear in the directory.
     */
    public String description;

    /**
     * Moves the reader's position and leaves it at the end of the last entry read, or just after
     * the count when there are none. byteOrder is passed unchanged to every read. baseOffset is
     * added both to offset and to every out-of-line value offset, and tagGroup is shifted into the
     * key that selects names. An IOException from any read or seek aborts construction.
     */
    public SonyMakerNote(RandomAccessReader reader, short byteOrder, int baseOffset, long offset, int tagGroup) throws IOException {
        // Every switch branch assigns both locals before they are appended; Java's definite
        // assignment rules reject the code otherwise, so any new case must set both.
        String tagName;
        String value;
        // The directory start is measured from baseOffset, and the same base is applied to
        // out-of-line value offsets further down.
        reader.seek(offset + baseOffset);
        // The count comes from a signed 16-bit read, so a stored count above 32767 arrives
        // negative and the loop test fails at once, as it does for zero; either way no entry is
        // read.
        int tagCount = TagValueReader.readShort(reader, byteOrder);
        // The header shows the count exactly as read, negative values included, before any entry
        // is examined.
        this.description = "Sony MakerNote contains " + tagCount + " tags";
        // One pass per entry: tagCount is the number of entries still to read, and remaining is
        // the value it takes once the current entry is done. Entries must be handled in file
        // order, because each entry's location is derived from the end of the previous one.
        while (true) {
            int remaining = tagCount - 1;
            if (tagCount > 0) {
                // Each entry starts with a 2-byte id, masked to 0..65535 so that ids with the top
                // bit set keep their unsigned value.
                int tagId = TagValueReader.readShort(reader, byteOrder) & this.ushortMask;
                // Format stays signed; a stored code of 0x8000 or more becomes negative and takes
                // the fallback size below.
                short format = TagValueReader.readShort(reader, byteOrder);
                // Component count is a signed 4-byte value; a negative count makes the size
                // product negative, so such an entry is treated as inline.
                int componentCount = TagValueReader.readInt(reader, byteOrder);
                // Every entry takes 12 bytes. After the 8 bytes of id, format and count, the
                // stream sits on the 4-byte value field, and skipping those 4 bytes gives the
                // start of the next entry. For an entry at position 100 this is 108 + 4 = 112, the
                // position restored once the entry is decoded.
                int nextEntryPosition = (int) (reader.getStreamPosition() + 4L);
                // Size of one component for this format. A short format (3) with count 2 totals 4
                // bytes and stays inline, while count 3 totals 6 bytes and sends the reader to the
                // stored offset. Codes outside 0..13 are sized as one byte.
                int bytesPerComponent = format >= 0 && format < this.bytesPerFormat.length ? this.bytesPerFormat[format] : this.bytesPerFormat[0];
                // values larger than four bytes are stored at an offset instead of inline
                if ((long) componentCount * bytesPerComponent > 4) {
                    // Reads the 4-byte offset held in the value field and jumps there, measured
                    // from baseOffset. The size test is done in long, so a count such as
                    // 0x40000000 with 8-byte components cannot wrap into a small or negative int.
                    // When this branch is skipped, the reader stays on the value field, which is
                    // where inline values are decoded.
                    reader.seek(TagValueReader.readInt(reader, byteOrder) + baseOffset);
                }
                // the tag group is kept in the upper 16 bits of the key
                int key = tagId | tagGroup << 16;
                // The named cases all lie below 65536, so they match only when tagGroup << 16
                // contributes no bits, as with tagGroup 0; any other group sends every entry to
                // the default branch and its hex name. Branches that decode a number themselves
                // read a fixed width at the current position and ignore componentCount, while the
                // rest pass format and count on to TagValueReader.
                switch (key) {
                    case 4099:
                        tagName = "Panorama";
                        // Generic branch: the name is fixed here, and the value text comes
                        // entirely from TagValueReader, read from the inline field or from the
                        // offset chosen above.
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8193:
                        tagName = "PreviewImage";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8194:
                        tagName = "Rating";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8196:
                        tagName = "Contrast";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8197:
                        tagName = "Saturation";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8198:
                        tagName = "Sharpness";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8199:
                        tagName = "Brightness";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8200:
                        tagName = "LongExposureNoiseReduction";
                        // Reads all four bytes of the value field as one signed int and compares
                        // it against whole-word patterns: 65537 is 0x00010001, -65536 is
                        // 0xFFFF0000, -65535 is 0xFFFF0001 and -1 is 0xFFFFFFFF. Each matching
                        // branch breaks out of the switch at once; a value that matches none keeps
                        // the preset text and leaves through the trailing break.
                        int noiseReduction = TagValueReader.readInt(reader, byteOrder);
                        value = "not recognized";
                        if (noiseReduction != 0) {
                            if (noiseReduction != 1) {
                                if (noiseReduction != 65537) {
                                    if (noiseReduction != -65536) {
                                        if (noiseReduction != -65535) {
                                            if (noiseReduction == -1) {
                                                value = "n/a";
                                                break;
                                            }
                                        } else {
                                            value = "On (65535)";
                                            break;
                                        }
                                    } else {
                                        value = "Off (65535)";
                                        break;
                                    }
                                } else {
                                    value = "On (dark subtracted)";
                                    break;
                                }
                            } else {
                                value = "On (unused)";
                                break;
                            }
                        } else {
                            value = "Off";
                            break;
                        }
                        break;
                    case 8201:
                        tagName = "HighISONoiseReduction";
                        // Unlike the fixed-width int reads nearby, this value comes from
                        // TagValueReader.readValue with the entry's format, so the width compared
                        // against 0, 1, 2, 3 and 256 follows the format field. Any other result
                        // keeps the preset "not recognized".
                        int isoNoiseReduction = TagValueReader.readValue(format, reader, byteOrder);
                        value = "not recognized";
                        if (isoNoiseReduction != 0) {
                            if (isoNoiseReduction != 1) {
                                if (isoNoiseReduction != 2) {
                                    if (isoNoiseReduction != 3) {
                                        if (isoNoiseReduction == 256) {
                                            value = "Auto";
                                            break;
                                        }
                                    } else {
                                        value = "High";
                                        break;
                                    }
                                } else {
                                    value = "Normal";
                                    break;
                                }
                            } else {
                                value = "Low";
                                break;
                            }
                        } else {
                            value = "Off";
                            break;
                        }
                        break;
                    case 8202:
                        tagName = "HDR";
                        // Two consecutive shorts from the value field, first an exposure level and
                        // then a result code; each is mapped on its own and stays null when
                        // unknown.
                        short hdrLevel = TagValueReader.readShort(reader, byteOrder);
                        short hdrResult = TagValueReader.readShort(reader, byteOrder);
                        String str = null;
                        if (hdrLevel == 0) {
                            str = "Off";
                        } else if (hdrLevel == 1) {
                            str = "Auto";
                        } else if (hdrLevel == 16) {
                            str = "1.0 EV";
                        } else if (hdrLevel == 17) {
                            str = "1.5 EV";
                        } else if (hdrLevel == 18) {
                            str = "2.0 EV";
                        } else if (hdrLevel == 19) {
                            str = "2.5 EV";
                        } else if (hdrLevel != 20) {
                            if (hdrLevel == 21) {
                                str = "3.5 EV";
                            } else if (hdrLevel == 22) {
                                str = "4.0 EV";
                            } else if (hdrLevel == 23) {
                                str = "4.5 EV";
                            } else if (hdrLevel == 24) {
                                str = "5.0 EV";
                            } else if (hdrLevel == 25) {
                                str = "5.5 EV";
                            } else if (hdrLevel == 26) {
                                str = "6.0 EV";
                            }
                        } else {
                            // Reached only for level 20, through the else of the test for 20.
                            // Level codes 2 to 15, negative codes and codes above 26 leave the
                            // level text null.
                            str = "3.0 EV";
                        }
                        String str2 = null;
                        // Result codes 0 to 3 are labelled; any other code leaves this text null
                        // for the combination step.
                        if (hdrResult == 0) {
                            str2 = "Uncorrected image";
                        } else if (hdrResult == 1) {
                            str2 = "HDR image (good)";
                        } else if (hdrResult == 2) {
                            str2 = "HDR image (fail 1)";
                        } else if (hdrResult == 3) {
                            str2 = "HDR image (fail 2)";
                        }
                        // Combines the two halves so that a partial match still shows. Level 17
                        // with result 1 gives "1.5 EV HDR image (good)", level 16 with result 9
                        // gives "1.0 EV ?", level 5 with result 3 gives "? HDR image (fail 2)",
                        // and two unknown codes keep "not recognized".
                        value = "not recognized";
                        if (str != null && str2 != null) {
                            value = str + " " + str2;
                            break;
                        } else if (str != null && str2 == null) {
                            value = str + " ?";
                            break;
                        } else if (str == null && str2 != null) {
                            value = "? " + str2;
                            break;
                        }
                        break;
                    case 8203:
                        tagName = "MultiFrameNoiseReduction";
                        // Read as a full 4-byte int; only 0, 1 and 255 have labels, and every
                        // branch ends in its own break, so nothing falls through into the next
                        // case.
                        int multiFrame = TagValueReader.readInt(reader, byteOrder);
                        if (multiFrame != 0) {
                            if (multiFrame != 1) {
                                if (multiFrame != 255) {
                                    value = "not recognized";
                                    break;
                                } else {
                                    value = "n/a";
                                    break;
                                }
                            } else {
                                value = "On";
                                break;
                            }
                        } else {
                            value = "Off";
                            break;
                        }
                    case 8206:
                        tagName = "PictureEffect";
                        // Effect code read as a short from the start of the value field. The chain
                        // maps each known code to a label, and unlisted codes such as 11 or 15 end
                        // at "not recognized".
                        short pictureEffect = TagValueReader.readShort(reader, byteOrder);
                        if (pictureEffect != 0) {
                            if (pictureEffect == 1) {
                                value = "Toy Camera";
                            } else if (pictureEffect == 2) {
                                value = "Pop Color";
                            } else if (pictureEffect == 3) {
                                value = "Posterization";
                            } else if (pictureEffect == 4) {
                                value = "Posterization B/W";
                            } else if (pictureEffect == 5) {
                                value = "Retro Photo";
                            } else if (pictureEffect == 6) {
                                value = "Soft High Key";
                            } else if (pictureEffect == 7) {
                                value = "Partial Color (red)";
                            } else if (pictureEffect == 8) {
                                value = "Partial Color (green)";
                            } else if (pictureEffect == 9) {
                                value = "Partial Color (blue)";
                            } else if (pictureEffect == 10) {
                                value = "Partial Color (yellow)";
                            } else if (pictureEffect == 13) {
                                value = "High Contrast Monochrome";
                            } else if (pictureEffect != 16) {
                                if (pictureEffect == 17) {
                                    value = "Toy Camera (cool)";
                                } else if (pictureEffect == 18) {
                                    value = "Toy Camera (warm)";
                                } else if (pictureEffect == 19) {
                                    value = "Toy Camera (green)";
                                } else if (pictureEffect == 20) {
                                    value = "Toy Camera (magenta)";
                                } else if (pictureEffect == 32) {
                                    value = "Soft Focus (low)";
                                } else if (pictureEffect == 33) {
                                    value = "Soft Focus";
                                } else if (pictureEffect == 34) {
                                    value = "Soft Focus (high)";
                                } else if (pictureEffect == 48) {
                                    value = "Miniature (auto)";
                                } else if (pictureEffect == 49) {
                                    value = "Miniature (top)";
                                } else if (pictureEffect == 50) {
                                    value = "Miniature (middle horizontal)";
                                } else if (pictureEffect == 51) {
                                    value = "Miniature (bottom)";
                                } else if (pictureEffect == 52) {
                                    value = "Miniature (left)";
                                } else if (pictureEffect == 53) {
                                    value = "Miniature (middle vertical)";
                                } else if (pictureEffect == 54) {
                                    value = "Miniature (right)";
                                } else if (pictureEffect == 64) {
                                    value = "HDR Painting (low)";
                                } else if (pictureEffect == 65) {
                                    value = "HDR Painting";
                                } else if (pictureEffect == 66) {
                                    value = "HDR Painting (high)";
                                } else if (pictureEffect == 80) {
                                    value = "Rich-tone Monochrome";
                                } else if (pictureEffect == 97) {
                                    value = "Water Color";
                                } else if (pictureEffect == 98) {
                                    value = "Water Color 2";
                                } else if (pictureEffect == 112) {
                                    value = "Illustration (low)";
                                } else if (pictureEffect == 113) {
                                    value = "Illustration";
                                } else if (pictureEffect == 114) {
                                    value = "Illustration (high)";
                                } else {
                                    value = "not recognized";
                                }
                            } else {
                                // Reached only for code 16, through the else of the test for 16;
                                // every other code above 13 is looked up in the longer chain
                                // before it.
                                value = "Toy Camera (normal)";
                            }
                        } else {
                            value = "Off";
                        }
                        break;
                    case 8207:
                        tagName = "SoftSkinEffect";
                        // Four-byte read: codes 0 to 3 map in order to Off, Low, Mid and High, and
                        // anything else is not recognized.
                        int softSkin = TagValueReader.readInt(reader, byteOrder);
                        if (softSkin == 0) {
                            value = "Off";
                            break;
                        } else if (softSkin == 1) {
                            value = "Low";
                            break;
                        } else if (softSkin == 2) {
                            value = "Mid";
                            break;
                        } else if (softSkin == 3) {
                            value = "High";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    case 8209:
                        tagName = "VignettingCorrection";
                        // For this setting and the two correction settings after it, only 0 and 2
                        // are labelled; a value of 1, for example, is reported as not recognized.
                        int vignetting = TagValueReader.readInt(reader, byteOrder);
                        if (vignetting == 0) {
                            value = "Off";
                            break;
                        } else if (vignetting == 2) {
                            value = "Auto";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    case 8210:
                        tagName = "LateralChromaticAberration";
                        int chromaticAberration = TagValueReader.readInt(reader, byteOrder);
                        if (chromaticAberration == 0) {
                            value = "Off";
                            break;
                        } else if (chromaticAberration == 2) {
                            value = "Auto";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    case 8211:
                        tagName = "DistortionCorrectionSetting";
                        int distortionCorrection = TagValueReader.readInt(reader, byteOrder);
                        if (distortionCorrection == 0) {
                            value = "Off";
                            break;
                        } else if (distortionCorrection == 2) {
                            value = "Auto";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    case 8212:
                        tagName = "WBShiftAB_GM";
                        // Two 4-byte ints are read in a row. Java evaluates the concatenation left
                        // to right, so the first int is reported as the amber shift and the second
                        // as the magenta shift, each printed as a signed decimal number.
                        value = "amber shift: " + TagValueReader.readInt(reader, byteOrder) + " magenta shift: " + TagValueReader.readInt(reader, byteOrder);
                        break;
                    case 8214:
                        tagName = "AutoPortraitFramed";
                        // Short read: 0 is No, 1 is Yes, and any other value is not recognized.
                        short portraitFramed = TagValueReader.readShort(reader, byteOrder);
                        if (portraitFramed == 0) {
                            value = "No";
                            break;
                        } else if (portraitFramed == 1) {
                            value = "Yes";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    case 8215:
                        tagName = "FlashAction";
                        int flashAction = TagValueReader.readInt(reader, byteOrder);
                        if (flashAction == 0) {
                            value = "Did not fire";
                            break;
                        } else if (flashAction == 1) {
                            value = "Flash Fired";
                            break;
                        } else if (flashAction == 2) {
                            value = "External Flash Fired";
                            break;
                        } else if (flashAction == 3) {
                            value = "Wireless Controlled Flash Fired";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    case 8218:
                        tagName = "ElectronicFrontCurtainShutter";
                        int frontCurtain = TagValueReader.readInt(reader, byteOrder);
                        if (frontCurtain == 0) {
                            value = "Off";
                            break;
                        } else if (frontCurtain == 1) {
                            value = "On";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    case 8219:
                        // Shares the name FocusMode with keys 45122 and 45134, so the description
                        // can hold several FocusMode lines that differ only in which entry
                        // produced them.
                        tagName = "FocusMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8220:
                        tagName = "AFAreaModeSetting";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8221:
                        tagName = "FlexibleSpotPosition";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8222:
                        tagName = "AFPointSelected";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8224:
                        tagName = "AFPointsUsed";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8225:
                        tagName = "AFTracking";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8226:
                        tagName = "FocalPlaneAFPointsUsed";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8227:
                        tagName = "MultiFrameNREffect";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8230:
                        tagName = "WBShiftAB_GM_Precise";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8231:
                        tagName = "FocusLocation";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8232:
                        tagName = "VariableLowPassFilter";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8233:
                        tagName = "RAWFileType";
                        short rawFileType = TagValueReader.readShort(reader, byteOrder);
                        // Nested conditional: 0 gives "Compressed RAW", 1 gives "Uncompressed
                        // RAW", and any other short gives "not recognized".
                        value = rawFileType != 0 ? rawFileType != 1 ? "not recognized" : "Uncompressed RAW" : "Compressed RAW";
                        break;
                    case 8234:
                        // The name is just the hex form of this key, 8234 being 0x202A, with no
                        // descriptive label.
                        tagName = "Tag202a";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8235:
                        tagName = "PrioritySetInAWB";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8236:
                        tagName = "MeteringMode2";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8237:
                        tagName = "ExposureStandardAdjustment";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8238:
                        tagName = "Quality";
                        // Two shorts, the first for RAW and the second for JPEG quality, matched
                        // as a pair: rawQuality 1 with jpegQuality 2 gives "RAW + Fine JPEG",
                        // while a pair such as 2 and 0 gives "not recognized".
                        short rawQuality = TagValueReader.readShort(reader, byteOrder);
                        short jpegQuality = TagValueReader.readShort(reader, byteOrder);
                        if (rawQuality == 0 && jpegQuality == 0) {
                            value = "n/a";
                        } else if (rawQuality == 0 && jpegQuality == 1) {
                            value = "Standard JPEG";
                        } else if (rawQuality == 0 && jpegQuality == 2) {
                            value = "Fine JPEG";
                        } else if (rawQuality == 0 && jpegQuality == 3) {
                            value = "Extra Fine JPEG";
                        } else if (rawQuality == 1 && jpegQuality == 0) {
                            value = "RAW";
                        } else if (rawQuality == 1 && jpegQuality == 1) {
                            value = "RAW + Standard JPEG";
                        } else if (rawQuality == 1 && jpegQuality == 2) {
                            value = "RAW + Fine JPEG";
                        } else if (rawQuality == 1 && jpegQuality == 3) {
                            value = "RAW + Extra Fine JPEG";
                        } else {
                            value = "not recognized";
                        }
                        break;
                    case 8239:
                        tagName = "PixelShiftInfo";
                        // This tag and the generic ones after it get no decoding of their own;
                        // their text is whatever TagValueReader makes of the format and count.
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 8241:
                        tagName = "SerialNumber";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 12288:
                        tagName = "ShotInfo";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45056:
                        tagName = "FileFormat";
                        // Keys from 45056 (0xB000) upward have the top bit set in their 16-bit id
                        // and are reachable only because of the unsigned mask applied to the id.
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45057:
                        tagName = "SonyModelID";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45088:
                        tagName = "CreativeStyle";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45089:
                        tagName = "ColorTemperature";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45090:
                        tagName = "ColorCompensationFilter";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45091:
                        tagName = "SceneMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45092:
                        tagName = "ZoneMatching";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45093:
                        tagName = "DynamicRangeOptimizer";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45094:
                        tagName = "ImageStabilization";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45096:
                        tagName = "MinoltaMakerNote";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45097:
                        tagName = "ColorMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45098:
                        tagName = "LensSpec";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45099:
                        tagName = "FullImageSize";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45100:
                        tagName = "PreviewImageSize";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45120:
                        tagName = "Macro";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45121:
                        tagName = "ExposureMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45122:
                        tagName = "FocusMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45123:
                        tagName = "AFAreaMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45124:
                        tagName = "AFIlluminator";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45127:
                        tagName = "JPEGQuality";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45128:
                        tagName = "FlashLevel";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45129:
                        tagName = "ReleaseMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45130:
                        tagName = "SequenceNumber";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45131:
                        tagName = "Anti-Blur";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45134:
                        tagName = "FocusMode";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45135:
                        // Second DynamicRangeOptimizer key alongside 45093; both print under the
                        // same name.
                        tagName = "DynamicRangeOptimizer";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45136:
                        tagName = "HighISONoiseReduction2";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45138:
                        tagName = "IntelligentAuto";
                        value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                        break;
                    case 45140:
                        tagName = "WhiteBalance";
                        // Short read. The labelled codes skip 1 to 3, 12, 13 and 16, which end in
                        // "not recognized", as does any value above 19.
                        short whiteBalance = TagValueReader.readShort(reader, byteOrder);
                        if (whiteBalance == 0) {
                            value = "Auto";
                            break;
                        } else if (whiteBalance == 4) {
                            value = "Custom";
                            break;
                        } else if (whiteBalance == 5) {
                            value = "Daylight";
                            break;
                        } else if (whiteBalance == 6) {
                            value = "Cloudy";
                            break;
                        } else if (whiteBalance == 7) {
                            value = "Cool White Fluorescent";
                            break;
                        } else if (whiteBalance == 8) {
                            value = "Day White Fluorescent";
                            break;
                        } else if (whiteBalance == 9) {
                            value = "Daylight Fluorescent";
                            break;
                        } else if (whiteBalance == 10) {
                            value = "Incandescent2";
                            break;
                        } else if (whiteBalance == 11) {
                            value = "Warm White Fluorescent";
                            break;
                        } else if (whiteBalance == 14) {
                            value = "Incandescent";
                            break;
                        } else if (whiteBalance == 15) {
                            value = "Flash";
                            break;
                        } else if (whiteBalance == 17) {
                            value = "Underwater 1 (Blue Water)";
                            break;
                        } else if (whiteBalance == 18) {
                            value = "Underwater 2 (Green Water)";
                            break;
                        } else if (whiteBalance == 19) {
                            value = "Underwater Auto";
                            break;
                        } else {
                            value = "not recognized";
                            break;
                        }
                    default:
                        // Unnamed keys are shown in hex, lowercase and unpadded: tag id 0x2010 in
                        // group 0 prints as "tag 2010", and the same id in group 1 as "tag 12010".
                        tagName = "tag " + Integer.toHexString(key);
                        // Entries with more than 1024 components are not decoded, so large blocks
                        // add only a placeholder; a count of exactly 1024 is still passed to
                        // TagValueReader.
                        if (componentCount > 1024) {
                            value = "not shown";
                            break;
                        } else {
                            value = TagValueReader.readValueAsString(format, componentCount, reader, byteOrder);
                            break;
                        }
                }
                // Each entry adds one line with the platform line separator in front of it, so the
                // header line has no trailing separator and neither does the last entry line.
                this.description += System.getProperty("line.separator") + "MakerNote - " + tagName + ": " + value;
                // Returns to the entry's end however far decoding moved the reader, whether it
                // jumped to an out-of-line offset, read fewer bytes than the field holds, or read
                // nothing; without this, the next id would be read from wherever decoding stopped.
                reader.seek(nextEntryPosition);
                // Counts down one entry; the next pass stops once this reaches zero.
                tagCount = remaining;
            } else {
                // Leaves after the last counted entry without reading anything past the entry
                // table.
                return;
            }
        }
    }
}
