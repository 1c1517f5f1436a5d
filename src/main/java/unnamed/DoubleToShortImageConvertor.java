package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background task that rewrites slot 1 of the image data array as a 16-bit unsigned image,
 * splitting the rows across the shared executor. Slot 23 holds the stored maximum as a Double or
 * null.
 */
public class DoubleToShortImageConvertor extends SwingWorker<Object[], Void> {
    /**
     * 65535.0, the largest unsigned 16-bit sample.
     */
    private static final double MAX_SHORT = MathUtils.pow(2.0, 16.0) - 1;
    Object[] imageData;
    private double maxSample;
    WritableRaster raster;
    int numBands;
    int width;
    double scale;

    public DoubleToShortImageConvertor(Object[] imageData) { this.imageData = imageData; }

    /**
     * Converts the image data bufferedimage data type from Doubles to Shorts.
     * If a pixel contains a double value which exceeds the max value of a short i.e. 65535, 
     * then the pixel value is clamped at the maximum short value.
     * TYPE_DOUBLE = 5, TYPE_USHORT = 1
     * 
     * @return Object[]
     */
    protected Object[] convert() {
        if (isCancelled()) return null;
        setProgress(1);
        int imageHeight = ((BufferedImage) imageData[1]).getHeight();
        width = ((BufferedImage) imageData[1]).getWidth();
        int imageSize = imageHeight * width;
        numBands = ((BufferedImage) imageData[1]).getRaster().getNumBands();
        int[] offsets = new int[numBands];
        for (int i = 0; i < numBands; i++) {
            offsets[i] = i;
        }
        maxSample = 0.0;
        //If the stored max value is not null then assign it
        //Otherwise find the max by looping through all pixel values
        if (imageData[23] != null) {
            // A stored maximum is used as is, narrowed through float, and the floor of 1 below
            // applies only to a scanned maximum.
            maxSample = (float) ((Double) imageData[23]).doubleValue();
        } else {
            //Loop through every pixel in every band, find the largest sample
            //If number of bands is 1 then it's grayscale, if it is more than 1 it's RGB
            for (int i = 0; i < numBands; i++) {
                for (int row = 0; row < imageHeight; row++) {
                    for (int col = 0; col < width; col++) {
                        double sample = ((BufferedImage) imageData[1]).getRaster().getSampleDouble(col, row, i);
                        if (sample > maxSample) { maxSample = sample; }
                    }
                }
            }
            // The floor keeps scale above zero for dark or all-zero images; with a maximum of 1 a
            // sample of 0.5 becomes 32767.
            if (maxSample < 1) { maxSample = 1; }
        }
        
        //A data buffer to store the short sample data in
        DataBufferUShort dbuffer = new DataBufferUShort(imageSize * numBands);
        //A samplemodel to tell WritableRaster how to split up DataBuffer
        SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, imageHeight, numBands, (width * numBands), offsets);
        
        //A writableraster to hold the final short pixel values
        raster = WritableRaster.createWritableRaster(sampleModel, (DataBuffer) dbuffer, null);
        
        dbuffer = null;
        sampleModel = null;
        
        // This maps the maximum onto 65535. A maximum of 131070 gives scale 2.0, so 131070 becomes
        // 65535 and 1000 becomes 500.
        scale = maxSample / MAX_SHORT;
        
        if (this.isCancelled()) return null;
        
        //Divide rows between threads.
        int divisor = AstroPixelProcessor.threadCount;
        //Number of rows to process per thread
        int rowsPer = imageHeight / divisor;
        //Remainder
        int leftOver = (int) ((float) imageHeight % divisor);
        
        // threadCount must be at least 1 or the division above throws ArithmeticException. Ranges
        // are contiguous and half-open, and the first leftOver ranges take one extra row: height
        // 10 over 4 threads gives [0,3) [3,6) [6,8) [8,10). More threads than rows leaves some
        // ranges empty.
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
        
        //One worker converts each range of rows
        DoubleToShortRowsWorker[] itsWorker = new DoubleToShortRowsWorker[divisor];
        for (int i = 0; i < divisor; i++) {
            itsWorker[i] = new DoubleToShortRowsWorker(this, rowBounds[i][0], rowBounds[i][1]);
            // Each worker writes only its own rows of the shared raster. numBands, width, scale
            // and raster must all be set before the first submit.
            AstroPixelProcessor.executorA.submit(itsWorker[i]);
        }
        // This waits for workers in order, polling every millisecond so a cancel of this task is
        // noticed. On cancel, every unfinished worker is cancelled and null is returned.
        for (int j = 0; j < divisor; j++) {
            while (!itsWorker[j].isDone()) {
                try {
                    Thread.sleep(1l);
                } catch (InterruptedException ie) {}
                if (this.isCancelled()) {
                    for (int k = 0; k < itsWorker.length; k++) {
                        if (itsWorker[k] != null && !itsWorker[k].isDone()) { itsWorker[k].cancel(true); }
                        itsWorker[k] = null;
                    }
                    
                    itsWorker = null;
                    
                    return null;
                }
                // This reports 5 to 95 by worker index; with 4 workers, waiting on the first shows
                // 27.
                setProgress((int) (5.0 + ((double) (j + 1) / divisor) * 90.0));
            }
            // Any worker failure or cancellation cancels this task, so the check after the loop
            // returns null rather than a partly written image.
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
        
        int[] nBits = null;
        boolean isAlphaPremultiplied = false;
        int transparency = 0;
        // The source image in slot 1 is read here and by the workers, so it is replaced only after
        // all rows are written.
        ColorSpace colorSpace = ((BufferedImage) imageData[1]).getColorModel().getColorSpace();
        boolean hasAlpha = ((BufferedImage) imageData[1]).getColorModel().hasAlpha();
        isAlphaPremultiplied = ((BufferedImage) imageData[1]).getColorModel().isAlphaPremultiplied();
        transparency = ((BufferedImage) imageData[1]).getColorModel().getTransparency();
            
        // Color space and alpha come from the source and the data type from the new raster; a
        // mismatch would make the BufferedImage constructor throw IllegalArgumentException.
        ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());

        //Properties for new short image
        Properties properties = new Properties();
        //BufferedImage for the image result
        BufferedImage imageResult = new BufferedImage(colorModel, raster, false, properties);
        
        //Clear unused resources
        imageData[1] = null;
        raster = null;
        nBits = null;
        properties = null;
        //Place resulting new short image back into image data array
        imageData[1] = imageResult;
        //Set the new max value for this image, in case it changed
        imageData[23] = MAX_SHORT;
        int[] blank = new int[4];
        imageData[15] = blank;

        //Divide all the input data by the scale
        blank = null;
        // This uses the same scale the pixels were divided by.
        ImageDataConverter.divideData(imageData, scale);
        
        if (this.isCancelled()) return null;
        setProgress(100);
        return imageData;
    }

    /**
     * get() surfaces a failure from convert() in the error dialog, while interruption and
     * cancellation are ignored. The fields are then dropped, and the result stays available
     * through get().
     */
    @Override public void done() {
        try {
            get();
        } catch (InterruptedException ie) { } 
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("DoubleToShortImageObjectConvertorWorker"));
        }
        catch (CancellationException cex) { }
        imageData = null;
        raster = null;
    }

    /**
     * This limits to [0, 65535] and then truncates toward zero: 70000.0 gives 65535, -3.0 gives 0
     * and 1.9 gives 1. NaN fails both tests and casts to 0.
     */
    static int clamp(double in) {
        if (in > MAX_SHORT) { in = MAX_SHORT; }
        if (in < 0) { in = 0; }
        
        return (int) in;

    }

    @Override
    protected Object[] doInBackground() {
        return convert();
    }
}
