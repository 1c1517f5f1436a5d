/*
 * Runs one horizontal band of an in-place demosaic over the owner's interleaved double buffer,
 * which all workers of the owner share through owner.doubleData. The steps match the byte worker,
 * with two differences: values are read without masking, and each denominator is padded with a
 * small epsSat instead of 1. A first pass fills channel 1 at the positions two of the owner's
 * offsets select, using gradient-weighted averages. A second pass fills channel 1 at two more
 * positions and channel 2 at index0 from ratios, reading channel 1 values written by the first
 * pass, so the passes must run in that order. Results are clamped through clampToDouble with 1.0
 * as its second argument.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleOIIIDemosaicWorker2 extends SwingWorker
{    
    /**
     * Half-open row band, clamped in the constructor to leave two rows above and below for the
     * ±2*stride reads.
     */
    private int startRow, endRow;
    /**
     * Holds the shared double buffer and its geometry: stride, channels, height and the four
     * offsets.
     */
    final DemosaicOIIIWorker owner;
    
    DoubleOIIIDemosaicWorker2(final DemosaicOIIIWorker demosaic, final int startRow, final int endRow)
    {
        super();
        this.owner = demosaic;
        this.startRow = startRow;
        // Example: height 50 with a requested band 0..50 becomes 2..48; a band left empty after
        // clamping makes both loops do nothing.
        if (this.startRow < 2)
            this.startRow = 2;
        this.endRow = endRow;
        if (this.endRow > demosaic.height - 2)
            this.endRow = demosaic.height - 2;
    }
    
    /**
     * Both passes write owner.doubleData in place and the method always returns null; early exit
     * happens only on cancellation.
     */
    protected Void demosaic()
    {
         if (isCancelled())
             return null;
        
        setProgress(1);  

        // Rows step by two, one two-row pattern block per step, positioned within the block by the
        // four offsets.
        for (int i = startRow; i < endRow; i = i + 2) {
            final int startIdx1 = owner.stride * i; // BG - startRow
            // Columns step by two pixels and keep two pixels clear of each row end for the
            // ±2*channels reads.
            for (int j = 2 * owner.channels; j < owner.stride - 2 * owner.channels; j = j + 2 * owner.channels) {
                // green pixel
                int index = j + startIdx1;
                final int index0 = index + owner.firstOffset; // BG
                final int index1 = index + owner.secondOffset; // GB
                final int index2 = index + owner.thirdOffset; // RG
                final int index3 = index + owner.fourthOffset; // GR
                // sumRG scores the horizontal direction (channel-1 neighbour difference plus
                // channel-0 second difference over ±2*channels), and sumGB scores the vertical
                // direction over ±stride.
                final double diagDiffRG = Math.abs(owner.doubleData[index0 - owner.channels + 1] - owner.doubleData[index0 + owner.channels + 1]),
                        diagDiffGB = Math.abs(owner.doubleData[index0 - owner.stride + 1] - owner.doubleData[index0 + owner.stride + 1]),
                        vertDiffRG = Math.abs(2 * owner.doubleData[index0] - owner.doubleData[index0 - 2* owner.channels] - owner.doubleData[index0+2*owner.channels]),
                        vertDiffGB = Math.abs(2 * owner.doubleData[index0] - owner.doubleData[index0 - 2* owner.stride] - owner.doubleData[index0+2*owner.stride]),
                        sumRG = diagDiffRG + vertDiffRG,
                        sumGB = diagDiffGB + vertDiffGB,
                        sumAll = sumRG + sumGB;
               // Weights are swapped, so the lower-scoring direction dominates. Example:
               // horizontal pair 0.4 and 0.6 with sumRG 0.2, vertical pair 0.3 and 0.3 with sumGB
               // 0.1: (0.1*0.5 + 0.2*0.3) / 0.3 ≈ 0.367.
               if (sumRG != 0 && sumGB != 0) {
                    final double newGreen = (((sumAll - sumRG) * ((owner.doubleData[index0 - owner.channels + 1]) + (owner.doubleData[index0 + owner.channels + 1])) / 2.0) +
                            ((sumAll - sumGB) * ((owner.doubleData[index0 - owner.stride + 1]) + (owner.doubleData[index0 + owner.stride + 1])) / 2.0)) / sumAll ;
                    owner.doubleData[index0 + 1] = DemosaicOIIIWorker.clampToDouble(newGreen, 1.0);
                } else if (sumRG == 0 && sumGB != 0) {
                    // A flat direction (zero score) is used alone; if both are zero, the
                    // four-neighbour mean in the last branch also avoids a zero divisor.
                    owner.doubleData[index0 + 1] = DemosaicOIIIWorker.clampToDouble(((owner.doubleData[index0 - owner.channels + 1]) + (owner.doubleData[index0 + owner.channels + 1])) / 2.0, 1.0);
                } else if (sumRG != 0 && sumGB == 0) {
                    owner.doubleData[index0 + 1] = DemosaicOIIIWorker.clampToDouble(((owner.doubleData[index0 - owner.stride + 1]) + (owner.doubleData[index0 + owner.stride + 1])) / 2.0, 1.0);
                } else {
                    owner.doubleData[index0 + 1] = DemosaicOIIIWorker.clampToDouble(((owner.doubleData[index0 - owner.channels + 1]) + (owner.doubleData[index0 + owner.channels + 1])
                            + (owner.doubleData[index0 - owner.stride + 1]) + (owner.doubleData[index0 + owner.stride + 1])) / 4.0, 1.0);
                }

                // green pixel
                int g0 = index3;
                // The same scheme at index3 reads and writes the element one before g0, and uses
                // the element at g0 for the second differences.
                final double diffRG = Math.abs(owner.doubleData[g0 - owner.channels - 1] - owner.doubleData[g0 + owner.channels - 1]) + Math.abs(2 * owner.doubleData[g0] - owner.doubleData[g0 - 2* owner.channels] - owner.doubleData[g0+2*owner.channels]);
                final double diffGB = Math.abs(owner.doubleData[g0 - owner.stride - 1] - owner.doubleData[g0 + owner.stride - 1]) + Math.abs(2 * owner.doubleData[g0] - owner.doubleData[g0 - 2* owner.stride] - owner.doubleData[g0 + 2*owner.stride]);
                final double diffSum = diffRG + diffGB;
                if (diffRG != 0 && diffGB != 0) {
                    final double newGreen = (((diffSum - diffRG) * ((owner.doubleData[g0 - owner.channels - 1]) + (owner.doubleData[g0 + owner.channels - 1])) / 2.0) +
                            ((diffSum - diffGB) * ((owner.doubleData[g0 - owner.stride - 1]) + (owner.doubleData[g0 + owner.stride - 1])) / 2.0)) / diffSum ;
                    owner.doubleData[g0 - 1] = DemosaicOIIIWorker.clampToDouble(newGreen, 1.0);
                } else if (diffRG == 0 && diffGB != 0) {
                    owner.doubleData[g0 - 1] = DemosaicOIIIWorker.clampToDouble(((owner.doubleData[g0 - owner.channels - 1]) + (owner.doubleData[g0 + owner.channels - 1])) / 2.0, 1.0);
                } else if (diffRG != 0 && diffGB == 0) {
                    owner.doubleData[g0 - 1] = DemosaicOIIIWorker.clampToDouble(((owner.doubleData[g0 - owner.stride - 1]) + (owner.doubleData[g0 + owner.stride - 1])) / 2.0, 1.0);
                } else {
                    owner.doubleData[g0 - 1] = DemosaicOIIIWorker.clampToDouble(((owner.doubleData[g0 - owner.channels - 1]) + (owner.doubleData[g0 + owner.channels - 1])
                            + (owner.doubleData[g0 - owner.stride - 1]) + (owner.doubleData[g0 + owner.stride - 1])) / 4.0, 1.0);
                }
            } // for j
            // Checking once per row pair lets cancellation stop the band partway, leaving later
            // rows unwritten.
            if (isCancelled())
                return null;
        } // for i
        // The second pass walks the same positions again, now with channel 1 at index0 filled in
        // for the whole band.
        for (int i = startRow; i < endRow; i = i + 2) {
            final int startIdx1 = owner.stride * i; // BGBG - startRow
            for (int j = 2 * owner.channels; j < owner.stride - 2 * owner.channels; j = j + 2 * owner.channels) {
                int index = j + startIdx1;
                
                final int index0 = index + owner.firstOffset; // BG
                final int index1 = index + owner.secondOffset; // GB
                final int index2 = index + owner.thirdOffset; // RG
                final int index3 = index + owner.fourthOffset; // GR
                // At index2, the centre's channel 1 is estimated from the horizontal neighbours'
                // channel 1, scaled by their channel 0 against the centre's channel 0.
                int r0 = index2;
                final double gN = owner.doubleData[r0 - owner.channels + 1];
                final double gS = owner.doubleData[r0 + owner.channels + 1];
                final double bN = owner.doubleData[r0 - owner.channels];
                final double bRG = owner.doubleData[r0];
                final double bS = owner.doubleData[r0 + owner.channels];
                // epsSat pads each pair sum so two zero neighbours do not give a zero denominator;
                // it is small enough to barely change the ratio for ordinary values.
                final double epsSat = 0.00025;
                final double denomN = bN + bS + epsSat;
                final double denomS = bN + bS + epsSat;
                final double denomG = gN + gS + epsSat;
                // Each estimate is a neighbour's channel 1 plus the centre-minus-neighbour
                // channel-0 difference times (gN+gS)/(bN+bS). Example: gN 0.4, gS 0.6, bN 0.2, bS
                // 0.4, bRG 0.3 gives about 0.567 and 0.433, averaging 0.5.
                final double newGreenN = gN + 1.0 * (bRG - bN) / denomN * denomG;
                final double newGreenS = gS + 1.0 * (bRG - bS) / denomS * denomG;
                double maxG, minG;
                if (gS > gN) {
                    maxG = gS;
                    minG = gN;
                } else {
                    maxG = gN;
                    minG = gS;
                }
                final double epsilon = 1.0;
                // epsilon 1.0 makes the upper limit maxG and the lower limit minG, so an overshoot
                // such as an average of 0.9 against neighbours 0.4 and 0.6 is cut to 0.6.
                final double gStep = epsilon * (maxG - minG);
                double newGreen = 0.5 * (newGreenN + newGreenS);
                // clamp to the range spanned by the two neighbours
                if (newGreen > minG + gStep) {
                    newGreen = minG + gStep;
                } else if (newGreen < minG + 0.0 * gStep) {
                    newGreen = minG + 0.0 * gStep;
                }
                // clampToDouble is applied after the neighbour-range clamp, before storing.
                owner.doubleData[index2 + 1] = DemosaicOIIIWorker.clampToDouble(newGreen, 1.0);
                // Same estimate at index1, taking neighbours along the column (±stride).
                int g0 = index1;
                final double g0N = owner.doubleData[g0 - owner.stride + 1];
                final double g0S = owner.doubleData[g0 + owner.stride + 1];
                final double b0N = owner.doubleData[g0 - owner.stride];
                final double b0RG = owner.doubleData[g0];
                final double b0S = owner.doubleData[g0 + owner.stride];
                final double denomN0 = b0N + b0S + epsSat;
                final double denomS0 = b0N + b0S + epsSat;
                final double denomG0 = g0N + g0S + epsSat;
                final double newGreenN0 = g0N + 1.0 * (b0RG - b0N) / denomN0 * denomG0;
                final double newGreenS0 = g0S + 1.0 * (b0RG - b0S) / denomS0 * denomG0;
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
                owner.doubleData[index1 + 1] = DemosaicOIIIWorker.clampToDouble(newGreen0, 1.0);
                // Channel 2 at index0 is built from the NW/SE and NE/SW diagonal pairs, scaled by
                // channel 1 at index0+1 as written in the first pass.
                final double bNW = owner.doubleData[index0 - owner.channels - owner.stride + 2];
                final double bSE = owner.doubleData[index0 + owner.channels + owner.stride + 2];
                final double gNW = owner.doubleData[index0 - owner.channels - owner.stride + 1];
                final double gRG = owner.doubleData[index0 + 1];
                final double gSE = owner.doubleData[index0 + owner.channels + owner.stride + 1];
                final double denomNW = gNW + gSE + epsSat;
                final double denomSE = gNW + gSE + epsSat;
                final double denomB = bNW + bSE + epsSat;
                // Each diagonal pair gives two shifted estimates whose average is held within the
                // pair's channel-2 range.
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
                            
                // The second diagonal pair repeats those steps; gRG2 holds the same value as gRG.
                final double bNE = owner.doubleData[index0 - owner.channels + owner.stride + 2];
                final double bSW = owner.doubleData[index0 + owner.channels - owner.stride + 2];
                final double gNE = owner.doubleData[index0 - owner.channels + owner.stride + 1];
                final double gRG2 = owner.doubleData[index0 + 1];
                final double gSW = owner.doubleData[index0 + owner.channels - owner.stride + 1];
                final double denomNE = gNE + gSW + epsSat;
                final double denomSW = gNE + gSW + epsSat;
                final double denomB2 = bNE + bSW + epsSat;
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
                // The stored channel 2 value is the mean of the two clamped pair estimates.
                owner.doubleData[index0 + 2] = DemosaicOIIIWorker.clampToDouble(0.5 * (newBlueA + newBlueB), 1.0);
            }  
            if (isCancelled())
                return null;
        } // for i
        
        if (isCancelled())
            return null;
        // Reaching 100 means both passes completed for the whole band.
        setProgress(100);  
  
        return null;
    }

    /**
     * Runs on the event dispatch thread; get() surfaces any exception from demosaic as an
     * ExecutionException.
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
            // Only execution failures open the dialog; interruption and cancellation end quietly.
            WorkerErrorDialog.showWorkerError(e, new String("DoubleOIIIDemosaicWorker"));
        }
        catch (final CancellationException e)
        {
        }
    }
    
    /**
     * Worker-thread entry point that just runs demosaic.
     */
    @Override
    protected Object doInBackground()
    {
        return demosaic();
    }

}
