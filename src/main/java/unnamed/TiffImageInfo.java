/*
 * Reads the first TIFF directory of a file, plus a separate raw-metadata reader, to fill summary
 * fields for display. load opens the file and walks the chain of directory offsets. It then
 * derives dimensions, bit-depth text, color space, profile, aperture, exposure, lens and camera
 * name mainly from the first directory and its EXIF sub-directory. Where no EXIF directory exists
 * it uses the raw reader instead. valid tells whether the directory walk succeeded; on failure
 * load returns before any other field changes.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

public class TiffImageInfo {
	
	private String info;
	private int[] dimensions;
	private String sizeMb;
	private String make;
	private String hasProfile;
	private double aperture;
	private double exposure;
	private String lens;
	private String software;
	private int samplesPerPixel;
	private boolean valid;
	
	public TiffImageInfo() {samplesPerPixel = 1;}

	public boolean isValid() {return valid;}
	public String getSizeMb() {return sizeMb;}
	public String getSoftware() {return software;}
	public int getSamplesPerPixel() {return samplesPerPixel;}
	public String getInfo() {return info;}
	public int[] getDimensions() {return dimensions;}
	public double getAperture() {return aperture;}
	public double getExposure() {return exposure;}
	public String getLens() {return lens;}
	public String getMake() {return make;}
	public String getHasProfile() {return hasProfile;}
	
	public void clear() {
		
		info = null;
		dimensions = null;
		sizeMb = null;
		make = null;
		hasProfile = null;
		lens = null;

	}
	public void load(File file){
		
		int ifdIndex;
		int offset, x;
		short tagType, i;
		String colorSpace;
		RawMetadataReader rawMeta;
		
		sizeMb = Long.toString(file.length()/1048576);
		ifdIndex = 0;
		// At most ten directories are kept; the loop stops before parsing any further ones.
		TiffDirectory[] tiffDir = new TiffDirectory[10];
		try (RandomAccessFile rf = new RandomAccessFile(file,"r");
				FileImageInputStream iios = new FileImageInputStream(rf);
				RandomAccessReader dr = new FileDataReader(iios)) {
			dr.seek(0L);
			x = 0;
			// The byte-order mark at offset 0 sets tagType, which every later read uses; offset 4
			// holds the first directory offset.
			tagType = TagValueReader.readByteOrder(dr);
			offset = 0;
			dr.seek(4L);

			// Each pass reads an offset from the current position, so the loop relies on each
			// TiffDirectory leaving the stream at the next-directory link. A zero offset ends the
			// chain.
			while ((x = TagValueReader.readInt(dr,tagType)) != 0) {
				if (ifdIndex == tiffDir.length) {break;}
				// The array index is evaluated before the right side, so ifdIndex-1 equals the
				// slot being filled; the first directory gets 0.
				tiffDir[ifdIndex++] = new TiffDirectory(dr,tagType,offset,x,ifdIndex-1,"IFD");
			}

			valid = true;
		}
		catch (IOException exp) {
			// The remaining fields keep the values from any earlier load.
			valid = false;
			return;
		}

		dimensions = new int[2];
		dimensions[0] = tiffDir[0].imageWidth;
		dimensions[1] = tiffDir[0].imageLength;

		int[] bitsps = tiffDir[0].bitsPerSample;
		colorSpace = "unknown";
		
		// An EXIF color-space value of 1 wins. Otherwise the number of bits-per-sample entries
		// decides: one gives "GRAY", three give "RGB", and any other count stays "unknown".
		if(tiffDir[0].exifDirectory != null){			
			if(tiffDir[0].exifDirectory.colorSpace == 1){ // sRGB
				colorSpace = "sRGB";
			}
			else if(bitsps.length == 1){
				colorSpace = "GRAY";
			}
			else if(bitsps.length == 3){
				colorSpace = "RGB";
			}
		}
		else{
			if(bitsps.length == 1){
				colorSpace = "GRAY";
			}
			else if(bitsps.length == 3){
				colorSpace = "RGB";
			}
		}
		
		if (bitsps == null || colorSpace == null) {
			info = "unknown";
		}
		else{ 
			// Only the first sample's depth is shown; for example {8,8,8} with EXIF color space 1
			// gives "8b sRGB".
			info = Integer.toString(bitsps[0]) + "b " + colorSpace;
		}
		bitsps = null;
		colorSpace = null;

		// Only photometric interpretation 32803 counts as having a profile; in that case an EXIF
		// profile name, when present, replaces "yes".
		if (tiffDir[0].photometricInterpretation != 32803) {
			hasProfile = "no";
		}
		else {
			hasProfile = "yes";
			if (tiffDir[0].exifDirectory != null) {
				if (tiffDir[0].exifDirectory.profileName != null) {hasProfile = tiffDir[0].exifDirectory.profileName;}
			}
		}

		software = null;
		rawMeta = new RawMetadataReader(file);
		software = rawMeta.software;

		if(rawMeta.samplesPerPixel != 0) {
			samplesPerPixel = rawMeta.samplesPerPixel;
		}
		// Same order for aperture, exposure and lens: when an EXIF directory exists its value is
		// used, or 0 / "N/A" if it is unset, even if the raw reader has a value. The raw value
		// applies only without EXIF, with -1 or null meaning absent.
		if (tiffDir[0].exifDirectory != null) {
			if (tiffDir[0].exifDirectory.apertureValue != 0) {
				aperture = tiffDir[0].exifDirectory.apertureValue;
			}
			else {
				aperture = 0;
			}
		}
		else if(rawMeta.aperture != -1) {
			aperture = rawMeta.aperture;
		}
		else {
			aperture = 0;
		}

		if (tiffDir[0].exifDirectory != null) {
			if (tiffDir[0].exifDirectory.exposureTime != 0) {
				exposure = tiffDir[0].exifDirectory.exposureTime;
			}
			else {
				exposure = 0;
			}
		}
		else if(rawMeta.exposure != -1) {
			exposure = rawMeta.exposure;
		}
		else {exposure = 0;}
		if (tiffDir[0].exifDirectory != null) {
			if (tiffDir[0].exifDirectory.lensModel != null) {
				lens = tiffDir[0].exifDirectory.lensModel;
			}
			else {
				lens = "N/A";
			}
		}
		else if(rawMeta.lens != null) {
			lens = rawMeta.lens;
		}
		else {lens = "N/A";}
		
		rawMeta.clear();
		rawMeta = null;

		// Example: a model of " abc " becomes "ABC".
		if(tiffDir[0].model != null) {make = tiffDir[0].model.toUpperCase().trim();}
		else {make = "notAvailable";}

		tiffDir[0].exifDirectory = null;
		tiffDir[0] = null;
		for(i = 0; i < ifdIndex; i++){tiffDir[i] = null;}
		tiffDir = null;
	}
}
