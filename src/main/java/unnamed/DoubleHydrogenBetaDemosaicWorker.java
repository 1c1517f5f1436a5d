package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * H-beta interpolation of double samples for the rows from startRow up to endRow, in place.
 * Each loop step covers one 2x2 Bayer cell whose sites are reached through the owner's four
 * offsets, and fills the blue samples that the cell's sites did not record from the nearest recorded
 * samples of that colour. Only recorded samples are read, so one pass is enough.
 */
class DoubleHydrogenBetaDemosaicWorker extends SwingWorker
{
    private int startRow, endRow;
    final DemosaicHydrogenBetaWorker owner;

    /**
     * Clamping can leave startRow >= endRow (height 4 gives endRow 2). The band then does no work
     * and only reports progress 1 and 100.
     */
    DoubleHydrogenBetaDemosaicWorker(final DemosaicHydrogenBetaWorker demosaic, final int startRow, final int endRow)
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

        // Rows advance two at a time from startRow. A band must therefore start on an even row to
        // keep the cell phase the offsets assume; the clamp keeps that for starts of 0 and 1.
        for (int i = startRow; i < endRow; i = i + 2) {
            final int startIdx = owner.stride * i;
            for (int j = 2 * owner.channels; j < owner.stride - 2 * owner.channels; j = j + 2 * owner.channels) {
                final int index = j + startIdx;
                // First sample of each site's pixel: firstOffset is the red sample, secondOffset
                // the green sample of the green site in the red row, thirdOffset the green sample
                // of the green site in the blue row and fourthOffset the blue sample.
                final int red = index + owner.firstOffset;
                // greenRed, like red, points at the red slot of its pixel, and greenBlue does the
                // same. Every fill and every neighbour read below adds 2 to reach the blue slot.
                final int greenRed = index + owner.secondOffset - 1;
                final int greenBlue = index + owner.thirdOffset - 1;
                final int blue = index + owner.fourthOffset - 2;
                // blue at the red site: its four diagonal blue neighbours
                owner.doubleData[red + 2] = DemosaicHydrogenBetaWorker.clampToDouble((owner.doubleData[red - owner.channels - owner.stride + 2] + owner.doubleData[red + owner.channels - owner.stride + 2] + owner.doubleData[red - owner.channels + owner.stride + 2] + owner.doubleData[red + owner.channels + owner.stride + 2]) / 4.0, 1.0);
                // blue at the green site of the red row: above and below
                owner.doubleData[greenRed + 2] = DemosaicHydrogenBetaWorker.clampToDouble((owner.doubleData[greenRed - owner.stride + 2] + owner.doubleData[greenRed + owner.stride + 2]) / 2.0, 1.0);
                // blue at the green site of the blue row: left and right
                owner.doubleData[greenBlue + 2] = DemosaicHydrogenBetaWorker.clampToDouble((owner.doubleData[greenBlue - owner.channels + 2] + owner.doubleData[greenBlue + owner.channels + 2]) / 2.0, 1.0);
            }
            if (isCancelled())
                return null;
        }

        if (isCancelled())
            return null;
        // There is no progress between 1 and 100; a band shows 1 until it ends.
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
            WorkerErrorDialog.showWorkerError(e, new String("DoubleHydrogenBetaDemosaicWorker"));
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
