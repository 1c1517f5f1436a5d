/*
 * Turns an entry array whose BufferedImage at index 1 holds int samples into one with an 8-bit,
 * pixel-interleaved raster of the same size and band count. convertData builds the empty byte
 * raster, splits the rows into one contiguous range per configured thread, and runs a
 * ConvertPixelsRowsWorker2 on each range through a shared executor, giving each worker this object
 * and its range. After every row worker finishes, it wraps the raster in a new BufferedImage that
 * takes its color space and alpha settings from the source. It then replaces entry 1, sets entries
 * 23 and 15, and, when applyScale is true, divides entries by bitScale through
 * ImageDataConverter.divideData.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class IntegerToByteImageConvertorWorker extends SwingWorker{

    /**
     * Upper bound used by clampToByte and stored into entry 23. It is computed as 2^8 - 1.
     */
    private final static double maxByte = MathUtils.pow(2.0,8.0)-1;

    Object[] inputs;
    boolean applyScale;
    /**
     * raster, numBands, width and bitScale are package-visible. convertData sets them before the
     * row workers are created with a reference to this object.
     */
    WritableRaster raster;
    int numBands;
    int width;
    int bitScale;


    public IntegerToByteImageConvertorWorker(Object[] inputs, boolean applyScale ){
        this.inputs = inputs;
        this.applyScale = applyScale;
    }

    protected Object[] convertData(){
        if (isCancelled()) return null;
        setProgress(1);

        int height= ((BufferedImage)inputs[1]).getHeight();
        width= ((BufferedImage)inputs[1]).getWidth();
        int pixelCount = height * width;
        numBands = ((BufferedImage)inputs[1]).getRaster().getNumBands();

        // Band offsets 0 to numBands-1 place all samples of a pixel side by side. For 3 bands and
        // width 100, the scanline stride is 300, and sample b of pixel (x, y) is at index y*300 +
        // x*3 + b.
        int[] bands = new int[numBands];
        for (int bandIndex = 0; bandIndex < numBands; bandIndex++) {
            bands[bandIndex] = bandIndex;
        }

        DataBufferByte dataBuffer = new DataBufferByte(pixelCount*numBands);
        PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, numBands, width*numBands, bands);
        bands = null;
        raster = WritableRaster.createWritableRaster(sampleModel, dataBuffer, null);

        bitScale = (int)MathUtils.pow(2.0F,24.0F);

        if (isCancelled()) return null;

        //Create a Worker Array for rendering the pixels
        int[][] pixelsPKG;
        int imageThreadCount = AstroPixelProcessor.threadCount;
        int chunkSize=0;
        int chunkRemainder=0;

        // Example: height 10 with 4 threads gives chunkSize 2 and remainder 2, so the ranges are
        // [0,3), [3,6), [6,8) and [8,10). The first remainder ranges get one extra row. If there
        // are more threads than rows, the later ranges are empty. The thread count must be at
        // least 1.
        chunkSize = (height / imageThreadCount);
        chunkRemainder = (int)((float)height%imageThreadCount);
        pixelsPKG = new int[imageThreadCount][2];

        for (int i = 0; i < imageThreadCount; i++) {
            if (i==0){
                pixelsPKG[i][0]=0;}
            else{
                pixelsPKG[i][0] = pixelsPKG[i-1][1];
            }
            if (chunkRemainder>0){
                pixelsPKG[i][1] = pixelsPKG[i][0]+chunkSize+1;
                chunkRemainder--;
            } else {
                pixelsPKG[i][1] = pixelsPKG[i][0]+chunkSize;
            }
        }

        ConvertPixelsRowsWorker2[] convertPixelRowsWorker = new ConvertPixelsRowsWorker2[imageThreadCount];
            for (int i = 0; i < imageThreadCount; i++) {
                convertPixelRowsWorker[i] = new ConvertPixelsRowsWorker2(this,pixelsPKG[i][0],pixelsPKG[i][1]);
                AstroPixelProcessor.executorA.submit(convertPixelRowsWorker[i]);
            }
            // Waits for the row workers in order. While waiting on worker i, progress shows 5 +
            // 90*(i+1)/n, so with 4 workers it reads 27 for the first and 95 for the last.
            for (int i = 0; i < imageThreadCount; i++){
                while (convertPixelRowsWorker[i].isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    // On cancellation, every row worker that has not finished is cancelled before
                    // this method returns null.
                    if (isCancelled()){
                        for (int j = 0; j < convertPixelRowsWorker.length;j++){
                            if (convertPixelRowsWorker[j] != null && convertPixelRowsWorker[j].isDone() == false){convertPixelRowsWorker[j].cancel(true);}
                            convertPixelRowsWorker[j] = null;
                        }
                        convertPixelRowsWorker = null;
                        return null;
                    }
                    setProgress((int)(5 + (90*((i+1d)/imageThreadCount))));
                }
                try {
                    convertPixelRowsWorker[i].get();
                    convertPixelRowsWorker[i] = null;
                } catch (InterruptedException e){
                    // A failed row worker cancels this worker. The wait loop for the next row
                    // worker then sees isCancelled and cancels all the rest.
                    this.cancel(true);
                } catch (ExecutionException e){
                    WorkerErrorDialog.showWorkerError(e,new String("ConvertPixelsWorker"));
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
            }
            convertPixelRowsWorker = null;
        if (isCancelled()) return null;

        pixelsPKG = null;

        ColorSpace colorSpace = null;
        boolean hasAlpha = false;
        boolean isAlphaPremultiplied = false;
        int transparancy = Transparency.OPAQUE;

        colorSpace = ((BufferedImage)inputs[1]).getColorModel().getColorSpace();
        hasAlpha = ((BufferedImage)inputs[1]).getColorModel().hasAlpha();
        isAlphaPremultiplied = ((BufferedImage)inputs[1]).getColorModel().isAlphaPremultiplied();
        transparancy = ((BufferedImage)inputs[1]).getColorModel().getTransparency();

        // The color model copies the source's color space, alpha, premultiplication and
        // transparency, but uses the byte data type of the new raster.
        ComponentColorModel colorModel =  new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparancy, raster.getDataBuffer().getDataType());

        BufferedImage bufferedImageAlternate = new BufferedImage(colorModel, raster, false, new Properties());
        colorSpace = null;
        colorModel = null;

        inputs[1] = null;
        raster = null;
        dataBuffer = null;
        sampleModel = null;

        inputs[1] = bufferedImageAlternate;

        bufferedImageAlternate = null;
        // Entry 23 becomes maxByte boxed as a Double, and entry 15 becomes a new zero-filled
        // int[4].
        inputs[23] = maxByte;

        int[] histo = new int[4];
        inputs[15] = histo;
        histo = null;

        // applyScale holds the useAlternate flag that ImageDataConverter passes in. When it is
        // true, the entries listed in divideData are divided by 2^24.
        if (applyScale) {ImageDataConverter.divideData(inputs,bitScale);}

        if (isCancelled()) return null;
        setProgress(100);

        return inputs;
    }

    /**
     * Shows any exception thrown by convertData, ignores cancellation, and then drops this
     * worker's references to the inputs and the raster.
     */
    @Override
    public void done(){
        try {
            this.get();
        } catch (InterruptedException e){
        } catch (ExecutionException e){
            WorkerErrorDialog.showWorkerError(e,new String("IntegerToByteImageObjectConvertorWorker"));
        } catch (CancellationException e) {

        }
        this.inputs = null;
        this.raster = null;
    }

    /**
     * Limits n to the range 0 to maxByte. Values above maxByte become maxByte, negatives such as
     * -5 become 0, and 128 passes through unchanged.
     */
    static int clampToByte(long n){
        if (n > maxByte){
            n = (int)maxByte;
        }
        if (n<0){
            n=0;
        }
        return (int)n;
    }


    @Override
    protected Object doInBackground(){
        return convertData();
    }
}
