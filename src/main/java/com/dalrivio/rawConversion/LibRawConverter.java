/*
 * Turns one RAW file into a 16-bit interleaved RGB raster and then a BufferedImage, through a
 * native LibRaw session plus TIFF directories read in Java and per-model tables of dimensions,
 * matrices and levels. The calls depend on order: setFile, openRawFile (which creates the inner
 * rawProcessor that every native call goes through), readMetadata, readRawInfo,
 * setColorMatrixForSpace, unpackRaw, white balance and normalization, convertColorSpace, image
 * creation, gamma and computeCrop, then close. The steps pass results to each other only through
 * shared fields such as rawDimensions, width, height, whiteLevel, cameraToXyz and raster, so a
 * step run out of order sees zeros or nulls. unpackRaw and convertColorSpace split the rows into
 * spans, build one worker per span with this object, run them on AstroPixelProcessor.executorA and
 * wait for each. Along the way a text log is collected in details and written out by printDetails.
 */
package com.dalrivio.rawConversion;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.LookupOp;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.stream.FileImageInputStream;

import unnamed.BayerChannelMap;
import unnamed.FileDataReader;
import unnamed.ColorImages;
import unnamed.ImageFormats;
import unnamed.RandomAccessReader;
import unnamed.RoundingUtil;
import unnamed.TagValueReader;
import unnamed.TiffDirectory;
import unnamed.WorkerErrorDialog;

/**
 * Java wrapper around the native LibRaw library that converts RAW files
 * into interleaved RGB rasters and images.
 */
public class LibRawConverter {

    /**
     * Chosen by setColorMatrixForSpace when colorSpaceId is 1 or any value other than 2.
     * convertColorSpace puts it on the right of the camera matrix, so its rows pair with the
     * camera matrix's columns. colorMatrix is given this shared static array itself, not a copy,
     * so a write through colorMatrix would change it for every instance.
     */
    private static final double[][] xyzToSrgbMatrix = {
            {0.4124564, 0.3575761, 0.1804375},
            {0.2126729, 0.7151522, 0.072175},
            {0.0193339, 0.119192, 0.9503041}};
    /**
     * Used in place of the matrix above when colorSpaceId is 2; the same sharing rule applies,
     * since colorMatrix is assigned this static array by reference.
     */
    private static final double[][] xyzToAdobeRgbMatrix = {
            {0.5767309, 0.185554, 0.1881852},
            {0.2973769, 0.6273491, 0.0752741},
            {0.0270343, 0.0706872, 0.9911085}};

    /**
     * Channel indices 0, 1 and 2 stand for red, green and blue in the order the pattern names
     * spell them. Both arrays are only compared with a pattern taken from the brand table in
     * parseRawInfo, to give filterPattern a name.
     */
    private static final int[] RGGB_PATTERN = {0, 1, 1, 2};
    private static final int[] GBRG_PATTERN = {1, 2, 0, 1};

    /**
     * Top-level TIFF directories in file order. readMetadata replaces this with a fresh ten-slot
     * array, so at most ten directories are kept. Slot 0 being null is how parseRawInfo knows no
     * metadata was read and skips every metadata override.
     */
    private TiffDirectory ifds[] = new TiffDirectory[10];

    /**
     * Set when a raster with a float buffer is installed, by setImage, setRaster or the float path
     * of applyFujiRotation; setFile clears it for the next file.
     */
    private boolean hasFloatData = false;
    private File file;
    private String filePath;
    /**
     * LibRaw's size array as adjusted by parseRawInfo: 0 and 1 are crop width and height, 2 and 3
     * full width and height, 4 and 5 crop left and top offsets, 6 and 7 an alternative width and
     * height, 8 and 9 inner crop offsets, and 10 and 11 are read only when isFuji is set.
     */
    private short[] rawDimensions;
    /**
     * Text of the untouched LibRaw values, built before any override, so the log can show them
     * next to the applied dimensions.
     */
    private String dimensionsLog;
    private float[] floatData;
    /**
     * Raw samples from getRawData, replaced by the remapped grid when isFuji is set and dropped
     * once all workers finish. It is package-visible, as are the worker classes built with this
     * object.
     */
    short[] rawData;
    /**
     * Reset to 0 by unpackRaw before the workers run; it is read back only when whiteLevel is 0
     * after they finish, to choose a white level and recompute bitDepth.
     */
    int whiteLevelFallback = 0;
    private String details;
    /**
     * whiteLevel minus appliedBlack, the span that normalizationFactor stretches onto 0 to 65535.
     */
    private int range;
    /**
     * Raster width in pixels: rawDimensions[2] after parseRawInfo, the rotated width after
     * applyFujiRotation, or the raster's own width after setRaster. setImage does not update it.
     */
    int width;
    private int height;
    /**
     * TIFF orientation code, taken from directory 0 when it is not 1, otherwise mapped from
     * LibRaw's flip value when no metadata could be read.
     */
    private int orientation;
    /**
     * Crop origin from the full-resolution sub-IFD, added to LibRaw's offsets. They are only
     * overwritten when a matching sub-IFD is found, never reset between files.
     */
    private short cropOffsetX = 0;
    private short cropOffsetY = 0;
    /**
     * Per-channel camera multipliers with the second entry scaled to 1, or the metadata's
     * asShotNeutral as read. The log prints four entries as R, G1, B, G2, while applyWhiteBalance
     * reads only 0, 1 and 2.
     */
    private double[] whiteBalance;
    /**
     * Nine floats read row-major as a 3x3 matrix by floatArrayToMatrix. It comes from LibRaw, is
     * overwritten in place by a brand table or replaced by a metadata matrix, and is set to null
     * when convertColorSpace finishes.
     */
    private float cameraToXyz[];
    private String fileType;
    private String brand;
    private String model;
    /**
     * Only 1 and 2 map to a named color space; any other value, including one from a maker note,
     * ends up as sRGB.
     */
    private int colorSpaceId = 1;
    /**
     * Derived from whiteLevel by thresholds in parseRawInfo, recomputed in unpackRaw only when
     * whiteLevel is 0 there, and used for the full-scale white when whiteOff is false.
     */
    private int bitDepth;
    private String colorSpace = "sRGB";
    /**
     * Null until setColorMatrixForSpace runs, and null again after convertColorSpace.
     */
    private double colorMatrix[][];
    private double iso;
    private double exposure;
    /**
     * Built by readMetadata. The exact text "unsupported image" marks a failed read, and
     * parseRawInfo compares against that string to decide whether to ask LibRaw for the
     * orientation.
     */
    private String metadata = null;
    private String timeOfExposure;
    /**
     * Keeps "no" when no branch names a pattern, for example when a brand table gives a channel
     * layout that matches neither of the two known arrays.
     */
    String filterPattern = "no";
    /**
     * Channel index for each site of the repeating filter cell; it follows the name in
     * filterPattern except where unpackRaw replaces both.
     */
    int[] cfaPattern;
    /**
     * White level used for normalization; parseRawInfo sets it per extension and unpackRaw may
     * replace it with the full-scale value or the fallback.
     */
    private int whiteLevel;
    /**
     * LibRaw's white value read as unsigned 16-bit, and shown in the log next to the value
     * actually applied.
     */
    private int rawWhiteLevel;
    /**
     * LibRaw's highlight limit as unsigned 16-bit; two cases take it as the white level, and it
     * stands in whenever the raw white level is 0.
     */
    private int highlightLimit;
    /**
     * Black subtracted for the range; 0 when blackOff is false, otherwise the detected value held
     * in blackLevel.
     */
    private int appliedBlack;
    /**
     * Rounded mean of the leading non-zero per-channel blacks from getCBlack. It is not reset
     * between files.
     */
    private int cBlackAverage;
    private int librawBlack;
    private int blackLevel;
    /**
     * Passed as the first argument to createInterleavedRaster and PixelInterleavedSampleModel,
     * which is the DataBuffer type code: 1 equals DataBuffer.TYPE_USHORT and 4 equals
     * DataBuffer.TYPE_FLOAT, which is why the buffers can be cast as they are.
     */
    private int channelCount;
    /**
     * Band offsets within one pixel: R at 0, G at 1 and B at 2.
     */
    private int[] channelMap;
    private int bandCount;
    /**
     * Samples between neighbouring pixels, 3 after unpackRaw; setRaster multiplies it by the
     * width, so before unpackRaw that product is 0.
     */
    int pixelStride;
    /**
     * Samples per row, pixelStride times width: 18000 for a width of 6000.
     */
    int rowStride;
    private BufferedImage image = null;
    /**
     * Destination of the workers and source of the image; replaced by applyFujiRotation, setImage
     * and setRaster.
     */
    private WritableRaster raster;
    /**
     * pixel data of the current raster
     */
    short[] shortPixels;
    // White Balance multipliers in floating point by channel
    private double redScale = 1.0;
    /**
     * The two greens, together with redScale and blueScale, only accumulate: each call of
     * applyWhiteBalance or applyNormalization multiplies them further, and nothing sets them back
     * to 1.
     */
    private double greenScale = 1.0;
    private double greenScale2 = 1.0;
    private double blueScale = 1.0;
    /**
     * 65535 divided by range, computed in unpackRaw; 0.0 before then.
     */
    private double normalizationFactor;
    /**
     * Native pair read with & 0xFFFF: index 0 is LibRaw's black and index 1 its white.
     */
    private short[] blackAndWhiteLevels;
    /**
     * Number of sub-IFDs of directory 0, not of top-level directories; parseRawInfo loops over
     * exactly that many subIfds entries.
     */
    private int ifdCount;
    // camera tables are loaded only once per program run
    private static boolean canonLoaded = false;
    /**
     * Both flags are static, so each table is built at most once per class loading, across all
     * instances and files.
     */
    private static boolean nikonLoaded = false;

    /**
     * Separate instance created by openRawFile. Every native method is invoked on it rather than
     * on this object, and close clears it.
     */
    private LibRawConverter rawProcessor;

    // Fuji
    private boolean isFuji;
    /**
     * Filled in unpackRaw: index 0 is read as fujiS, 1 as the rotation selector, 2 as the shift
     * fujiH, 3 as the pitch fujiPW and 4 as fujiShift.
     */
    private short[] fujiParams;
    /**
     * This and the following fields copy rawDimensions entries before any override, so they hold
     * LibRaw's own values even when the table below replaces entries 0 to 5.
     */
    private int fujiRawHeight;
    private int fujiAuxWidth;
    private int fujiOutputWidth;
    private int fujiCropHeight;
    private int fujiCropWidth;
    private int fujiCropTop;
    private int fujiCropLeft;
    private int fujiRotation;
    private int fujiShift;
    /**
     * Decided from the filter pattern string in parseRawInfo. When true, unpackRaw keeps the
     * detected pattern and uses XTransPixelWorker, and computeCrop aligns to 12 instead of 4.
     */
    private Boolean isXTrans = false;

    //
    // native methods
    //
    private native int openFile(int[] codePoints);

    private native int closeProcessor();

    private native String identifyCameraBrand();

    private native String identifyCameraModel();

    private native String getTimeOFExposure();

    private native String getFILTERPattern();

    private native float identifyISO();

    private native float identifyExposure();

    /**
     * The returned array is copied into rawDimensions; parseRawInfo reads indices up to 9, and up
     * to 11 when isFuji is set, so it must be at least that long.
     */
    private native short[] identifyRawDimensions();

    private native float[] getWhiteBalanceMultipliers();

    private native float[] getCameraFromXYZMatrix();

    private native short getHighLightLimit();

    /**
     * Index 0 is read as LibRaw's black and index 1 as its white.
     */
    private native short[] getBlackAndWhiteLevel();

    /**
     * Four entries are read, both for the average and for the log line.
     */
    private native short[] getCBlack();

    private native short[] getFujiSuperCCDParam();

    /**
     * Called as getRawData(0, 1, isFuji); the result is the flat sample array the workers read, or
     * the input to the isFuji remap.
     */
    private native short[] getRawData(int identifyRawDimensionsfujiShift0, int identifyRawDimensionsfujiShift1, boolean isFuji);

    /**
     * 0 is the only value that lets unpackRaw fill the raster; any other value is returned to the
     * caller unchanged.
     */
    private native int getUnpackResult();

    private native String getLibRawColorSpace();

    /**
     * Read only when no usable metadata exists; the value is mapped to a TIFF orientation code.
     */
    private native int getLibRawOrientation();

    //
    // regular methods
    //

    /**
     * sets the RAW file to convert
     *
     * @param file
     */
    public void setFile(File file) {
        // Only the flags tied to the new file are reset; dimensions, levels, black values and
        // channel scales from an earlier file stay until readRawInfo and unpackRaw overwrite them.
        hasFloatData = false;
        this.file = file;
        // The absolute path is what openRawFile encodes and what readMetadata opens, so both see
        // the same file.
        filePath = this.file.getAbsolutePath();
        isXTrans = false;
        file = null;
    }

    /**
     * converts the file path to UTF-32LE code points so that
     * it can be used in the native LibRaw code
     *
     * @return result of the native open, 999 if the path could not be encoded
     */
    public int openRawFile() {
        // A fresh instance is made on each open; the native open below and every later native call
        // go to it.
        this.rawProcessor = new LibRawConverter();
        byte[] data;
        int[] pathCodePoints = null;
        int LibRawFileNameInputError = 0;
        try {
            // UTF-32LE is not among the charsets every Java platform must provide, hence the
            // caught UnsupportedEncodingException, which leaves the result at 999 and skips the
            // native open.
            data = filePath.getBytes("UTF-32LE");
            pathCodePoints = new int[data.length / 4];
            int j = 0;
            // Each four bytes form one little-endian code point: 'A' is bytes 0x41, 0, 0, 0,
            // giving 65. A character outside the basic plane arrives as one int, not as a
            // surrogate pair.
            for (int i = 0; i < data.length; i = i + 4) {
                pathCodePoints[j] = ((data[i] & 0xFF)) |
                        ((data[i + 1] & 0xFF)) << 8 |
                        ((data[i + 2] & 0xFF)) << 16 |
                        ((data[i + 3] & 0xFF)) << 24;
                j++;
            }
        } catch (UnsupportedEncodingException e) {
            LibRawFileNameInputError = 1;
        }
        // 999 is returned when the path could not be encoded; any other value is whatever the
        // native open reports.
        int openFileResults = 999;
        // ------------------------------------------
        // call native method:
        // openFile(int[])
        // ------------------------------------------
        if (LibRawFileNameInputError == 0) {
            openFileResults = rawProcessor.openFile(pathCodePoints); // UTF-32LE code points
        }
        pathCodePoints = null;
        data = null;
        return openFileResults;
    }

    /**
     * clean up
     */
    public void close() {
        // ------------------------------------------
        // call native method:
        // closeProcessor()
        // ------------------------------------------
        this.rawProcessor.closeProcessor();
        // close needs openRawFile to have run, since rawProcessor is only set there; after it,
        // every method that calls a native function needs a new open.
        this.rawProcessor = null;
    }

    /**
     * @return String color space
     */
    public String getColorSpace() {
        return this.colorSpace;
    }

    /**
     * @return int orientation
     */
    public int getOrientation() {
        return this.orientation;
    }

    /**
     * @return int[] the first four raw dimensions
     * @throws IOException when no metadata was loaded
     */
    public int[] getCropDimensions() throws IOException {
        // rawDimensions and model are set by readRawInfo, so that must run first; the two checks
        // give the same message for a missing or short array.
        if (this.rawDimensions == null) {
            throw new IOException("LibRaw 2021-10 snapshot can't read the metadata!");
        }
        if (this.rawDimensions.length < 4) {
            throw new IOException("LibRaw 2021-10 snapshot can't read the metadata!");
        }
        // Entries are width, height, full width and full height; the offsets at 4 and 5 are not
        // returned.
        int[] crop = new int[4];
        crop[0] = (int) rawDimensions[0];
        crop[1] = (int) rawDimensions[1];
        crop[2] = (int) rawDimensions[2];
        crop[3] = (int) rawDimensions[3];
        // For this one model the width is scaled by 3008 over itself and the height by 1960 over
        // itself, giving about 3008 and 1960; entries 2 and 3 are returned unscaled. computeCrop
        // applies the same ratios to the image.
        if (this.model.equals("NIKON D1X")) {
            // scale full res to 3008 for Nikon D1X
            crop[0] = (int) (crop[0] * (3008.0 / (float) rawDimensions[0]));
            crop[1] = (int) (crop[1] * (1960.0 / (float) rawDimensions[1]));
        }
        return crop;
    }

    // getters
    public String getModel() {
        return this.model;
    }

    public double getIso() {
        return this.iso;
    }

    public double getExposure() {
        return this.exposure;
    }

    public String getTimeOfExposure() {
        return this.timeOfExposure;
    }

    public int getBitDepth() {
        return this.bitDepth;
    }

    /**
     * reads the TIFF IFDs of the file and describes them
     *
     * @return String metadata
     */
    public String readMetadata() {
        // Everything from the previous file is cleared first, so a failed read cannot leave old
        // directories behind.
        this.metadata = null;
        this.ifds = new TiffDirectory[10];
        this.ifdCount = 0;
        // Two extensions stop here with a fixed text, leaving ifds empty, so parseRawInfo later
        // takes orientation and levels only from LibRaw.
        String fileExtension = ImageFormats.getExtension(this.file);
        // CR3 and RAF return early, so ifds stays empty and ifdCount stays 0.
        if (fileExtension.equals("cr3")) {
            this.metadata = "Canon CR3 complete metadata read and interpretation not yet supported";
            return this.metadata;
        }
        if (fileExtension.equals("raf")) {
            this.metadata = "Fuji RAF complete metadata read and interpretation not yet supported";
            return this.metadata;
        }
        // The reader, stream and file are closed in reverse order when the block ends, also on
        // failure.
        try (RandomAccessFile file = new RandomAccessFile(this.filePath, "r");
             FileImageInputStream fiis = new FileImageInputStream(file);
             RandomAccessReader reader = new FileDataReader(fiis)) {
            int baseOffset = 0;
            // The byte order is read at offset 0; the first IFD offset sits at byte 4 of a TIFF
            // header, after two order bytes and two magic bytes.
            reader.seek(baseOffset);
            short byteOrder = TagValueReader.readByteOrder(reader);
            int offset;
            int index = 0;
            reader.seek(4L);
            // A zero offset ends the IFD chain as TIFF defines it.
            while ((offset = TagValueReader.readIfdOffset(reader, byteOrder)) != 0) {
                try {
                    // index++ passes the old index as the directory number. The slot is checked
                    // only when the result is stored, so an eleventh directory is still built,
                    // then the store throws ArrayIndexOutOfBoundsException, a subclass of the
                    // caught type, and the loop stops with ten kept.
                    ifds[index] = new TiffDirectory(reader, byteOrder, baseOffset, offset, index++, "IFD");
                } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                    break;
                }
            }
            // The first line names the container by extension; the directory descriptions are
            // appended to it below.
            if (fileExtension.equals("dng")) {
                this.metadata = "Adobe DNG IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("arw")) {
                this.metadata = "Sony ARW IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("cr2")) {
                this.metadata = "Canon CR2 IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("nef")) {
                this.metadata = "Nikon NEF IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("pef")) {
                this.metadata = "Pentax PEF IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("rw2")) {
                this.metadata = "Panasonic RW2 IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("3fr")) {
                this.metadata = "Hasselblad 3FR IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("fff")) {
                this.metadata = "Hasselblad fff IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("rwl")) {
                this.metadata = "Leica RWL IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("orf")) {
                this.metadata = "Olympus ORF IFDs, Exif, MakerNote";
            } else if (fileExtension.equals("raw")) {
                this.metadata = "RAW IFDs, Exif, MakerNote";
            } else {
                this.metadata = "IFDs, Exif, MakerNote";
            }
            // A file with no directory leaves ifds[0] null, so this line throws and the catch
            // below sets "unsupported image".
            this.metadata = metadata + "\n" + ifds[0].description;
            if (ifds[0].exifDirectory != null) {
                this.metadata = metadata + "\n" + ifds[0].exifDirectory.description;

                // Only the first non-null maker note in this order is appended, and only when it
                // has a description.
                if (ifds[0].exifDirectory.sonyNote != null) {
                    if (ifds[0].exifDirectory.sonyNote.description != null) {
                        this.metadata = metadata + "\n" + ifds[0].exifDirectory.sonyNote.description;
                    }
                } else if (ifds[0].exifDirectory.canonNote != null) {
                    if (ifds[0].exifDirectory.canonNote.description != null) {
                        this.metadata = metadata + "\n" + ifds[0].exifDirectory.canonNote.description;
                    }
                } else if ((ifds[0].exifDirectory.nikonNote != null) && (ifds[0].exifDirectory.nikonNote.description != null)) {
                    this.metadata = metadata + "\n" + ifds[0].exifDirectory.nikonNote.description;
                }
            }
            if (ifds[0].gpsDirectory != null) {
                this.metadata = metadata + "\n" + ifds[0].gpsDirectory.description;
            }
            // The sub-IFD count is stored for parseRawInfo, which walks exactly this many subIfds
            // entries to find the full-resolution image.
            this.ifdCount = ifds[0].subIfdCount;
            if (this.ifdCount > 0) {
                for (int k = 0; k < this.ifdCount; k++) {
                    this.metadata = metadata + "\n" + ifds[0].subIfds[k].description;
                }
            }
            // Directories 1 to 4 are described when present; slots 5 to 9 may be filled but are
            // not added to the text.
            if (((ifds[1] != null) && (ifds[1].description != null))) {
                this.metadata = metadata + "\n" + ifds[1].description;
            }
            if (((ifds[2] != null) && (ifds[2].description != null))) {
                this.metadata = metadata + "\n" + ifds[2].description;
            }
            if (((ifds[3] != null) && (ifds[3].description != null))) {
                this.metadata = metadata + "\n" + ifds[3].description;
            }
            if (((ifds[4] != null) && (ifds[4].description != null))) {
                this.metadata = metadata + "\n" + ifds[4].description;
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file or a missing first directory, replaces the
            // text, and parseRawInfo then asks LibRaw for the orientation.
            this.metadata = "unsupported image";
        }
        fileExtension = null;
        return metadata;
    }

    /**
     * reads the RAW information from LibRaw and the loaded metadata
     *
     * @param isLibrawMetadataNeeded      boolean
     * @param isXtransWhitebalanceNeeded boolean
     */
    public void readRawInfo(boolean isLibrawMetadataNeeded, boolean isXtransWhitebalanceNeeded) {
        // Needs openRawFile for rawProcessor and readMetadata for ifds, ifdCount and metadata;
        // without readMetadata, slot 0 of the initial array is null and every metadata override is
        // skipped.
        parseRawInfo(isLibrawMetadataNeeded, isXtransWhitebalanceNeeded);
    }

    /**
     * determines brand, model, dimensions, orientation, filter pattern,
     * color matrix, white balance, color space and white level
     *
     * @param force                        boolean
     * @param isXtransWhiteBalanceFallback boolean
     */
    private void parseRawInfo(boolean force, boolean isXtransWhiteBalanceFallback) {

        // The brand is upper-cased and trimmed, so the comparisons below use upper-case literals;
        // a few use toLowerCase instead.
        this.brand = this.rawProcessor.identifyCameraBrand().toUpperCase().trim();
        if ((brand.equals("CANON")) && (!canonLoaded)) {
            CanonCr2Decoder cr2Decoder = new CanonCr2Decoder(); // loads the Canon camera table
            cr2Decoder = null;
            // The flag keeps this construction to one per class loading; the static table read
            // later in this method is used directly.
            canonLoaded = true;
        }
        if ((brand.equals("NIKON")) && (!nikonLoaded)) {
            NikonColorMatrices nikonColorMatrices = new NikonColorMatrices(); // loads the Nikon camera table
            nikonColorMatrices = null;
            nikonLoaded = true;
        }

        this.model = this.rawProcessor.identifyCameraModel().toUpperCase().trim();
        // A model lacking the brand text is prefixed with it, so table lookups use keys such as
        // "ACME Z9" for brand "ACME" and model "Z9"; a model "ACMEZ9" already contains the brand
        // and stays as is.
        if (!this.model.contains(this.brand)) {
            this.model = this.brand + " " + this.model;
            this.model.toUpperCase().trim();
        }
        // The extension, not the brand, picks most of the branches below.
        fileType = ImageFormats.getExtension(this.file);

        isFuji = false;
        // isFuji is set only for these model names and only with this extension; it turns on the
        // grid remap in unpackRaw, the rotation in applyFujiRotation and fixed 4-pixel borders in
        // computeCrop.
        if ((fileType.equals("raf")) &&
                ((model.equals("FUJIFILM S2PRO")) ||
                        (model.equals("FUJIFILM S3PRO")) ||
                        (model.equals("FUJIFILM S5PRO")) ||
                        (model.equals("FUJIFILM S7000")) ||
                        (model.equals("FUJIFILM F700")) ||
                        (model.equals("FUJIFILM S5600")) ||
                        (model.equals("FUJIFILM E900")) ||
                        (model.equals("FUJIFILM S5000")) ||
                        (model.equals("FUJIFILM S9100")) ||
                        (model.equals("FUJIFILM S9600")) ||
                        (model.equals("FUJIFILM E550")) ||
                        (model.equals("FUJIFILM S5200")) ||
                        (model.equals("FUJIFILM S9000")) ||
                        (model.equals("FUJIFILM S9500")) ||
                        (model.equals("FUJIFILM DBP FOR GX680")) ||
                        (model.equals("FUJIFILM S6500FD")))) {
            isFuji = true;
        }
        // ------------------------------------------
        // call native method:
        // identifyRawDimensions()
        // ------------------------------------------
        short[] libRawDimensions;
        // Two copies are made: rawDimensions is edited below, while fallbackDimensions keeps
        // LibRaw's values for the 80 percent check after the per-model tables.
        libRawDimensions = this.rawProcessor.identifyRawDimensions();
        boolean libRawCrop = false;
        this.dimensionsLog = "LibRaw dimensions: ";
        this.rawDimensions = new short[libRawDimensions.length];
        short[] fallbackDimensions = new short[libRawDimensions.length];
        for (int i = 0; i < libRawDimensions.length; i++) {
            this.rawDimensions[i] = libRawDimensions[i];
            this.dimensionsLog = dimensionsLog + rawDimensions[i] + " ";
            fallbackDimensions[i] = libRawDimensions[i];
        }
        libRawDimensions = null;

        if (isFuji) {
            // These reads come before any override, so they take LibRaw's values even when the
            // table further down replaces entries 0 to 5 for the same models.
            fujiRawHeight = rawDimensions[3];
            fujiAuxWidth = rawDimensions[11];
            fujiOutputWidth = rawDimensions[10];
            fujiCropTop = rawDimensions[5];
            fujiCropLeft = rawDimensions[4];
            fujiCropHeight = rawDimensions[1];
            fujiCropWidth = rawDimensions[0];
        }

        // The branch is chosen by extension first and by brand only when no extension matches, so
        // the brand branch further down is reached only for extensions not listed before it. Each
        // branch rewrites entries 0, 1, 4 and 5, sometimes also 2 and 3.
        if (fileType.equals("dng")) {
            // For this brand the alternative size and inner offsets replace the top-level values
            // unconditionally.
            if (brand.equals("LEICA")) {
                // set width and height from midlevel LibRaw and not toplevel LibRaw
                rawDimensions[0] = rawDimensions[6];
                rawDimensions[1] = rawDimensions[7];
                // set crop coordinates from inner cropped area LibRaw and not toplevel LibRaw
                rawDimensions[4] = rawDimensions[8];
                rawDimensions[5] = rawDimensions[9];
            } else if (brand.equals("HASSELBLAD")) {
                // The loop takes the sub-IFD whose newSubfileType is 0; if several match, the last
                // wins. Its crop origin is added to LibRaw's offsets rather than replacing them: a
                // LibRaw left of 8 plus an origin of 16 gives 24.
                if (this.ifds[0] != null) {
                    for (int i = 0; i < this.ifdCount; i++) {
                        if (this.ifds[0].subIfds[i].newSubfileType == 0) {
                            rawDimensions[0] = (short) ifds[0].subIfds[i].cropWidth;
                            rawDimensions[1] = (short) ifds[0].subIfds[i].cropHeight;
                            rawDimensions[2] = (short) ifds[0].subIfds[i].imageWidth;
                            rawDimensions[3] = (short) ifds[0].subIfds[i].imageLength;
                            cropOffsetX = (short) ifds[0].subIfds[i].cropOriginX;
                            cropOffsetY = (short) ifds[0].subIfds[i].cropOriginY;
                            rawDimensions[4] = (short) (rawDimensions[4] + cropOffsetX);
                            rawDimensions[5] = (short) (rawDimensions[5] + cropOffsetY);
                        }
                    }
                }
            } else if (brand.equals("OLYMPUS")) {
                // When LibRaw gives no alternative size, known models get fixed crop sizes and
                // offsets, and libRawCrop is set so the 80 percent check can still fall back to
                // LibRaw.
                if ((rawDimensions[6] == 0) && (rawDimensions[7] == 0)) {
                    if (model.equals("OLYMPUS C8080WZ")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3264;
                        rawDimensions[1] = 2445;
                        rawDimensions[4] = 10;
                        rawDimensions[5] = 4;

                    } else if (model.equals("OLYMPUS E-500")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3264;
                        rawDimensions[1] = 2448;
                        rawDimensions[4] = 12;
                        rawDimensions[5] = 39;

                    } else if (model.equals("OLYMPUS E-510")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3648;
                        rawDimensions[1] = 2736;
                        rawDimensions[4] = 32;
                        rawDimensions[5] = 24;

                    } else if (model.equals("OLYMPUS C7070WZ")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3072;
                        rawDimensions[1] = 2302;
                        rawDimensions[4] = 6;
                        rawDimensions[5] = 4;

                    } else if (model.equals("OLYMPUS SP500UZ")) {
                        libRawCrop = true;
                        rawDimensions[0] = 2816;
                        rawDimensions[1] = 2109;
                        rawDimensions[4] = 6;
                        rawDimensions[5] = 4;

                    } else if (model.equals("OLYMPUS SP510UZ")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3072;
                        rawDimensions[1] = 2301;
                        rawDimensions[4] = 6;
                        rawDimensions[5] = 4;

                    } else if (model.equals("OLYMPUS SP565UZ")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3648;
                        rawDimensions[1] = 2734;
                        rawDimensions[4] = 6;
                        rawDimensions[5] = 4;

                    } else if (model.equals("OLYMPUS SP350")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3264;
                        rawDimensions[1] = 2445;
                        rawDimensions[4] = 6;
                        rawDimensions[5] = 4;

                    } else if (model.equals("OLYMPUS E-3")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3648;
                        rawDimensions[1] = 2736;
                        rawDimensions[4] = 54;
                        rawDimensions[5] = 22;

                    } else if (model.equals("OLYMPUS E-300")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3264;
                        rawDimensions[1] = 2448;
                        rawDimensions[4] = 9;
                        rawDimensions[5] = 26;

                    } else if (model.equals("OLYMPUS E-520")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3648;
                        rawDimensions[1] = 2736;
                        rawDimensions[4] = 12;
                        rawDimensions[5] = 46;

                    } else if (model.equals("OLYMPUS E-420")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3648;
                        rawDimensions[1] = 2736;
                        rawDimensions[4] = 40;
                        rawDimensions[5] = 14;

                    } else if (model.equals("OLYMPUS E-400")) {
                        libRawCrop = true;
                        rawDimensions[0] = 3648;
                        rawDimensions[1] = 2736;
                        rawDimensions[4] = 74;
                        rawDimensions[5] = 52;

                    } else if ((model.equals("OLYMPUS E-450")) ||
                            (model.equals("OLYMPUS E-1")) ||
                            (model.equals("OLYMPUS E-330")) ||
                            (model.equals("OLYMPUS E-410"))) {
                        // take the dimensions from the loaded metadata
                        if (this.ifds[0] != null) {
                            for (int i = 0; i < this.ifdCount; i++) {
                                if (this.ifds[0].subIfds[i].newSubfileType == 0) {
                                    rawDimensions[0] = (short) ifds[0].subIfds[i].cropWidth;
                                    rawDimensions[1] = (short) ifds[0].subIfds[i].cropHeight;
                                    rawDimensions[2] = (short) ifds[0].subIfds[i].imageWidth;
                                    rawDimensions[3] = (short) ifds[0].subIfds[i].imageLength;
                                    cropOffsetX = (short) ifds[0].subIfds[i].cropOriginX;
                                    cropOffsetY = (short) ifds[0].subIfds[i].cropOriginY;
                                    rawDimensions[4] = (short) (rawDimensions[4] + cropOffsetX);
                                    rawDimensions[5] = (short) (rawDimensions[5] + cropOffsetY);
                                }
                            }
                        }
                    } else if ((rawDimensions[0] == rawDimensions[2]) && (rawDimensions[1] == rawDimensions[3])) {     // trim an 8 pixel border
                        // For other models whose crop equals the full size, 4 pixels go from every
                        // side: 4040 by 3030 becomes 4032 by 3022 at offset (4, 4).
                        rawDimensions[0] = (short) (rawDimensions[0] - 8);
                        rawDimensions[1] = (short) (rawDimensions[1] - 8);
                        rawDimensions[4] = 4;
                        rawDimensions[5] = 4;
                    }
                } else if (this.ifds[0] != null) {
                    // With an alternative size present, the sub-IFD values are used, in the same
                    // way as above.
                    for (int i = 0; i < this.ifdCount; i++) {
                        if (this.ifds[0].subIfds[i].newSubfileType == 0) {
                            rawDimensions[0] = (short) ifds[0].subIfds[i].cropWidth;
                            rawDimensions[1] = (short) ifds[0].subIfds[i].cropHeight;
                            rawDimensions[2] = (short) ifds[0].subIfds[i].imageWidth;
                            rawDimensions[3] = (short) ifds[0].subIfds[i].imageLength;
                            cropOffsetX = (short) ifds[0].subIfds[i].cropOriginX;
                            cropOffsetY = (short) ifds[0].subIfds[i].cropOriginY;
                            rawDimensions[4] = (short) (rawDimensions[4] + cropOffsetX);
                            rawDimensions[5] = (short) (rawDimensions[5] + cropOffsetY);
                        }
                    }
                }
            } else if (this.ifds[0] != null) {
                // Other brands with this extension also take the full-resolution sub-IFD, when
                // metadata was read.
                for (int i = 0; i < this.ifdCount; i++) {
                    if (this.ifds[0].subIfds[i].newSubfileType == 0) {
                        rawDimensions[0] = (short) ifds[0].subIfds[i].cropWidth;
                        rawDimensions[1] = (short) ifds[0].subIfds[i].cropHeight;
                        rawDimensions[2] = (short) ifds[0].subIfds[i].imageWidth;
                        rawDimensions[3] = (short) ifds[0].subIfds[i].imageLength;
                        cropOffsetX = (short) ifds[0].subIfds[i].cropOriginX;
                        cropOffsetY = (short) ifds[0].subIfds[i].cropOriginY;
                        rawDimensions[4] = (short) (rawDimensions[4] + cropOffsetX);
                        rawDimensions[5] = (short) (rawDimensions[5] + cropOffsetY);
                    }
                }
            }
        } else if (fileType.equals("arw")) {
            // The alternative size is taken with zero offsets, so computeCrop splits the border
            // evenly; one model gets a fixed size.
            rawDimensions[0] = rawDimensions[6];
            rawDimensions[1] = rawDimensions[7];
            rawDimensions[4] = 0;
            rawDimensions[5] = 0;
            if (model.equals("SONY DSLR-A100")) {
                rawDimensions[0] = 3872;
                rawDimensions[1] = 2592;
            }
        } else if (fileType.equals("cr3")) {
            // The alternative size and inner offsets are taken as LibRaw gives them, without a
            // check.
            rawDimensions[0] = rawDimensions[6];
            rawDimensions[1] = rawDimensions[7];
            rawDimensions[4] = rawDimensions[8];
            rawDimensions[5] = rawDimensions[9];
        } else if (fileType.equals("pef")) {
            // ------------------------------------------------------------------------------------------------------
            if ((rawDimensions[6] != 0 && rawDimensions[7] != 0)) {  // accepted from LibRaw
                // --------------------------------------------------------------------------------------------------
                rawDimensions[0] = rawDimensions[6];
                rawDimensions[1] = rawDimensions[7];
                rawDimensions[4] = rawDimensions[8];
                rawDimensions[5] = rawDimensions[9];
                // -------------------------------------------------------------------------------------------------
            } else if (model.equals("PENTAX K-S1")) {
                // Without an alternative size, a per-model table supplies size and offsets; models
                // not listed keep LibRaw's top-level values.
                libRawCrop = true;
                rawDimensions[0] = 5472;
                rawDimensions[1] = 3648;
                rawDimensions[4] = 10;
                rawDimensions[5] = 4;

            } else if (model.equals("PENTAX K-S2")) {
                libRawCrop = true;
                rawDimensions[0] = 5472;
                rawDimensions[1] = 3648;
                rawDimensions[4] = 10;
                rawDimensions[5] = 4;

            } else if (model.equals("PENTAX K-1")) {
                libRawCrop = true;
                rawDimensions[0] = 7360;
                rawDimensions[1] = 4912;
                rawDimensions[4] = 14;
                rawDimensions[5] = 28;

            } else if (model.equals("PENTAX K-3")) {
                libRawCrop = true;
                rawDimensions[0] = 6016;
                rawDimensions[1] = 4000;
                rawDimensions[4] = 16;
                rawDimensions[5] = 16;

            } else if (model.equals("PENTAX K-3 II")) {
                libRawCrop = true;
                rawDimensions[0] = 6016;
                rawDimensions[1] = 4000;
                rawDimensions[4] = 16;
                rawDimensions[5] = 16;

            } else if (model.equals("PENTAX K-70")) {
                libRawCrop = true;
                rawDimensions[0] = 6000;
                rawDimensions[1] = 4000;
                rawDimensions[4] = 66;
                rawDimensions[5] = 32;

            } else if (model.equals("PENTAX KP")) {
                libRawCrop = true;
                rawDimensions[0] = 6016;
                rawDimensions[1] = 4000;
                rawDimensions[4] = 60;
                rawDimensions[5] = 44;

            } else if (model.equals("PENTAX 645Z")) {
                libRawCrop = true;
                rawDimensions[0] = 8256;
                rawDimensions[1] = 6192;
                rawDimensions[4] = 58;
                rawDimensions[5] = 8;

            } else if (model.equals("PENTAX K-1 MARK II")) {
                libRawCrop = true;
                rawDimensions[0] = 7360;
                rawDimensions[1] = 4912;
                rawDimensions[4] = 14;
                rawDimensions[5] = 28;
            }
        } else if (fileType.equals("orf")) {
            // ----------------------------------------------------------------------------------------------
            if ((rawDimensions[6] != 0 && rawDimensions[7] != 0)) {
                // ------------------------------------------------------------------------------------------
                if (model.equals("OLYMPUS C8080WZ")) {
                    // For this extension the table applies only when LibRaw does give an
                    // alternative size, the reverse of the same-brand branch above; models not
                    // listed take entries 6 to 9.
                    libRawCrop = true;
                    rawDimensions[0] = 3264;
                    rawDimensions[1] = 2446;
                    rawDimensions[4] = 10;
                    rawDimensions[5] = 4;
                    // ---------------------------------------------------------------------------------------
                } else if (model.equals("OLYMPUS C7070WZ")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3072;
                    rawDimensions[1] = 2302;
                    rawDimensions[4] = 6;
                    rawDimensions[5] = 4;

                } else if (model.equals("OLYMPUS SP500UZ")) {
                    libRawCrop = true;
                    rawDimensions[0] = 2816;
                    rawDimensions[1] = 2110;
                    rawDimensions[4] = 6;
                    rawDimensions[5] = 4;

                } else if (model.equals("OLYMPUS SP510UZ")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3072;
                    rawDimensions[1] = 2302;
                    rawDimensions[4] = 6;
                    rawDimensions[5] = 4;

                } else if (model.equals("OLYMPUS SP565UZ")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3648;
                    rawDimensions[1] = 2734;
                    rawDimensions[4] = 6;
                    rawDimensions[5] = 4;

                } else if (model.equals("OLYMPUS SP350")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3264;
                    rawDimensions[1] = 2446;
                    rawDimensions[4] = 6;
                    rawDimensions[5] = 4;

                } else if (model.equals("OLYMPUS E-30")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 30;
                    rawDimensions[5] = 26;

                } else if (model.equals("OLYMPUS E-P1")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 28;
                    rawDimensions[5] = 30;

                } else if (model.equals("OLYMPUS E-620")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 30;
                    rawDimensions[5] = 28;

                } else if (model.equals("OLYMPUS E-600")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 30;
                    rawDimensions[5] = 30;

                } else if (model.equals("OLYMPUS E-P3")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 8;

                } else if (model.equals("OLYMPUS STYLUS1")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3968;
                    rawDimensions[1] = 2976;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 8;

                } else if (model.equals("OLYMPUS E-P2")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 2688;
                    rawDimensions[4] = 30;
                    rawDimensions[5] = 198;

                } else if (model.equals("OLYMPUS XZ-1")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3648;
                    rawDimensions[1] = 2736;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 8;

                } else if (model.equals("OLYMPUS TG-4") ||
                        model.equals("OLYMPUS E-M1")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4608;
                    rawDimensions[1] = 3456;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 8;

                } else if (model.equals("OLYMPUS XZ-10")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3968;
                    rawDimensions[1] = 2976;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 7;

                } else if (model.equals("OLYMPUS XZ-2")) {
                    libRawCrop = true;
                    rawDimensions[0] = 3968;
                    rawDimensions[1] = 2976;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 10;

                } else if (model.equals("OLYMPUS E-PL6") ||
                        model.equals("OLYMPUS E-PM2") ||
                        model.equals("OLYMPUS E-M10MARKII") ||
                        model.equals("OLYMPUS E-PL9") ||
                        model.equals("OLYMPUS E-PL7") ||
                        model.equals("OLYMPUS E-P5") ||
                        model.equals("OLYMPUS E-M5") ||
                        model.equals("OLYMPUS E-M10") ||
                        model.equals("OLYMPUS E-PL8") ||
                        model.equals("OLYMPUS E-PL5") ||
                        model.equals("OLYMPUS E-M10 MARK III")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4608;
                    rawDimensions[1] = 3456;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 8;

                } else if (model.equals("OLYMPUS E-PL3") ||
                        model.equals("OLYMPUS E-PM1")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 8;

                } else if (model.equals("OLYMPUS E-PL1") ||
                        model.equals("OLYMPUS E-PL2")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 30;
                    rawDimensions[5] = 30;

                } else if (model.equals("OLYMPUS SH-2")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4608;
                    rawDimensions[1] = 3456;
                    rawDimensions[4] = 7;
                    rawDimensions[5] = 6;

                } else if (model.equals("OLYMPUS E-5")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4032;
                    rawDimensions[1] = 3024;
                    rawDimensions[4] = 42;
                    rawDimensions[5] = 24;

                } else if (model.equals("OLYMPUS TG-5") ||
                        model.equals("OLYMPUS TG-6")) {
                    libRawCrop = true;
                    rawDimensions[0] = 4000;
                    rawDimensions[1] = 3000;
                    rawDimensions[4] = 8;
                    rawDimensions[5] = 8;

                } else if (model.equals("OLYMPUS E-M1MARKII") ||
                        model.equals("OLYMPUS E-M1X")) {
                    libRawCrop = true;
                    rawDimensions[0] = 5184;
                    rawDimensions[1] = 3888;
                    rawDimensions[4] = 12;
                    rawDimensions[5] = 12;

                } else if (model.equals("OLYMPUS E-M5MARKII")) {
                    libRawCrop = true;
                    rawDimensions[0] = 9216;
                    rawDimensions[1] = 6912;
                    rawDimensions[4] = 10;
                    rawDimensions[5] = 10;

                } else if (model.equals("OLYMPUS PEN-F")) {
                    libRawCrop = true;
                    rawDimensions[0] = 10368;
                    rawDimensions[1] = 7776;
                    rawDimensions[4] = 10;
                    rawDimensions[5] = 10;

                } else {
                    // ------------------------------------------------
                    rawDimensions[0] = rawDimensions[6];
                    rawDimensions[1] = rawDimensions[7];
                    rawDimensions[4] = rawDimensions[8];
                    rawDimensions[5] = rawDimensions[9];
                }
            } else if ((rawDimensions[6] == 0) && (rawDimensions[7] == 0)
                    && (rawDimensions[0] == rawDimensions[2]) && (rawDimensions[1] == rawDimensions[3])) { // trim an 8 pixel border
                // Without an alternative size, a crop equal to the full size loses 4 pixels per
                // side, as in the same-brand branch above.
                rawDimensions[0] = (short) (rawDimensions[0] - 8);
                rawDimensions[1] = (short) (rawDimensions[1] - 8);
                rawDimensions[4] = 4;
                rawDimensions[5] = 4;
            }
        } else if (fileType.equals("rwl")) {
            // The alternative size and inner offsets replace the top-level values unconditionally.
            rawDimensions[0] = rawDimensions[6];
            rawDimensions[1] = rawDimensions[7];
            rawDimensions[4] = rawDimensions[8];
            rawDimensions[5] = rawDimensions[9];

        } else if (fileType.equals("3fr")) {
            // ----------------------------------------------------------------------------------------------
            if (model.equals("HASSELBLAD CFV-16")) {
                // Fixed crops per model; other models with this extension keep LibRaw's top-level
                // values without checking 6 and 7.
                libRawCrop = true;
                rawDimensions[0] = 4080;
                rawDimensions[1] = 4080;
                rawDimensions[4] = 8;
                rawDimensions[5] = 8;

            } else if (model.equals("HASSELBLAD CF-22")) {
                libRawCrop = true;
                rawDimensions[0] = 4080;
                rawDimensions[1] = 5440;
                rawDimensions[4] = 8;
                rawDimensions[5] = 8;

            } else if (model.equals("HASSELBLAD H4D-60")) {
                libRawCrop = true;
                rawDimensions[0] = 8956;
                rawDimensions[1] = 6708;
                rawDimensions[4] = 40;
                rawDimensions[5] = 8;

            } else if (model.equals("HASSELBLAD X1D-50C")) {
                libRawCrop = true;
                rawDimensions[0] = 8272;
                rawDimensions[1] = 6200;
                rawDimensions[4] = 48;
                rawDimensions[5] = 96;

            } else if (model.equals("HASSELBLAD H3DII-39")) {
                libRawCrop = true;
                rawDimensions[0] = 7216;
                rawDimensions[1] = 5412;
                rawDimensions[4] = 22;
                rawDimensions[5] = 22;

            } else if (model.equals("HASSELBLAD X1D II 50C")) {
                libRawCrop = true;
                rawDimensions[0] = 8272;
                rawDimensions[1] = 6200;
                rawDimensions[4] = 48;
                rawDimensions[5] = 96;
            }
        } else if (fileType.equals("fff")) {
            // ----------------------------------------------------------------------------------------------
            if (model.equals("HASSELBLAD H5D-40") ||
                    model.equals("HASSELBLAD H4D-40")) {
                // Fixed crops per model, subject to the 80 percent check like every entry that
                // sets libRawCrop.
                libRawCrop = true;
                rawDimensions[0] = 7304;
                rawDimensions[1] = 5478;
                rawDimensions[4] = 50;
                rawDimensions[5] = 12;

            } else if (model.equals("HASSELBLAD CFV-50")) {
                libRawCrop = true;
                rawDimensions[0] = 8176;
                rawDimensions[1] = 6132;
                rawDimensions[4] = 50;
                rawDimensions[5] = 12;

            } else if (model.equals("HASSELBLAD H6D-100CMS")) {
                libRawCrop = true;
                rawDimensions[0] = 11600;
                rawDimensions[1] = 8700;
                rawDimensions[4] = 68;
                rawDimensions[5] = 112;
            }
        } else if (brand.equals("NIKON")) {
            // Row 2 of the table entry holds a flag and then left, right, top and bottom borders.
            // With a non-zero flag the crop is the full size minus those borders: full width 6080
            // with left 0 and right 48 gives 6032 at left offset 0.
            if (NikonColorMatrices.matrices.get(this.model) != null) {
                int[][] nikonEntry = (int[][]) NikonColorMatrices.matrices.get(this.model);
                if (nikonEntry[2][0] != 0) {
                    if ((model.equals("NIKON D800")) | (model.equals("NIKON D800E"))) {
                        if (rawDimensions[3] == 4980) {
                            // For these two models a full height of 4980 sets the top border to 64
                            // in the entry before it is read below.
                            nikonEntry[2][3] = 64;
                        }
                    } else if (model.equals("NIKON D100")) {
                        nikonEntry[2][1] = 16;
                        nikonEntry[2][2] = 16;
                    }
                    int left = nikonEntry[2][1];
                    int right = nikonEntry[2][2];
                    int top = nikonEntry[2][3];
                    int bottom = nikonEntry[2][4];
                    this.rawDimensions[0] = (short) (this.rawDimensions[2] - left - right);
                    this.rawDimensions[1] = (short) (this.rawDimensions[3] - top - bottom);
                    this.rawDimensions[4] = (short) left;
                    this.rawDimensions[5] = (short) top;
                }
                nikonEntry = null;
            } else if (rawDimensions[6] != 0 && rawDimensions[7] != 0) { // not in the Nikon table
                // set width and height from midlevel LibRaw and not toplevel LibRaw
                rawDimensions[0] = rawDimensions[6];
                rawDimensions[1] = rawDimensions[7];
                // set crop coordinates from inner cropped area LibRaw and not toplevel LibRaw
                rawDimensions[4] = rawDimensions[8];
                rawDimensions[5] = rawDimensions[9];
            }
        } else if (fileType.equals("raf")) {
            // ----------------------------------------------------------------------------------------------
            if (model.equals("FUJIFILM HS10 HS11")) {
                // These two models get fixed crops subject to the 80 percent check; the isFuji
                // models below instead set the full size at 2 and 3 too and zero the offsets,
                // without libRawCrop, so their values are final.
                libRawCrop = true;
                rawDimensions[0] = 3656;
                rawDimensions[1] = 2734;
                rawDimensions[4] = 4;
                rawDimensions[5] = 4;
            } else if (model.equals("FUJIFILM S1")) {
                libRawCrop = true;
                rawDimensions[0] = 4616;
                rawDimensions[1] = 3462;
                rawDimensions[4] = 4;
                rawDimensions[5] = 4;

            } else if (model.equals("FUJIFILM S7000")) {
                rawDimensions[0] = 2886;        // crop
                rawDimensions[1] = 2169;
                // Entries 2 and 3 become width and height a few lines down, so for these models
                // the raster is allocated at this table size.
                rawDimensions[2] = 3588;        // raw without crop
                rawDimensions[3] = 3587;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;           // crop end

            } else if (model.equals("FUJIFILM F700")) {
                rawDimensions[0] = 2027;      // crop
                rawDimensions[1] = 1525;
                rawDimensions[2] = 2524;      // raw without crop
                rawDimensions[3] = 2523;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;         // crop end

            } else if (model.equals("FUJIFILM S5600")) {
                rawDimensions[0] = 2598;        // crop
                rawDimensions[1] = 1954;
                rawDimensions[2] = 3232;        // raw without crop
                rawDimensions[3] = 3231;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;           // crop end

            } else if (model.equals("FUJIFILM E900")) {
                rawDimensions[0] = 3452;        // crop
                rawDimensions[1] = 2599;
                rawDimensions[2] = 4292;        // raw without crop
                rawDimensions[3] = 4291;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end

            } else if (model.equals("FUJIFILM S5000")) {
                rawDimensions[0] = 2004;        // crop
                rawDimensions[1] = 1513;        // crop
                rawDimensions[2] = 2500;        // raw without crop
                rawDimensions[3] = 2499;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end

            } else if ((model.equals("FUJIFILM S9100")) ||
                    (model.equals("FUJIFILM S9600"))) {
                rawDimensions[0] = 3452;        // crop
                rawDimensions[1] = 2599;        // crop
                rawDimensions[2] = 4292;        // raw without crop
                rawDimensions[3] = 4291;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end

            } else if (model.equals("FUJIFILM E550")) {
                rawDimensions[0] = 2886;        // crop
                rawDimensions[1] = 2169;        // crop
                rawDimensions[2] = 3588;        // raw without crop
                rawDimensions[3] = 3587;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end

            } else if (model.equals("FUJIFILM S5200")) {
                rawDimensions[0] = 2598;        // crop
                rawDimensions[1] = 1954;        // crop
                rawDimensions[2] = 3232;        // raw without crop
                rawDimensions[3] = 3231;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end

            } else if ((model.equals("FUJIFILM S9000")) ||
                    (model.equals("FUJIFILM S9500"))) {
                rawDimensions[0] = 3452;        // crop
                rawDimensions[1] = 2599;        // crop
                rawDimensions[2] = 4292;        // raw without crop
                rawDimensions[3] = 4291;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end

            } else if (model.equals("FUJIFILM DBP FOR GX680")) {
                rawDimensions[0] = 3837;        // crop
                rawDimensions[1] = 5422;        // crop
                rawDimensions[2] = 6560;        // raw without crop
                rawDimensions[3] = 6559;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end

            } else if (model.equals("FUJIFILM S6500FD")) {
                rawDimensions[0] = 2886;        // crop
                rawDimensions[1] = 2175;        // crop
                rawDimensions[2] = 3592;        // raw without crop
                rawDimensions[3] = 3591;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end
            } else if (model.equals("FUJIFILM S2PRO")) {
                rawDimensions[0] = 2027;        // crop
                rawDimensions[1] = 3024;        // crop
                rawDimensions[2] = 3584;        // raw without crop
                rawDimensions[3] = 3583;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end
            } else if (model.equals("FUJIFILM S3PRO")) {
                rawDimensions[0] = 3022;        // crop
                rawDimensions[1] = 2028;        // crop
                rawDimensions[2] = 3584;        // raw without crop
                rawDimensions[3] = 3583;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end
            } else if (model.equals("FUJIFILM S5PRO")) {
                rawDimensions[0] = 3022;        // crop
                rawDimensions[1] = 2028;        // crop
                rawDimensions[2] = 3584;        // raw without crop
                rawDimensions[3] = 3583;
                rawDimensions[4] = 0;
                rawDimensions[5] = 0;            // crop end
            } else if (rawDimensions[6] != 0 && rawDimensions[7] != 0) {
                // set width and height from midlevel LibRaw and not toplevel LibRaw
                rawDimensions[0] = rawDimensions[6];
                rawDimensions[1] = rawDimensions[7];
                // set crop coordinates from inner cropped area LibRaw and not toplevel LibRaw
                rawDimensions[4] = rawDimensions[8];
                rawDimensions[5] = rawDimensions[9];
            }
        } else if (rawDimensions[6] != 0 && rawDimensions[7] != 0) {
            // set width and height from midlevel LibRaw and not toplevel LibRaw
            rawDimensions[0] = rawDimensions[6];
            rawDimensions[1] = rawDimensions[7];
            // set crop coordinates from inner cropped area LibRaw and not toplevel LibRaw
            rawDimensions[4] = rawDimensions[8];
            rawDimensions[5] = rawDimensions[9];
        }
        if (libRawCrop) { // hard coded crop, fall back to LibRaw when it is much larger than LibRaw's
            // With an alternative size from LibRaw, it replaces the table values when either side
            // is under 80 percent of the table's: a table width of 4608 against a LibRaw width of
            // 3600, below 3686.4, switches to LibRaw's entries 6 to 9.
            if ((fallbackDimensions[6] != 0) && (fallbackDimensions[7] != 0)) {
                if ((fallbackDimensions[6] < 0.8 * rawDimensions[0]) ||
                        (fallbackDimensions[7] < 0.8 * rawDimensions[1])) {
                    // set width and height from midlevel LibRaw and not toplevel LibRaw
                    rawDimensions[0] = fallbackDimensions[6];
                    rawDimensions[1] = fallbackDimensions[7];
                    // set crop coordinates from inner cropped area LibRaw and not toplevel LibRaw
                    rawDimensions[4] = fallbackDimensions[8];
                    rawDimensions[5] = fallbackDimensions[9];
                }
            } else {
                // Without an alternative size, LibRaw's original crop at 0 and 1 is compared
                // instead, and a fallback clears both offsets so computeCrop centres the border.
                if ((fallbackDimensions[0] < 0.8 * rawDimensions[0]) ||
                        (fallbackDimensions[1] < 0.8 * rawDimensions[1])) {
                    rawDimensions[0] = fallbackDimensions[0];
                    rawDimensions[1] = fallbackDimensions[1];
                    rawDimensions[4] = 0;
                    rawDimensions[5] = 0;
                }
            }
        }
        fallbackDimensions = null;

        // The raster is allocated at the full raw size; the crop is applied only later by
        // computeCrop.
        this.width = rawDimensions[2];
        this.height = rawDimensions[3];

        // -----------------------------------------
        // orientation
        // -----------------------------------------
        if ((this.ifds[0] != null) && (!this.metadata.equals("unsupported image"))) {
            if (this.brand.toLowerCase().equals("sony")) {
                if (this.ifds[0].orientation != 1) {
                    this.orientation = this.ifds[0].orientation;
                }
            }
        }
        // -----------------------------------------
        // --- no usable metadata: ask LibRaw
        if ((this.ifds[0] == null) ||
                (this.metadata.equals("unsupported image"))) {
            // ------------------------------------------------------------------
            // call native method:
            // getLibRawOrientation()
            // map the LibRaw flip value to a TIFF orientation
            // ------------------------------------------------------------------
            this.orientation = this.rawProcessor.getLibRawOrientation();
            // ------------------------------------------------------------------
            if (this.orientation == 0) {
                // LibRaw flip values map to TIFF codes: 0 to 1, 3 stays 3, 5 to 8 and 6 stays 6;
                // any other value is kept as returned.
                this.orientation = 1;
            } else if (this.orientation == 3) {
                this.orientation = 3;
            } else if (this.orientation == 5) {
                this.orientation = 8;
            } else if (this.orientation == 6) {
                this.orientation = 6;
            }
        }
        // -----------------------------------------
        // --- the metadata orientation wins when it is not the default
        if (this.ifds[0] != null) {
            // This runs last, so a directory value other than 1 always wins; a value of 1 keeps
            // what was set before, which for a file with metadata is the earlier orientation field
            // value.
            if ((this.ifds[0].orientation != 1)) {
                this.orientation = this.ifds[0].orientation;
            }
        }
        // -----------------------------------------------------------------------
        // --- image capture information
        this.iso = this.rawProcessor.identifyISO();
        // LibRaw gives a float: taken over by its decimal text, so 1/125 s stays 0.008, not 0.00800000037997961
        this.exposure = Double.parseDouble(Float.toString(this.rawProcessor.identifyExposure()));
        this.timeOfExposure = this.rawProcessor.getTimeOFExposure();

        // ------------------------------------------------------------------
        // call native method:
        // getFILTERPattern()
        // ------------------------------------------------------------------
        String filterPattern = this.rawProcessor.getFILTERPattern();
        // The local filterPattern hides the field; this.filterPattern is what the log and
        // computeCrop use. At most 16 characters are kept, and every branch below except the table
        // one and the isXTrans case takes the first 4, so LibRaw must return at least four.
        if (filterPattern.length() > 16) {
            filterPattern = filterPattern.substring(0, 16);
        }
        // The native array is used as is; the brand tables below write into it element by element.
        this.cameraToXyz = this.rawProcessor.getCameraFromXYZMatrix();
        // A matrix whose first entry is 0 becomes all ones. If nothing below replaces it,
        // convertColorSpace gets identical rows, whose determinant is exactly 0, so invertMatrix
        // returns the identity for the workers.
        if (this.cameraToXyz[0] == 0) {
            for (int i = 0; i < this.cameraToXyz.length; i++) {
                this.cameraToXyz[i] = 1;
            }
        }
        //
        // filter pattern and camera matrix per brand
        //
        if (this.brand.equals("SONY")) {
            this.filterPattern = filterPattern.substring(0, 4);
            this.cfaPattern = BayerChannelMap.channelMap(this.filterPattern);
        } else if (this.brand.equals("CANON")) {
            // Row 0 of the table entry gives nine matrix values turned into 3x3 by toMatrix3x3,
            // and row 1 the channel pattern; cameraToXyz needs nine slots for the writes.
            if (CanonCr2Decoder.cameraDataTable.get(this.model) != null) {
                int[][] canonEntry = (int[][]) CanonCr2Decoder.cameraDataTable.get(this.model);
                double[][] cameraMatrix = CanonCr2Decoder.toMatrix3x3(canonEntry[0]);
                this.cameraToXyz[0] = (float) cameraMatrix[0][0];
                this.cameraToXyz[1] = (float) cameraMatrix[0][1];
                this.cameraToXyz[2] = (float) cameraMatrix[0][2];
                this.cameraToXyz[3] = (float) cameraMatrix[1][0];
                this.cameraToXyz[4] = (float) cameraMatrix[1][1];
                this.cameraToXyz[5] = (float) cameraMatrix[1][2];
                this.cameraToXyz[6] = (float) cameraMatrix[2][0];
                this.cameraToXyz[7] = (float) cameraMatrix[2][1];
                this.cameraToXyz[8] = (float) cameraMatrix[2][2];
                cameraMatrix = null;
                this.cfaPattern = canonEntry[1];
                // Only the two known layouts get a name; any other table layout leaves
                // this.filterPattern at its earlier value, "no" for a new instance.
                if ((this.cfaPattern[0] == RGGB_PATTERN[0]) &&
                        (this.cfaPattern[1] == RGGB_PATTERN[1]) &&
                        (this.cfaPattern[2] == RGGB_PATTERN[2]) &&
                        (this.cfaPattern[3] == RGGB_PATTERN[3])) {
                    this.filterPattern = "RGGB";
                } else if ((this.cfaPattern[0] == GBRG_PATTERN[0]) &&
                        (this.cfaPattern[1] == GBRG_PATTERN[1]) &&
                        (this.cfaPattern[2] == GBRG_PATTERN[2]) &&
                        (this.cfaPattern[3] == GBRG_PATTERN[3])) {
                    this.filterPattern = "GBRG";
                }
            } else {
                // Models missing from the table get the RGGB layout while cameraToXyz keeps
                // LibRaw's values.
                this.cfaPattern = new int[]{0, 1, 1, 2}; // RGGB
                this.filterPattern = "RGGB";
            }
        } else if (this.brand.equals("NIKON")) {
            // This table replaces only the matrix; the pattern still comes from LibRaw's string.
            if (NikonColorMatrices.matrices.get(this.model) != null) {
                double[][] cameraMatrix = NikonColorMatrices.toMatrix3x3(((int[][]) NikonColorMatrices.matrices.get(this.model))[0]);
                this.cameraToXyz[0] = (float) cameraMatrix[0][0];
                this.cameraToXyz[1] = (float) cameraMatrix[0][1];
                this.cameraToXyz[2] = (float) cameraMatrix[0][2];
                this.cameraToXyz[3] = (float) cameraMatrix[1][0];
                this.cameraToXyz[4] = (float) cameraMatrix[1][1];
                this.cameraToXyz[5] = (float) cameraMatrix[1][2];
                this.cameraToXyz[6] = (float) cameraMatrix[2][0];
                this.cameraToXyz[7] = (float) cameraMatrix[2][1];
                this.cameraToXyz[8] = (float) cameraMatrix[2][2];
                cameraMatrix = null;
            }
            this.filterPattern = filterPattern.substring(0, 4);
            this.cfaPattern = BayerChannelMap.channelMap(this.filterPattern);
        } else if (this.brand.equals("FUJIFILM")) {
            this.cfaPattern = BayerChannelMap.channelMap(filterPattern);
            // isXTrans is decided by these two substrings; in that case the whole kept string, up
            // to 16 characters, becomes filterPattern, otherwise only four.
            if ((filterPattern.contains("GGGG")) ||
                    (filterPattern.contains("GBRGGBGR"))) {
                this.isXTrans = true;
                this.filterPattern = filterPattern;
            } else {
                this.isXTrans = false;
                this.filterPattern = filterPattern.substring(0, 4);
            }
        } else {
            this.filterPattern = filterPattern.substring(0, 4);
            this.cfaPattern = BayerChannelMap.channelMap(this.filterPattern);
        }
        // -----------------------------------------------------------------
        // color matrices from the metadata take precedence
        // -----------------------------------------------------------------
        if (ifds[0] != null) {
            // Matrices from directory 0 replace all of the above, colorMatrix2 before
            // colorMatrix1; the field then refers to that directory's array.
            if (this.ifds[0].colorMatrix2 != null) {
                this.cameraToXyz = ifds[0].colorMatrix2;
            } else {
                if (this.ifds[0].colorMatrix1 != null) {
                    this.cameraToXyz = ifds[0].colorMatrix1;
                }
            }
        }
        // ----------------------------------------------------------------------------------------------------
        // call native method:
        // getWhiteBalanceMultipliers()
        // white balance from LibRaw, normalized to the first green channel
        // ----------------------------------------------------------------------------------------------------
        float[] wbMultipliers = this.rawProcessor.getWhiteBalanceMultipliers();
        this.whiteBalance = new double[wbMultipliers.length];
        // Every multiplier is divided by the second: 2048, 1024, 1536, 1024 become 2, 1, 1.5, 1. A
        // second value of 0 gives infinities or NaN.
        double green = wbMultipliers[1];
        for (int i = 0; i < wbMultipliers.length; i++) {
            this.whiteBalance[i] = wbMultipliers[i] / green;
        }
        wbMultipliers = null;
        if (this.ifds[0] != null) {
            // asShotNeutral from the metadata replaces LibRaw's values as read, without being
            // divided by its second entry.
            if (this.ifds[0].asShotNeutral != null) {
                this.whiteBalance = ifds[0].asShotNeutral;
            }
        }
        // ----------------------------------------------------------------------------------------------------
        // call native method:
        // getLibRawColorSpace()
        // get the color space from LibRaw
        // ----------------------------------------------------------------------------------------------------
        String colorSpaceName = this.rawProcessor.getLibRawColorSpace();
        // Only the two names LibRaw may report are mapped; anything else counts as 1.
        if (colorSpaceName.equals("sRGB")) { // sRGB is 1
            this.colorSpaceId = 1;
        } else if (colorSpaceName.equals("Adobe RGB")) {  // Adobe RGB is 2
            this.colorSpaceId = 2;
        } else {
            this.colorSpaceId = 1; // default
        }
        // A maker note's value replaces LibRaw's; with both notes present, the second check runs
        // later and wins. Values other than 1 and 2 stay in colorSpaceId but are named sRGB below.
        if (this.ifds[0] != null) {
            if (this.ifds[0].exifDirectory != null) {
                if (this.ifds[0].exifDirectory.canonNote != null) {
                    this.colorSpaceId = this.ifds[0].exifDirectory.canonNote.colorSpace;
                }
            }
        }
        if (this.ifds[0] != null) {
            if (this.ifds[0].exifDirectory != null) {
                if (this.ifds[0].exifDirectory.nikonNote != null) {
                    this.colorSpaceId = this.ifds[0].exifDirectory.nikonNote.colorSpace;
                }
            }
        }
        if (colorSpaceId == 1) {
            this.colorSpace = "sRGB"; // only two supported color spaces
        } else if (colorSpaceId == 2) {
            this.colorSpace = "Adobe RGB";  // only two supported color spaces
        } else {
            this.colorSpace = "sRGB"; // default
        }
        // ---------------------------------------------------------------------------------------------------
        // get white level
        // call native method:
        // getHighLightLimit()
        // ---------------------------------------------------------------------------------------------------
        this.highlightLimit = 0xFFFF & this.rawProcessor.getHighLightLimit();
        // call native method:
        // getBlackAndWhiteLevel()
        // ---------------------------------------------------------------------------------------------------
        this.blackAndWhiteLevels = this.rawProcessor.getBlackAndWhiteLevel();
        this.rawWhiteLevel = 0xFFFF & this.blackAndWhiteLevels[1];
        if (this.model.equals("FUJIFILM DBP FOR GX680")) {
            // This model's white level is fixed, whatever LibRaw reports.
            this.rawWhiteLevel = 4095;
        }
        if (this.ifds[0] != null) {
            for (int i = 0; i < this.ifdCount; i++) {
                if (this.ifds[0].subIfds[i].newSubfileType == 0) {
                    this.whiteLevel = ifds[0].subIfds[i].whiteLevel;
                }
            }
        }
        // Each extension picks the raw white level or the highlight limit; two cases use the
        // highlight limit.
        if (fileType.equals("cr2")) {
            this.whiteLevel = this.rawWhiteLevel;
        } else if (fileType.equals("cr3")) {
            this.whiteLevel = this.highlightLimit;
        } else if (fileType.equals("nef")) {
            this.whiteLevel = this.rawWhiteLevel;
        } else if (fileType.equals("pef")) {
            this.whiteLevel = this.rawWhiteLevel;
        } else if (fileType.equals("orf")) {
            this.whiteLevel = this.rawWhiteLevel;
        } else if (fileType.equals("rw2")) {
            this.whiteLevel = this.rawWhiteLevel;
        } else if (fileType.equals("dng")) {
            if (this.brand.equals("FUJIFILM")) {  // Fuji DNG
                this.whiteLevel = this.highlightLimit;
            } else if (this.brand.equals("LEICA")) {
                this.whiteLevel = this.rawWhiteLevel;
            } else {
                this.whiteLevel = this.rawWhiteLevel;
            }
        } else {
            // default fallback to rawWhiteLevel
            this.whiteLevel = this.rawWhiteLevel;
        }
        // ----------------------------------
        // check highLightLimit : whiteLevel
        if ((this.highlightLimit == 0) && (this.rawWhiteLevel != 0)) {
            this.whiteLevel = this.rawWhiteLevel;
        } else if ((this.rawWhiteLevel == 0) && (this.highlightLimit != 0)) {
            this.whiteLevel = this.highlightLimit;
        } else if ((this.rawWhiteLevel == 0) && (this.highlightLimit == 0)) {
            this.whiteLevel = 0xFFFF;
        }
        // ---------------------------------------------------------------------------------------------------
        if (this.whiteLevel > (Math.pow(2, 15) - 1)) {
            // Bit depth is the smallest count from 12 to 16 that holds whiteLevel: 16383 and 15000
            // give 14, 4095 gives 12, 40000 gives 16. Levels of 255 or less give 16, except one
            // model, which gets 12 and its raw white level.
            this.bitDepth = 16;
        } else if ((this.whiteLevel <= (Math.pow(2, 15) - 1)) && (this.whiteLevel > (Math.pow(2, 14) - 1))) {
            this.bitDepth = 15;
        } else if ((this.whiteLevel <= (Math.pow(2, 14) - 1)) && (this.whiteLevel > (Math.pow(2, 13) - 1))) {
            this.bitDepth = 14;
        } else if ((this.whiteLevel <= (Math.pow(2, 13) - 1)) && (this.whiteLevel > (Math.pow(2, 12) - 1))) {
            this.bitDepth = 13;
        } else if ((this.whiteLevel <= (Math.pow(2, 12) - 1)) && (this.whiteLevel > (Math.pow(2, 8) - 1))) {
            this.bitDepth = 12;
        } else if ((this.brand.toLowerCase().equals("sony")) && (this.model.equals("SONY DSLR-A100"))) {
            this.bitDepth = 12;
            this.whiteLevel = this.rawWhiteLevel;
        } else {
            this.bitDepth = 16;
        }
    }

    /**
     * by default uses sRGB space
     * needs to be called before convertColorSpace();
     */
    public void setColorMatrixForSpace() {
        // Must run before convertColorSpace, which reads colorMatrix and clears it afterwards, so
        // a second conversion needs a second call here.
        if (this.colorSpaceId == 1) {
            this.colorSpace = "sRGB";
            this.colorMatrix = xyzToSrgbMatrix;
        } else if (this.colorSpaceId == 2) {
            this.colorSpace = "Adobe RGB";
            this.colorMatrix = xyzToAdobeRgbMatrix;
        } else {
            this.colorSpace = "sRGB"; // redundant
            this.colorMatrix = xyzToSrgbMatrix;
        }
    }

    public String getFilterPattern() {
        return this.filterPattern;
    }

    /**
     * unpacks the raw data into a three banded raster and
     * determines the black and white levels
     */
    public int unpackRaw(final String demosaicMethod, boolean blackOff, boolean whiteOff) {
        // -------------------------------------------------------------------------------
        // override the Bayer filter pattern unless it is X-Trans
        // -------------------------------------------------------------------------------
        if (!this.isXTrans) {
            // For non-isXTrans sensors an explicit pattern name in demosaicMethod replaces the
            // detected pattern and its channel indices; any other method string keeps what
            // parseRawInfo found.
            if (demosaicMethod.equals("RGGB")) {
                this.filterPattern = "RGGB";
                this.cfaPattern = new int[]{0, 1, 1, 2};
            } else if (demosaicMethod.equals("GBRG")) {
                this.filterPattern = "GBRG";
                this.cfaPattern = new int[]{1, 2, 0, 1};
            } else if (demosaicMethod.equals("BGGR")) {
                this.filterPattern = "BGGR";
                this.cfaPattern = new int[]{2, 1, 1, 0};
            } else if (demosaicMethod.equals("GRBG")) {
                this.filterPattern = "GRBG";
                this.cfaPattern = new int[]{1, 0, 2, 1};
            }
        }
        // Reset before the workers run, so a value seen after them comes from this run.
        this.whiteLevelFallback = 0;
        // ------------------------------------------------------------------------------------------------------------------------------
        this.rawData = this.rawProcessor.getRawData(0, 1, this.isFuji);
        // ------------------------------------------------------------------------------------------------------------------------------
        if (isFuji) {
            // map the SuperCCD sensor layout onto a regular grid
            this.fujiParams = this.rawProcessor.getFujiSuperCCDParam();
            // fujiParams is stored in the field because applyFujiRotation reads fujiS and fujiH
            // from it again later.
            this.fujiRotation = fujiParams[1];
            this.fujiShift = fujiParams[4];
            short fujiS = fujiParams[0];
            short fujiH = fujiParams[2];
            short fujiPW = fujiParams[3];
            int fujiInterpolCol;
            int fujiInterpolRow;
            // The target grid has fujiOutputWidth times fujiAuxWidth samples, and the index P must
            // stay below that.
            int fujiWidth = this.fujiOutputWidth * this.fujiAuxWidth;
            short[] fujiInterpolData = new short[fujiWidth];
            int P;
            short rawValue;
            // Rows span the raw height minus twice the top crop; columns span fujiS shifted left
            // by fujiShift, so fujiS 1444 with shift 1 gives 2888 columns.
            for (int row = 0; row < fujiRawHeight - (fujiCropTop * 2); row++) {
                for (int col = 0; col < fujiS << fujiShift; col++) {
                    if (this.fujiRotation == 1) {
                        // `row + 1 >> 1` parses as (row + 1) >> 1 because + binds tighter than >>.
                        // With fujiS 4, rotation 1, row 1 and column 0, the target column is 3 and
                        // the target row 1.
                        fujiInterpolCol = fujiS - 1 - col + (row >> 1);
                        fujiInterpolRow = col + (row + 1 >> 1);
                    } else {
                        fujiInterpolCol = fujiS - 1 + row - (col >> 1);
                        fujiInterpolRow = row + (col + 1 >> 1);
                    }
                    // Positions beyond the crop size are dropped. Inside, both coordinates are
                    // shifted right by fujiH before P is formed, so with fujiH 1 neighbouring
                    // positions share one target cell.
                    if ((fujiInterpolCol < fujiCropHeight) && (fujiInterpolRow < fujiCropWidth)) {
                        P = ((fujiInterpolCol >> fujiH) * this.fujiOutputWidth) + (fujiInterpolRow >> fujiH);
                        // The source row pitch is half of fujiPW, and the crop offsets shift the
                        // read into the stored frame.
                        rawValue = this.rawData[((row + fujiCropTop) * fujiPW / 2) + (col + fujiCropLeft)];
                        // Zero samples are skipped so they never overwrite a value already placed
                        // in the same cell.
                        if (rawValue != 0) {
                            fujiInterpolData[P] = rawValue;
                        }
                    }
                }
            }
            // From here on the workers read the remapped grid instead of the sensor data.
            this.rawData = null;
            this.rawData = fujiInterpolData;
            fujiInterpolData = null;
        }
        // ----------------------------------- pre-layout... alloc ------------------------------------------
        this.channelCount = 1;
        this.channelMap = new int[]{0, 1, 2};
        this.bandCount = channelMap.length;
        this.pixelStride = bandCount;
        this.rowStride = this.pixelStride * (this.width);
        // -------------------------- define, allocate the raster data buffer -------------------------------
        this.raster = Raster.createInterleavedRaster(
                this.channelCount, this.width, this.height, this.rowStride, this.pixelStride, this.channelMap, null);
        // ------------------------------------ write R,G,B pixels to the raster --------------------------------------
        this.shortPixels = ((DataBufferUShort) this.raster.getDataBuffer()).getData();
        // A non-zero result skips all processing and is returned as is; the raster then exists but
        // holds zeros, and rawData is kept.
        final int result = this.rawProcessor.getUnpackResult();
        if (result == 0) {
            short[] cBlackValues = this.rawProcessor.getCBlack();
            // ------------------------------
            // average of the non-zero black values
            // ------------------------------
            if (cBlackValues[0] != 0) {
                // Only a run of non-zero values starting at the first is averaged: 510, 512, 514,
                // 0 gives round(1536 / 3) = 512. Other mixes, such as a zero in the middle, leave
                // cBlackAverage at its earlier value.
                if ((cBlackValues[0] != 0) && (cBlackValues[1] != 0) && (cBlackValues[2] != 0) && (cBlackValues[3] != 0)) {
                    this.cBlackAverage = Math.round((float) (cBlackValues[0] + cBlackValues[1] + cBlackValues[2] + cBlackValues[3]) / 4f);
                } else if ((cBlackValues[0] != 0) && (cBlackValues[1] != 0) && (cBlackValues[2] != 0) && (cBlackValues[3] == 0)) {
                    this.cBlackAverage = Math.round((float) (cBlackValues[0] + cBlackValues[1] + cBlackValues[2]) / 3f);
                } else if ((cBlackValues[0] != 0) && (cBlackValues[1] != 0) && (cBlackValues[2] == 0) && (cBlackValues[3] == 0)) {
                    this.cBlackAverage = Math.round((float) (cBlackValues[0] + cBlackValues[1]) / 2f);
                } else if ((cBlackValues[0] != 0) && (cBlackValues[1] == 0) && (cBlackValues[2] == 0) && (cBlackValues[3] == 0)) {
                    this.cBlackAverage = Math.round((float) (cBlackValues[0]) / 1f);
                }
            }
            // -------------------------------------------------------------------------------------------------
            this.librawBlack = 0xFFFF & this.blackAndWhiteLevels[0];
            // -------------------------------------------------------------------------------------------------
            if ((fileType.equals("cr2")) || (fileType.equals("cr3")) ||
                    (fileType.equals("pef")) || (fileType.equals("orf"))) {
                // Four extensions prefer the averaged per-channel black and the rest LibRaw's
                // single black; the next check overrides that choice whenever one of the two is 0.
                this.appliedBlack = this.cBlackAverage;
            } else {
                this.appliedBlack = this.librawBlack;
            }
            if ((this.librawBlack != 0) && (this.cBlackAverage == 0)) {
                this.appliedBlack = this.librawBlack;
            } else if ((this.librawBlack == 0) && (this.cBlackAverage != 0)) {
                this.appliedBlack = this.cBlackAverage;
            }
            // blackLevel keeps the detected black for getBlackLevel, even when the next step
            // zeroes appliedBlack.
            this.blackLevel = this.appliedBlack;

            // A false blackOff zeroes the applied black; a false whiteOff sets whiteLevel to the
            // full bit-depth value, 16383 for 14 bits.
            if (!blackOff) {
                this.appliedBlack = 0; // black is off
            }
            if (!whiteOff) {
                this.whiteLevel = (int) (Math.pow(2, this.bitDepth) - (double) 1);
            }
            // White 16383 and black 512 give a range of 15871 and a factor of about 4.129. A range
            // of 0 makes the factor infinite, since this is double division.
            this.range = this.whiteLevel - this.appliedBlack;
            // -------------------------------------------------------------------------------------------------
            this.normalizationFactor = (double) 65535 / (double) this.range;

            // The matrix is formatted now because convertColorSpace later clears cameraToXyz.
            String cameraToXyzText = "";
            for (int i = 0; i < this.cameraToXyz.length; i++) {
                cameraToXyzText = cameraToXyzText + AstroPixelProcessor.valueFormat.format(this.cameraToXyz[i]) + " ";
            }
            String fuji = "";
            if (isFuji) {
                fuji = "RAW CONVERSION DETAILS : Fujifilm SuperCCD sensor has been detected..." + System.lineSeparator();
                fuji = fuji + "RAW CONVERSION DETAILS : Fujifilm SuperCCD rotate will be applied..." + System.lineSeparator();
            }
            String xtrans = "";
            if (isXTrans) {
                xtrans = "RAW CONVERSION DETAILS : Fujifilm X-Trans Color Filter Array sensor has been detected..." + System.lineSeparator();
            }
            // -------------------------------------------------------------------------------------------------
            this.details = System.lineSeparator() + "RAW CONVERSION DETAILS : converter used : LibRaw 2021-10 snapshot" + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : brand : " + this.brand + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : model : " + this.model + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : time of exposure : " + this.timeOfExposure.trim() + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : iso : " + RoundingUtil.roundToFiveDecimals(this.iso) + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : exposure : " + RoundingUtil.roundToFiveDecimals(this.exposure) + System.lineSeparator();
            // ---------------------
            //      dimensions
            // ---------------------
            this.details = this.details + "RAW CONVERSION DETAILS : " + this.dimensionsLog + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : applying dimensions: " +
                    rawDimensions[0] + " " + rawDimensions[1] + " " +
                    rawDimensions[2] + " " + rawDimensions[3] + " " +
                    rawDimensions[4] + " " + rawDimensions[5] + System.lineSeparator();
            this.details = this.details + fuji;
            this.details = this.details + xtrans;
            // ---------------------------------------
            //  Pattern/BAYER  and White/Black levels
            // ---------------------------------------
            this.details = this.details + "RAW CONVERSION DETAILS : filter pattern : " + this.filterPattern + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : LibRaw highlight limit : " + this.highlightLimit + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : Libraw black value : " + this.librawBlack + System.lineSeparator();
            // cBlackValues must hold at least four entries, since the average and this line read
            // indices 0 to 3.
            this.details = this.details + "RAW CONVERSION DETAILS : LibRaw cBlack[0] " + cBlackValues[0] + " cBlack[1] " + cBlackValues[1] + " cBlack[2] " + cBlackValues[2] + " cBlack[3] " + cBlackValues[3] + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : applied black value : " + this.appliedBlack + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : LibRaw white value : " + this.rawWhiteLevel + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : applied white value : " + this.whiteLevel + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : range : " + this.range + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : normalizationFactor to 16bits : " + AstroPixelProcessor.valueFormat.format(this.normalizationFactor) + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : number of bits : " + this.bitDepth + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : TIFF (not LibRaw) orientation : " + this.orientation + System.lineSeparator();
            this.details = this.details + "RAW CONVERSION DETAILS : non-linear colorspace : " + this.colorSpace + System.lineSeparator();
            // ---------------------------------------
            //    White Balance  , Profile, channels
            // ---------------------------------------
            this.details = this.details + "RAW CONVERSION DETAILS : Camera White Balance multipliers: R, G1, B, G2 : "
                    + AstroPixelProcessor.multiplierFormat.format(this.whiteBalance[0]) + " " + AstroPixelProcessor.multiplierFormat.format(this.whiteBalance[1]) + " "
                    + AstroPixelProcessor.multiplierFormat.format(this.whiteBalance[2]) + " " + AstroPixelProcessor.multiplierFormat.format(this.whiteBalance[3]) + System.lineSeparator();
            // The log is complete for the unpack step here; later steps append their own lines to
            // details.
            this.details = this.details + "RAW CONVERSION DETAILS : " + this.model + ": camera to XYZ colorspace conversion matrix : " + cameraToXyzText + System.lineSeparator();
            // ------------------------------------------------- MULTI THREADING -------------------------------------------------- //
            cBlackValues = null;
            // Set only for one brand and an odd height, and handed unchanged to each worker.
            boolean hasOddHeight = false; // odd height for only Canon
            if (this.brand.equals("CANON")) {
                if (this.height % 2 != 0) {
                    hasOddHeight = true;
                }
            }
            // --- split the rows over the worker threads ---
            int threadCount = AstroPixelProcessor.threadCount;
            // Rows are split into contiguous pairs, the first remainder spans one row longer:
            // height 11 with 4 threads gives steps 2, remainder 2 and pairs (0,3), (3,6), (6,8),
            // (8,10). The loop stops at the pair ending at height minus 1, so height 3 with 4
            // threads gives (0,1), (1,2) and two workers.
            int steps = (this.height - 1) / threadCount;
            int remainder = (this.height - 1) % threadCount;
            int[][] bounds = new int[threadCount][2];
            int workerNumber = 1;
            for (int i = 0; i < threadCount; i++) {
                if (i == 0) {
                    bounds[i][0] = 0;
                } else {
                    bounds[i][0] = bounds[i - 1][1];
                }
                if (remainder > 0) {
                    bounds[i][1] = bounds[i][0] + steps + 1;
                    remainder--;
                } else {
                    bounds[i][1] = bounds[i][0] + steps;
                }
                if (bounds[i][1] == this.height - 1) {
                    workerNumber = i + 1;
                    break;
                }
            }
            if (this.isXTrans) {
                // The array is sized for threadCount, but only the first workerNumber workers are
                // created, submitted and waited for.
                XTransPixelWorker[] workers = new XTransPixelWorker[threadCount];
                for (int i = 0; i < workerNumber; i++) {
                    // Each worker gets this object, its own row pair and hasOddHeight; all of them
                    // share rawData and the raster buffer.
                    workers[i] = new XTransPixelWorker(this, bounds[i][0], bounds[i][1], hasOddHeight);
                    AstroPixelProcessor.executorA.submit(workers[i]);
                }
                for (int i = 0; i < workerNumber; i++) {
                    // The worker object itself is polled with isDone every millisecond, then get
                    // is called on it to surface failures. An ExecutionException is shown in a
                    // dialog and the wait moves on to the next worker; interruptions and
                    // cancellations are ignored.
                    while (!workers[i].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignored) {
                            // do nothing
                        }
                    }
                    try {
                        workers[i].get();
                        workers[i] = null;
                    } catch (InterruptedException ignored) {
                        // do nothing
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e,
                                new String("ConvertPixelsToTHreeBandedBayerCFAWorker"));
                    } catch (CancellationException ce) {
                        // do nothing
                    }
                }
                workers = null;
            } else {
                BayerPixelWorker[] workers = new BayerPixelWorker[threadCount];
                for (int i = 0; i < workerNumber; i++) {
                    // Same split and hand-off as for the isXTrans workers, with BayerPixelWorker.
                    workers[i] = new BayerPixelWorker(this, bounds[i][0], bounds[i][1], hasOddHeight);
                    AstroPixelProcessor.executorA.submit(workers[i]);
                }
                for (int i = 0; i < workerNumber; i++) {
                    // Same wait and error handling as for the isXTrans workers.
                    while (!workers[i].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignored) {
                            // do nothing
                        }
                    }
                    try {
                        workers[i].get();
                        workers[i] = null;
                    } catch (InterruptedException ignored) {
                        // do nothing
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e,
                                new String("ConvertPixelsToTHreeBandedBayerCFAWorker"));
                    } catch (CancellationException ce) {
                        // do nothing
                    }
                }
                workers = null;
            }
            // Released only after every worker has finished, since all of them read it.
            this.rawData = null;
            // A zero whiteLevel here takes whiteLevelFallback and recomputes bitDepth with the
            // same thresholds as parseRawInfo.
            if (whiteLevel == 0) {
                this.whiteLevel = this.whiteLevelFallback;
                if (this.whiteLevel > (Math.pow(2, 15) - 1)) {
                    this.bitDepth = 16;
                } else if ((this.whiteLevel <= (Math.pow(2, 15) - 1)) && (this.whiteLevel > (Math.pow(2, 14) - 1))) {
                    this.bitDepth = 15;
                } else if ((this.whiteLevel <= (Math.pow(2, 14) - 1)) && (this.whiteLevel > (Math.pow(2, 13) - 1))) {
                    this.bitDepth = 14;
                } else if ((this.whiteLevel <= (Math.pow(2, 13) - 1)) && (this.whiteLevel > (Math.pow(2, 12) - 1))) {
                    this.bitDepth = 13;
                } else if ((this.whiteLevel <= (Math.pow(2, 12) - 1)) && (this.whiteLevel > (Math.pow(2, 8) - 1))) {
                    this.bitDepth = 12;
                } else if ((this.brand.toLowerCase().equals("sony")) && (this.model.equals("SONY DSLR-A100"))) {
                    this.bitDepth = 12;
                } else {
                    this.bitDepth = 16;
                }
            }
        }
        return result;
    }

    /**
     * rotates the Fuji SuperCCD image by 45 degrees
     * using bilinear interpolation
     */
    public void applyFujiRotation() {
        // Works only when isFuji is set and after unpackRaw has filled the raster; fujiParams must
        // be present.
        if (this.isFuji) {
            short fujiS = this.fujiParams[0];
            short fujiH = this.fujiParams[2];
            // source column where the rotated image starts
            int rotationStart = ((fujiS - 1 + fujiH) >> fujiH);
            // step is 1/sqrt(2), so the output width is rotationStart times sqrt(2): fujiS 1444
            // with fujiH 1 gives (1443 + 1) >> 1 = 722 and a width of 1021.
            float step = (float) Math.sqrt(0.5);
            int rotatedWidth = (int) (rotationStart / step);
            // The output height is likewise the remaining source height times sqrt(2).
            int rotatedHeight = (int) ((this.height - rotationStart) / step);
            // The source row stride is saved before rowStride is set to the output width a few
            // lines down; reading this.rowStride inside the loop would index the source with the
            // wrong pitch.
            int sourceRowStride = this.rowStride;
            if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
                this.shortPixels = ((DataBufferUShort) this.raster.getDataBuffer()).getData();
                // init the destination buffer
                this.channelCount = 1;
                channelMap = new int[]{0, 1, 2};
                this.bandCount = channelMap.length;
                this.pixelStride = bandCount;
                this.rowStride = this.pixelStride * rotatedWidth;
                // -------------------------- define, allocate the raster data buffer -------------------------------
                WritableRaster scaledRaster = Raster.createInterleavedRaster(
                        this.channelCount, rotatedWidth, rotatedHeight, this.rowStride, this.pixelStride, this.channelMap, null);
                // ------------------------------------------------------------------------------------------------
                short[] scaledShortData = ((DataBufferUShort) scaledRaster.getDataBuffer()).getData();
                // apply the rotation
                for (int scaledY = 0; scaledY < rotatedHeight; scaledY++) {
                    for (int scaledX = 0; scaledX < rotatedWidth; scaledX++) {
                        // Each output pixel samples the source rotated by 45 degrees. For every x
                        // under the output width, x times step stays below rotationStart, so the
                        // source row is always positive and only the far edges need checking.
                        float srcRow = rotationStart + (scaledY - scaledX) * step;
                        float srcCol = (scaledY + scaledX) * step;
                        int row0 = (int) srcRow;
                        int col0 = (int) srcCol;
                        // Apply bilinear interpolation
                        if ((row0 <= height - 2) && (col0 <= width - 2)) {
                            float rowDiff = srcRow - row0;
                            float colDiff = srcCol - col0;
                            int srcIndex = (col0 * this.pixelStride) + (row0 * sourceRowStride);
                            for (int channel = 0; channel < 3; channel++) {
                                // The top and bottom neighbour pairs are mixed by colDiff, then
                                // the two rows by rowDiff. & 0xFFFF reads samples as unsigned, and
                                // the (short)(int) store keeps the low 16 bits, so 65535 is stored
                                // as -1 and reads back as 65535.
                                float val00 = (this.shortPixels[srcIndex + channel] & 0xFFFF) * (1 - colDiff);
                                float val10 = (this.shortPixels[srcIndex + this.pixelStride + channel] & 0xFFFF) * colDiff;
                                float val01 = (this.shortPixels[srcIndex + sourceRowStride + channel] & 0xFFFF) * (1 - colDiff);
                                float val11 = (this.shortPixels[srcIndex + sourceRowStride + this.pixelStride + channel] & 0xFFFF) * colDiff;
                                // Store rotated pixel value
                                scaledShortData[scaledX * this.pixelStride + channel + scaledY * this.rowStride] =
                                        (short) (int) ((val00 + val10) * (1 - rowDiff) + (val01 + val11) * rowDiff);
                            }
                        }
                    }
                }
                // The new raster replaces the old one and shortPixels is pointed at its buffer, so
                // later steps see the rotated image and its size.
                this.shortPixels = null;
                this.raster = null;
                this.raster = scaledRaster;
                scaledRaster = null;
                this.shortPixels = ((DataBufferUShort) this.raster.getDataBuffer()).getData();
                this.width = rotatedWidth;
                this.height = rotatedHeight;
            } else if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
                // Marks the float path for later steps; this branch runs when the raster holds
                // floats, as after setRaster or setImage with a float buffer.
                hasFloatData = true;
                this.floatData = ((DataBufferFloat) this.raster.getDataBuffer()).getData();
                // init the destination buffer
                this.channelCount = 4;
                channelMap = new int[]{0, 1, 2};
                this.bandCount = channelMap.length;
                this.pixelStride = bandCount;
                this.rowStride = this.pixelStride * rotatedWidth;
                // -------------------------- define, allocate the raster data buffer -------------------------------
                WritableRaster scaledRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
                        this.channelCount, rotatedWidth, rotatedHeight, this.pixelStride, this.rowStride, this.channelMap), null);
                // ------------------------------------------------------------------------------------------------
                float[] scaledFloatData = ((DataBufferFloat) scaledRaster.getDataBuffer()).getData();
                // apply the rotation
                for (int scaledY = 0; scaledY < rotatedHeight; scaledY++) {
                    for (int scaledX = 0; scaledX < rotatedWidth; scaledX++) {
                        float srcRow = rotationStart + (scaledY - scaledX) * step;
                        float srcCol = (scaledY + scaledX) * step;
                        int row0 = (int) srcRow;
                        int col0 = (int) srcCol;
                        // Apply bilinear interpolation
                        if ((row0 <= height - 2) && (col0 <= width - 2)) {
                            float rowDiff = srcRow - row0;
                            float colDiff = srcCol - col0;
                            int srcIndex = (col0 * this.pixelStride) + (row0 * sourceRowStride);
                            for (int channel = 0; channel < 3; channel++) {
                                float val00 = this.floatData[srcIndex + channel] * (1 - colDiff);
                                float val10 = this.floatData[srcIndex + this.pixelStride + channel] * colDiff;
                                float val01 = this.floatData[srcIndex + sourceRowStride + channel] * (1 - colDiff);
                                float val11 = this.floatData[srcIndex + sourceRowStride + this.pixelStride + channel] * colDiff;
                                // Store rotated pixel value
                                scaledFloatData[scaledX * this.pixelStride + channel + scaledY * this.rowStride] =
                                        (val00 + val10) * (1 - rowDiff) + (val01 + val11) * rowDiff;
                            }
                        }
                    }
                }
                this.floatData = null;
                this.raster = null;
                this.raster = scaledRaster;
                scaledRaster = null;
                this.floatData = ((DataBufferFloat) this.raster.getDataBuffer()).getData();
                this.width = rotatedWidth;
                this.height = rotatedHeight;
            }
        }
    }

    /**
     * multiplies the channel scales by the given factors and,
     * if requested, by the camera white balance
     *
     * @param red                  double factor
     * @param green                double factor
     * @param blue                 double factor
     * @param doCameraWhiteBalance boolean
     */
    public void applyWhiteBalance(double red, double green, double blue,
                                  boolean doCameraWhiteBalance) {
        // whiteBalance must be set by readRawInfo first. Factors multiply into the running scales,
        // so calls compound: camera balance 2.1, 1, 1.6 with factors 1 on fresh scales gives red
        // 2.1, both greens 1 and blue 1.6. Both greens use whiteBalance[1].
        if (doCameraWhiteBalance) {
            redScale = redScale * (whiteBalance[0] * red);
            greenScale = greenScale * (whiteBalance[1] * green);
            greenScale2 = greenScale2 * (whiteBalance[1] * green);
            blueScale = blueScale * (whiteBalance[2] * blue);
            // Appends to details; before unpackRaw has built the log, details is null and the text
            // starts with "null".
            this.details = this.details + "RAW CONVERSION DETAILS : applying Camera White Balance" + System.lineSeparator();
        } else if (!doCameraWhiteBalance) {
            redScale = redScale * red;
            greenScale = greenScale * green;
            greenScale2 = greenScale2 * green;
            blueScale = blueScale * blue;
            this.details = this.details + "RAW CONVERSION DETAILS : not applying Camera White Balance" + System.lineSeparator();
        }
    }

    /**
     * multiplies the channel scales by the normalization factor to 16 bits
     */
    public void applyNormalization() {
        // Uses normalizationFactor from unpackRaw; before that it is 0.0 and every scale would
        // become 0. The order relative to applyWhiteBalance does not change the product.
        redScale = redScale * normalizationFactor;
        greenScale = greenScale * normalizationFactor;
        greenScale2 = greenScale2 * normalizationFactor;
        blueScale = blueScale * normalizationFactor;
    }

    /**
     * @return double[] normalization params
     */
    public double[] getNormalizationParams() {
        // Entries 0 and 2 both carry the same factor, with 16.0 between them.
        double[] normalizationParams = new double[3];
        normalizationParams[0] = this.normalizationFactor;
        normalizationParams[1] = 16.0;
        normalizationParams[2] = this.normalizationFactor;
        return normalizationParams;
    }

    public String getFilterPatternText() {
        return this.filterPattern;
    }

    public int getBlackLevel() {
        return this.blackLevel;
    }

    public int getAppliedBlack() {
        return this.appliedBlack;
    }

    public boolean isXTrans() {
        return this.isXTrans;
    }

    public boolean isFuji() {
        return this.isFuji;
    }

    public double[] getWhiteBalanceScales() {
        double[] whiteBalanceScales;
        whiteBalanceScales = new double[4];
        // The order is red, green, second green, blue, unlike whiteBalance's R, G1, B, G2.
        whiteBalanceScales[0] = redScale;
        whiteBalanceScales[1] = greenScale;
        whiteBalanceScales[2] = greenScale2;
        whiteBalanceScales[3] = blueScale;
        return whiteBalanceScales;
    }

    /**
     * converts the camera colors to the chosen RGB color space
     */
    public void convertColorSpace() {
        // Skipped entirely when cameraToXyz is null, as after an earlier conversion; the fields
        // below are cleared either way.
        if (this.cameraToXyz != null) {
            // The camera matrix is multiplied on the right by colorMatrix, each row is scaled to
            // sum to 1 so that (1, 1, 1) maps to (1, 1, 1), and the inverse goes to the workers.
            // colorMatrix must be set by setColorMatrixForSpace first.
            double[][] camToRgb = multiplyMatrices(floatArrayToMatrix(this.cameraToXyz), this.colorMatrix);
            double[][] normalizedCamToRgb = normalizeRows(camToRgb);
            camToRgb = null;
            double[][] shredMatrix = invertMatrix(normalizedCamToRgb);
            normalizedCamToRgb = null;
            // --------------------------------------------------------------------------
            // split the rows over the worker threads
            // --------------------------------------------------------------------------
            int threadCount = AstroPixelProcessor.threadCount;
            // This split uses height, not height minus 1: height 10 with 4 threads gives (0,3),
            // (3,6), (6,8), (8,10) and four workers.
            int steps = this.height / threadCount;
            int remainder = (this.height) % threadCount;
            int[][] bounds = new int[threadCount][2];
            int workerNumber = 1;
            for (int i = 0; i < threadCount; i++) {
                if (i == 0) {
                    bounds[i][0] = 0;
                } else {
                    bounds[i][0] = bounds[i - 1][1];
                }
                if (remainder > 0) {
                    bounds[i][1] = bounds[i][0] + steps + 1;
                    remainder--;
                } else {
                    bounds[i][1] = bounds[i][0] + steps;
                }
                if (bounds[i][1] == this.height) {
                    workerNumber = i + 1;
                    break;
                }
            }
            ColorSpaceWorker[] workers = new ColorSpaceWorker[threadCount];
            for (int i = 0; i < workerNumber; i++) {
                workers[i] = new ColorSpaceWorker(this, bounds[i][0], bounds[i][1], shredMatrix);
                AstroPixelProcessor.executorA.submit(workers[i]);
            }
            // The log line is appended while the workers run; it reads only shredMatrix, which the
            // workers do not need to change.
            this.details = this.details + "RAW CONVERSION DETAILS : applying Color Conversion Matrix: to " +
                    this.colorSpace + " from camera: " +
                    AstroPixelProcessor.valueFormat.format(shredMatrix[0][0]) + " " + AstroPixelProcessor.valueFormat.format(shredMatrix[0][1]) + " " + AstroPixelProcessor.valueFormat.format(shredMatrix[0][2]) + " " +
                    AstroPixelProcessor.valueFormat.format(shredMatrix[1][0]) + " " + AstroPixelProcessor.valueFormat.format(shredMatrix[1][1]) + " " + AstroPixelProcessor.valueFormat.format(shredMatrix[1][2]) + " " +
                    AstroPixelProcessor.valueFormat.format(shredMatrix[2][0]) + " " + AstroPixelProcessor.valueFormat.format(shredMatrix[2][1]) + " " + AstroPixelProcessor.valueFormat.format(shredMatrix[2][2]) + " " + System.lineSeparator();
            // Same polling and error handling as in unpackRaw.
            for (int i = 0; i < workerNumber; i++) {
                while (!workers[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                        // do nothing
                    }
                }
                try {
                    workers[i].get();
                    workers[i] = null;
                } catch (InterruptedException ignored) {
                    // do nothing
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,
                            new String("ColorSpaceConversionWorker"));
                } catch (CancellationException ce) {
                    // do nothing
                }
            }
            workers = null;
            shredMatrix = null;
        }
        // shortPixels, cameraToXyz and colorMatrix are cleared, so a second conversion does
        // nothing until readRawInfo and setColorMatrixForSpace set the matrices again.
        this.shortPixels = null;
        this.cameraToXyz = null;
        this.colorMatrix = null;
    }

    public void printDetails() {
        // Writes everything appended since unpackRaw built the log, including the white balance,
        // color matrix and gamma lines.
        ConsolePanel.writeLine(this.details);
    }

    public void setImage(BufferedImage image) {
        this.shortPixels = null;
        this.raster = null;
        // Adopts the image's raster and refreshes the matching array view; unlike setRaster,
        // width, height and rowStride are left as they were.
        this.raster = image.getRaster();
        if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
            this.shortPixels = ((DataBufferUShort) this.raster.getDataBuffer()).getData();
        } else if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
            this.hasFloatData = true;
            this.floatData = ((DataBufferFloat) this.raster.getDataBuffer()).getData();
        }
    }

    public void createImage() {
        // Builds the image from the current raster; applyGammaCurve and computeCrop both need it.
        this.image = ColorImages.createSrgbImage(this.raster);
    }

    public void createImageWithColorSpace() {
        try {
            // Any IOException falls back to the plain sRGB image from createImage.
            this.image = ColorImages.loadColorSpaceImage(this.raster, this.colorSpace);
        } catch (IOException e) {
            this.createImage();
        }
    }

    /**
     * applies the gamma curve of the color space to the image
     */
    public void applyGammaCurve() {
        LookupOp lookup = null;
        // createImage or createImageWithColorSpace must have run first. LookupOp.filter with a
        // null destination makes a new image, which replaces this.image; any other colorSpace
        // value is reset to sRGB and gets the sRGB table.
        if (this.colorSpace.equals("sRGB")) {
            lookup = new LookupOp(AstroPixelProcessor.gammaTables.getSrgbTable(), null);
        } else if (this.colorSpace.equals("Adobe RGB")) {
            lookup = new LookupOp(AstroPixelProcessor.gammaTables.getGammaTable(), null);
        } else {
            this.colorSpace = "sRGB";
            lookup = new LookupOp(AstroPixelProcessor.gammaTables.getSrgbTable(), null);
        }
        this.image = lookup.filter(this.image, null);
        lookup = null;
        this.details = this.details + "RAW CONVERSION DETAILS : applying " + this.colorSpace + " gamma curve" + System.lineSeparator();
    }

    /**
     * computes the crop of the image borders and optionally applies it
     *
     * @param demosaicMethod demosaic method, the borders are halved for one of them
     * @param masterCrop     true to crop the image
     * @return int[] crop values left, right, upper, bottom, in that order
     */
    public int[] computeCrop(String demosaicMethod, boolean masterCrop) {
        int[] crop = new int[4];
        int left;
        int right;
        int upper;
        int bottom;
        // Each border total is the gap between full size (entries 2 and 3) and crop size (entries
        // 0 and 1).
        int cropNorthSouth = rawDimensions[3] - rawDimensions[1];
        int cropEastWest = rawDimensions[2] - rawDimensions[0];
        // Offsets are used only when both are non-zero. The far border is what remains: full width
        // 6048, crop 6000 and left 30 give right 18; a left of 60 would give -12, so right becomes
        // 2 and left 46.
        if ((rawDimensions[4] != 0 && rawDimensions[5] != 0)) {  // use the LibRaw crop offsets
            left = rawDimensions[4];
            right = rawDimensions[2] - rawDimensions[0] - left;
            if (right <= 0) {
                right = 2;
                left = rawDimensions[2] - rawDimensions[0] - right;
            }
            upper = rawDimensions[5];
            bottom = rawDimensions[3] - rawDimensions[1] - upper;
            if (bottom <= 0) {
                bottom = 2;
                upper = rawDimensions[3] - rawDimensions[1] - bottom;
            }
        } else {
            // With no offsets the gap is split evenly, an odd pixel going to right or bottom: a
            // gap of 9 gives 4 and 5.
            if (cropEastWest % 2 != 0) {      // odd number crop edge
                left = (int) Math.floor((double) (rawDimensions[2] - rawDimensions[0]) / (double) 2);
                right = (int) Math.floor((double) (rawDimensions[2] - rawDimensions[0]) / (double) 2) + 1;
            } else {
                left = (rawDimensions[2] - rawDimensions[0]) / 2;
                right = (rawDimensions[2] - rawDimensions[0]) / 2;
            }
            if (cropNorthSouth % 2 != 0) {  // odd number crop edge
                upper = (int) Math.floor((double) (rawDimensions[3] - rawDimensions[1]) / (double) 2);
                bottom = (int) Math.floor((double) (rawDimensions[3] - rawDimensions[1]) / (double) 2) + 1;
            } else {
                upper = (rawDimensions[3] - rawDimensions[1]) / 2;
                bottom = (rawDimensions[3] - rawDimensions[1]) / 2;
            }
        }

        // ------------------------------------------------------------------------
        // fixed borders for some Sony models
        // ------------------------------------------------------------------------
        if (this.brand.toLowerCase().equals("sony")) {
            // Fixed borders for listed models of one brand replace the values above, whichever way
            // they were found.
            if (model.equals("SONY SLT-A58") |
                    model.equals("SONY ILCE-3000") |
                    model.equals("SONY ILCE-5000")) {
                left = 12;
                right = 36;
                upper = 12;
                bottom = 12;
            } else if (model.equals("SONY ILCE-7R")) {
                left = 10;
                right = 22;
                upper = 4;
                bottom = 4;
            } else if (model.equals("SONY ILCE-7S") |
                    model.equals("SONY ILCE-7RM2") |
                    model.equals("SONY ILCE-7SM2") |
                    model.equals("SONY ILCA-99M2") |
                    model.equals("SONY ILCA-68") |
                    model.equals("SONY DSC-RX1RM2")) {
                left = 14;
                right = 34;
                upper = 8;
                bottom = 8;
            }
        }
        // Every isFuji image gets 4-pixel borders, overriding everything above.
        if (this.isFuji) {
            left = 4;
            right = 4;
            upper = 4;
            bottom = 4;
        }

        // ------------------------------------------------------------------
        // halve the borders for this demosaic method
        // ------------------------------------------------------------------
        if (demosaicMethod.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
            // For the method at index 4 of AstroPixelProcessor.demosaicAlgorithms every border is
            // halved by integer division, so 5 becomes 2.
            left = left / 2;
            right = right / 2;
            upper = upper / 2;
            bottom = bottom / 2;
            crop[0] = left;
            crop[1] = right;
            crop[2] = upper;
            crop[3] = bottom;
        } else {
            crop[0] = left;
            crop[1] = right;
            crop[2] = upper;
            crop[3] = bottom;
        }
        // --------------------------------------------------------------------------------------------
        // align the left and upper borders to the color filter array
        // --------------------------------------------------------------------------------------------
        if (this.isXTrans) { // X-Trans repeats every 12 pixels
            // Left and upper move down to a multiple of 12 here or 4 below, and the difference
            // goes to right or bottom, so the total crop is unchanged: left 30 becomes 28 and
            // right grows by 2.
            int diff = left % 12;
            if (diff != 0) {
                left = left - diff;
                crop[0] = left;
                right = right + diff;
                crop[1] = right;
            }
            diff = upper % 12;
            if (diff != 0) {
                upper = upper - diff;
                crop[2] = upper;
                bottom = bottom + diff;
                crop[3] = bottom;
            }
        } else { // bayer
            // 4 is a multiple of the 2-pixel Bayer period, so the pattern at the new origin
            // matches the raster origin.
            int diff = left % 4;
            if (diff != 0) {
                left = left - diff;
                crop[0] = left;
                right = right + diff;
                crop[1] = right;
            }
            diff = upper % 4;
            if (diff != 0) {
                upper = upper - diff;
                crop[2] = upper;
                bottom = bottom + diff;
                crop[3] = bottom;
            }
        }
        // -------------------------------------------------------------------------------------
        // crop from the upper left corner
        // -------------------------------------------------------------------------------------
        if (masterCrop) {
            // The image must exist here; getSubimage shares the parent's data rather than copying
            // it.
            int croppedWidth = this.image.getWidth() - left - right;
            int croppedHeight = this.image.getHeight() - upper - bottom;
            this.image = this.image.getSubimage(left, upper, croppedWidth, croppedHeight);
        }
        // --------------------------------------------------------------------------------------------------------
        // scale full res to 3008 x 1960 for Nikon D1X
        // --------------------------------------------------------------------------------------------------------
        if (this.model.equals("NIKON D1X")) {
            // This model's image is scaled by 3008 and 1960 over the crop width and height, and
            // the returned borders by the same ratios; this runs whether or not masterCrop cropped
            // first.
            AffineTransform at = new AffineTransform();
            at.scale((double) 3008 / (float) rawDimensions[0], (double) 1960 / (float) rawDimensions[1]);
            AffineTransformOp scaleOp = new AffineTransformOp(at, null);
            this.image = scaleOp.filter(this.image, null);
            crop[0] = (int) (crop[0] * (3008.0 / (float) rawDimensions[0]));
            crop[1] = (int) (crop[1] * (3008.0 / (float) rawDimensions[0]));
            crop[2] = (int) (crop[2] * (1960.0 / (float) rawDimensions[1]));
            crop[3] = (int) (crop[3] * (1960.0 / (float) rawDimensions[1]));
        }
        return crop;
    }

    public void releaseResources() {
        // rawProcessor is not cleared here, so close is still needed; after this, methods reading
        // model, rawDimensions or raster throw NullPointerException.
        this.file = null;
        this.filePath = null;
        this.rawDimensions = null;
        this.whiteBalance = null;
        this.model = null;
        this.filterPattern = null;
        this.colorSpace = null;
        this.floatData = null;
        this.shortPixels = null;
        this.raster = null;
        this.channelMap = null;
        this.image = null;
        this.cameraToXyz = null;
        this.colorMatrix = null;
        this.cfaPattern = null;
        this.metadata = null;
    }

    // getters
    public BufferedImage getImage() {
        return this.image;
    }

    public WritableRaster getRaster() {
        return this.raster;
    }

    public void setRaster(WritableRaster raster) {
        this.raster = raster;
        // Width, height and rowStride follow the new raster; rowStride uses the current
        // pixelStride, which is 3 after unpackRaw and 0 before it.
        if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
            this.shortPixels = ((DataBufferUShort) this.raster.getDataBuffer()).getData();
        } else if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
            this.hasFloatData = true;
            this.floatData = ((DataBufferFloat) this.raster.getDataBuffer()).getData();
        }
        this.width = this.raster.getWidth();
        this.height = this.raster.getHeight();
        this.rowStride = width * pixelStride;
    }

    //
    // util
    //

    /**
     * clamps to the unsigned 16 bit range
     *
     * @param value double
     * @return short
     */
    private static short clampToShort(double value) {
        // Clamps to 0 to 65535. The double-to-short cast goes through int, so 65535 is stored as
        // -1, whose low 16 bits read back unsigned as 65535.
        if (value > 65535) value = 65535;
        if (value < 0) value = 0;
        return (short) value;
    }

    /**
     * converts 9 row-major values into a 3x3 matrix
     *
     * @param array float
     * @return double[][]
     */
    private static double[][] floatArrayToMatrix(float[] array) {
        double[][] matrix = new double[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Entry (r, c) comes from index r*3 + c, so (1, 2) reads index 5; the array needs
                // at least nine values.
                matrix[r][c] = array[c + r * 3];
            }
        }
        array = null;
        return matrix;
    }

    /**
     * standard 3x3 matrix multiplication
     *
     * @param matrixA double[][]
     * @param matrixB double[][]
     * @return new double[3][3]
     */
    private static double[][] multiplyMatrices(double[][] matrixA, double[][] matrixB) {
        double[][] result = new double[3][3]; // Create a 3x3 result matrix
        // Entry (i, j) is row i of A times column j of B; the result is a new array and neither
        // input is changed.
        result[0][0] = matrixA[0][0] * matrixB[0][0] + matrixA[0][1] * matrixB[1][0] + matrixA[0][2] * matrixB[2][0];
        result[0][1] = matrixA[0][0] * matrixB[0][1] + matrixA[0][1] * matrixB[1][1] + matrixA[0][2] * matrixB[2][1];
        result[0][2] = matrixA[0][0] * matrixB[0][2] + matrixA[0][1] * matrixB[1][2] + matrixA[0][2] * matrixB[2][2];

        result[1][0] = matrixA[1][0] * matrixB[0][0] + matrixA[1][1] * matrixB[1][0] + matrixA[1][2] * matrixB[2][0];
        result[1][1] = matrixA[1][0] * matrixB[0][1] + matrixA[1][1] * matrixB[1][1] + matrixA[1][2] * matrixB[2][1];
        result[1][2] = matrixA[1][0] * matrixB[0][2] + matrixA[1][1] * matrixB[1][2] + matrixA[1][2] * matrixB[2][2];

        result[2][0] = matrixA[2][0] * matrixB[0][0] + matrixA[2][1] * matrixB[1][0] + matrixA[2][2] * matrixB[2][0];
        result[2][1] = matrixA[2][0] * matrixB[0][1] + matrixA[2][1] * matrixB[1][1] + matrixA[2][2] * matrixB[2][1];
        result[2][2] = matrixA[2][0] * matrixB[0][2] + matrixA[2][1] * matrixB[1][2] + matrixA[2][2] * matrixB[2][2];
        matrixA = null;
        matrixB = null;
        return result;
    }

    /**
     * scales every row so that it sums to one
     */
    private static double[][] normalizeRows(double[][] matrix) {
        double[][] result = new double[3][3];
        for (int i = 0; i < 3; i++) {
            // Row [2, 1, 1] sums to 4 and becomes [0.5, 0.25, 0.25]; a row summing to 0 gives
            // infinite or NaN entries.
            double sum = matrix[i][0] + matrix[i][1] + matrix[i][2];
            result[i][0] = matrix[i][0] / sum;
            result[i][1] = matrix[i][1] / sum;
            result[i][2] = matrix[i][2] / sum;
        }
        matrix = null;
        return result;
    }

    /**
     * invert the matrix, the identity matrix when it is singular
     *
     * @param matrix double[][]
     * @return inverted matrix double[][]
     */
    private static double[][] invertMatrix(double[][] matrix) {
        double[][] inverse = new double[3][3];
        double[][] transpose = new double[3][3];
        double[][] cofactors = new double[3][3];
        // Calculate determinant
        double determinant = matrix[0][0] * (matrix[1][1] * matrix[2][2] - matrix[1][2] * matrix[2][1]) - matrix[0][1] * (matrix[1][0] * matrix[2][2] - matrix[1][2] * matrix[2][0]) + matrix[0][2] * (matrix[1][0] * matrix[2][1] - matrix[1][1] * matrix[2][0]);
        // Check for zero determinant
        if (determinant == 0) {
            // Only an exact zero determinant counts as singular and returns the identity; a nearly
            // singular matrix is still inverted.
            double[][] result = new double[3][3];
            // Create the identity matrix
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    if (i == j) {
                        result[i][j] = 1;
                    } else {
                        result[i][j] = 0;
                    }
                }
            }
            inverse = null;
            transpose = null;
            cofactors = null;
            matrix = null;
            return result;
        }
        // Transpose the matrix
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                transpose[i][j] = matrix[j][i];
            }
        }
        // The cofactors of the transpose form the adjugate, so dividing each by the determinant
        // gives the inverse: diag(2, 4, 5) has determinant 40, and cofactor (0, 0) is 4 times 5 =
        // 20, giving 0.5.
        cofactors[0][0] = (1) * (transpose[1][1] * transpose[2][2] - transpose[1][2] * transpose[2][1]);
        cofactors[0][1] = (-1) * (transpose[1][0] * transpose[2][2] - transpose[1][2] * transpose[2][0]);
        cofactors[0][2] = (1) * (transpose[1][0] * transpose[2][1] - transpose[1][1] * transpose[2][0]);

        cofactors[1][0] = (-1) * (transpose[0][1] * transpose[2][2] - transpose[0][2] * transpose[2][1]);
        cofactors[1][1] = (1) * (transpose[0][0] * transpose[2][2] - transpose[0][2] * transpose[2][0]);
        cofactors[1][2] = (-1) * (transpose[0][0] * transpose[2][1] - transpose[0][1] * transpose[2][0]);

        cofactors[2][0] = (1) * (transpose[0][1] * transpose[1][2] - transpose[0][2] * transpose[1][1]);
        cofactors[2][1] = (-1) * (transpose[0][0] * transpose[1][2] - transpose[0][2] * transpose[1][0]);
        cofactors[2][2] = (1) * (transpose[0][0] * transpose[1][1] - transpose[0][1] * transpose[1][0]);
        // Calculate the inverse matrix
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                inverse[i][j] = cofactors[i][j] / determinant;
            }
        }
        transpose = null;
        cofactors = null;
        return inverse;
    }

}
