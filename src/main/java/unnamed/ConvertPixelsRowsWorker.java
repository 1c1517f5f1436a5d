/*
 * Converts the rows from startRow up to but not including endRow of the owner's source image,
 * data[1], into the owner's outputRaster, band by band. Each sample goes through clampToByte,
 * after division by owner.scale when owner.normalize is set. A worker writes only rows in its own
 * range, so workers given disjoint ranges never write the same row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertPixelsRowsWorker extends SwingWorker
{
    ///////FIELDS
    final ShortToByteImageWorker owner;
    
    private int startRow;
    private int endRow;
    
    /////////CONSTRUCTOR
    public ConvertPixelsRowsWorker(ShortToByteImageWorker owner, int start, int end)
    {
        super();
        this.owner = owner;
        startRow = start;
        endRow   = end;
    }
    
    /////////METHODS
    protected Void convertRows()
    {
        if(isCancelled() )
            return null;
        
        setProgress(1);
        
        for(int y = startRow; y < endRow; y++)
        {
            if(isCancelled() )
                return null;
            
            for(int z = 0; z < owner.bandCount; z++)
            {
                for(int x = 0; x < owner.width; x++)
                {
                    int sample = ((BufferedImage)owner.data[1]).getRaster().getSample(x, y, z);
                    
                    // A zero sample is written as 0 directly, without division or clamping.
                    if(sample != 0)
                    {
                        if(owner.normalize)
                            owner.outputRaster.setSample(x, y, z, ShortToByteImageWorker.clampToByte(sample / owner.scale) );
                        else
                            owner.outputRaster.setSample(x, y, z, ShortToByteImageWorker.clampToByte(sample) );
                    }
                    else
                        owner.outputRaster.setSample(x, y, z, 0);
                }
            }
            
            // Progress stays between 1 and 99 while rows run; for rows 0 to 100 and y = 49 it is
            // 49/100*98 + 1 = 49.02, which truncates to 49.
            setProgress( (int)( (float) (y - startRow) / (float) (endRow - startRow) * 98.0f + 1.0f ) );
        }
        
        if(isCancelled() )
            return null;
        
        setProgress(100);
        
        return null;
    }
    
    //////////WORKERS
    @Override
    public void done()
    {
        try
        {
            // get() brings any exception from convertRows() to the surface; only an
            // ExecutionException is reported, while interruption and cancellation pass silently.
            Object ignore = get();
        }
        catch(InterruptedException ignore){}
        catch(ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
        }
        catch(CancellationException ignore){}
    }
    
    @Override
    protected Object doInBackground()
    {
        return convertRows();
    }
    
}
