package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker that copies the rows [startRow, endRow) of data[1] into the owner's ushort raster,
 * clamping each sample to 0..65535.
 */
class ShortToUShortRowsWorker extends SwingWorker<Void, Void> {
    final ShortToUShortConverter owner;

    private int startRow;
    private int endRow;

    public ShortToUShortRowsWorker(ShortToUShortConverter owner, int startRow, int endRow) {
        super();
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows() {

        /*	Copies the clamped samples of the rows [startRow, endRow) of the image
            stored in data[1] into the owner's unsigned short raster. */

        if(isCancelled()) return null;

        // Progress starts at 1 and the loop keeps it in 1..99, leaving 100 for a finished range.
        setProgress(1);

        int row;
        int sample;

        for(row=startRow; row<endRow; row++) {

            if(isCancelled()) return null;

            for(int band=0; band<owner.bandCount; band++)
                for(int x=0; x<owner.width; x++) {
                    // getSample already returns an int, so the rounding leaves the value
                    // unchanged.
                    sample = Math.round(((BufferedImage)owner.data[1]).getRaster().getSample(
                                x, row, band));

                    // Zero samples are written as zero without going through clamp.
                    if(sample!=0)
                        owner.raster.setSample(x, row, band, ShortToUShortConverter.clamp(sample));
                    else
                        owner.raster.setSample(x, row , band, 0);
                }

            // Progress grows by 98 over the range, e.g. rows 20..40 at row 30 give 1+98*0.5 = 50.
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
