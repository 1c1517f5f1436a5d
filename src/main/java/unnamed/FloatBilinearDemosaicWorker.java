package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Bilinear interpolation of float samples for the rows from startRow up to endRow, in place.
 * Each loop step covers one 2x2 Bayer cell whose sites are reached through the owner's four
 * offsets, and fills all three colours that the cell's sites did not record from the nearest recorded
 * samples of that colour. Only recorded samples are read, so one pass is enough.
 */
class FloatBilinearDemosaicWorker extends SwingWorker
{
    private int startRow, endRow;
    final DemosaicBilinearWorker owner;

    FloatBilinearDemosaicWorker(final DemosaicBilinearWorker demosaic, final int startRow, final int endRow)
    {
        super();
        this.owner = demosaic;
        // Rows below 2 and from height - 2 upward are never written, and with a height of 4 or
        // less the band is empty.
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
            // Columns likewise leave two pixels free at each side; j advances one cell, two pixels
            // wide.
            for (int j = 2 * owner.channels; j < owner.stride - 2 * owner.channels; j = j + 2 * owner.channels) {
                final int index = j + startIdx;
                // First sample of each site's pixel: firstOffset is the red sample, secondOffset
                // the green sample of the green site in the red row, thirdOffset the green sample
                // of the green site in the blue row and fourthOffset the blue sample.
                final int red = index + owner.firstOffset;
                // The -1 and -2 step back from the green and blue samples to the pixel's first
                // sample, so each site below is addressed red +0, green +1, blue +2. For example,
                // if index + secondOffset is 301, greenRed is 300 and greenRed + 2 is 302.
                final int greenRed = index + owner.secondOffset - 1;
                final int greenBlue = index + owner.thirdOffset - 1;
                // The reads reach one pixel and one row beyond the cell, which the two-pixel
                // margin keeps inside the image.
                final int blue = index + owner.fourthOffset - 2;
                // green at the red site: its four green neighbours
                owner.floatData[red + 1] = DemosaicBilinearWorker.clampToFloat((owner.floatData[red - owner.channels + 1] + owner.floatData[red + owner.channels + 1] + owner.floatData[red - owner.stride + 1] + owner.floatData[red + owner.stride + 1]) / 4.0, 1.0);
                // blue at the red site: its four diagonal blue neighbours
                owner.floatData[red + 2] = DemosaicBilinearWorker.clampToFloat((owner.floatData[red - owner.channels - owner.stride + 2] + owner.floatData[red + owner.channels - owner.stride + 2] + owner.floatData[red - owner.channels + owner.stride + 2] + owner.floatData[red + owner.channels + owner.stride + 2]) / 4.0, 1.0);
                // red at the green site of the red row: left and right
                owner.floatData[greenRed] = DemosaicBilinearWorker.clampToFloat((owner.floatData[greenRed - owner.channels] + owner.floatData[greenRed + owner.channels]) / 2.0, 1.0);
                // blue at the green site of the red row: above and below
                owner.floatData[greenRed + 2] = DemosaicBilinearWorker.clampToFloat((owner.floatData[greenRed - owner.stride + 2] + owner.floatData[greenRed + owner.stride + 2]) / 2.0, 1.0);
                // red at the green site of the blue row: above and below
                owner.floatData[greenBlue] = DemosaicBilinearWorker.clampToFloat((owner.floatData[greenBlue - owner.stride] + owner.floatData[greenBlue + owner.stride]) / 2.0, 1.0);
                // blue at the green site of the blue row: left and right
                owner.floatData[greenBlue + 2] = DemosaicBilinearWorker.clampToFloat((owner.floatData[greenBlue - owner.channels + 2] + owner.floatData[greenBlue + owner.channels + 2]) / 2.0, 1.0);
                // green at the blue site: its four green neighbours
                owner.floatData[blue + 1] = DemosaicBilinearWorker.clampToFloat((owner.floatData[blue - owner.channels + 1] + owner.floatData[blue + owner.channels + 1] + owner.floatData[blue - owner.stride + 1] + owner.floatData[blue + owner.stride + 1]) / 4.0, 1.0);
                // red at the blue site: its four diagonal red neighbours
                owner.floatData[blue] = DemosaicBilinearWorker.clampToFloat((owner.floatData[blue - owner.channels - owner.stride] + owner.floatData[blue + owner.channels - owner.stride] + owner.floatData[blue - owner.channels + owner.stride] + owner.floatData[blue + owner.channels + owner.stride]) / 4.0, 1.0);
            }
            // Cancellation is checked after every row of cells, and progress reports only 1 and
            // 100.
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
        // An exception from the background run is shown in a dialog; interruption and cancellation
        // end quietly.
        try
        {
            get();
        }
        catch (final InterruptedException e)
        {
        }
        catch (final ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("FloatBilinearDemosaicWorker"));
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
