/*
 * Collects size, bit depth, color-space name, crop dimensions and a few shot fields for one raw
 * file through a NikonColorMatrices reader. The reader is opened, then its metadata is read, then
 * its tags are extracted, and only after that are its getters used. If opening or reading metadata
 * fails, clear runs and load returns early. The reference fields are then null, while aperture and
 * exposure keep their earlier values.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import com.dalrivio.rawConversion.NikonColorMatrices;

public class RawImageInfo {

	private String info;
	private int[] dimensions;
	private String sizeMb;
	private double aperture;
	private double exposure;
	private String make;
	private String model;
	private String lens;
	
	public String getSizeMb() {
		return sizeMb;
	}
	public String getInfo() {
		return info;
	}
	public int[] getDimensions() {
		return dimensions;
	}	
	public double getAperture() {
		return aperture;
	}
	public double getExposure() {
		return exposure;
	}
	public String getMake() {
		return make;
	}
	public String getModel() {
		return model;
	}
	public String getLens() {
		return lens;
	}
	public void clear() {
		
		info = null;
		dimensions = null;
		sizeMb = null;
		lens = null;
		model = null;
		make = null;
	}
	public void load(File file){
		
		NikonColorMatrices nikonRaw;
		String sizeStr;
		long fileLength;

		fileLength = file.length();
		fileLength = fileLength/1048576L;
		sizeMb = Long.toString(fileLength);

		nikonRaw = new NikonColorMatrices();
		try {nikonRaw.openFile(file);}
		catch(IOException exp) {clear(); return;}
		try{nikonRaw.readMetadata();}
		catch(IOException exp) {
			clear();
			// A failure while closing after a failed read is ignored, so the early return still
			// happens.
			try {nikonRaw.close();}
			catch(IOException closeExp) {}
			return;
		}
		nikonRaw.extractTags();

		// info takes the form "<precision>b <color space name>", for example "14b " followed by
		// the name.
		sizeStr = Integer.toString(nikonRaw.readPrecision());
		sizeStr += "b ";
		sizeStr += nikonRaw.getColorSpaceName();

		info = sizeStr;

		dimensions = nikonRaw.getCropDimensions();	

		aperture = nikonRaw.getIso();
		exposure = nikonRaw.getExposure();
		make = nikonRaw.getTimeOfExposure();
		model = nikonRaw.detectPattern();
		lens = nikonRaw.getCameraModel();

		// Close errors are ignored because every field is already set at this point.
		try {nikonRaw.close();}
		catch(IOException exp) {}
		nikonRaw = null;
	}
}
