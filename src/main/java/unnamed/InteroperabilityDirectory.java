package unnamed;

import java.io.IOException;

/**
 * Parses the Interoperability IFD that an Exif directory points to, building only a readable
 * description.
 */
public final class InteroperabilityDirectory {

  public String description;
  
/**
 * Byte size per TIFF field type, indexed by format code; entry 0 covers codes of 14 and above.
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
8
};
  
  public InteroperabilityDirectory(RandomAccessReader reader, short byteOrder, int exifBase, long dirPos)
    		                                     throws IOException {
	reader.seek(dirPos + exifBase);
    int numEntries = TagValueReader.readShort(reader, byteOrder);
    description    = "Interoperability IFD contains " + numEntries + " tags";
    while ( numEntries-- > 0 ) {
    int tagType    = TagValueReader.readShort(reader, byteOrder) & 0xFFFF;
    short format   = TagValueReader.readShort(reader, byteOrder);
    int cmpCount   = TagValueReader.readInt(reader, byteOrder);
    // Marks the end of this 12-byte entry; the loop seeks back here after every tag.
    int valPos     = (int) (reader.getStreamPosition()+4);
    int areaSize = 0;
    
    if ( format < 14 ) areaSize = bytesPerFormat[ format ];
    else 
    areaSize = bytesPerFormat[0];
    
    // values larger than 4 bytes are stored at an offset
    if ( cmpCount * areaSize > 4 ) {
    reader.seek(TagValueReader.readInt(reader, byteOrder) + exifBase);
    }
    
    String tagName  = "";
    String tagValue = "";
    switch (tagType) {
    case 0x0001:
      tagName = "InteroperabilityIndex";
      String s = "";
      int c = 0;
      // Each byte becomes one char as is, so a terminating zero byte is kept in the text.
      for (int i = 0; i < cmpCount; i++) {
      c = reader.readByte();
      s += (char) c;
      }
      tagValue = s; 
      break;
    case 0x0002:
      tagName = "InteroperabilityVersion";
      s = "";
      c = 0;
      for (int i = 0; i < cmpCount; i++) {
      c = reader.readByte();
      s += (char) c;
      }
      tagValue = s; 
      break;
    
    default:
      tagName = "tag " + Integer.toHexString(tagType);
      if (cmpCount > 1024)
      	tagValue = "not shown";
      else
      	tagValue = TagValueReader.readValueAsString(format, cmpCount, reader, byteOrder); 
      	break;
    }
    description += System.getProperty("line.separator") + "Interoperability - " +  tagName + ": " + tagValue;
    reader.seek(valPos); // continue after this entry's value field
  }
  }
}
