/*
 * Fills a set of display fields from a PNG metadata reader for one file, and keeps preset defaults
 * wherever the reader reports zero or null. load sets the defaults, copies the reader's values
 * across, builds the info text from bit depth and color type, records width and height, then
 * clears the reader. The getters return whatever the last load or clear left.
 */
package unnamed;

import java.io.File;

public class LegacyRawInfo {
	
	private String info;
	private int[] dimensions;
	private String sizeMb;
	private String compressed;
	private String status;
	private double aperture;
	private double exposure;
	private String lens;
	private String software;
	/**
	 * Overwritten only when the reader reports a nonzero frame count, so a value from a previous
	 * load carries into the next one.
	 */
	private int samplesPerPixel = 1;
	
	public String getSizeMb() {
		return sizeMb;
	}
	public String getInfo() {
		return info;
	}
	public int[] getDimensions() {
		return dimensions;
	}
	public String getCompressed() {
		return compressed;
	}
	public String getSoftware() {
		return software;
	}
	public int getSamplesPerPixel() {
		return samplesPerPixel;
	}
	public String getStatus() {
		return status;
	}
	public double getAperture() {
		return aperture;
	}
	public double getExposure() {
		return exposure;
	}
	public String getLens() {
		return lens;
	}
	/**
	 * Resets only the reference fields; aperture, exposure, software and samplesPerPixel keep
	 * their values.
	 */
	public void clear() {
		
		info = null;
		dimensions = null;
		sizeMb = null;
		status = null;
		compressed = null;
		lens = null;
		

	}
	public void load(File file){
		
		long fileLength;

		fileLength = file.length();
		// Integer division by 1048576 truncates to whole mebibytes: 1,500,000 bytes gives "1", and
		// anything under 1048576 bytes gives "0".
		fileLength = fileLength/1048576L;
		sizeMb = Long.toString(fileLength);

		aperture = 0.0;
		exposure = 0.0;
		compressed = "no";
		lens = "N/A";
		status = "notAvailable";

		PngMetadata pngMeta = new PngMetadata(file);

		software = pngMeta.description;
		if (pngMeta.frameCount != 0) {samplesPerPixel = pngMeta.frameCount;}
		if (pngMeta.ISO != 0.0) {aperture = pngMeta.ISO;}
		if (pngMeta.exposureTime != 0.0) {exposure = pngMeta.exposureTime;}
		if (pngMeta.dateTime != null) {lens = pngMeta.dateTime;}
		if (pngMeta.source != null) {status = pngMeta.source;}
		if (pngMeta.shotMode != null) {compressed = pngMeta.shotMode;}

		int channels = 0;
		String colorType = null;
		int bitsPerSample = 0;
		String sizeStr = null;
		
		if (pngMeta.colorType != 0) {channels = pngMeta.colorType;}
		if (pngMeta.colorTypeDescription != null) {colorType = pngMeta.colorTypeDescription;}
		if (pngMeta.bitsPerComponent != 0){ bitsPerSample = pngMeta.bitsPerComponent;}

		// A channel count of 1 forces "GRAY" over any reported description. A count of 3 keeps the
		// description or falls back to "RGB". Every other count, including 0 when none was
		// reported, becomes "unknown". Example: 8 bits, 3 channels and no description give info
		// "8b RGB".
		if(channels == 1) {
			colorType = "GRAY";
		}
		else if(channels == 3) {
			if(colorType == null){colorType = "RGB";}
		}
		else {colorType = "unknown";}

		sizeStr = Integer.toString(bitsPerSample);
		sizeStr += "b ";
		sizeStr += colorType;

		info = sizeStr;

		sizeStr = null;
		dimensions = new int[2];
		dimensions[0] = 0;
		dimensions[1] = 0;
		if (pngMeta.width != 0) {dimensions[0] = pngMeta.width;}
		if (pngMeta.height != 0) {dimensions[1] = pngMeta.height;}

		pngMeta.clear();
		pngMeta = null;
	}
}
