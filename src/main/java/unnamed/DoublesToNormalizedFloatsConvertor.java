/*
 * Rescales a double-sample image held in imageData[1] into a new float image whose samples lie
 * between 0 and a target maximum. convert first picks a divisor from the current maximum pixel
 * value and the target, or returns the array untouched when it already fits. It then builds an
 * interleaved float raster and splits its rows among DoublesToNormalizedFloatsRowsWorker tasks,
 * which read the source image and write through the shared raster, scale and target fields. Once
 * every worker has finished, the raster is wrapped with a colour model copied from the source and
 * swapped into imageData[1], and the rest of the data is divided by the same scale.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DoublesToNormalizedFloatsConvertor extends SwingWorker<Object[], Void> {
    /**
     * The cast to float rounds 2^32-1 up to 2^32, so the matching branch in convert is taken only
     * when target equals that rounded value.
     */
    private static float MAX_UNSIGNED_INT = (float) (Math.pow(2.0, 32.0) - 1.0);
    Object[] imageData;
    /**
     * target is both the normalizing goal and the ceiling the row workers clamp each converted
     * sample to; scale, raster, numBands and width are set in convert before any worker is
     * submitted, and the workers read them.
     */
    float target;
    WritableRaster raster;
    int numBands;
    int width;
    float scale;

    public DoublesToNormalizedFloatsConvertor(Object[] data, float aTarget) { 
        imageData = data; 
        target = aTarget;
    }

    /**
     * Converts the image data bufferedimage data type from Doubles to Floats,
     * normalizing the pixel values to the target.
     * TYPE_DOUBLE = 5, TYPE_FLOAT = 4
     * 
     * @return Object[]
     */
    protected Object[] convert() {
        if (this.isCancelled()) return null;
        setProgress(1);
        
        float oldMax = (float) StatisticsUtils.maxPixelValue(imageData);
        
        // Example: with target 1.0 and oldMax 40000 the short-image branch gives scale 65535, so a
        // sample of 32767.5 maps to 0.5; with oldMax 200000 the scale is the maximum itself, so
        // that maximum maps to exactly 1.0.
        if (target == 1.0) { //If target is 1.0
            if (oldMax <= 1.0f) { //This is a 0 to 1.0 image with no scaling needed
                // The image is already inside 0 to 1, so the original array comes back with no new
                // raster built and imageData[23] left as it was.
                return imageData;
            } else if (oldMax > 1.0f && oldMax <= 65535.0f) {
                scale = 65535.0f / target;
            } else if (oldMax > 65535.0f) {
                scale = oldMax / target;
            }
        } else if (target == 65535.0f) { //If target is 65535 (scale to short max value)
            if (oldMax <= 1.0f) { //This is a 0 to 1.0 image
                // Example: oldMax 0.8 gives scale 1/65535, so a sample of 0.5 becomes about
                // 32767.5.
                scale = 1.0f / target;
            } else if (oldMax > 1.0f && oldMax <= 65535.0f) { //This is short image
                return imageData;
            } else if (oldMax > 65535.0f) {
                scale = oldMax / target;
            }
        } else if (target == MAX_UNSIGNED_INT) {
            if (oldMax <= 1.0f) { //This is a 0 to 1.0 image
                scale = 1.0f / target;
            } else if (oldMax > 1.0f && oldMax <= 65535.0f) { //This is short image
                scale = 65535.0f / target;
            } else if (oldMax > 65535.0f) {
                scale = oldMax / target;
            }
        } else {
            // Any other target maps the observed maximum exactly onto the target.
            scale = oldMax / target;
        }
        
        int imageHeight = ((BufferedImage) imageData[1]).getHeight();
        width = ((BufferedImage) imageData[1]).getWidth();
        int imageSize = imageHeight * width;
        
        numBands = ((BufferedImage) imageData[1]).getRaster().getNumBands();
        // Offset i places band i at position i within each pixel, and the scanline stride of
        // width*numBands packs the pixels with no padding.
        int[] offsets = new int[numBands];
        for (int i = 0; i < numBands; i++) {
            offsets[i] = i;
        }

        //A data buffer to store the float sample data in
        DataBufferFloat dbuffer = new DataBufferFloat(imageSize * numBands);
        //A sample model to tell WritableRaster how to split up DataBuffer
        SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, imageHeight, numBands, (width * numBands), offsets);
        
        //A writable raster to hold the final float pixel values
        raster = WritableRaster.createWritableRaster(sampleModel, (DataBuffer) dbuffer, null);
        
        dbuffer = null;
        sampleModel = null;
        
        if (this.isCancelled()) return null;
        
        //Divide rows between threads.
        int divisor = AstroPixelProcessor.threadCount;
        //Number of rows to process per thread
        int rowsPer = imageHeight / divisor;
        //Remainder
        int leftOver = (int) ((float) imageHeight % divisor);
        
        // Row ranges are contiguous and half-open, and the first imageHeight % divisor ranges get
        // one extra row; for example, 10 rows over 4 threads give [0,3), [3,6), [6,8) and [8,10).
        int[][] rowBounds = new int[divisor][2];
        for (int i = 0; i < divisor; i++) { 
            if (i == 0) {
                rowBounds[i][0] = 0;
            } else {
                rowBounds[i][0] = rowBounds[i - 1][1];
            }
            if (leftOver > 0) {
                rowBounds[i][1] = rowBounds[i][0] + rowsPer + 1;
                leftOver--;
            } else {
                rowBounds[i][1] = rowBounds[i][0] + rowsPer;
            }
        }
        
        DoublesToNormalizedFloatsRowsWorker[] itsWorker = new DoublesToNormalizedFloatsRowsWorker[divisor];
        for (int i = 0; i < divisor; i++) {
            itsWorker[i] = new DoublesToNormalizedFloatsRowsWorker(this, rowBounds[i][0], rowBounds[i][1]);
            AstroPixelProcessor.executorA.submit(itsWorker[i]);
        }
        // Workers are polled in submission order with a 1 ms sleep; while waiting on worker j,
        // progress shows the value for j+1 finished workers, so with 4 workers it reads 27 during
        // the first wait.
        for (int j = 0; j < divisor; j++) {
            while (!itsWorker[j].isDone()) {
                try {
                    Thread.sleep(1l);
                } catch (InterruptedException ie) {}
                // Cancelling this task cancels every worker still running and abandons the partly
                // filled raster.
                if (this.isCancelled()) {
                    for (int k = 0; k < itsWorker.length; k++) {
                        if (itsWorker[k] != null && !itsWorker[k].isDone()) { itsWorker[k].cancel(true); }
                        itsWorker[k] = null;
                    }
                    
                    itsWorker = null;
                    
                    return null;
                }
                setProgress((int) (5.0 + ((double) (j + 1) / divisor) * 90.0));
            }
            // get rethrows a worker's failure, and any failure cancels this task, so the check
            // after the loop returns null.
            try {
            itsWorker[j].get();
            itsWorker[j] = null;
            } catch (InterruptedException ignore) {
                cancel(true); 
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true); 
            }
        }
        
        if (this.isCancelled()) return null;
        
        itsWorker = null;
        
        ColorSpace colorSpace = null;
        boolean hasAlpha = false;
        boolean isAlphaPremultiplied = false;
        int transparency = 0;
        colorSpace = ((BufferedImage) imageData[1]).getColorModel().getColorSpace();
        hasAlpha = ((BufferedImage) imageData[1]).getColorModel().hasAlpha();
        isAlphaPremultiplied = ((BufferedImage) imageData[1]).getColorModel().isAlphaPremultiplied();
        transparency = ((BufferedImage) imageData[1]).getColorModel().getTransparency();
            
        // The new colour model copies the colour space, alpha and transparency from the source but
        // takes its data type from the float raster.
        ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());

        //Properties for new float image
        Properties properties = new Properties();
        //BufferedImage for the image result
        BufferedImage imageResult = new BufferedImage(colorModel, raster, false, properties);
        
        // imageData[1] is replaced only after this point, once all workers and the colour model
        // have finished reading the source image.
        if (this.isCancelled()) return null;
        
        //Clear unused resources
        imageData[1] = null;
        raster = null;
        colorSpace = null;
        properties = null;
        
        //Place resulting new float image back into image data array
        imageData[1] = imageResult;
        // The target becomes the recorded maximum, stored as a Double, and imageData[15] is reset
        // to four zeros.
        imageData[23] = (double) target;
        int[] blank = new int[4];
        imageData[15] = blank;
        
        //Divide all the input data by scale, to normalize
        blank = null;
        // Applies the same divisor to the rest of imageData through ImageDataConverter.divideData,
        // after the workers have already rescaled the pixels.
        ImageDataConverter.divideData(imageData, scale);
        
        if (this.isCancelled()) return null;
        setProgress(100);
        return imageData;
    }

    /**
     * Runs after convert ends, reporting a failure through WorkerErrorDialog and ignoring
     * cancellation; clearing the fields leaves the array already returned by get untouched.
     */
    @Override public void done() {
        try {
            get();
        } catch (InterruptedException ie) { } 
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("DoublesToNormalizedFloatsImageObjectConvertorWorker"));
        }
        catch (CancellationException cex) { }
        imageData = null;
        raster = null;
    }

    /**
     * Limits a converted sample to the range 0 to normalizer; with normalizer 1.0, for example,
     * 1.3 becomes 1.0 and -0.2 becomes 0.
     */
    static float clamp(float in, float normalizer) {
        if (in > normalizer) { in = normalizer; }
        if (in < 0) { in = 0; }

        return in;

    }

    @Override
    protected Object[] doInBackground() {
        return convert();
    }
}
