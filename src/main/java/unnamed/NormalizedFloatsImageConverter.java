/*
 * Rebuilds the image in frame[1] on a new pixel-interleaved 32-bit int raster with the same size,
 * bands and color space. The raster is filled by ScaleRowsWorker tasks, each given a block of
 * rows, on AstroPixelProcessor.executorA. raster, width, bandCount and scale are set before any
 * worker is created, and each worker gets this converter. After all finish, frame[1] is replaced,
 * frame[23] set to 2^32-1, frame[15] to a new four-element int array, and the frame passed to
 * ImageDataConverter.divideData with the scale.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class NormalizedFloatsImageConverter extends SwingWorker
{
    //////////FIELDS
    Object[] frame;
    WritableRaster raster;
    int bandCount;
    int width;
    /**
     * max16 is 65535 and max32 is 4294967295; twoTo32, 4294967296, wraps large values into the
     * signed int range.
     */
    private static final double max16 = MathUtils.pow(2.0, 16.0)-1.0;
    private static final double max32 = MathUtils.pow(2.0, 32.0)-1.0;
    private static final long twoTo32  = (long)(Math.pow(2, 32));
    double scale;
    
    public NormalizedFloatsImageConverter(Object[] data)
    {
        // The array is kept by reference; convert() replaces its slot 1 in place.
        this.frame = data;
    }
    
    //rebuilds the frame image on an int raster, converted in parallel row blocks
    protected Object[] convert()
    {
        if(isCancelled() )
            return null;
        
        setProgress(1);
        
        int height = ((BufferedImage)frame[1]).getHeight();
        width = ((BufferedImage)frame[1]).getWidth();
        int pixelCount = height * width;
        bandCount = ((BufferedImage)frame[1]).getRaster().getNumBands();
        
        int[] bandOffsets = new int[bandCount];
        for(int x = 0; x < bandCount; x++)
        {
            bandOffsets[x] = x;
        }
        
        // One int per sample, so a 100 by 50 image with 3 bands gets 15000 elements; each scanline
        // is width*bandCount long and band k sits at offset k inside a pixel.
        DataBufferInt dbi = new DataBufferInt(pixelCount * bandCount);
        
        PixelInterleavedSampleModel model =
                new PixelInterleavedSampleModel(DataBuffer.TYPE_INT,
                               width, height,
                               bandCount, width*bandCount, bandOffsets);
        
        raster = WritableRaster.createWritableRaster(model, dbi, null);
        model = null;
        dbi = null;
		
        bandOffsets = null;
        
        //SCALE
        scale = max16/max32;
        
        if(isCancelled() )
            return null;
        
        //split rows evenly over the worker threads
        int threads = AstroPixelProcessor.threadCount;
        // Rows go in contiguous blocks, one per thread, and the first height % threads blocks get
        // one extra row. For height 10 and 4 threads, step is 2 and the remainder 2, giving rows 0
        // to 3, 3 to 6, 6 to 8 and 8 to 10. With more threads than rows, some blocks are empty.
        int step    = (height / threads);
        int half    = (int)((float)height % threads);
        
        int[][] region = new int[threads][2];
        
        for(int y = 0; y < threads; y++)
        {
            if(y == 0)
                region[y][0] = 0;
            else
                region[y][0] = region[y-1][1];
            
            if(half > 0)
            {   
                region[y][1] = region[y][0] + step + 1;
                half--;
            }
            else
                region[y][1] = region[y][0] + step;
        }
        
        ScaleRowsWorker[] workers = new ScaleRowsWorker[threads];
        
        for(int y = 0; y < threads; y++)
        {
            workers[y] = new ScaleRowsWorker(this, region[y][0], region[y][1]);
            AstroPixelProcessor.executorA.submit(workers[y]);
            
        }
        region = null;

        for(int y = 0; y < threads; y++)
        {
            while(!workers[y].isDone())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch(InterruptedException ignore)
                {}

                // On cancellation every unfinished row worker is cancelled and null is returned
                // before frame is changed.
                if(isCancelled() )
                {
                    for(int z = 0; z < workers.length; z++)
                    {
                        if(workers[z] != null)
                        {
                            if(!workers[z].isDone())
                            {
                                workers[z].cancel(true);
                            }
                            workers[z] = null;
                        }
                    }

                    workers = null;
                    
                    return null;
                }
            
                // While it waits on worker y, progress is 5 + 90*(y+1)/threads, e.g. 27 for the
                // first of four workers, reaching 95 on the last.
                setProgress( (int)(5.0 + 90.0 * ( (y + 1.0) / threads )) );
            }

            try
            {
                // Any worker failure cancels this converter, so the check after the loop returns
                // null.
                workers[y].get();
                workers[y] = null;
            }
            catch(java.lang.InterruptedException e)
            {
                cancel(true);
            }
            catch(java.util.concurrent.ExecutionException e)
            {
                WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));

                cancel(true);

            }
            catch(CancellationException e)
            {
                cancel(true);
            }
        }

        if(isCancelled() )
            return null;
        
        workers = null;   
        
        ColorSpace colorspace = null;
        colorspace = ((BufferedImage)frame[1]).getColorModel().getColorSpace();
        
        boolean hasAlpha = ((BufferedImage)frame[1]).getColorModel().hasAlpha();
        boolean isAlphaPremultiplied = ((BufferedImage)frame[1]).getColorModel().isAlphaPremultiplied();
        int transparency = ((BufferedImage)frame[1]).getColorModel().getTransparency();

        // The new color model keeps the source's color space, alpha and transparency settings but
        // takes the int data type of the new raster.
        ComponentColorModel ccm = new ComponentColorModel(colorspace, hasAlpha,
                               isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType() );

        BufferedImage image = new BufferedImage(ccm, raster, false, new Properties() );

        ccm = null;
        colorspace = null;
        frame[1] = null;
        raster   = null;
        
        transparency = 0;
        hasAlpha = false;
        isAlphaPremultiplied = false;
        
        frame[1] = image;
        image = null;
        
        frame[23] = max32;
        
        int[] max = new int[4];
        frame[15] = max;
        max = null;
        
        ImageDataConverter.divideData(frame, scale);
        
        if(isCancelled() )
            return null;
        
        setProgress(100);
        
        return frame;
    }
    
    //worker method
    @Override
    public void done()
    {
        try
        {
            Object ignore = get();
        }
        catch(InterruptedException ignore){}
        catch(ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("BytesToNormalizedFloatsImageObjectConverterWorker"));
        }
        catch(CancellationException ignore){}
        
        frame = null;
        raster = null;
    }
    
    @Override
    protected Object doInBackground()
    {
        return convert();
    }
    
    //clamps to 0..2^32-1 and wraps values above Integer.MAX_VALUE into the signed int range
    static int toUnsignedInt(double number)
    {
        if(number > max32)
            number = max32;
        if(number < 0)
            number = 0;
        
        // For example, 3,000,000,000 becomes 3,000,000,000 - 4,294,967,296 = -1,294,967,296, whose
        // 32 bits equal those of the unsigned value.
        if(number > 2147483647 )
            number   = number - twoTo32;
        
        return (int)number;
    }
}
