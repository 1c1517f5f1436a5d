/*
 * Picks a metadata reader from a format label and copies that reader's values into this object's
 * fields, which callers then read through the getters. loadImage has one branch per label. FITS,
 * TIFF, JPEG and PNG each have their own reader. Two raw labels choose between RawMetadata and a
 * fallback reader based on the shared libLoaded flag, and the remaining raw labels always use
 * RawMetadata. Each branch either returns a failure array at once or fills the fields. A shared
 * final step then derives colorMode from colorSpace. Each load overwrites only some fields, so the
 * getters should be read after a successful load and before clearData.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

import javax.swing.JTextArea;

/**
 * Loads supported images and exposes their metadata.
 */
public class ImageLoader {

    /**
     * Loads image metadata from a file and populates temporary loader fields.
     *
     * @param formattedImg the candidate image file
     * @param imageType the detected image type label
     * @return result array containing success flag and optional message content
     */
    public Object[] loadImage(File formattedImg, String imageType) {
        // results is reused: a reader's failure array is passed back unchanged, while success
        // always builds a fresh two-slot array at the end.
        Object[] results = null;
        // imageType must be non-null because equals is called on it. Element 0 of every returned
        // array is the success flag; on failure, element 1 is a JTextArea holding the message for
        // the user.
        if (imageType.equals("unsupported image")) {
            results = new Object [2];
            JTextArea msg = new JTextArea();
            msg.append("This file type is unsupported or locked by another process");
            results[0] = false;
            results[1] = msg;
            msg = null;
            return results;
        } else if (imageType.equals("FITS image")) {
            // Only this reader fills frameType, colorMode, isFlipped and the two coefficient
            // arrays; a non-null filter from it skips the colorMode derivation below.
            FitsMetadata keywordManager = new FitsMetadata();
            results = keywordManager.load(formattedImg);
            // A false flag is passed back with the reader's own message, after clear() drops what
            // was partly read.
            if (!(boolean)results[0]) {
                keywordManager.clear();
                return results;
            } else {
                // Each branch maps its own reader's getters onto the shared fields, so a field's
                // content depends on the branch; here width gets the gain and height the exposure.
                width = keywordManager.getGain();
                height = keywordManager.getExposure();
                cameraModel = keywordManager.getDateObs();
                sourceName = keywordManager.getCamera();
                colorSpace = keywordManager.getDescription();
                dimensions = keywordManager.getDimensions();
                lensInfo = keywordManager.getBayerPattern();
                format = keywordManager.getFileSizeMb();
                redCoefficients = keywordManager.getBackgroundLevels();
                blueCoefficients = keywordManager.getNoiseLevels();
                hasBayerPattern = keywordManager.isCalibrationFrame();
                isLinear = keywordManager.isStacked();
                isFlipped = keywordManager.isMasterMap();
                frameType = keywordManager.getFrameType();
                colorMode = keywordManager.getFilter();
                keywordManager.clear();
                keywordManager = null;
            }
        } else if (imageType.equals("TIFF image")) {
            // This reader reports success through isValid() after load rather than through a
            // result array, so the failure message is built here.
            TiffImageInfo keywordManager = new TiffImageInfo();
            keywordManager.load(formattedImg);
            if (!keywordManager.isValid()) {
                results = new Object [2];
                JTextArea msg = new JTextArea();
                msg.append("This TIFF file is unsupported or locked by another process." + System.lineSeparator() + System.lineSeparator() + "Please send it to support@vendor.example if loading keeps failing.");
                results[0] = false;
                results[1] = msg;
                msg = null;
                return results;
            } else {
                // Only the TIFF, JPEG and PNG branches set bitDepth and dateTaken; after any other
                // branch these keep whatever an earlier load on this object stored.
                width = keywordManager.getAperture();
                height = keywordManager.getExposure();
                cameraModel = keywordManager.getLens();
                sourceName = keywordManager.getMake();
                colorSpace = keywordManager.getInfo();
                dimensions = keywordManager.getDimensions();
                lensInfo = keywordManager.getHasProfile();
                format = keywordManager.getSizeMb();
                bitDepth = keywordManager.getSamplesPerPixel();
                dateTaken = keywordManager.getSoftware();
                // Setting frameType and colorMode to null makes getFrameType return its not-found
                // marker and ensures the colorMode derivation below runs.
                hasBayerPattern = false;
                isLinear = false;
                frameType = null;
                colorMode = null;
                keywordManager.clear();
                keywordManager = null;
            }
        } else if (imageType.equals("Canon CR2 image")) {
            // The shared libLoaded flag picks the reader: when it is true, this branch uses
            // RawMetadata like the other raw labels; when false, it uses a fallback whose getters
            // map onto the fields differently.
            if (AstroPixelProcessor.libLoaded) {
                RawMetadata keywordManager = new RawMetadata();
                results = keywordManager.readRawFile(formattedImg);
                if (!(boolean)results[0]) {
                    keywordManager.clearData();
                    return results;
                }
                width = keywordManager.getExposure();
                height = keywordManager.getAperture();
                cameraModel = keywordManager.getCameraModel();
                sourceName = keywordManager.getSourceName();
                colorSpace = keywordManager.getColorSpace();
                dimensions = keywordManager.getDimensions();
                lensInfo = keywordManager.getLensInfo();
                format = keywordManager.getFileSize();
                hasBayerPattern = false;
                isLinear = false;
                frameType = null;
                colorMode = null;
                keywordManager.clearData();
                keywordManager = null;
            } else {
                // In the fallback, the failure check and message come from the reader's own result
                // array, as in the FITS branch.
                RawFileInfo keywordManager = new RawFileInfo();
                results = keywordManager.load(formattedImg);
                if (!(boolean)results[0]) {
                    keywordManager.clear();
                    return results;
                }
                width = keywordManager.getScaleFactor();
                height = keywordManager.getGain();
                cameraModel = keywordManager.getModel();
                sourceName = keywordManager.getFilter();
                colorSpace = keywordManager.getBitDepthInfo();
                dimensions = keywordManager.getBlackLevels();
                lensInfo = keywordManager.getLabel();
                format = keywordManager.getFileSizeMb();
                hasBayerPattern = false;
                isLinear = false;
                frameType = null;
                colorMode = null;
                keywordManager.clear();
                keywordManager = null;
            }
        } else if (imageType.equals("Nikon NEF image")) {
            // This branch makes the same libLoaded choice as the one above, but with a different
            // fallback reader.
            if (AstroPixelProcessor.libLoaded) {
                RawMetadata keywordManager = new RawMetadata();
                results = keywordManager.readRawFile(formattedImg);
                if (!(boolean)results[0]) {
                    keywordManager.clearData();
                    return results;
                }
                width = keywordManager.getExposure();
                height = keywordManager.getAperture();
                cameraModel = keywordManager.getCameraModel();
                sourceName = keywordManager.getSourceName();
                colorSpace = keywordManager.getColorSpace();
                dimensions = keywordManager.getDimensions();
                lensInfo = keywordManager.getLensInfo();
                format = keywordManager.getFileSize();
                hasBayerPattern = false;
                isLinear = false;
                frameType = null;
                colorMode = null;
                keywordManager.clearData();
                keywordManager = null;
            } else {
                RawImageInfo keywordManager = new RawImageInfo();
                // A file that can't be opened or read leaves the info label null and ends the load.
                keywordManager.load(formattedImg);
                if (keywordManager.getInfo() == null) {
                    return new Object[]{false, new JTextArea("This NEF file can't be opened or read")};
                }
                width = keywordManager.getAperture();
                height = keywordManager.getExposure();
                cameraModel = keywordManager.getMake();
                sourceName = keywordManager.getLens();
                colorSpace = keywordManager.getInfo();
                dimensions = keywordManager.getDimensions();
                lensInfo = keywordManager.getModel();
                format = keywordManager.getSizeMb();
                hasBayerPattern = false;
                isLinear = false;
                frameType = null;
                colorMode = null;
                keywordManager.clear();
                keywordManager = null;
            }
        } else if (imageType.equals("Sony ARW image") || imageType.equals("Adobe DNG image") ||
        imageType.equals("Canon CR3 image") || imageType.equals("Pentax PEF image") ||
        imageType.equals("Olympus ORF image") || imageType.equals("Leica RWL image") ||
        imageType.equals("Panasonic RW2 image") || imageType.equals("Hasselblad FFF image") ||
        imageType.equals("Hasselblad 3FR image") || imageType.equals("RAW image") ||
        imageType.equals("Fujifilm RAF image")) {
            // These labels always go through RawMetadata, even when libLoaded is false; a false
            // flag from readRawFile ends the load with its message.
            RawMetadata keywordManager = new RawMetadata();
            results = keywordManager.readRawFile(formattedImg);
            if (!(boolean)results[0]) {
                keywordManager.clearData();
                return results;
            }
            width = keywordManager.getExposure();
            height = keywordManager.getAperture();
            cameraModel = keywordManager.getCameraModel();
            sourceName = keywordManager.getSourceName();
            colorSpace = keywordManager.getColorSpace();
            dimensions = keywordManager.getDimensions();
            lensInfo = keywordManager.getLensInfo();
            format = keywordManager.getFileSize();
            hasBayerPattern = false;
            isLinear = false;
            frameType = null;
            colorMode = null;
            keywordManager.clearData();
            keywordManager = null;
        } else if (imageType.equals("JPEG image")) {
            // This reader has no failure flag, so the branch always continues to the success
            // result unless a call throws. Its getFileSize value is the bit-depth and color label,
            // such as "8b RGB", which is why it lands in colorSpace.
            JpegMetadata keywordManager = new JpegMetadata();
            keywordManager.readMetadata(formattedImg);
            width = keywordManager.getExposure();
            height = keywordManager.getAperture();
            cameraModel = keywordManager.getCameraModel();
            sourceName = keywordManager.getDateTaken();
            colorSpace = keywordManager.getFileSize();
            dimensions = keywordManager.getThumbnail();
            lensInfo = keywordManager.getCompression();
            format = keywordManager.getSoftware();
            bitDepth = keywordManager.getOrientation();
            dateTaken = keywordManager.getLensInfo();
            hasBayerPattern = false;
            isLinear = false;
            frameType = null;
            colorMode = null;
            keywordManager.clearData();
            keywordManager = null;
        } else if (imageType.equals("PNG image")) {
            // Like the JPEG branch, the PNG branch has no failure check.
            LegacyRawInfo keywordManager = new LegacyRawInfo();
            keywordManager.load(formattedImg);
            width = keywordManager.getAperture();
            height = keywordManager.getExposure();
            cameraModel = keywordManager.getLens();
            sourceName = keywordManager.getStatus();
            colorSpace = keywordManager.getInfo();
            dimensions = keywordManager.getDimensions();
            lensInfo = keywordManager.getCompressed();
            format = keywordManager.getSizeMb();
            bitDepth = keywordManager.getSamplesPerPixel();
            dateTaken = keywordManager.getSoftware();
            hasBayerPattern = false;
            isLinear = false;
            frameType = null;
            colorMode = null;
            keywordManager.clear();
            keywordManager = null;
        } else {
            // Any label not matched above fails with the same message as the unsupported label.
            results = new Object [2];
            JTextArea msg = new JTextArea();
            msg.append("This file type is unsupported or locked by another process");
            results[0] = false;
            results[1] = msg;
            msg = null;
            return results;
        }
        // colorMode is already set here only when the FITS reader supplied it. The derivation
        // needs a non-null colorSpace, and also a non-null lensInfo when colorSpace contains GRAY.
        if (colorMode == null) {
            if (colorSpace.contains("GRAY")) { //image data is stored as monochrome greys
                // lensInfo decides the outcome: the text "no" keeps the data mono, and any other
                // value relabels it as RGB.
                if (lensInfo.equals("no")) {
                    colorMode = "MONO";
                } else {
                    colorMode = "RGB"; //convert one channel GRAY data to RGB
                    // Keeps the text before GRAY and appends RGB: in "8b GRAY", GRAY starts at
                    // index 3, so the result is "8b " + "RGB" = "8b RGB".
                    colorSpace = colorSpace.substring(0, colorSpace.indexOf("GRAY")) + "RGB";
                }
            } else if (colorSpace.contains("sRGB") | colorSpace.contains("sRGB") |
            colorSpace.contains("Adobe RGB") | colorSpace.contains("RGB")) {
                // Any colorSpace containing "RGB", such as "14b sRGB", gives RGB.
                colorMode = "RGB";
            } else {
                // Text with neither GRAY nor RGB, such as the "0b unknown" a JPEG without a
                // component count produces, ends as UNKNOWN.
                colorMode = "UNKNOWN";
            }
        }
        // Element 1 stays null on success, so callers should read the message slot only after a
        // false flag; the loaded values come from the getters.
        results = new Object [2];
        results[0] = true;
        return results;
    }

    /**
     * These fields hold the last load's values; which reader getter fills each one is decided per
     * branch in loadImage.
     */
    private String cameraModel;
    private String colorMode;
    private String colorSpace;
    private String dateTaken;
    private String format;
    private String frameType;
    private String lensInfo;
    private String sourceName;
    /**
     * Only the FITS branch sets this, from isMasterMap; other branches leave it as it was.
     */
    private boolean isFlipped;
    private boolean isLinear;
    private double height;
    private double width;
    private int bitDepth;
    private int[] dimensions;
    /**
     * The coefficient arrays are filled only by the FITS branch, have no getter, and are set to
     * null by clearData.
     */
    private double[] blueCoefficients;
    private double[] redCoefficients;
    private boolean hasBayerPattern;

    /**
     * Returns the file size label.
     *
     * @return file size label
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the color space label.
     *
     * @return color space label
     */
    public String getColorSpace() {
        return colorSpace;
    }

    /**
     * Returns the detected image dimensions.
     *
     * @return two-element width/height array
     */
    public int[] getDimensions() {
        // Returns the stored array reference itself, so a caller's writes into it change what
        // later calls see until the next load.
        return dimensions;
    }

    /**
     * Returns the metadata width/gain value.
     *
     * @return width/gain value
     */
    public double getWidth() {
        return width;
    }

    /**
     * Returns the image creation or scan label.
     *
     * @return creation date label
     */
    public String getDateTaken() {
        return dateTaken;
    }

    /**
     * Returns the metadata bit depth.
     *
     * @return bit depth value
     */
    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * Returns the metadata height/exposure value.
     *
     * @return height/exposure value
     */
    public double getHeight() {
        return height;
    }

    /**
     * Returns the camera model label.
     *
     * @return camera model label
     */
    public String getCameraModel() {
        return cameraModel;
    }

    /**
     * Returns the lens information label.
     *
     * @return lens information label
     */
    public String getLensInfo() {
        return lensInfo;
    }

    /**
     * Returns the metadata source name label.
     *
     * @return source name label
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Returns the detected color mode.
     *
     * @return color mode string
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * Returns the canonicalized frame type name.
     *
     * @return frame type label
     */
    public String getFrameType() {
        // A match swaps in the equal string from frameTypes, so the text stays the same. A null
        // field is replaced by the marker and stored, so later calls also return the marker until
        // a load sets frameType again.
        if (frameType != null) {
            for (int i = 0; i < AstroPixelProcessor.frameTypes.length; i++) {
                if (frameType.equals(AstroPixelProcessor.frameTypes[i])) {
                    frameType = AstroPixelProcessor.frameTypes[i];
                }
            }
        } else {
            frameType = "frameTypeNotFound";
        }
        return frameType;
    }

    /**
     * Returns whether Bayer pattern metadata is present.
     *
     * @return {@code true} when Bayer pattern metadata is present
     */
    public Boolean isHasBayerPattern() {
        // The primitive field is boxed, so this never returns null.
        return hasBayerPattern;
    }

    /**
     * Returns whether MasterMap image metadata was detected.
     *
     * @return {@code true} when image metadata indicates a MasterMap image
     */
    public boolean isFlipped() {
        return isFlipped;
    }

    /**
     * Returns whether linear data metadata was detected.
     *
     * @return {@code true} when image metadata indicates linear data
     */
    public Boolean isLinear() {
        return isLinear;
    }

    /**
     * Clears loader metadata fields.
     */
    public void clearData() {
        // Only text and array fields are cleared; colorMode, frameType, dateTaken, the numbers and
        // the flags keep their values until the next load overwrites them.
        cameraModel = null;
        sourceName = null;
        colorSpace = null;
        dimensions = null;
        lensInfo = null;
        format = null;
        redCoefficients = null;
        blueCoefficients = null;
    }
}
