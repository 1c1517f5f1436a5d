/*
 * Reads camera and image values from an image file's metadata with the metadata-extractor library,
 * and builds a text dump of every tag it sees. The constructor does all the work. It first seeds
 * default values. It then walks each directory the library returns, reading fixed tag numbers and
 * then scanning that directory's tags by name. Directories are visited in library order, so a
 * later hit overwrites an earlier one. The library's read and parse exceptions are caught and
 * dropped, which leaves the defaults in place, and the two color space readings are merged into
 * colorSpace at the end.
 */
package unnamed;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class JpegMetadata2 {
	/**
	 * Stays null when the file cannot be read, because it is only assigned after readMetadata
	 * returns. Otherwise it holds a header line followed by one line per tag.
	 */
	public	String	metadataText;
	public int	 orientation;
	public double isoSpeed;
	public double exposureTime;
	public String dateTimeOriginal;
	public String model;
	public String cfaFlag;
	public int imageWidth;
	public int imageHeight;
	public int bitsPerSample;
	public int componentCount;
	/**
	 * Two separate sources for the color space: colorSpaceTag comes from tag 0x0010 and
	 * colorSpaceExif from entry 0xa001. The constructor merges them into colorSpace.
	 */
	private String colorSpaceTag, colorSpaceExif;
	public String colorSpace;

	/**
	 * Releases only the string fields. The numeric fields and colorSpace keep their current
	 * values.
	 */
	public void clear() {
		metadataText  = null;
		dateTimeOriginal = null;
		model = null;
		cfaFlag = null;
		colorSpaceTag = null;
		colorSpaceExif = null;

	}

public	JpegMetadata2(File file) {
	// These defaults are what callers see for any value the file does not supply, e.g. orientation
	// 1 and model notAvailable.
	this.orientation = 1;
	this.isoSpeed    = 0;
	this.exposureTime = 0;
	this.dateTimeOriginal = "N/A";
	this.model = "notAvailable";
	this.cfaFlag = "no";
	this.imageWidth = 0;
	this.imageHeight = 0;
	this.bitsPerSample = 0;
	this.componentCount = 0;
	this.colorSpaceTag	= null;
	this.colorSpaceExif	= null;
	this.colorSpace	= null;
	
    try {
        Metadata metadata = ImageMetadataReader.readMetadata(file);

        this.metadataText  = "JPEG metadata" +  System.lineSeparator();
        Iterable<Directory> directories = metadata.getDirectories();
        for (Directory directory : directories) {
        	
        	// getInt throws MetadataException when this directory lacks the tag or cannot give it
        	// as an integer, so the empty catch just skips the tag for this directory.
        	try {
                this.isoSpeed = directory.getInt(34855);
        	}
        	catch (MetadataException e) {}
        	// getRational and getString return null when the tag is absent, so only a directory
        	// holding the tag changes the field.
        	Rational exp = directory.getRational(33434);
        	if ( exp != null ) this.exposureTime = exp.doubleValue(); 
        	
        	String dt = directory.getString(36867);
        	if ( dt != null ) this.dateTimeOriginal = dt;
        	
        	String md = directory.getString(272);
        	if ( md != null ) this.model = md;
        	
       		try {
   				// 32803 is the color filter array code. Any directory reporting it sets cfaFlag to
   				// yes, and nothing later sets it back to no.
   				int cs = directory.getInt(262);
   				 if ( cs == 32803 ) this.cfaFlag = "yes";
       		}	
       		catch ( MetadataException e) {}    		
        	
       		try {
       				this.orientation = directory.getInt(274);
       		}	
       		catch ( MetadataException e) {}

            Collection<Tag> tags = directory.getTags();
            
            for (Tag tag : tags) {
                this.metadataText += tag.toString() + System.lineSeparator();
                
               
                // Each check needs both the display name and the tag number to match, so a tag
                // with the same name but a different number in another directory is skipped.
                if	( tag.getTagName().equals("Data Precision") ) {
               		int tagNb = tag.getTagType();
               		if	( tagNb == 0 )
               			try { this.bitsPerSample = directory.getInt(tagNb); }
               				catch ( MetadataException e) {}
               }
                if	( tag.getTagName().equals("Image Width") ) {
               		int tagNb = tag.getTagType();
               		if	( tagNb == 3 )
               			try { this.imageWidth = directory.getInt(tagNb); }
               				catch ( MetadataException e) {}
               }
                    if	( tag.getTagName().equals("Image Height") ) {
               		int tagNb = tag.getTagType();
               		if	( tagNb == 1 )
               			try { this.imageHeight = directory.getInt(tagNb); }
               				catch ( MetadataException e) {}
               }
                if	( tag.getTagName().equals("Number of Components") ) {
               		int tagNb = tag.getTagType();
               		if	( tagNb == 5 )
               			try { this.componentCount = directory.getInt(tagNb); }
               				catch ( MetadataException e) {}
               }
                if	( tag.getTagName().equals("Color space") ) {
               		int tagNb = tag.getTagType();
               		if	( tagNb == 0x0010 ) this.colorSpaceTag = directory.getString(tagNb);
               }
               
                if	( tag.getTagName().equals("Color Space") ) {
               		int tagNb = tag.getTagType();
               		// Any value other than 1 is recorded as RGB, including a failed read that
               		// leaves r at -1.
               		if	( tagNb == 0xa001 ) {
               			int r = -1;
               			try { r = directory.getInt(tagNb); }
               			catch ( MetadataException e) {}
               			if ( r == 1 ) this.colorSpaceExif = "sRGB";
               			else
               				this.colorSpaceExif = "RGB";
               		}
               }
                
            }
            
            directories = null;
            tags = null;
            dt = null;
        	md = null;
        }
        metadata = null;
    } catch ( ImageProcessingException e) {}
     catch ( IOException e) {}
    // The Exif reading wins whenever it is present. Otherwise the tag 0x0010 reading is used, and
    // with neither, colorSpace is null.
    if ( this.colorSpaceTag != null && this.colorSpaceExif != null ) this.colorSpace = this.colorSpaceExif;
    else
    	if ( this.colorSpaceTag != null && this.colorSpaceExif == null ) this.colorSpace = this.colorSpaceTag;
    	else
    		if ( this.colorSpaceTag == null && this.colorSpaceExif != null ) this.colorSpace = this.colorSpaceExif;
    		else
    			this.colorSpace = null;
}


}
