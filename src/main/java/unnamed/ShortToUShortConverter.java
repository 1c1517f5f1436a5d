/*
 * Converts the image in data[1] to a 16-bit unsigned copy. It builds an empty pixel-interleaved
 * ushort raster of the same size and band count. It splits the rows among ShortToUShortRowsWorker
 * tasks on the shared executor and polls them until they finish. It then wraps the raster in a
 * BufferedImage that keeps the source's colour settings. The workers read data[1], width,
 * bandCount and raster from this object, so those fields must be set before any worker is
 * submitted, and data[1] must stay in place until all workers are done.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ShortToUShortConverter extends SwingWorker<Object[], Void> {
    /**
     * 65535, the largest 16-bit unsigned value; clamp bounds samples to it, and it is stored in
     * data[23] as the new maximum.
     */
    private static final double maxSample = MathUtils.pow(2.0, 16.0)-1.0;

    Object[] data;
    WritableRaster raster;
    int bandCount;
    int width;

    public ShortToUShortConverter(Object[] data) { this.data = data; }

    protected Object[] convertImage() {

        if(isCancelled()) return null;

        setProgress(1);

        int h = ((BufferedImage)data[1]).getHeight();
        width = ((BufferedImage)data[1]).getWidth();
        int size = h*width;
        bandCount = ((BufferedImage)data[1]).getRaster().getNumBands();
        DataBufferUShort dbUShort = null;

        // Band offsets 0..n-1, with pixel stride bandCount and scanline stride width*bandCount,
        // place sample (x, y, b) at index (y*width+x)*bandCount+b; for width 4 and 3 bands, sample
        // (1, 2, 0) sits at index 27.
        int[] bandOffsets = new int[bandCount];

        for(int j=0; j<bandCount; j++)
            bandOffsets[j] = j;

        dbUShort = new DataBufferUShort(size*bandCount);

        PixelInterleavedSampleModel sampleModel =
            new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, h, bandCount,
                width*bandCount, bandOffsets);

        raster = null;

        raster = java.awt.image.Raster.createWritableRaster(sampleModel, dbUShort, null);

        if(isCancelled()) return null;

        int threads = AstroPixelProcessor.threadCount;
        int start;
        // Rows are split into one contiguous range per thread, and the first h % threads ranges
        // take one extra row; for h = 10 and 4 threads the ranges are [0,3), [3,6), [6,8) and
        // [8,10); when h is less than threads, the trailing ranges are empty.
        int offset          = h/threads;
        int remainder       = (int)((float)h%threads);
        int[][] range       = new int[threads][2];
        ShortToUShortRowsWorker[] convertRows = new ShortToUShortRowsWorker[threads];

        for(int i=0; i<threads; i++) {

            if(i==0) start = 0;
            else start = range[i-1][1];

            range[i][0] = start;

            if(remainder>0) {
                range[i][1] = range[i][0]+offset+1;
                remainder--;
            }

            else range[i][1] = range[i][0]+offset;
        }

        for(int i=0; i<threads; i++) {
            convertRows[i] =
                new ShortToUShortRowsWorker(this,
                    range[i][0],
                    range[i][1]
                );

            AstroPixelProcessor.executorA.submit(convertRows[i]);
        }

        int sampleIndex;

        // Waits for the workers in order, sleeping 1 ms between polls; progress shows which worker
        // is awaited, so with 4 threads it reads 27 while the first is still running.
        for(int i=0; i<threads; i++) {

            while(!convertRows[i].isDone()) {

                try{ Thread.sleep(1);
                } catch(InterruptedException ex){}

                // On cancellation every unfinished worker is cancelled and null is returned before
                // data is modified.
                if(isCancelled()) {

                    for(int j=0; j<convertRows.length; j++) {

                        if(convertRows[j] != null && !convertRows[j].isDone()) {
                            convertRows[j].cancel(true); convertRows[j] = null;

                        } else {

                            convertRows[j] = null;
                        }
                    }

                    convertRows = null;

                    return null;
                }

                sampleIndex = i+1;

                setProgress((int)(5+90*(sampleIndex/(double)threads)));
            }

            // An interrupted, failed or cancelled worker cancels this converter as well, so the
            // check after the loop returns null instead of building a partial image.
            try { convertRows[i].get(); convertRows[i] = null;

            } catch (InterruptedException e) {
                cancel(true);

            } catch (ExecutionException e) {

                // Report the failure of the worker.
                WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));

                cancel(true);

            } catch (CancellationException e) {
                cancel(true);
            }
        }

        if(isCancelled()) return null;

        convertRows = null;

        BufferedImage temp              = null;

        ColorSpace colorSpace           = ((BufferedImage)data[1]).getColorModel().getColorSpace();
        boolean hasAlpha                = ((BufferedImage)data[1]).getColorModel().hasAlpha();
        boolean isPremultiplied         = ((BufferedImage)data[1]).getColorModel().isAlphaPremultiplied();
        int tranparency                 = ((BufferedImage)data[1]).getColorModel().getTransparency();

        // Keeps the source's colour space, alpha, premultiplication and transparency, but takes
        // the ushort data type from the new raster.
        ComponentColorModel colorModel  =
            new ComponentColorModel(colorSpace, hasAlpha, isPremultiplied,
                tranparency, raster.getDataBuffer().getDataType());

        temp = new BufferedImage(colorModel, raster, false,
            new Properties());

        data[1] = null;
        raster = null;
        colorSpace = null;
        data[1] = temp;
        temp = null;

        // data[23] receives the new maximum, and data[15] is replaced with a zeroed four-element
        // array.
        data[23] = maxSample;

        int[] c = new int[4];

        data[15] = c;
        c = null;

        if(isCancelled()) return null;

        setProgress(100);

        return data;
    }

    @Override
    protected Object[] doInBackground() {

        return convertImage();
    }

    @Override
    public void done() {

        /*	When the convertImage function completes, pull the taskOutput out of
            the resulting Future<Object[]> with get()- the returned taskOutput is
            identical to that returned by convertImage().

            Exceptions caught by this function originate inside the doInBackground
            method. This includes those thrown from get(). */

        try {

            get();

        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

            // Report the failure of the worker.
            WorkerErrorDialog.showWorkerError(e, new String("ShortToUShortImageObjectConverterWorker"));

        } catch (CancellationException e) {

        }

        // Drops this object's references once the result has been retrieved; the returned array
        // itself keeps the new image.
        data = null;
        raster = null;
    }

    /**
     * Bounds a sample to [0, 65535]; 70000 becomes 65535 and -5 becomes 0.
     */
    static int clamp(int sample) {

        if(sample>maxSample) sample = (int)maxSample;

        if(sample<0) sample = 0;

        return sample;
    }
}
