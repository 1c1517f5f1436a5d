/*
 * Background worker that copies rows from a pixel-interleaved float buffer on a FitsImageSaver
 * into that saver's floatCube, indexed [band][row][x]. doInBackground calls convertRows on a
 * worker thread. done calls get() afterwards, so an exception thrown during the copy is shown by
 * WorkerErrorDialog with this worker's label. Separate workers with disjoint row ranges fill
 * disjoint cube rows.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorFloatConvertWorker extends SwingWorker
{
    final FitsImageSaver imageBuffer;

    /**
     * Rows run from startRow up to, but not including, endRow.
     */
    private int startRow;
    private int endRow;

    //--------------------------------------------------------------------
    // METHOD: ColorFloatConvertWorker
    //
    // DESC: Basic constructor
    //--------------------------------------------------------------------
    public ColorFloatConvertWorker(FitsImageSaver buffer, int s, int e)
    {
        super();
        this.imageBuffer = buffer;
        this.startRow = s;
        this.endRow = e;
    }

    //--------------------------------------------------------------------
    // METHOD: convertRows
    //
    // DESC: Copies the interleaved rows into the per-band cube
    //--------------------------------------------------------------------
    protected Void convertRows()
    {
        // Cancellation is seen only before the copy starts; rows already under way are not
        // interrupted by this check.
        if(isCancelled()) return null;
        int row;
        int nPixelsPerRow;
        float dataConvertProgressLength;
        int startColumn;
        
        setProgress(0 + 1);
        
        // Used only as a divisor inside the loop, so an empty range never divides by zero.
        dataConvertProgressLength = endRow - startRow;
        nPixelsPerRow = this.imageBuffer.imageWidth * this.imageBuffer.numBands;
        
        for(row=startRow; row < endRow; row++)
        {
            // Index of the first sample of this row within the region: ((row + regionY) *
            // sampleModelWidth + regionX) * numBands. For example, row 2, regionY 0, regionX 5,
            // width 50 and 4 bands give 420.
            startColumn = ((row + this.imageBuffer.regionY) * this.imageBuffer.sampleModelWidth + this.imageBuffer.regionX) * this.imageBuffer.numBands;
            for(int col=0; col < nPixelsPerRow; col++)
            {
                // Deinterleaves the samples: col % numBands selects the band and col / numBands
                // selects x, so 4 bands and col 9 land in band 1, x 2.
                this.imageBuffer.floatCube
                        [col % this.imageBuffer.numBands]
                        [row]
                        [col / this.imageBuffer.numBands]
                         = this.imageBuffer.floatData[startColumn+col];
            }
            setProgress((int)(5.0f + 0.9f * (row - startRow) / dataConvertProgressLength));
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done ()
    {
        // Calling get() surfaces any exception from the background copy; interrupted and cancelled
        // runs produce no message.
        try
        {
            get();


        }
        catch( InterruptedException ino) {   //ignore
        }
        catch( ExecutionException ex) {
            
           WorkerErrorDialog.showWorkerError(ex, new String("ConvertColorDataBufferFloatWorker"));
        }
        catch( CancellationException canx) {}
    }

    @Override
    protected Object doInBackground()
    {
        return convertRows();
    }
    
      
};
