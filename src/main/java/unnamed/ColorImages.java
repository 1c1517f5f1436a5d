/*
 * Builds Java2D BufferedImages whose samples are stored as plain components with no alpha. Each
 * factory either wraps a caller-supplied WritableRaster in an opaque gray or sRGB
 * ComponentColorModel, or first allocates a pixel-interleaved raster of a requested size and
 * DataBuffer type and then wraps it. createLike and createSized read the band count and storage
 * type of an existing image. They take the gray path for one band and the RGB path for three, and
 * return null for any other count. loadColorSpaceImage instead wraps a raster with a color space
 * read from an ICC profile resource on the context class loader.
 */
package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ColorImages {
    /**
     * Shared by every gray image built here; ColorSpace.getInstance(CS_GRAY) returns the
     * platform's built-in linear gray space.
     */
    private final static ColorSpace grayColorSpace = ColorSpace.getInstance
            (ColorSpace.CS_GRAY);
    /**
     * Shared by every RGB image made through createSrgbImage, including all images that
     * createRgbImage and the three-band path of createLike and createSized return.
     */
    private final static ColorSpace srgbColorSpace = ColorSpace.getInstance
            (ColorSpace.CS_sRGB);
    
    /**
     * create a single-band truecolor grayscale image
     * using the input writableRaster
     */
    public static BufferedImage createGrayImage (WritableRaster wr) {
        
        // The color model's transfer type is taken from the raster's own buffer, so model and
        // raster always agree on storage type. The raster must have exactly one band to suit a
        // gray model, or the BufferedImage constructor rejects the pair. Alpha and
        // premultiplication are off, and the empty Properties gives the image no properties.
        return new BufferedImage(new ComponentColorModel
                (grayColorSpace, false, false, Transparency.OPAQUE,
                wr.getDataBuffer().getDataType()), 
                wr, false, new Properties());
    }
    /**
     * method to create a truecolor sRGB image
     * using the input writableRaster.
     */
    public static BufferedImage createSrgbImage (WritableRaster wr) {
        
        // Same wrapping as the gray case, but the raster needs three bands to match the three sRGB
        // components.
        return new BufferedImage(new ComponentColorModel
                (srgbColorSpace, false, false, Transparency.OPAQUE,
                wr.getDataBuffer().getDataType()), 
                wr, false, new Properties());
    }
    
    /**
     * method to create an RGB image of the specified dimensions
     * and data type, using an interleaved three-band sample model.
     */
    public static BufferedImage createRgbImage (int width, int height, int dataType) {
        
        // Band offsets 0, 1, 2 store red, green and blue in that order within each pixel. nBands
        // follows the array length, so the stride and buffer sizes below scale with it.
        int[] indices = new int[] {0, 1, 2};
        int nBands = indices.length;

        // With interleaving, one row holds every band of every pixel. Example: width 4 and height
        // 3 give stride 12, capacity 12 and a 36-element array, and sample (x=2, y=1, band 1) sits
        // at 1*12 + 2*3 + 1 = 19.
        int scanlineStride = nBands * width;
        int capacity = width * height;
        BufferedImage biNew = null;
        // The branches differ only in the primitive array and the DataBuffer subclass, and each
        // keeps the sample model's data type equal to its buffer's.
        switch (dataType) {
            case DataBuffer.TYPE_BYTE : {
                byte[] dbData = new byte[capacity * nBands];
                DataBufferByte dbNew = new DataBufferByte(dbData, capacity);
                // Nulling these locals only drops the method's own references; the raster and the
                // returned image still hold the array.
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_BYTE, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createSrgbImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_SHORT : case DataBuffer.TYPE_USHORT : {
                short[] dbData = new short[capacity * nBands];
                DataBufferUShort dbNew = new DataBufferUShort(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_USHORT, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createSrgbImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_INT : {
                int[] dbData = new int[capacity * nBands];
                DataBufferInt dbNew = new DataBufferInt(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_INT, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createSrgbImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_FLOAT : {
                float[] dbData = new float[capacity * nBands];
                DataBufferFloat dbNew = new DataBufferFloat(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_FLOAT, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createSrgbImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_DOUBLE : {
                double[] dbData = new double[capacity * nBands];
                DataBufferDouble dbNew = new DataBufferDouble(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_DOUBLE, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createSrgbImage(wr);
                wr = null;
                break;
            } default: {
                return null;
            }
        }
        return biNew;
    }    
    
    /**
     * method to create a single band grayscale image of the specified dimensions
     * and data type, using an interleaved single band sample model.
     */
    public static BufferedImage createGrayImageOfType (int width, 
            int height, int dataType) {
        
        // Same allocation as createRgbImage but with a single band at offset 0. The stride
        // therefore equals width and the array holds exactly width*height samples, and each branch
        // wraps its raster with createGrayImage.
        int[] indices = new int[] {0};
        int nBands = indices.length;

        int scanlineStride = nBands * width;
        int capacity = width * height;
        BufferedImage biNew = null;
        switch (dataType) {
            case DataBuffer.TYPE_BYTE : {
                byte[] dbData = new byte[capacity * nBands];
                DataBufferByte dbNew = new DataBufferByte(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_BYTE, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createGrayImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_SHORT : case DataBuffer.TYPE_USHORT : {
                short[] dbData = new short[capacity * nBands];
                DataBufferUShort dbNew = new DataBufferUShort(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_USHORT, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createGrayImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_INT : {
                int[] dbData = new int[capacity * nBands];
                DataBufferInt dbNew = new DataBufferInt(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_INT, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createGrayImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_FLOAT : {
                float[] dbData = new float[capacity * nBands];
                DataBufferFloat dbNew = new DataBufferFloat(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_FLOAT, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createGrayImage(wr);
                wr = null;
                break;
            } case DataBuffer.TYPE_DOUBLE : {
                double[] dbData = new double[capacity * nBands];
                DataBufferDouble dbNew = new DataBufferDouble(dbData, capacity);
                dbData = null;
                WritableRaster wr = WritableRaster.createWritableRaster
                        (new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_DOUBLE, width, height, nBands, scanlineStride, indices), dbNew, null);
                dbNew = null;
                biNew = createGrayImage(wr);
                wr = null;
                break;
            } default: {
                return null;
            }
        }
        return biNew;
    }    
    
/**
     * create an empty BufferedImage with the same width and height, 
     * number of bands, and data type of input img.  No
     * data are copied from the input image.  Set useSampleModelSize true
     * to use the dimensions defined by the image sample model, or false to 
     * use the dimensions of the image.
     */
    public static BufferedImage createLike (BufferedImage img, boolean useSampleModelSize) {
        
        int width, height;
        
        // The sample model's dimensions can differ from the image's width and height, so the flag
        // decides which pair sizes the new image.
        if (useSampleModelSize) {
            
            width = img.getSampleModel().getWidth();
            height = img.getSampleModel().getHeight();
        } else {
            width = img.getWidth();
            height = img.getHeight();
        }
        
        // Only band count and buffer type carry over; the source color model is ignored. A
        // one-band result is therefore always linear gray and a three-band result always sRGB,
        // whatever space the source used.
        int nBands = img.getRaster().getNumBands();
        int dataType = img.getRaster().getDataBuffer().getDataType();
        if (nBands == 1) {
        
            return createGrayImageOfType(width, height, dataType);
        } else {
            if (nBands == 3){
                return createRgbImage (width, height, dataType);
            } else {
                // Band counts other than 1 or 3, for example a four-band image with alpha, give
                // null.
                return null;
            }
        }
    }
    
    /**
     * create an empty BufferedImage with the specified width 
     * and height, matching img in terms of number of bands 
     * and data type.  No data are copied from the input image.
     */
    public static BufferedImage createSized (BufferedImage img, int width, int height) {
        
        // Same dispatch as createLike, but the size comes from the caller instead of the source
        // image, so the result can be larger or smaller than img.
        int nBands = img.getRaster().getNumBands();
        int dataType = img.getRaster().getDataBuffer().getDataType();
        if (nBands == 1) {
        
            return createGrayImageOfType(width, height, dataType);
        } else {
            if (nBands == 3){
                return createRgbImage (width, height, dataType);
            } else {
                return null;
            }
        }
    }

    /**
     * Wraps wr in an opaque ComponentColorModel whose color space is read from a bundled ICC
     * profile chosen by colorSpaceName. Only the two names tested below are recognized, and any
     * other name returns null without reading a resource. The raster's buffer type sets the
     * model's transfer type.
     */
    public static BufferedImage loadColorSpaceImage 
            (WritableRaster wr, String colorSpaceName) throws IOException {

        InputStream inICC = null;
        BufferedImage bi = null;

        // Matching uses equals, so it is exact and case-sensitive, and a null colorSpaceName
        // throws NullPointerException here.
        if (colorSpaceName.equals("sRGB") || colorSpaceName.equals("sRGB")) {

            // The context class loader resolves the fixed resource path on whatever classpath the
            // calling thread sees.
            ClassLoader loader = Thread.currentThread().getContextClassLoader ();
            inICC = loader.
                    getResourceAsStream("com/dalrivio/ICCProfiles/sRGB_IEC61966-2-1_black_scaled.icc");
            
            // create ColorSpace from the input iccProfile:
            ICC_ColorSpace cs = new ICC_ColorSpace (ICC_Profile.getInstance(inICC));
            // close the inputstream containing the image iccProfile data:
            inICC.close();

            // create ColorModel for this image colorspace
            ComponentColorModel cm = new ComponentColorModel (cs, false, false, 
                    Transparency.OPAQUE, wr.getDataBuffer().getDataType());

            // create BufferedImage from the WritableRaster and ColorModel:
            //arguments: color model, raster, isRasterPremultiplied, and properties
            Properties props = new Properties();
            // The BufferedImage constructor throws IllegalArgumentException when the raster's band
            // count does not fit the profile's component count, so wr must match the loaded
            // profile.
            bi = new BufferedImage (cm, wr, false, props);

            inICC = null;
            loader = null;
            cs = null;
            cm = null;
            props = null;

        } else if (colorSpaceName.equals("Adobe RGB") || colorSpaceName.equals("Adobe RGB")) {

            ClassLoader loader = Thread.currentThread().getContextClassLoader ();
            inICC = loader.getResourceAsStream("com/dalrivio/ICCProfiles/AdobeRGB1998.icc");
            
            // create ColorSpace from the input iccProfile:
            ICC_ColorSpace cs = new ICC_ColorSpace (ICC_Profile.getInstance(inICC));
            // close the inputstream containing the image iccProfile data:
            inICC.close();

            // create ColorModel for this image colorspace:
            ComponentColorModel cm = new ComponentColorModel (cs, false, false, 
                    Transparency.OPAQUE, wr.getDataBuffer().getDataType());

            // create BufferedImage from the WritableRaster and ColorModel:
            //arguments: color model, raster, isRasterPremultiplied, and properties:
            Properties props = new Properties();
            // Same construction as the first branch; only the profile resource differs.
            bi = new BufferedImage (cm, wr, false, props);

            inICC = null;
            loader = null;
            cs = null;
            cm = null;
            props = null;
        }

        inICC = null;

        // bi is still null here when neither name matched.
        return bi;
    }
}
