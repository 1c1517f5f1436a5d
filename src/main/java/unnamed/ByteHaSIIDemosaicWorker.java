package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Narrowband (H-alpha, SII, NII) interpolation of byte samples for the rows from startRow up to endRow, in place.
 * Each loop step covers one 2x2 Bayer cell whose sites are reached through the owner's four
 * offsets, and fills the red samples that the cell's sites did not record from the nearest recorded
 * samples of that colour. Only recorded samples are read, so one pass is enough.
 */
class ByteHaSIIDemosaicWorker extends SwingWorker
{
    private int startRow, endRow;
    final DemosaicHaSIIWorker owner;

    /**
     * Rows are clamped to [2, height - 2) so the reads one row above and below stay inside the
     * array. Rows step by 2, so a band starting at 0 moves to 2 and keeps its parity against the
     * cell offsets. A band that ends up with endRow <= startRow does nothing and reports 100.
     */
    ByteHaSIIDemosaicWorker(final DemosaicHaSIIWorker demosaic, final int startRow, final int endRow)
    {
        super();
        this.owner = demosaic;
        this.startRow = startRow;
        // The same two-row and two-column margin as the other Bayer workers.
        if (this.startRow < 2)
            this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > demosaic.height - 2)
            this.endRow = demosaic.height - 2;
    }

    protected Void demosaic()
    {
        if (isCancelled())
            return null;

        setProgress(1);

        for (int i = startRow; i < endRow; i = i + 2) {
            final int startIdx = owner.stride * i;
            // Columns count array elements. Two pixels of margin on each side keep the one-pixel
            // left and right reads inside the row.
            for (int j = 2 * owner.channels; j < owner.stride - 2 * owner.channels; j = j + 2 * owner.channels) {
                final int index = j + startIdx;
                // First sample of each site's pixel: firstOffset is the red sample, secondOffset
                // the green sample of the green site in the red row, thirdOffset the green sample
                // of the green site in the blue row and fourthOffset the blue sample.
                final int red = index + owner.firstOffset;
                // Subtracting 1 from a green sample, or 2 from a blue one, lands on that pixel's
                // red sample, the only channel this worker writes.
                final int greenRed = index + owner.secondOffset - 1;
                final int greenBlue = index + owner.thirdOffset - 1;
                final int blue = index + owner.fourthOffset - 2;
                // red at the green site of the red row: left and right
                owner.byteData[greenRed] = DemosaicHaSIIWorker.clampToByte(((owner.byteData[greenRed - owner.channels] & 0xff) + (owner.byteData[greenRed + owner.channels] & 0xff)) / 2.0);
                // red at the green site of the blue row: above and below
                owner.byteData[greenBlue] = DemosaicHaSIIWorker.clampToByte(((owner.byteData[greenBlue - owner.stride] & 0xff) + (owner.byteData[greenBlue + owner.stride] & 0xff)) / 2.0);
                // red at the blue site: its four diagonal red neighbours
                owner.byteData[blue] = DemosaicHaSIIWorker.clampToByte(((owner.byteData[blue - owner.channels - owner.stride] & 0xff) + (owner.byteData[blue + owner.channels - owner.stride] & 0xff) + (owner.byteData[blue - owner.channels + owner.stride] & 0xff) + (owner.byteData[blue + owner.channels + owner.stride] & 0xff)) / 4.0);
            }
            // Cancellation is polled once per cell row. No progress is reported between 1 and 100.
            if (isCancelled())
                return null;
        }

        if (isCancelled())
            return null;
        setProgress(100);

        return null;
    }

    @Override
    public void done()
    {
        try
        {
            get();
        }
        catch (final InterruptedException e)
        {
        }
        catch (final ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("ByteHaSIIDemosaicWorker"));
        }
        catch (final CancellationException e)
        {
        }
    }

    @Override
    protected Object doInBackground()
    {
        return demosaic();
    }

}
