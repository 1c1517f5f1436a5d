package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker that converts the flat sample indices [startIndex, endIndex) of shortData into floatData;
 * workers get disjoint index ranges.
 */
class ShortToFloatRowsWorker extends SwingWorker<Void, Void> {
    final ShortsToNormalizedFloatsConverter owner;

    private int startIndex;
    private int endIndex;

    public ShortToFloatRowsWorker(ShortsToNormalizedFloatsConverter owner, int startIndex, int endIndex) {
        super();
        this.owner = owner;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    protected Void convertRow() {

        /*	Converts the unsigned short samples at the indices [startIndex, endIndex)
            of the owner's short buffer into scaled, clamped floats. */

        if(isCancelled()) return null;

        setProgress(1);

        int row;
        float samples = (float)(endIndex-startIndex);

        for(row=startIndex; row<endIndex; row++) {

            // The mask reads the short as unsigned, e.g. -1 becomes 65535, which scales to
            // maxValue.
            owner.floatData[row] = ShortsToNormalizedFloatsConverter.clamp(((owner.shortData[row]&0xFFFF)/owner.scaleFactor), owner.maxValue);

            if(isCancelled()) return null;

            // This stays near 5, since the fraction term adds under 1 before the cast.
            setProgress((int)(5+0.9f*(row-startIndex)/samples));
        }

        setProgress(100);

        return null;
    }

    @Override
    protected Void doInBackground() {

        return convertRow();
    }

    @Override
    public void done() {

        /*	When the convertRow function completes, pull the taskOutput out of
            the resulting Future<Void> with get()- the returned taskOutput is
            identical to that returned by convertRow().

            Exceptions caught by this function originate inside the doInBackground
            method. This includes those thrown from get(). */

        try {

            get();

        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

            // Report the failure of the worker.
            WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsOnDataBufferWorker"));

        } catch (CancellationException e) {

        }
    }
}
