/*
 * Parses one TIFF image file directory and, through SubIFD entries, the directories nested under
 * it. It fills public fields with image geometry, color and sensor values and builds a readable
 * description line for every entry. Each entry is read as tag, format, count and a 4-byte value
 * field. A value larger than 4 bytes is read at the offset that field holds plus tiffBase, and the
 * reader is returned to the next entry afterwards. Exif and GPS pointers are handed to ExifIfd and
 * GpsIfd, which read from the same reader. A set of directory offsets on the current nesting path
 * stops a SubIFD that points back to an enclosing directory.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class TiffDirectory {
    public	String		description;

    /**
     * Size in bytes of one value for each TIFF format code, indexed by format number. Index 0 also
     * serves format codes of 14 and above.
     */
    private static final int[] bytesPerFormat = {
	1, // Fallback for unknown formats
	1, // unsigned byte
	1, // ascii strings
	2, // unsigned short
	4, // unsigned int
	8, // unsigned rational (two 4-byte values: a numerator followed by a denominator)
	1, // signed byte
	1, // undefined
	2, // signed short
	4, // signed int
	8, // signed rational
	4, // single float
	8, // double float
	4  // IFD (offset of a sub-directory, as the JDK TIFF writer stores the Exif pointer)
    };
    
    public  int		imageWidth;
    public  int		imageLength;
    public  int     cropWidth;
    public  int     cropHeight;
    public  int     cropOriginX;
    public  int     cropOriginY;
    public  int[]   bitsPerSample;
    private String  make;
    public  String  model;
    /**
     * Only the first strip's offset and byte count are kept, since their entries read a single int
     * even when several strips are listed.
     */
    public  int		stripOffset;
    public  int		stripByteCounts;
    public  int[]	cr2Slices;
    /**
     * Stays 1, the normal orientation, when the directory has no Orientation entry.
     */
    public  int     orientation = 1;
    public  int     photometricInterpretation;
    public  int     compression;
    /**
     * Raw color index bytes from tag 0x828e, in reading order.
     */
    public  byte[]  cfaPattern;
    public  int     newSubfileType;
    /**
     * Set only from tags 0xc621 and 0xc622, always nine elements in reading order.
     */
    public  float[] colorMatrix1;
    public  float[] colorMatrix2;
    public double[] asShotNeutral;
    /**
     * Left at 0 when the WhiteLevel text does not parse as a number.
     */
    public int      whiteLevel;
    public  ExifIfd exifDirectory;
    public  GpsIfd  gpsDirectory;
    /**
     * subIfdCount and subIfds are set together by one SubIFD entry. They stay 0 and null when
     * there is none.
     */
    public  int     subIfdCount = 0;
    public  TiffDirectory  subIfds[];
    
    public	TiffDirectory(RandomAccessReader reader, short byteOrder, int tiffBase, int startPos, int imageCnt, String cameraModel)
    							throws IOException {
	// Starts a fresh, empty set of enclosing offsets for a top-level directory.
	this(reader, byteOrder, tiffBase, startPos, imageCnt, cameraModel, new HashSet<Integer>());
    }

    // makes sure the file holds count values of the given size from the current position on
    private static void requireValueData(RandomAccessReader reader, int count, int size) throws IOException {
	// A negative count cannot size an array, so it is rejected here with an IOException before any
	// caller allocates one.
	if	( count < 0 )
	    throw new IOException("Invalid value count " + count);
	if	( count > 0 ) {
	    long pos = reader.getStreamPosition();
	    // The last byte's position is computed in long arithmetic so a large count does not wrap.
	    // For count 3 and size 2 from position 100, it reads byte 105 and then seeks back to 100,
	    // so the caller's reads begin where they would have. A count of 0 reads nothing.
	    reader.seek(pos + (long) count * size - 1);
	    reader.readByte();
	    reader.seek(pos);
	}
    }

    private	TiffDirectory(RandomAccessReader reader, short byteOrder, int tiffBase, int startPos, int imageCnt, String cameraModel,
    							Set<Integer> parentOffsets) throws IOException {
	// parentOffsets holds the start of this directory and of every directory enclosing it.
	// startPos is added here and removed after the last entry, so only the current nesting chain
	// is checked.
	parentOffsets.add(startPos);
	reader.seek(startPos + tiffBase);
	// The entry count sits at startPos + tiffBase, and 12-byte entries follow it.
	int numEntries = TagValueReader.readShort(reader, byteOrder);
	description = cameraModel + " " + (imageCnt+1) + " contains " + numEntries + " tags";
	while	( numEntries-- > 0 ) { 
	    // Masking makes the tag number unsigned, so tags such as 0x8769 or 0xc612, which read as
	    // negative shorts, still match their cases.
	    int tagType = TagValueReader.readShort(reader, byteOrder) & 0xFFFF;
	    short format = TagValueReader.readShort(reader, byteOrder);
	    int cmpCount = TagValueReader.readInt(reader, byteOrder);
	    // valPos is the end of this entry's 4-byte value field, which is the start of the next
	    // entry. Any case may move the reader, and the seek after the switch returns here.
	    int valPos = (int) (reader.getStreamPosition()+4);
	    int areaSize = 0;
	    
	    // Example: format 3 with count 3 needs 6 bytes, so the value field is followed as an
	    // offset. Format 3 with count 2 needs 4 bytes and is read in place.
	    if	( format < 14 )
	    	areaSize = bytesPerFormat[format];
	    else
	    	areaSize = bytesPerFormat[0];
	    
	    // values larger than 4 bytes are stored at an offset
	    if	( cmpCount * areaSize > 4 )
	    	reader.seek(TagValueReader.readInt(reader, byteOrder) + tiffBase);
	    
	    // Holds the Exif or GPS sub-directory position read by those two cases, and is reset for
	    // each entry.
	    int colorCorrection = 0;
	    
	    String tagName = "";
	    String tagValue = "";
	    switch (tagType) {
		case 0x00ff:
		    tagName = "SubfileType";
		    tagValue = Integer.toString(TagValueReader.readShort(reader, byteOrder));
		    break;
		case 0x0100:
			tagName = "ImageWidth";
			tagValue = Integer.toString(imageWidth = TagValueReader.readValue(format, reader, byteOrder));
			break;
		case 0x0101:
			tagName = "ImageLength";
			tagValue = Integer.toString(imageLength = TagValueReader.readValue(format, reader, byteOrder));
			break;
		case 0x00fe:
		    tagName = "NewSubfileType";
		    tagValue = Integer.toString(newSubfileType = TagValueReader.readValue(format, reader, byteOrder));
		    break;
		case 0x0102:
		    tagName = "BitsPerSample";
		    // The value range is checked before the array is sized from cmpCount.
		    requireValueData(reader, cmpCount, areaSize);
		    bitsPerSample = new int[cmpCount];
		    tagValue = "";
		    // A single value is shown bare, and several as a bracketed list, e.g. 16, 16, 16 gives
		    // [16,16,16]. A count of 0 leaves an empty array and empty text.
		    if (cmpCount == 1) { 
		        bitsPerSample[0] = TagValueReader.readValue(format, reader, byteOrder);
		        tagValue = Integer.toString(bitsPerSample[0]);
		    }
		    else 
		    if (cmpCount > 1) {
		        for	(int i = 0; i < cmpCount; i++) {
		            bitsPerSample[i] = TagValueReader.readValue(format, reader, byteOrder);
		            if ( i ==0 ) tagValue = "[" + Integer.toString(bitsPerSample[i]) + ",";
		            else if ( i == (cmpCount -1)) tagValue += Integer.toString(bitsPerSample[i]) + "]";
		            else tagValue += Integer.toString(bitsPerSample[i]) +",";
		        }
		    }
		    break;
		case 0x0103:
		    tagName = "compression";
		    tagValue = Integer.toString(compression = TagValueReader.readValue(format, reader, byteOrder));
		    break;
		case 0x0106:
		    tagName = "PhotometricInterpretation";
		    photometricInterpretation = TagValueReader.readValue(format, reader, byteOrder);
		    if (photometricInterpretation == 32803) tagValue = "Color Filter Array";
		    else
		    tagValue = Integer.toString(photometricInterpretation);
		    break;
		case 0x010e:
		    tagName = "ImageDescription";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x010f:
		    tagName = "Make";
		    tagValue = make = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x0110:
		    tagName = "Model";
		    tagValue = model = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x0112:
		    tagName = "Orientation";
		    // Read as a short whatever the entry's format is. Codes 1 to 8 get a text label, and
		    // any other number is shown as is.
		    orientation   = TagValueReader.readShort(reader, byteOrder);
		    if      ( orientation == 1 ) tagValue = "Horizontal (normal)";
			else if ( orientation == 2 ) tagValue = "Mirror horizontal";
			else if ( orientation == 3 ) tagValue = "Rotate 180";
			else if ( orientation == 4 ) tagValue = "Mirror vertical";
			else if ( orientation == 5 ) tagValue = "Mirror horizontal and rotate 270 CW";
			else if ( orientation == 6 ) tagValue = "Rotate 90 CW";
			else if ( orientation == 7 ) tagValue = "Mirror horizontal and rotate 90 CW";
		    else if ( orientation == 8 ) tagValue = "Rotate 270 CW";
		    else
		    tagValue = Integer.toString(orientation);
		    break;
		case 0x0111:
		    tagName = "StripOffset";
		    // One int is read even if the entry lists several strips, because the read lands on
		    // the first element of the offset array.
		    tagValue = Integer.toString(stripOffset = TagValueReader.readInt(reader, byteOrder));
		    break;
		case 0x0115:
			tagName = "SamplesPerPixel";
			tagValue = Integer.toString(TagValueReader.readValue(format, reader, byteOrder));
			break;
		case 0x0116:
			tagName = "RowsPerStrip";
			tagValue = Integer.toString(TagValueReader.readInt(reader, byteOrder));
			break;
		case 0x0117:
			tagName = "StripByteCounts";
			tagValue = Integer.toString(stripByteCounts = TagValueReader.readInt(reader, byteOrder));
			break;
		case 0x011A:
			tagName = "XResolution";
			// Numerator and denominator are shown unreduced, e.g. 300/1.
			tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
			break;
		case 0x011B:
			tagName = "YResolution";
			tagValue = TagValueReader.readInt(reader, byteOrder) + "/" + TagValueReader.readInt(reader, byteOrder);
			break;
		case 0x011C:
			tagName = "PlanarConfiguration";
			short planarConf = TagValueReader.readShort(reader, byteOrder);
			if ( planarConf == 1 ) tagValue = "Chuncky";
			else if ( planarConf == 2 ) tagValue = "Planar";
			else
			tagValue = Integer.toString(planarConf);
			break;
		case 0x0128:
			tagName = "ResolutionUnit";
			short resolUnit = TagValueReader.readShort(reader, byteOrder);
			if 		( resolUnit == 1 ) tagValue = "None";
			else if ( resolUnit == 2 ) tagValue = "Inch";
			else if ( resolUnit == 3 ) tagValue = "Centimeter";
			else 
			tagValue = Integer.toString(resolUnit);
			break;
		case 0x0131:
		    tagName = "Software";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x0132:
		    tagName = "DateTime";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x013b:
		    tagName = "Artist";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x013c:
		    tagName = "HostComputer";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x0140:
		    tagName = "ColorMap";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x014A:
		    tagName = "SubIFD offsets";
		    requireValueData(reader, cmpCount, 4);
		    int subIfdOffsets[] = new int[cmpCount];
		    subIfdCount = cmpCount;
		    subIfds = new TiffDirectory[cmpCount];
		    tagValue = "";
		    // All offsets are read before any nested directory is parsed, because each nested
		    // parse seeks elsewhere and the position in this offset array would be lost.
		    for (int i = 0; i < cmpCount; i++) {
		        subIfdOffsets[i] = TagValueReader.readInt(reader, byteOrder);
		        tagValue += " " + subIfdOffsets[i];
		    }
		    // An offset already on the enclosing chain throws instead of recursing without end.
		    // Each nested directory gets its index as imageCnt, so its lines read subIFD1, subIFD2
		    // and so on.
		    for (int i = 0; i < cmpCount; i++) {
		        if ( parentOffsets.contains(subIfdOffsets[i]) )
		            throw new IOException("SubIFD at offset " + subIfdOffsets[i] + " refers to an enclosing directory");
		        subIfds[i] = new TiffDirectory(reader, byteOrder, tiffBase, subIfdOffsets[i], i, "subIFD", parentOffsets);
		    }
		    break;		    
		case 0x0152:
		    tagName = "ExtraSamples";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x0201:
		    tagName = "ThumbnailOffset";
		    tagValue = Integer.toString(TagValueReader.readValue(format, reader, byteOrder));
		    break;
		case 0x0202:
			tagName = "ThumbnailLenght";
			tagValue = Integer.toString(TagValueReader.readValue(format, reader, byteOrder));
			break;
		case 0x0213:
		    tagName = "YCbCrPositioning";
		    tagValue = Integer.toString(TagValueReader.readValue(format, reader, byteOrder));
		    if (tagValue.equals("1")) tagValue = "Centered ";
		    else if (tagValue.equals("2")) tagValue  = "Co-sited";
		    break;
		case 0x0214:
			tagName = "ReferenceBlackWhite";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x02bc:
		    tagName = "XML packet";
		    requireValueData(reader, cmpCount, 1);
		    byte[] XMLpacket = new byte[cmpCount];
		    for (int i = 0; i < cmpCount; i++) {
		        XMLpacket[i] = reader.readByte();
		    }
		    tagValue = "not shown";
		    break;
		case 0x828d:
		    tagName = "CFARepeatPatternDim";
		    tagValue = "";
		    // One short per value, separated by spaces, e.g. 2 2.
		    for (int i = 0; i < cmpCount; i++) {
		    	if ( i == 0 ) tagValue += TagValueReader.readShort(reader, byteOrder);
		    	else
		    	tagValue += " " + TagValueReader.readShort(reader, byteOrder);
		    }
		    break;
		case 0x828e:
		    tagName = "CFAPattern2";
		    requireValueData(reader, cmpCount, 1);
		    cfaPattern  = new byte[cmpCount];
		    tagValue = "";
		    String c = "";
		    for (int i = 0; i < cmpCount; i++) {
		        cfaPattern[i] = (byte)reader.read();
		        // Bytes 0, 1 and 2 are named R, G and B, and other bytes are printed as numbers,
		        // e.g. 0 1 1 2 gives R G G B.
		        if ( cfaPattern[i] == 0 ) c = "R";
		        	else
		        if ( cfaPattern[i] == 1 ) c = "G";
		        	else
		        if ( cfaPattern[i] == 2 ) c = "B";
		        	else
		        	c =  Integer.toString(cfaPattern[i]);
		        if ( i == 0 ) tagValue += c;
		        else
		        tagValue += " " + c;
		        }
		   break;
		case 0x8298:
		    tagName = "Copyright";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x8769:
			tagName = "Exif";
			tagValue = Integer.toString(colorCorrection = TagValueReader.readValue(format, reader, byteOrder));
			// A negative value is not followed as a sub-directory. The entry is relabelled ICC
			// profile, shown as text, and ExifIfd is not built.
			if (colorCorrection < 0) {
		    	tagName = "ICC profile";
		    	tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    	break;
			}
		    // make must already be set by an earlier Make entry to reach ExifIfd; it is
		    // cleared after the loop.
		    exifDirectory  = new ExifIfd(reader, byteOrder, tiffBase, colorCorrection, make);
			break;
		case 0x8825:
			tagName = "GPSInfo";
			tagValue = Integer.toString(colorCorrection = TagValueReader.readValue(format, reader, byteOrder));
		    // GpsIfd reads from the same reader. The seek to valPos after the switch undoes
		    // whatever position it leaves behind.
		    gpsDirectory   = new GpsIfd(reader, byteOrder, tiffBase, colorCorrection);
		    break;
		case 0x8773:
		    tagName = "ICC profile";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x83bb:
		    tagName = "IPTC";
		    tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		    break;
		case 0x9003:
			tagName = "DateTimeOriginal";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x9217:
			tagName = "SensingMethod";
			tagValue = Integer.toString(TagValueReader.readValue(format, reader, byteOrder));
			if (tagValue.equals("1")) tagValue = "Monochrome area";
			else
			if (tagValue.equals("2")) tagValue = "One-chip color area"; 
			else
			if (tagValue.equals("3")) tagValue = "Two-chip color area";
			else
			if (tagValue.equals("4")) tagValue = "Three-chip color area";
			else
			if (tagValue.equals("5")) tagValue = "Color sequential area";
			else
			if (tagValue.equals("6")) tagValue = "Monochrome linear";
			else
			if (tagValue.equals("7")) tagValue = "Trilinear";
			else
			if (tagValue.equals("8")) tagValue = "Color sequential linear";
			break;
		case 0x9216:
			tagName = "TIFF-EPStandardID";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0xC612:
			tagName = "DNGVersion";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c613:
			tagName = "DNGBackwardVersion";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c614:
			tagName = "UniqueCameraModel";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c615:
			tagName = "LocalizedCameraModel";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0xc616:
			tagName = "CFAPlaneColor";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c617:
			tagName = "CFALayout";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c618:
			tagName = "LinearizationTable";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c619:
			tagName = "BlackLevelRepeatDim";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c61a:
			tagName = "BlackLevel";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;	
		case 0x00c61b:
			tagName = "BlackLevelDeltaH";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0x00c61c:
			tagName = "BlackLevelDeltaV";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;	
		case 0x00c61d:
			tagName = "WhiteLevel";
			// The value is parsed as a long; a negative value is masked to 16 bits, so "-1" becomes 65535.
			// A value that does not parse gives whiteLevel 0 and keeps the raw text.
			String s = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder).trim();
			try {
				long wl = Long.parseLong(s);
				this.whiteLevel  = (int) (wl < 0 ? wl & 0xFFFF : wl);
				tagValue = Integer.toString(whiteLevel);
			} catch ( NumberFormatException e)
			{ whiteLevel = 0;
			  tagValue = s;
			  s = null; }
			break;
		case 0xc61e:
			tagName = "DefaultScale";
			// Format 3 reads two shorts and format 4 two ints. Any other format is taken as two
			// rationals, each reduced by integer division, so 3/2 gives 1, and a zero denominator
			// throws ArithmeticException.
			if ( format ==3 ) {
				tagValue = (int)TagValueReader.readShort(reader, byteOrder) + " " 
				+ (int)TagValueReader.readShort(reader, byteOrder);
			}
			else
				if ( format ==4 ) {
					tagValue = TagValueReader.readInt(reader, byteOrder) + " " 
					+ TagValueReader.readInt(reader, byteOrder);
				}
			else
				{
					int m[] = TagValueReader.readRational(reader, byteOrder);
					int M[] = TagValueReader.readRational(reader, byteOrder);
					tagValue = (m[0] / m[1]) + " " + (M[0] / M[1]);
				    m = null;
				    M = null;
				}
			break;
		case 0xc61f:
			tagName = "DefaultCropOrigin";
			// Same format handling as DefaultScale, but the two results are kept as cropOriginX
			// and cropOriginY.
			if ( format ==3 ) {
				cropOriginX = TagValueReader.readShort(reader, byteOrder);
				cropOriginY = TagValueReader.readShort(reader, byteOrder);
				tagValue = cropOriginX + " " + cropOriginY;
			}
			else
				if ( format ==4 ) {
					cropOriginX = TagValueReader.readInt(reader, byteOrder);
					cropOriginY = TagValueReader.readInt(reader, byteOrder);
					tagValue = cropOriginX + " " + cropOriginY;
				}
			else
				{
					int m[] = TagValueReader.readRational(reader, byteOrder);
					int M[] = TagValueReader.readRational(reader, byteOrder);
					cropOriginX = (m[0] / m[1]); 
					cropOriginY = (M[0] / M[1]);
					tagValue = cropOriginX + " " + cropOriginY;
				    m = null;
				    M = null;
				}
			break;
		case 0xc620:
			tagName = "DefaultCropSize";
			// Same format handling again, e.g. rationals 6000/1 and 4000/1 give a crop of 6000 by
			// 4000.
			if ( format ==3 ) {
				this.cropWidth  = TagValueReader.readShort(reader, byteOrder);
				this.cropHeight = TagValueReader.readShort(reader, byteOrder);
				tagValue = this.cropWidth + " " + this.cropHeight;
			}
			else
				if ( format ==4 ) {
					this.cropWidth  = TagValueReader.readInt(reader, byteOrder);
					this.cropHeight = TagValueReader.readInt(reader, byteOrder);
					tagValue = this.cropWidth + " " + this.cropHeight;
						}
			else
				{
					int m[] = TagValueReader.readRational(reader, byteOrder);
					int M[] = TagValueReader.readRational(reader, byteOrder);
				    this.cropWidth  = (m[0] / m[1]); 
				    this.cropHeight = (M[0] / M[1]);
					tagValue = this.cropWidth + " " + this.cropHeight;
				    m = null;
				    M = null;
				}
			break;
		case 0xc621:
			tagName = "ColorMatrix1";
			// Exactly nine rationals are read whatever cmpCount says, filling a 3x3 matrix in
			// reading order. Division is in float, so a zero denominator gives Infinity or NaN
			// rather than an exception.
			colorMatrix1 = new float[9];
			tagValue = "";
			s = "";
			for (int i=0; i<9; i++) {
				int m[] = TagValueReader.readRational(reader, byteOrder);
				colorMatrix1[i] = ((float)m[0] / (float)m[1]);
				m = null;
				s = AstroPixelProcessor.decimalFormat.format(colorMatrix1[i]) + " ";
				tagValue += s;
				s = null;
			}
			break;
		case 0xc622:
			tagName = "ColorMatrix2";
			colorMatrix2 = new float[9];
			tagValue = "";
			s = "";
			for (int i=0; i<9; i++) {
				int m[] = TagValueReader.readRational(reader, byteOrder);
				colorMatrix2[i] = ((float)m[0] / (float)m[1]);
				m = null;
				s = AstroPixelProcessor.decimalFormat.format(colorMatrix2[i]) + " ";
				tagValue += s;
				s = null;
			}
			break;
		case 0xC623:
			tagName = "CameraCalibration1";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0xc624:
			tagName = "CameraCalibration2";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0xC628:
			tagName = "AsShotNeutral";
			// Only three rationals are read, and each is stored as its reciprocal, e.g. 1/2
			// becomes 2.0. The fourth slot stays 0.0.
			asShotNeutral = new double[4];
			tagValue = "";
			s = "";
			for (int i=0; i<3; i++) {
				int m[] = TagValueReader.readRational(reader, byteOrder);
				asShotNeutral[i] = 1.0 / ((float)m[0] / (float)m[1]);
				m = null;
				s = AstroPixelProcessor.decimalFormat.format(asShotNeutral[i]) + " ";
				tagValue += s;
				s = null;
			}
			break;
		case 0xc65a:
			tagName = "CalibrationIlluminant1";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0xc65b:
			tagName = "CalibrationIlluminant2";
			tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
			break;
		case 0xc640:
			tagName = "CR2 slice";
			tagValue = "";
			// Each slice value is read in the entry's format. The text lists the values separated
			// by spaces, with a trailing space.
			requireValueData(reader, cmpCount, areaSize);
			cr2Slices = new int[cmpCount];
			for (int i=0; i<cmpCount; i++) {
				cr2Slices[i] = TagValueReader.readValue(format, reader, byteOrder);
				tagValue += Integer.toString(cr2Slices[i]) + " ";
			}
			break;
		default:
		    tagName = "tag " + Integer.toHexString(tagType);
		    // An unlisted tag is named by its hex number. More than 1024 values are not formatted
		    // into text.
		    if (cmpCount > 1024)
		    	tagValue = "not shown";
		    else
		    	tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder);
		}
	    // The entry prefix has no space before the number, unlike the header line, e.g. subIFD1 -
	    // ImageWidth: 4000.
	    description += System.getProperty("line.separator") + cameraModel + (imageCnt+1) + " - " 
	    			+ tagName + ": " + tagValue;
	    reader.seek(valPos); // continue after this entry's value field
	}
    make = null;
    // Removing startPos lets a later sibling SubIFD reuse this offset without being refused.
    parentOffsets.remove(startPos);
    }
}
