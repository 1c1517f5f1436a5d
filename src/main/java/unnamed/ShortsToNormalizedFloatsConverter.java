/*
 * Converts a 16-bit image in data[1] to a float image whose samples are divided by scaleFactor and
 * clamped to [0, maxValue]. If the source raster uses a pixel-interleaved sample model, its short
 * array is read directly, and ShortToFloatRowsWorker tasks share it out by flat sample index, each
 * writing straight into the new float array. Otherwise NormalizedFloatRowsWorker tasks share out
 * the rows and read each sample through the raster. Both kinds of worker read the fields set here,
 * so those must be ready before submission. Afterwards data[1] is replaced, data[23] gets
 * maxValue, and the array goes to ImageDataConverter.divideData with the same scale factor.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ShortsToNormalizedFloatsConverter extends SwingWorker<Object[], Void> {
    private static final double maxSample = MathUtils.pow(2.0, 16.0)-1.0;

    Object[] data;
    float maxValue;
    WritableRaster raster;
    int bandCount;
    int width;
    /**
     * 65535 / maxValue; with maxValue 1.0 a raw sample of 32768 becomes about 0.50.
     */
    float scaleFactor;

    /**
     * In the interleaved path floatData is the backing array of raster, so workers writing it fill
     * the new image directly, while shortData is the source buffer's own array, which the workers
     * only read.
     */
    float[] floatData;
    short[] shortData;

    private boolean cropEnabled;

    /**
     * cropEnabled only takes effect on the interleaved path, where data[15] is read as left,
     * right, top and bottom margins.
     */
    protected ShortsToNormalizedFloatsConverter(Object[] data, float maxValue, boolean cropEnabled) {

        this.data = data;
        this.maxValue = maxValue;
        this.cropEnabled=cropEnabled;
    }

    protected Object[] convertImage() {

        if(isCancelled()) return null;

        setProgress(1);

        bandCount=((BufferedImage)data[1]).
            getRaster().getNumBands();

        // Chooses the path: a pixel-interleaved source can be read as one flat array, and any
        // other layout is read per sample through its raster.
        boolean ifInterleaved=
            (((BufferedImage)data[1]).getRaster().getSampleModel()
                instanceof PixelInterleavedSampleModel);

        scaleFactor=(float)maxSample/maxValue;

        ColorSpace colorSpace = ((BufferedImage)data[1]).getColorModel().getColorSpace();
        boolean hasAlpha = ((BufferedImage)data[1]).getColorModel().hasAlpha();
        boolean isPremultiplied = ((BufferedImage)data[1]).getColorModel().isAlphaPremultiplied();
        int tranparency = ((BufferedImage)data[1]).getColorModel().getTransparency();

        int threads = AstroPixelProcessor.threadCount;
        int offset, remainder;
        int[][] range;

        if(ifInterleaved) { // INTERLEAVED PATH.

            int h=((BufferedImage)data[1]).getSampleModel().getHeight();
            width=((BufferedImage)data[1]).getSampleModel().getWidth();
            int size=h*width;
            DataBufferFloat dbFloat=null;
            int dataBufferType = ((BufferedImage)data[1]).getRaster().getDataBuffer().getDataType();

            // For TYPE_SHORT the stored values are signed; the workers mask them with 0xFFFF, so
            // -1 is read as 65535 and ends up at maxValue.
            if(dataBufferType == DataBuffer.TYPE_USHORT)
                shortData=((DataBufferUShort)((BufferedImage)data[1]).getRaster().getDataBuffer()).getData();

            else if(dataBufferType == DataBuffer.TYPE_SHORT)
                shortData=((DataBufferShort)((BufferedImage)data[1]).getRaster().getDataBuffer()).getData();

            int[] bandOffsets=new int[bandCount];

            for(int j=0; j<bandCount; j++)
                bandOffsets[j]=j;

            dbFloat=new DataBufferFloat(size*bandCount);

            PixelInterleavedSampleModel sampleModel=
                new PixelInterleavedSampleModel(
                    DataBuffer.TYPE_FLOAT, width, h, bandCount, width*bandCount, bandOffsets
                );

            raster=null;

            raster=java.awt.image.Raster.createWritableRaster(sampleModel, dbFloat, null);

            floatData =((DataBufferFloat)raster.getDataBuffer()).getData();

            dbFloat=null;

            sampleModel=null;

            if(isCancelled()) return null;

            // Here the work is divided by flat sample index over the whole float array, not by
            // row, so size now counts every band. The loop stops at the first range that reaches
            // size, and control becomes the number of ranges used; for example, 3 samples on 4
            // threads give [0,1), [1,2) and [2,3), with control 3.
            size = floatData.length;
            offset          = size/threads;
            remainder       = size%threads;
            range           = new int[threads][2];

            int control = 1;
            int start;

            for(int i=0; i<threads; i++) {

                if(i==0) start = 0;
                else start = range[i-1][1];

                range[i][0] = start;

                if(remainder>0) {
                    range[i][1] = range[i][0]+offset+1;
                    remainder--;
                }

                else range[i][1] = range[i][0]+offset;

                if(range[i][1]==size) {
                    control = i+1; break;
                }
            }

            ShortToFloatRowsWorker[] convertRows = new ShortToFloatRowsWorker[threads];

            for(int i=0; i<control; i++) {
                convertRows[i] =
                    new ShortToFloatRowsWorker(this,
                        range[i][0],
                        range[i][1]
                    );

                AstroPixelProcessor.executorA.submit(convertRows[i]);
            }

            // Polls each worker in order with 1 ms sleeps; progress is scaled by threads rather
            // than control, so it can stay below 95 before the final jump to 100.
            for(int i=0; i<control; i++) {

                while(!convertRows[i].isDone()) {

                    try{ Thread.sleep(1);
                    } catch(InterruptedException ex){}

                    // On cancellation every unfinished worker is cancelled and null is returned.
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

                    setProgress((int)(5+90*((i+1)/(double)threads)));
                }

                // An interrupted, failed or cancelled worker cancels this converter, so the check
                // after the loop returns null.
                try { convertRows[i].get(); convertRows[i] = null;

                } catch (InterruptedException e) {
                    cancel(true);

                } catch (ExecutionException e) {

                    // Report the failure of the worker.
                    WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsOnDataBufferWorker"));

                    cancel(true);

                } catch (CancellationException e) {
                    cancel(true);
                }
            }

            if(isCancelled()) return null;

            BufferedImage temp=null;

            // Keeps the source's colour space and alpha settings, but uses the float data type of
            // the new raster.
            ComponentColorModel colorModel =
                new ComponentColorModel(colorSpace, hasAlpha, isPremultiplied,
                    tranparency, raster.getDataBuffer().getDataType());

            temp=new BufferedImage(colorModel, raster, false,
                new Properties());

            // With width 100 and c = {10, 5, 2, 3}, the subimage starts at (10, 2) and is 85 wide
            // and h-5 tall; getSubimage shares the underlying raster data rather than copying it.
            if(cropEnabled==true) {

                int[] c=(int[])data[15];
                int w=width-c[0]-c[1];
                int h2=h-c[2]-c[3];
                temp=temp.getSubimage(c[0], c[2], w, h2);
            }


            data[1]=null; raster=null;

            if(isCancelled()) return null;

            data[1]=temp;

            data[23]=(double)maxValue;

        } else { // NON-INTERLEAVED PATH.

            // Rows are split here as in the interleaved path, and the loop stops once a range ends
            // at h, so only non-empty row ranges get a worker.
            int h = ((BufferedImage)data[1]).getHeight();
            width = ((BufferedImage)data[1]).getWidth();
            int size = h*width;
            int[] bandOffsets=new int[bandCount];
            DataBufferFloat dbFloat=null;

            for(int j=0; j<bandCount; j++)
                bandOffsets[j]=j;

            dbFloat = new DataBufferFloat(size*bandCount);

            PixelInterleavedSampleModel sampleModel =  new PixelInterleavedSampleModel(
                DataBuffer.TYPE_FLOAT, width, h, bandCount, width*bandCount, bandOffsets);

            raster = null;

            raster = java.awt.image.Raster.createWritableRaster(sampleModel, dbFloat, null);

            sampleModel = null; dbFloat = null;

            if(isCancelled()) return null;

            offset          = h/threads;
            remainder       = (int)((float)h%threads);
            range           = new int[threads][2];

            int control = 1;
            int start;

            for(int i=0; i<threads; i++) {

                if(i==0) start = 0;
                else start = range[i-1][1];

                range[i][0] = start;

                if(remainder>0) {
                    range[i][1] = range[i][0]+offset+1;
                    remainder--;
                }

                else range[i][1] = range[i][0]+offset;

                if(range[i][1]==h) {
                    control = i+1; break;
                }
            }

            NormalizedFloatRowsWorker[] convertRows = new NormalizedFloatRowsWorker[threads];

            for(int i=0; i<control; i++) {
                convertRows[i] =
                    new NormalizedFloatRowsWorker(this,
                        range[i][0],
                        range[i][1]
                    );

                AstroPixelProcessor.executorA.submit(convertRows[i]);
            }

            for(int i=0; i<control; i++) {

                // Same polling and cancellation as the interleaved path, applied to the row
                // workers.
                while(!convertRows[i].isDone()) {

                    try{ Thread.sleep(1);
                    } catch(InterruptedException ex){}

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

                    setProgress((int)(5+90*((i+1)/(double)threads)));
                }

                // A failed worker is reported and the converter is cancelled, so the check after
                // the loop returns null.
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

            BufferedImage temp=null;

            ComponentColorModel colorModel =
                new ComponentColorModel(colorSpace, hasAlpha, isPremultiplied,
                    tranparency, raster.getDataBuffer().getDataType());

            temp=new BufferedImage(colorModel, raster, false,
                new Properties());

            data[1]=null;
            raster=null;
            colorSpace=null;

            if(isCancelled()) return null;

            data[1]=temp;
            temp=null;

            data[23]=(double)maxValue;

            // On this path only, data[15] is reset to zeros and data[21] receives the image's
            // width and height.
            int[] c = new int[4];

            data[15] = c; c = null;

            int[] i = new int[2];

            i[0] = width;
            i[1] = h;

            data[21] = i; i = null;
        }

        // Runs for either path after data[1] has been replaced, and uses the same scaleFactor as
        // the workers.
        ImageDataConverter.divideData(data, scaleFactor);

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
            WorkerErrorDialog.showWorkerError(e, new String("ShortsToNormalizedFloatsImageObjectConvertorWorker"));

        } catch (CancellationException e) {

        }

        // Drops this object's references after the result has been retrieved; the returned array
        // itself is unaffected.
        data = null;
        raster = null;
    }

    /**
     * Bounds value to [0, maxValue]; with maxValue 1.0, 1.2 becomes 1.0 and -0.1 becomes 0.
     */
    static float clamp(float value, float maxValue) {

        if(value>maxValue) value = maxValue;

        if(value<0) value = 0;

        return value;
    }
}
