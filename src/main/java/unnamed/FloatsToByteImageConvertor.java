package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background task that rewrites slot 1 as an 8-bit unsigned image, splitting the rows across the
 * shared executor. Slot 23 holds the stored maximum as a Double or null.
 */
public class FloatsToByteImageConvertor extends SwingWorker<Object[], Void> {
    /**
     * 255.0, the largest unsigned 8-bit sample.
     */
    private static final double MAX_BYTE = MathUtils.pow(2.0, 8.0) - 1;
    Object[] imageData;
    boolean normalize;
    private float maxSample;
    WritableRaster raster;
    int numBands;
    int width;
    float scale;

    public FloatsToByteImageConvertor(Object[] data, boolean aNormalize) { 
        imageData = data;
        normalize = aNormalize; 
    }

    /**
     * Converts the image data bufferedimage data type from Floats to unsigned Bytes
     * and clamps the resulting pixel value between 0x00 to 0xFF, normalizing it first if normalize is true.
     * TYPE_FLOAT = 4, TYPE_BYTE = 0
     * 
     * @return Object[]
     */
    protected Object[] convert() {
        if (this.isCancelled()) return null;
        setProgress(1);
        int imageHeight = ((BufferedImage) imageData[1]).getHeight();
        width = ((BufferedImage) imageData[1]).getWidth();
        int imageSize = imageHeight * width;
        numBands = ((BufferedImage) imageData[1]).getRaster().getNumBands();
        int[] offsets = new int[numBands];
        for (int i = 0; i < numBands; i++) {
            offsets[i] = i;
        }
        maxSample = 0.0f;
        //If the stored max value is not null then assign it
        //Otherwise find the max by looping through all pixel values
        if (imageData[23] != null) {
            // A stored maximum is used as is, narrowed to float, and the floor of 1 below applies
            // only to a scanned maximum.
            maxSample = (float) ((Double) imageData[23]).doubleValue();
        } else {
            //Loop through every pixel in every band, find the largest sample
            //If number of bands is 1 then it's grayscale, if it is more than 1 it's RGB
            for (int i = 0; i < numBands; i++) {
                for (int row = 0; row < imageHeight; row++) {
                    for (int col = 0; col < width; col++) {
                        float sample = ((BufferedImage) imageData[1]).getRaster().getSampleFloat(col, row, i);
                        if (sample > maxSample) { maxSample = sample; }
                    }
                }
            }
            // The floor keeps scale at or above 1/255; with a maximum of 1 a sample of 0.5 becomes
            // 127.
            if (maxSample < 1.0f) { maxSample = 1.0f; }
        }

        //A data buffer to store the byte sample data in
        DataBufferByte dbuffer = new DataBufferByte(imageSize * numBands);
        //A samplemodel to tell WritableRaster how to split up DataBuffer
        SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, imageHeight, numBands, (width * numBands), offsets);
        
        //A writableraster to hold the final byte pixel values
        raster = WritableRaster.createWritableRaster(sampleModel, (DataBuffer) dbuffer, null);
        
        dbuffer = null;
        sampleModel = null;
        
        //Normalization factor that maps the highest sample onto the byte range
        scale = maxSample / (float) MAX_BYTE;

        if (this.isCancelled()) return null;
        
        //Divide rows between threads.
        int divisor = AstroPixelProcessor.threadCount;
        //Number of rows to process per thread
        int rowsPer = imageHeight / divisor;
        //Remainder
        int leftOver = (int) ((float) imageHeight % divisor);
        
        // threadCount must be at least 1 or the division above throws ArithmeticException. Ranges
        // are contiguous and half-open, and the first leftOver ranges take one extra row: height
        // 10 over 4 threads gives [0,3) [3,6) [6,8) [8,10).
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
        
        FloatsToByteRowsWorker[] itsWorker = new FloatsToByteRowsWorker[divisor];
        for (int i = 0; i < divisor; i++) {
            // Each worker writes only its own rows of the shared raster, so numBands, width,
            // scale, normalize and raster must be set before this.
            itsWorker[i] = new FloatsToByteRowsWorker(this, rowBounds[i][0], rowBounds[i][1]);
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

        //Properties for the new byte image
        Properties properties = new Properties();
        //BufferedImage for the final image result
        BufferedImage imageResult = new BufferedImage(colorModel, raster, false, properties);
        
        //Clear unused resources
        imageData[1] = null;
        raster = null;
        nBits = null;
        properties = null;

        //Place resulting new byte image back into image data array
        imageData[1] = imageResult;
        //Set the new max value for this image, in case it changed
        imageData[23] = MAX_BYTE;
        int[] blank = new int[4];
        imageData[15] = blank;
        
        //Divide all the input data by normalization value, if normalize is true
        blank = null;
        // Slot 23 is set to 255 either way. The data is divided only when the pixels were divided
        // too, and it uses the same scale.
        if (normalize) {
            ImageDataConverter.divideData(imageData, scale);
        }
        if (this.isCancelled()) return null;
        setProgress(100);
        return imageData;
    }

    @Override public void done() {
        try {
            get();
        } catch (InterruptedException ie) { } 
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("FloatsToByteImageObjectConverterWorker"));
        }
        catch (CancellationException cex) { }
        imageData = null;
        raster = null;
    }

    /**
     * This limits to [0, 255] and then truncates toward zero: 300.7 gives 255, 12.9 gives 12 and
     * -1 gives 0. NaN fails both tests and casts to 0.
     */
    static int clamp(float in) {
        if (in > MAX_BYTE) { in = (int) MAX_BYTE; }
        if (in < 0) { in = 0; }
        
        return (int) in;

    }
    
    @Override
    protected Object[] doInBackground() {
        return convert();
    }
}
