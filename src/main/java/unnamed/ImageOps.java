package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;

public class ImageOps {
    
    /**
     * method to pad an image with the specified padding on each side.
     * If the resized image ends up less than 8 pixels wide or high,
     * null is returned.
     */
    public static BufferedImage padImage (BufferedImage img, int[] padding) {
        // The padding array is read as left, right, top, bottom, so it must hold at least four
        // entries.
        int left = padding[0], right = padding[1], top = padding[2], bottom = padding[3];
        int iw = img.getWidth(); int ih = img.getHeight();
        int nw = iw+left+right; int nh = ih+top+bottom;
        
        // if new size is less than 8 x 8, do not resize
        if (nw < 8 | nh < 8) return null;
        
        // This can be null when the source has neither one nor three bands, because createSized
        // only builds gray and RGB images.
        BufferedImage newimg = ColorImages.createSized(img, nw, nh);

        int nBands = img.getRaster().getNumBands();
        // The data type chooses the branch below. Float and double read samples as float or double
        // so fractional values are kept; the integer types read samples as int.
        int dType = img.getData().getDataBuffer().getDataType();

        // byte data type
        if (dType == DataBuffer.TYPE_BYTE) {
            DataBufferByte ib = (DataBufferByte)img.getData().getDataBuffer();
            for (int i = 0; i < nBands; i++) { //loop over bands
                for (int y = 0; y < ih; y++) { //loop over rows
                    for (int x = 0; x < iw; x++) { //loop over columns
                        int value = img.getSampleModel().getSample(x,y,i,ib);
                        newimg.getRaster().setSample(x+left,y+top,i,value);
                    }
                }
            }
            ib = null;
        // short unsigned data type
        } else if (dType == DataBuffer.TYPE_USHORT) {
            DataBufferUShort ib = (DataBufferUShort)img.getData().getDataBuffer();
            for (int i = 0; i < nBands; i++) { //loop over bands
                for (int y = 0; y < ih; y++) { //loop over rows
                    for (int x = 0; x < iw; x++) { //loop over columns
                        int value = img.getSampleModel().getSample(x,y,i,ib);
                        newimg.getRaster().setSample(x+left,y+top,i,value);
                    }
                }
            }
            ib = null;
        // short data type
        } else if (dType == DataBuffer.TYPE_SHORT) {
            DataBufferShort ib = (DataBufferShort)img.getData().getDataBuffer();
            for (int i = 0; i < nBands; i++) { //loop over bands
                for (int y = 0; y < ih; y++) { //loop over rows
                    for (int x = 0; x < iw; x++) { //loop over columns
                        int value = img.getSampleModel().getSample(x,y,i,ib);
                        newimg.getRaster().setSample(x+left,y+top,i,value);
                    }
                }
            }
            ib = null;
        // int data type
        } else if (dType == DataBuffer.TYPE_INT) {
            DataBufferInt ib = (DataBufferInt)img.getData().getDataBuffer();
            for (int i = 0; i < nBands; i++) { //loop over bands
                for (int y = 0; y < ih; y++) { //loop over rows
                    for (int x = 0; x < iw; x++) { //loop over columns
                        int value = img.getSampleModel().getSample(x,y,i,ib);
                        newimg.getRaster().setSample(x+left,y+top,i,value);
                    }
                }
            }
            ib = null;
        // float data type
        } else if (dType == DataBuffer.TYPE_FLOAT) {
            DataBufferFloat ib = (DataBufferFloat)img.getData().getDataBuffer();
            for (int i = 0; i < nBands; i++) { //loop over bands
                for (int y = 0; y < ih; y++) { //loop over rows
                    for (int x = 0; x < iw; x++) { //loop over columns
                        float value = img.getSampleModel().getSampleFloat(x,y,i,ib);
                        newimg.getRaster().setSample(x+left,y+top,i,value);
                    }
                }
            }
            ib = null;
        // double data type
        } else if (dType == DataBuffer.TYPE_DOUBLE) {
            DataBufferDouble ib = (DataBufferDouble)img.getData().getDataBuffer();
            for (int i = 0; i < nBands; i++) { //loop over bands
                for (int y = 0; y < ih; y++) { //loop over rows
                    for (int x = 0; x < iw; x++) { //loop over columns
                        double value = img.getSampleModel().getSampleDouble(x,y,i,ib);
                        newimg.getRaster().setSample(x+left,y+top,i,value);
                    }
                }
            }
            ib = null;
        } else {
            // For a data type not handled above, the source image itself is returned, not a padded
            // copy, so callers may get back the same object they passed in.
            newimg = img;
        }
        return newimg;
    }  
    
    /**
     * method to crop an image to the region between points
     * (x0, y0) and (x1-1, y1-1) (assumed to be in absolute pixel coordinates).
     */
    public static BufferedImage cropImage (BufferedImage img, int x0, int y0, int x1, int y1) {
        int x, y, band;
        // The end coordinates are exclusive, so the output is x1-x0 by y1-y0 pixels. For example,
        // x0=10 and x1=30 gives a width of 20.
        int outWidth = x1-x0;
        int outHeight = y1-y0;
        BufferedImage outImg;
        
        // if new size is less than 8 x 8, do not resize
        if (outWidth < 8 | outHeight < 8) return null;

        outImg = ColorImages.createSized(img, outWidth, outHeight);

        int nBands = img.getRaster().getNumBands();
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double value;

        // loop over bands
        for (band = 0; band < nBands; band++){

            for (y = y0; y < y1; y++) {
                // The crop window may extend past the source edges. Output pixels with no source
                // pixel are skipped and keep the value of the newly created buffer.
                if (y >= 0 && y < imgHeight){
                    for (x = x0; x < x1; x++) {
                        if (x >= 0 && x < imgWidth){       
                            // Samples pass through double, so every data type shares one loop.
                            value = img.getRaster().getSampleDouble(x, y, band);
                            // This shifts to output coordinates. With x0=-2, source column 0 lands
                            // in output column 2.
                            outImg.getRaster().setSample(x-x0,y-y0,band,value);
                        }
                    }
                }
            }
        }
        
        return outImg;
    }
    
    /**
     * create a blank image of the specified width and height,
     * with the same number of bands and data type as input img.
     * No samples are copied from the input image.
     */
    public static BufferedImage createBlank (BufferedImage img, int outWidth, int outHeight) {
        
        
        // The data type and band count come from img; only one or three bands give a non-null
        // result.
        return ColorImages.createSized(img, outWidth, outHeight);
    }
    
    /**
     * create an empty BufferedImage with the same width and height 
     * and number of bands and data type as input img.  No
     * data are copied from the input image.  Set useSampleModel'
     *  true to use sample model dimensions for image size.
     */
    public static BufferedImage createCompatible (BufferedImage img, boolean useSampleModel){

        // This returns null for band counts other than one or three.
        return ColorImages.createLike(img, useSampleModel);
    }

    

    /**
     * create a BufferedImage with the same image type, width, and height 
     * as input img and copy over the image data to the output image.
     */
    public static BufferedImage copyImage (BufferedImage img, boolean useSampleModel){
        
        BufferedImage newImg;
        DataBuffer ib;
        int nBands;
        int x, y, band;
        int width, height;

        newImg = ColorImages.createLike(img, useSampleModel);
        nBands = img.getRaster().getNumBands();

        double sample;
        // if使用sample model size
        if(useSampleModel){
            // With useSampleModel, samples are read through the sample model over the whole data
            // buffer, so the copy covers the sample model's width and height rather than the
            // image's.
            ib = img.getRaster().getDataBuffer();
            width = img.getSampleModel().getWidth();
            height = img.getSampleModel().getHeight();
            for (band = 0; band < nBands; band++){

                for (y = 0; y < height; y++) {

                    for (x = 0; x < width; x++) {

                        sample = img.getSampleModel().getSampleDouble(x,y,band,ib);
                        newImg.getSampleModel().setSample(x,y,band,sample,newImg.getRaster().getDataBuffer());
                    }
                }
            }
            ib = null;
        }else {
            // else use image size
            width = img.getRaster().getWidth();
            height = img.getRaster().getHeight();
            for (band = 0; band < nBands; band++){

                for (y = 0; y < height; y++) {

                    for (x = 0; x < width; x++) {

                        sample = img.getRaster().getSampleDouble(x,y,band);
                        newImg.getRaster().setSample(x,y,band,sample);
                    }
                }
            }
        }
                    
        
        
        return newImg;
    }
    
    /**
     * rotate the input image by 180 degrees and return the rotated image.
     */
    public static BufferedImage rotate180 (BufferedImage img, boolean useSampleModel) {
        
        
        BufferedImage newImg;
        DataBuffer ib;
        int nBands;
        int x, y, band;
        int width, height;

        newImg = ColorImages.createLike(img, useSampleModel);
        nBands = img.getRaster().getNumBands();

        double sample;
        // if使用sample model size
        if(useSampleModel){
            ib = img.getRaster().getDataBuffer();
            width = img.getSampleModel().getWidth();
            height = img.getSampleModel().getHeight();
            for (band = 0; band < nBands; band++){ 

                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {

                        // Each output pixel takes its value from the point-mirrored source pixel.
                        // With width 10, output x=0 reads source x=9 and output x=9 reads source
                        // x=0.
                        sample = img.getSampleModel().getSampleDouble(width-1-x,height-1-y,band,ib);
                        newImg.getSampleModel().setSample(x,y,band,sample,newImg.getRaster().getDataBuffer());
                    }
                }
            }
            ib = null;
        }else {
            // else use image size
            width = img.getRaster().getWidth();
            height = img.getRaster().getHeight();
            for (band = 0; band < nBands; band++){

                for (y = 0; y < height; y++) {

                    for (x = 0; x < width; x++) {

                        // The same mirroring as above, but using the raster's dimensions.
                        sample = img.getRaster().getSampleDouble(width-1-x,height-1-y,band);
                        newImg.getRaster().setSample(x,y,band,sample);
                    }
                }
            }
        }
                    
        
        
        return newImg;

    }
    
    /**
     * create a new empty single-band image with data type dType and
     * the same size as the source image.  Set useSampleModel true to use
     * the sample model to determine the image dimensions.
     */
    public static BufferedImage createWithSize (BufferedImage img, int dType, boolean useSampleModel){
        
        int width, height;

        if (useSampleModel){
            width = img.getSampleModel().getWidth();
            height = img.getSampleModel().getHeight();
        } else {
            width = img.getRaster().getWidth();
            height = img.getRaster().getHeight();
        }

        // The result always has a single band, whatever the band count of img.
        return ColorImages.createGrayImageOfType(width, height, dType);
        
    }
    
    
  /**
     * extract the specified band of image data in img and return it in a 
     * grayscale image 
     */
    public static BufferedImage extractBand (BufferedImage img, int bandIndex) {

        int nBands = img.getRaster().getNumBands();
        int width = img.getSampleModel().getWidth();
        int height = img.getSampleModel().getHeight();
        // The output keeps the source data type, so sample values are stored at the same type
        // without conversion between types.
        int dType = img.getRaster().getDataBuffer().getDataType();

        BufferedImage newImg = ColorImages.createGrayImageOfType (width, height, dType);

        // A band index out of range gives null, not an empty image. Only the upper bound is
        // checked here.
        if (bandIndex < nBands) {

            double sample;

            for (int y = 0; y < height; y++) {

                for (int x = 0; x < width; x++) {

                    sample = img.getSampleModel().getSampleDouble(x,y,bandIndex,
                            img.getRaster().getDataBuffer());
                    newImg.getSampleModel().setSample(x,y,0,sample,newImg.getRaster().getDataBuffer());
                }
            }

        } else {
            newImg = null;
        }

        return newImg;
    }

    /**
     * convert RGB image to single band by using the formula
     * (band1 + band2)/2.
     * The averaged value is clamped between 0 and maxAbsValue.
     */
    public static BufferedImage averageBands (BufferedImage img, int band1Index, int band2Index, double maxAbsValue){
        
        int nBands = img.getRaster().getNumBands();
        int width = img.getSampleModel().getWidth();
        int height = img.getSampleModel().getHeight();
        int dType = img.getRaster().getDataBuffer().getDataType();

        BufferedImage newImg = ColorImages.createGrayImageOfType(width, height, dType);
        
        if (band1Index < nBands && band2Index < nBands) {

            double value;
            
            for (int y = 0; y < height; y++) {

                for (int x = 0; x < width; x++) {

                    // For example, samples 100 and 51 average to 75.5. Integer output types then
                    // store the value converted to their own type.
                    value = (img.getSampleModel().getSampleDouble(x,y,band1Index,
                            img.getRaster().getDataBuffer()) +
                            img.getSampleModel().getSampleDouble(x,y,band2Index,
                            img.getRaster().getDataBuffer()))/2d;
                    // Clamping keeps the average between 0 and maxAbsValue before it is stored.
                    value = clamp (value, maxAbsValue);
                    newImg.getSampleModel().setSample(x,y,0,value,newImg.getRaster().getDataBuffer());
                }
            }

        } else {
            newImg = null;
        }

        return newImg;
    }
    
    /**
     * convert RGB image to grayscale using the average formula
     * gray = (red + green + blue)/3.
     */
    public static BufferedImage toGrayscale (BufferedImage img, double maxAbsValue) {
        
        int width = img.getSampleModel().getWidth();
        int height = img.getSampleModel().getHeight();
        int dType = img.getRaster().getDataBuffer().getDataType();

        BufferedImage newImg = ColorImages.createGrayImageOfType (width, height, dType);

        double value;
            
        for (int y = 0; y < height; y++) {

            for (int x = 0; x < width; x++) {

                // Bands 0, 1 and 2 are read unconditionally, so the input must have at least three
                // bands.
                value = (img.getSampleModel().getSampleDouble(x,y,0,
                        img.getRaster().getDataBuffer()) +
                        img.getSampleModel().getSampleDouble(x,y,1,
                        img.getRaster().getDataBuffer()) +
                        img.getSampleModel().getSampleDouble(x,y,2,
                        img.getRaster().getDataBuffer()))/3d;
                value = clamp (value, maxAbsValue);
                newImg.getSampleModel().setSample(x,y,0,value,newImg.getRaster().getDataBuffer());
            }
        }

        return newImg;
    }


    /**
     * clamp the given value between zero and maxAbsValue, returning
     * 0 if the value is less than zero and returning maxAbsValue
     * if the value is greater than maxAbsValue.  
     */
    private static double clamp (double value, double maxAbsValue) {

        // The upper bound is tested first. If maxAbsValue is negative, a value above it becomes
        // maxAbsValue, while a value below it becomes 0.
        if (value > maxAbsValue) {
            value = maxAbsValue;
        } else if (value < 0) {
            value = 0;
        }

        return value;
    }
}
