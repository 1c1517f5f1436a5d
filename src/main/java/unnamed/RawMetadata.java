/*
 * Reads a raw camera file's metadata through a LibRawConverter and keeps it for ImageLoader's raw
 * branches. readRawFile returns a two-slot array whose element 0 is the success flag and whose
 * element 1 holds a JTextArea message on failure. The getters mean something only after a true
 * flag. The converter is given the file and reads its metadata before openRawFile; a state of 0
 * means the file opened, and any other state gets its message from LibRawErrorHandler.
 */
package unnamed;

import com.dalrivio.rawConversion.LibRawConverter;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

public class RawMetadata {

    //<editor-fold defaultstate="collapsed" desc="Getters">
    public String getFileSize() {
        return fileSize;
    }

    public String getColorSpace() {
        return colorSpace;
    }

    public int[] getDimensions() {
        return dimensions;
    }

    public double getExposure() {
        return exposure;
    }

    public double getAperture() {
        return aperture;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    public String getLensInfo() {
        return lensInfo;
    }

    public String getSourceName() {
        return sourceName;
    }
    //</editor-fold>

    public void clearData() {
        colorSpace = null;
        dimensions = null;
        fileSize = null;
        sourceName = null;
        lensInfo = null;
        cameraModel = null;
    }

    private String colorSpace;
    private int dimensions[];
    private String fileSize;
    private double exposure;
    private double aperture;
    private String cameraModel;
    private String lensInfo;
    private String sourceName;

    public Object[] readRawFile (File formattedImage) {
        Object results[] = new Object [2];
        // The size is floored to whole megabytes: a 25,000,000-byte file gives "23".
        fileSize = Long.toString(formattedImage.length() / 1048576); //in MB
		LibRawConverter rawSample = new LibRawConverter();
		rawSample.setFile(formattedImage);
		rawSample.readMetadata();
		int imageReaderState = rawSample.openRawFile();
        if (imageReaderState == 0) {
			rawSample.readRawInfo(true, true);
			// Joins the bit depth, "b " and the converter's color space text; ImageLoader scans
			// this text for GRAY or RGB.
			colorSpace = Integer.toString(rawSample.getBitDepth()) + "b " + rawSample.getColorSpace();
            try {
                // A failure reading the crop size ends the load with a message, and the fields not
                // yet set keep their values from any earlier call.
                dimensions = rawSample.getCropDimensions();
            } catch (IOException ex) {
                        JTextArea msg = new JTextArea();
                        msg.append("LibRaw 2021-10 snapshot can't open/read this file..." + System.lineSeparator());
                        msg.append("Please check the file, it could be corrupted..." + System.lineSeparator());
                        results[0] = false;
                        results[1] = msg;
                        msg = null;
                        return results;
            }
            // Values land in fields with other names: exposure holds the ISO, aperture the
            // exposure, cameraModel the time of exposure, lensInfo the filter pattern and
            // sourceName the model.
            exposure = rawSample.getIso();
			aperture = rawSample.getExposure();
			cameraModel = rawSample.getTimeOfExposure();
			lensInfo = rawSample.getFilterPattern();
            sourceName = rawSample.getModel();
			// Closes the converter once every value has been copied out.
			rawSample.close();
			rawSample.releaseResources();
            rawSample = null;
        } else {
            JTextArea msg = LibRawErrorHandler.buildMessageArea(formattedImage, imageReaderState, true);
            results[0] = false;
            results[1] = msg;
            msg = null;
            return results;
        }
        // Element 1 stays null on success.
        results[0] = true;
        return results;
    }

}
