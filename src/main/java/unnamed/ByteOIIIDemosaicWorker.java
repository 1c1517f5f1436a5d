/*
 * Runs one horizontal band of an in-place demosaic over the owner's interleaved byte buffer, which
 * all workers of the owner share through owner.byteData. demosaic makes two passes over every
 * second row and every second pixel of the band. The first pass fills channel 1 at the positions
 * the owner's offsets select, using gradient-weighted neighbour averages. The second pass fills
 * channel 1 at two more positions and channel 2 at a third, using ratios against the neighbours,
 * so it must run after the first because it reads channel 1 values the first pass wrote.
 * doInBackground runs demosaic off the event thread, and done reports any failure.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteOIIIDemosaicWorker extends SwingWorker
{    
    /**
     * Half-open band of image rows [startRow, endRow), already clamped so the ±2*stride neighbour
     * reads stay within the image rows.
     */
    private int startRow, endRow;
    /**
     * Supplies the shared buffer, stride, channel count, height and the four per-block offsets.
     */
    final DemosaicOIIIWorker owner;
    
    ByteOIIIDemosaicWorker(final DemosaicOIIIWorker demosaic, final int startRow, final int endRow)
    {
        super();
        this.owner = demosaic;
        this.startRow = startRow;
        // Clamping keeps a two-row margin at top and bottom, e.g. height 100 with a requested band
        // 0..100 becomes 2..98; an empty band (startRow >= endRow) simply makes both loops do
        // nothing.
        if (this.startRow < 2)
            this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > demosaic.height - 2)
            this.endRow = demosaic.height - 2;
    }
    
    /**
     * Writes straight into owner.byteData, so its results are visible to the owner only after this
     * worker finishes; it always returns null and signals early exit only through cancellation.
     */
    protected Void demosaic()
    {
         if (isCancelled())
             return null;
        
        // A first non-zero progress value marks the band as started before any pixel is written.
        setProgress(1);  

        // Rows advance by two, so each step covers one two-row block of the pattern, and the four
        // offsets pick positions within that block.
        for (int i = startRow; i < endRow; i = i + 2) {
            final int startIdx1 = owner.stride * i; // BG - startRow
            // Columns advance by two pixels and skip two pixels at each end, so the ±2*channels
            // reads stay within the row.
            for (int j = 2 * owner.channels; j < owner.stride - 2 * owner.channels; j = j + 2 * owner.channels) {
                // green pixel
                int index = j + startIdx1;
                // Only index0 and index3 are used in this pass; index1 and index2 are computed but
                // first read in the second pass.
                final int index0 = index + owner.firstOffset; // BG
                final int index1 = index + owner.secondOffset; // GB
                final int index2 = index + owner.thirdOffset; // RG
                final int index3 = index + owner.fourthOffset; // GR
                // Each direction gets a score: the difference between the two channel-1 neighbours
                // plus a second difference of channel 0 across two pixels. sumRG scores the
                // horizontal pair (±channels) and sumGB the vertical pair (±stride). Masking with
                // 0xff turns Java's signed bytes into 0..255.
                final double diagDiffRG = Math.abs((owner.byteData[index0 - owner.channels + 1] & 0xff) - (owner.byteData[index0 + owner.channels + 1] & 0xff)),
                        diagDiffGB = Math.abs((owner.byteData[index0 - owner.stride + 1] & 0xff) - (owner.byteData[index0 + owner.stride + 1] & 0xff)),
                        vertDiffRG = Math.abs(2 * (owner.byteData[index0] & 0xff) - (owner.byteData[index0 - 2* owner.channels] & 0xff) - (owner.byteData[index0+2*owner.channels] & 0xff)),
                        vertDiffGB = Math.abs(2 * (owner.byteData[index0] & 0xff) - (owner.byteData[index0 - 2* owner.stride] & 0xff) - (owner.byteData[index0+2*owner.stride] & 0xff)),
                        sumRG = diagDiffRG + vertDiffRG,
                        sumGB = diagDiffGB + vertDiffGB,
                        sumAll = sumRG + sumGB;
                // Each pair average is weighted by the other direction's score, so the smoother
                // direction wins. Example: horizontal neighbours 100 and 120 with sumRG 20,
                // vertical neighbours 80 and 80 with sumGB 10: (10*110 + 20*80) / 30 = 90, close
                // to the vertical average.
                if (sumRG != 0 && sumGB != 0) {
                    final double newGreen = (((sumAll - sumRG) * ((owner.byteData[index0 - owner.channels + 1] & 0xff) + (owner.byteData[index0 + owner.channels + 1] & 0xff)) / 2.0) +
                            ((sumAll - sumGB) * ((owner.byteData[index0 - owner.stride + 1] & 0xff) + (owner.byteData[index0 + owner.stride + 1] & 0xff)) / 2.0)) / sumAll ;
                    owner.byteData[index0 + 1] = DemosaicOIIIWorker.clampToByte(newGreen);
                } else if (sumRG == 0 && sumGB != 0) {
                    // A zero horizontal score means that direction is flat, so only its pair is
                    // averaged; the next branch does the same for a zero vertical score.
                    owner.byteData[index0 + 1] = DemosaicOIIIWorker.clampToByte(((owner.byteData[index0 - owner.channels + 1] & 0xff) + (owner.byteData[index0 + owner.channels + 1] & 0xff)) / 2.0);
                } else if (sumRG != 0 && sumGB == 0) {
                    owner.byteData[index0 + 1] = DemosaicOIIIWorker.clampToByte(((owner.byteData[index0 - owner.stride + 1] & 0xff) + (owner.byteData[index0 + owner.stride + 1] & 0xff)) / 2.0);
                } else {
                    // When both scores are zero, the plain four-neighbour mean is used; this
                    // branch also avoids dividing by a zero sumAll.
                    owner.byteData[index0 + 1] = DemosaicOIIIWorker.clampToByte(((owner.byteData[index0 - owner.channels + 1] & 0xff) + (owner.byteData[index0 + owner.channels + 1] & 0xff)
                            + (owner.byteData[index0 - owner.stride + 1] & 0xff) + (owner.byteData[index0 + owner.stride + 1] & 0xff)) / 4.0);
                }
                // green pixel
                int g0 = index3;
                // Same gradient scheme at index3, but it reads and writes the element one before
                // g0 in each neighbour and in the target, while the second differences use the
                // element at g0 itself.
                final double diffRG = Math.abs((owner.byteData[g0 - owner.channels - 1] & 0xff) - (owner.byteData[g0 + owner.channels - 1] & 0xff)) + Math.abs(2 * (owner.byteData[g0] & 0xff) - (owner.byteData[g0 - 2* owner.channels] & 0xff) - (owner.byteData[g0+2*owner.channels] & 0xff));
                final double diffGB = Math.abs((owner.byteData[g0 - owner.stride - 1] & 0xff) - (owner.byteData[g0 + owner.stride - 1] & 0xff)) + Math.abs(2 * (owner.byteData[g0] & 0xff) - (owner.byteData[g0 - 2* owner.stride] & 0xff) - (owner.byteData[g0 + 2*owner.stride] & 0xff));
                final double diffSum = diffRG + diffGB;
                if (diffRG != 0 && diffGB != 0) {
                    final double newGreen = (((diffSum - diffRG) * ((owner.byteData[g0 - owner.channels - 1] & 0xff) + (owner.byteData[g0 + owner.channels - 1] & 0xff)) / 2.0) +
                            ((diffSum - diffGB) * ((owner.byteData[g0 - owner.stride - 1] & 0xff) + (owner.byteData[g0 + owner.stride - 1] & 0xff)) / 2.0)) / diffSum ;
                    owner.byteData[g0 - 1] = DemosaicOIIIWorker.clampToByte(newGreen);
                } else if (diffRG == 0 && diffGB != 0) {
                    owner.byteData[g0 - 1] = DemosaicOIIIWorker.clampToByte(((owner.byteData[g0 - owner.channels - 1] & 0xff) + (owner.byteData[g0 + owner.channels - 1] & 0xff)) / 2.0);
                } else if (diffRG != 0 && diffGB == 0) {
                    owner.byteData[g0 - 1] = DemosaicOIIIWorker.clampToByte(((owner.byteData[g0 - owner.stride - 1] & 0xff) + (owner.byteData[g0 + owner.stride - 1] & 0xff)) / 2.0);
                } else {
                    owner.byteData[g0 - 1] = DemosaicOIIIWorker.clampToByte(((owner.byteData[g0 - owner.channels - 1] & 0xff) + (owner.byteData[g0 + owner.channels - 1] & 0xff)
                            + (owner.byteData[g0 - owner.stride - 1] & 0xff) + (owner.byteData[g0 + owner.stride - 1] & 0xff)) / 4.0);
                }
            } // for j
            // Cancellation is checked once per row pair, so a cancelled worker stops within one
            // row of work and may leave the band partly filled.
            if (isCancelled())
                return null;
        } // for i
        // The second pass repeats the same row and column walk; by now the first pass has written
        // channel 1 at index0 for every block in the band.
        for (int i = startRow; i < endRow; i = i + 2) {
            final int startIdx1 = owner.stride * i; // BG - startRow
            for (int j = 2 * owner.channels; j < owner.stride - 2 * owner.channels; j = j + 2 * owner.channels) {
                int index = j + startIdx1;
                
                final int index0 = index + owner.firstOffset; // BG
                final int index1 = index + owner.secondOffset; // GB
                final int index2 = index + owner.thirdOffset; // RG
                final int index3 = index + owner.fourthOffset; // GR
                // At index2, the horizontal neighbours' channel 1 and channel 0 values and the
                // centre's channel 0 value drive a ratio estimate of the centre's channel 1.
                final double gN = owner.byteData[index2 - owner.channels + 1] & 0xff;
                final double gS = owner.byteData[index2 + owner.channels + 1] & 0xff;
                final double rN = owner.byteData[index2 - owner.channels] & 0xff;
                final double rRG = owner.byteData[index2] & 0xff;
                final double rS = owner.byteData[index2 + owner.channels]  & 0xff;
                // Adding 1 keeps each denominator at least 1 for 0..255 inputs, so two zero
                // neighbours never divide by zero.
                final double denomN = rN + rS + 1;
                final double denomS = rN + rS + 1;
                final double denomG = gN + gS + 1;
                // Each side's estimate shifts that neighbour's channel 1 by the
                // centre-minus-neighbour channel-0 difference, scaled by the ratio of the
                // channel-1 pair sum to the channel-0 pair sum. Example: gN 100, gS 120, rN 50, rS
                // 70, rRG 60 gives 100 + 10/121*221 ≈ 118.3 and 120 - 10/121*221 ≈ 101.7,
                // averaging 110.
                final double newGreenN = gN + 1.0 * (rRG - rN) / denomN * denomG;
                final double newGreenS = gS + 1.0 * (rRG - rS) / denomS * denomG;
                double maxG, minG;
                if (gS > gN) {
                    maxG = gS;
                    minG = gN;
                } else {
                    maxG = gN;
                    minG = gS;
                }
                final double epsilon = 1.0;
                // With epsilon 1.0, minG + gStep equals maxG and minG + 0*gStep equals minG, so
                // the average is held within [minG, maxG]. Example: with rRG 200 instead, the
                // average is about 365.7 and is cut to 120.
                final double gStep = epsilon * (maxG - minG);
                double newGreen = 0.5 * (newGreenN + newGreenS);
                // clamp to the range spanned by the two neighbours
                if (newGreen > minG + gStep) {
                    newGreen = minG + gStep;
                } else if (newGreen < minG + 0.0 * gStep) {
                    newGreen = minG + 0.0 * gStep;
                }
                // clampToByte turns the double into the stored byte.
                owner.byteData[index2 + 1] = DemosaicOIIIWorker.clampToByte(newGreen);
                // The same estimate at index1 uses the vertical neighbours (±stride) instead of
                // the horizontal ones.
                final double g0N = owner.byteData[index1 - owner.stride + 1] & 0xff;
                final double g0S = owner.byteData[index1 + owner.stride + 1] & 0xff;
                final double r0N = owner.byteData[index1 - owner.stride] & 0xff;
                final double r0RG = owner.byteData[index1] & 0xff;
                final double r0S = owner.byteData[index1 + owner.stride]  & 0xff;
                final double denomN0 = r0N + r0S + 1;
                final double denomS0 = r0N + r0S + 1;
                final double denomG0 = g0N + g0S + 1;
                final double newGreenN0 = g0N + 1.0 * (r0RG - r0N) / denomN0 * denomG0;
                final double newGreenS0 = g0S + 1.0 * (r0RG - r0S) / denomS0 * denomG0;
                double maxG0, minG0;
                if (g0S > g0N) {
                    maxG0 = g0S;
                    minG0 = g0N;
                } else {
                    maxG0 = g0N;
                    minG0 = g0S;
                }
                final double epsilon0 = 1.0;
                final double gStep0 = epsilon0 * (maxG0 - minG0);
                double newGreen0 = 0.5 * (newGreenN0 + newGreenS0);
                if (newGreen0 > minG0 + gStep0) {
                    newGreen0 = minG0 + gStep0;
                } else if (newGreen0 < minG0 + 0.0 * gStep0) {
                    newGreen0 = minG0 + 0.0 * gStep0;
                }
                owner.byteData[index1 + 1] = DemosaicOIIIWorker.clampToByte(newGreen0);
                // Channel 2 at index0 comes from two diagonal pairs, NW/SE and NE/SW, each using
                // channel 1 at index0+1, which the first pass filled.
                final double bNW = owner.byteData[index0 - owner.channels - owner.stride + 2] & 0xff;
                final double bSE = owner.byteData[index0 + owner.channels + owner.stride + 2] & 0xff;
                final double gNW = owner.byteData[index0 - owner.channels - owner.stride + 1] & 0xff;
                final double gRG = owner.byteData[index0 + 1] & 0xff;
                final double gSE = owner.byteData[index0 + owner.channels + owner.stride + 1]  & 0xff;
                final double denomNW = gNW + gSE + 1;
                final double denomSE = gNW + gSE + 1;
                final double denomB = bNW + bSE + 1;
                // As with channel 1, each diagonal estimate shifts a neighbour's channel 2 by the
                // channel-1 difference, scaled by the pair-sum ratio, and the pair's average is
                // held within that pair's range.
                final double newBlueNW = bNW + 1.0 * (gRG - gNW) / denomNW * denomB;
                final double newBlueSE = bSE + 1.0 * (gRG - gSE) / denomSE * denomB;
                double maxB2, minB2;
                if (bSE > bNW) {
                    maxB2 = bSE;
                    minB2 = bNW;
                } else {
                    maxB2 = bNW;
                    minB2 = bSE;
                }
                final double epsilon2 = 1.0;
                final double bStep2 = epsilon2 * (maxB2 - minB2);
                double newBlueA = 0.5 * (newBlueNW + newBlueSE);
                if (newBlueA > minB2 + bStep2) {
                    newBlueA = minB2 + bStep2;
                } else if (newBlueA < minB2 + 0.0 * bStep2) {
                    newBlueA = minB2 + 0.0 * bStep2;
                }
                            
                // The second diagonal pair repeats the same steps; gRG2 rereads the same element
                // as gRG.
                final double bNE = owner.byteData[index0 - owner.channels + owner.stride + 2] & 0xff;
                final double bSW = owner.byteData[index0 + owner.channels - owner.stride + 2] & 0xff;
                final double gNE = owner.byteData[index0 - owner.channels + owner.stride + 1] & 0xff;
                final double gRG2 = owner.byteData[index0 + 1] & 0xff;
                final double gSW = owner.byteData[index0 + owner.channels - owner.stride + 1]  & 0xff;
                final double denomNE = gNE + gSW + 1;
                final double denomSW = gNE + gSW + 1;
                final double denomB2 = bNE + bSW + 1;
                final double newBlueNE = bNE + 1.0 * (gRG2 - gNE) / denomNE * denomB2;
                final double newBlueSW = bSW + 1.0 * (gRG2 - gSW) / denomSW * denomB2;
                double maxB3, minB3;
                if (bSW > bNE) {
                    maxB3 = bSW;
                    minB3 = bNE;
                } else {
                    maxB3 = bNE;
                    minB3 = bSW;
                }
                final double epsilon3 = 1.0;
                final double bStep3 = epsilon3 * (maxB3 - minB3);
                double newBlueB = 0.5 * (newBlueNE + newBlueSW);
                if (newBlueB > minB3 + bStep3) {
                    newBlueB = minB3 + bStep3;
                } else if (newBlueB < minB3 + 0.0 * bStep3) {
                    newBlueB = minB3 + 0.0 * bStep3;
                }
                // The stored value is the mean of the two clamped diagonal estimates, so it also
                // lies between the lowest and highest of the four diagonal channel-2 values.
                owner.byteData[index0 + 2] = DemosaicOIIIWorker.clampToByte(0.5 * (newBlueA + newBlueB));
            }   
            if (isCancelled())
                return null;
        } // for i
        
        if (isCancelled())
            return null;
        // Progress 100 is set only when both passes finish without cancellation.
        setProgress(100);  
  
        return null;
    }

    /**
     * Runs on the event dispatch thread after doInBackground ends; get() rethrows whatever
     * demosaic threw, wrapped in ExecutionException.
     */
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
            // Only real failures reach the error dialog; interruption and cancellation are ignored
            // silently.
            WorkerErrorDialog.showWorkerError(e, new String("ByteOIIIDemosaicWorker"));
        }
        catch (final CancellationException e)
        {
        }
    }
    
    /**
     * Runs on the worker thread and delegates all work to demosaic.
     */
    @Override
    protected Object doInBackground()
    {
        return demosaic();
    }

}
