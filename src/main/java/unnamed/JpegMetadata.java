/*
 * Reads a JPEG's metadata through a JpegMetadata2 scanner and keeps it for getter access by
 * ImageLoader's JPEG branch. readMetadata must run before the getters. It resets most fields,
 * copies each scanner value only when it is non-zero or non-null, and builds a bit-depth and color
 * label. Several scanner values land in fields with other names, and getSoftware and getFileSize
 * each return the other's field, so ImageLoader reads each value by where it is stored.
 */
package unnamed;

import java.io.File;

public class JpegMetadata {

    //<editor-fold defaultstate="collapsed" desc="Getters">
    public String getSoftware() {
        // Returns the whole-megabyte size string that readMetadata stores in fileSize.
        return fileSize;
    }

    public String getFileSize() {
        // Returns the label built from bit depth and color space, such as "8b RGB".
        return software;
    }

    /** {@code 0} = width, {@code 1} = height */
    public int[] getThumbnail() {
        return thumbnail;
    }

    public String getCompression() {
        return compression;
    }

    public String getLensInfo() {
        return lensInfo;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getDateTaken() {
        return dateTaken;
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
    //</editor-fold>

    public void clearData() {
        software = null;
        thumbnail = null;
        fileSize = null;
        dateTaken = null;
        compression = null;
        cameraModel = null;
    }

    private String software;
    private int thumbnail[];
    private String fileSize;
    private String compression;
    private String dateTaken;
    private double exposure = 0, aperture = 0;
    private String cameraModel;
    private String lensInfo;
    private int orientation = 1;

    public void readMetadata (File srcFile) {
        // Integer division by 1048576 floors the size: a 5,500,000-byte file gives "5".
        fileSize = Long.toString(srcFile.length() / 1048576); //in MB
        exposure = 0; aperture = 0; compression = "no"; cameraModel = "N/A"; dateTaken = "notAvailable";
        JpegMetadata2 keywordScanner = new JpegMetadata2(srcFile);
        lensInfo = keywordScanner.metadataText;
        // orientation isn't reset on each call, so a zero from the scanner keeps the earlier
        // value, which starts at 1.
        if (keywordScanner.orientation != 0) {
            orientation = keywordScanner.orientation;
        }
        if (keywordScanner.isoSpeed != 0) {
            exposure = keywordScanner.isoSpeed;
        }
        if (keywordScanner.exposureTime != 0) {
            aperture = keywordScanner.exposureTime;
        }
        if (keywordScanner.dateTimeOriginal != null) {
            cameraModel = keywordScanner.dateTimeOriginal;
        }
        if (keywordScanner.model != null) {
            dateTaken = keywordScanner.model;
        }
        if (keywordScanner.cfaFlag != null) {
            compression = keywordScanner.cfaFlag;
        }
        int samplesPerPixel = 0;
        if (keywordScanner.componentCount != 0) {
            samplesPerPixel = keywordScanner.componentCount;
        }
        String colorSpaceName = null;
        if (keywordScanner.colorSpace != null) {
            colorSpaceName = keywordScanner.colorSpace;
        }
        int bitDepth = 0;
        if (keywordScanner.bitsPerSample != 0) {
            bitDepth = keywordScanner.bitsPerSample;
        }
        // Samples per pixel set the color: 1 gives GRAY; 3 keeps the scanner's color space or
        // falls back to RGB; any other count, including the 0 of an absent value, gives unknown.
        if (samplesPerPixel == 1) {
            colorSpaceName = "GRAY";
        } else if (samplesPerPixel == 3) {
            if (colorSpaceName == null) {
                colorSpaceName = "RGB";
            }
        } else {
            colorSpaceName = "unknown";
        }
        // A missing bit depth stays 0, so a file without these values gives "0b unknown".
        software = Integer.toString(bitDepth) + "b " + colorSpaceName;
        colorSpaceName = null;
        thumbnail = new int [2];
        thumbnail[0] = 0; thumbnail[1] = 0;
        if (keywordScanner.imageWidth != 0) {
            thumbnail[0] = keywordScanner.imageWidth;
        }
        if (keywordScanner.imageHeight != 0) {
            thumbnail[1] = keywordScanner.imageHeight;
        }
        keywordScanner.clear();
        keywordScanner = null;
    }

}
