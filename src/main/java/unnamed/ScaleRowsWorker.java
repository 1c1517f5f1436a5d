package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker that fills the rows [startRow, endRow) of the owner's raster; several run at once on
 * disjoint row ranges, so no two write the same sample.
 */
class ScaleRowsWorker extends SwingWorker<Void, Void> {
    final NormalizedFloatsImageConverter owner;

    private int startRow;
    private int endRow;

    public ScaleRowsWorker(NormalizedFloatsImageConverter owner, int startRow, int endRow) {
        super();
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows() {

        /*	Scales the samples of the rows [startRow, endRow) of the image stored
            in frame[1] and writes them into the owner's raster. */

        if(isCancelled()) return null;

        // Progress starts at 1 and the loop keeps it in 1..99, leaving 100 to mark a finished
        // range.
        setProgress(1);

        int row;

        for(row=startRow; row<endRow; row++) {

            if(isCancelled()) return null;

            for(int band=0; band<owner.bandCount; band++) {
                for(int x=0; x<owner.width; x++) {
                    int sample = ((BufferedImage)owner.frame[1]).getRaster().getSample(x, row, band);
                    // Zero samples are written as zero directly, so they skip the division by
                    // scale.
                    if(sample!=0)
                        owner.raster.setSample(x, row, band,
                            NormalizedFloatsImageConverter.toUnsignedInt(sample/owner.scale));
                    else
                        owner.raster.setSample(x, row, band, 0);
                }
            }

            // Progress grows by 98 over the range, e.g. rows 0..100 at row 50 give 1+98*0.5 = 50.
            setProgress(
                (int)(1+98*(((float)row-startRow)/(endRow-startRow))
            ));
        }

        if(isCancelled()) return null;

        setProgress(100);

        return null;
    }

    @Override
    protected Void doInBackground() {

        return convertRows();
    }

    @Override
    public void done() {

        /*	When the convertRows function completes, pull the taskOutput out of
            the resulting Future<Void> with get()- the returned taskOutput is
            identical to that returned by convertRows().

            Exceptions caught by this function originate inside the doInBackground
            method. This includes those thrown from get(). */

        try {

            get();

        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

            // Report the failure of the worker.
            WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));

        } catch (CancellationException e) {

        }
    }
}
