/*
 * Fills in the missing colour bytes, in place, for a band of rows of a Bayer-patterned,
 * channel-interleaved byte image held by an AdaptiveAiryDiscDemosaicTask. The constructor trims
 * the band so that every stencil read stays inside the image. doInBackground then runs
 * demosaicRows on a background thread, which reads the layout (height, rowStride, channelCount and
 * the four kernel offsets) from the task and writes its results back into the task's byteData.
 * Progress is set to 1 at the start and to 100 only when a run finishes without being cancelled,
 * and cancellation is checked after each kernel row. done passes any exception thrown on the
 * worker thread to WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that demosaics rows [startRow, endRow) of the shared byteData buffer in place,
 * in two passes: green first, then the other channels guided by green. The first pass reaches one
 * kernel row past each end of the range, where a neighbouring worker writes the same greens.
 */
class AdaptiveAiryDiscDemosaicWorker extends SwingWorker {

    /**
     * First row of the band, inclusive, and at least 2 after construction. Rows are handled in
     * pairs, so the kernel rows are startRow, startRow + 2, and so on.
     */
    private int startRow;
    /**
     * End row of the band, exclusive, and at most height - 2 after construction. If trimming
     * leaves it at or below startRow, the second pass does nothing, but the first pass still
     * visits the kernel rows just outside the band.
     */
    private int endRow;
    /**
     * Shared task that holds the image bytes and their layout. The worker writes into its byteData
     * directly.
     */
    final AdaptiveAiryDiscDemosaicTask demosaicer;

    /**
     * Worked example: with height 100, a worker built for rows 0 to 50 covers rows 2 to 50, and
     * one built for rows 50 to 100 covers rows 50 to 98. Together they leave only rows 0, 1, 98
     * and 99 untouched.
     */
    AdaptiveAiryDiscDemosaicWorker(AdaptiveAiryDiscDemosaicTask demosaicer, int startRow, int endRow) {
        this.demosaicer = demosaicer;
        this.startRow = startRow;
        // The interpolation stencils reach two rows up and down, so the top 2 and bottom 2 rows
        // are left unprocessed.
        if (this.startRow < 2) {
            this.startRow = 2;
        }
        this.endRow = endRow;
        if (this.endRow > demosaicer.height - 2) {
            this.endRow = demosaicer.height - 2;
        }
    }
    
    /**
     * Returns null on every path, whether finished or cancelled; the only result is what it writes
     * into byteData. The first pass must finish before the second starts, because the second uses
     * the first pass's greens as guides. Worked range: with startRow 2 and endRow 50 on a tall
     * image, the first pass visits kernel rows 2 to 50 and the second visits rows 2 to 48.
     */
    protected Void demosaicRows() {
    
        // Check for cancellation before starting and after each processed row.
        if (isCancelled()) {
            // When cancelled before any work, progress is never set and stays at SwingWorker's
            // initial 0.
            return null;
        }
        
        // Initialize worker progress bar.
        setProgress(1);

        // First pass: green estimate at the two non-green sites of each 2x2 Bayer kernel,
        // weighted by the inverse horizontal and vertical gradients. It also covers the kernel row
        // on each side of the range, so that the second pass reads only greens this worker has
        // written, not greens a neighbouring worker may not have written yet.
        for (int row = Math.max(2, startRow - 2); row < Math.min(demosaicer.height - 2, endRow + 2); row += 2) {

            // 2D image accessed as 1D array in row-major format.
            int rowStrideOffset = demosaicer.rowStride * row;

            // Moves one 2x2 kernel at a time, which is two pixels of channelCount bytes each.
            // Starting 2 * channelCount bytes in and stopping the same distance before the row end
            // leaves a two-pixel margin on each side, matching the stencils' reach of two pixels
            // to the left and right.
            for (int col = 2 * demosaicer.channelCount; col < demosaicer.rowStride - 2 * demosaicer.channelCount; col += 2 * demosaicer.channelCount) {
                // Byte index of the kernel's corner; the task's four offsets place index0 to
                // index3 on the kernel's four sites. This pass uses only index1 and index3. It
                // writes a green at index1 + 1 and at index3 - 1, each estimated from the
                // neighbouring pixels' bytes at the same position.
                int baseIndex = col + rowStrideOffset;
                int index1 = baseIndex + demosaicer.offset0;
                int index2 = baseIndex + demosaicer.offset1;
                int index0 = baseIndex + demosaicer.offset2;
                int index3 = baseIndex + demosaicer.offset3;

                // Horizontal gradient at index1. It adds the absolute difference of the left and
                // right greens to the absolute second difference of the same channel two pixels
                // left, here, and two pixels right. For example, greens 90 and 110 with samples
                // 80, 100 and 100 give 20 + 20 = 40.
                double gradHA = Math.abs((demosaicer.byteData[index1 - demosaicer.channelCount + 1] & 0xff) - (demosaicer.byteData[index1 + demosaicer.channelCount + 1] & 0xff))
                        + Math.abs(2 * (demosaicer.byteData[index1] & 0xff) - (demosaicer.byteData[index1 - 2 * demosaicer.channelCount] & 0xff)
                                - (demosaicer.byteData[index1 + 2 * demosaicer.channelCount] & 0xff));
                // Vertical counterpart, using the pixels one row and two rows above and below.
                // This reach is why two rows of margin are kept at the top and bottom.
                double gradVA = Math.abs((demosaicer.byteData[index1 - demosaicer.rowStride + 1] & 0xff) - (demosaicer.byteData[index1 + demosaicer.rowStride + 1] & 0xff))
                        + Math.abs(2 * (demosaicer.byteData[index1] & 0xff) - (demosaicer.byteData[index1 - 2 * demosaicer.rowStride] & 0xff)
                                - (demosaicer.byteData[index1 + 2 * demosaicer.rowStride] & 0xff));
                // Each direction's mean is weighted by the other direction's gradient, so the
                // smoother direction counts more. Worked example: gradHA 10, gradVA 30, horizontal
                // mean 100 and vertical mean 140 give (30 * 100 + 10 * 140) / 40 = 110.
                double gradSumA = gradHA + gradVA;
                // The three fallback branches handle zero gradients. With exactly one gradient
                // zero, the weighted formula would reduce to that direction's mean, so those
                // branches give the same value directly. With both zero, gradSumA is 0 and the
                // division would be 0 / 0, so the four-neighbour mean is used instead.
                if (gradHA != 0.0 && gradVA != 0.0) {
                    demosaicer.byteData[index1 + 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((gradSumA - gradHA)
                            * (((demosaicer.byteData[index1 - demosaicer.channelCount + 1] & 0xff) + (demosaicer.byteData[index1 + demosaicer.channelCount + 1] & 0xff)) / 2.0)
                            + (gradSumA - gradVA) * (((demosaicer.byteData[index1 - demosaicer.rowStride + 1] & 0xff) + (demosaicer.byteData[index1 + demosaicer.rowStride + 1] & 0xff)) / 2.0))
                            / gradSumA);
                } else if (gradHA == 0.0 && gradVA != 0.0) {
                    // Flat horizontally, so only the left and right greens are averaged.
                    demosaicer.byteData[index1 + 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((demosaicer.byteData[index1 - demosaicer.channelCount + 1] & 0xff)
                            + (demosaicer.byteData[index1 + demosaicer.channelCount + 1] & 0xff)) / 2.0);
                } else if (gradHA != 0.0 && gradVA == 0.0) {
                    // Flat vertically, so only the greens above and below are averaged.
                    demosaicer.byteData[index1 + 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((demosaicer.byteData[index1 - demosaicer.rowStride + 1] & 0xff)
                            + (demosaicer.byteData[index1 + demosaicer.rowStride + 1] & 0xff)) / 2.0);
                } else {
                    // Both directions are flat; this equals the mean of the two directional means.
                    demosaicer.byteData[index1 + 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((demosaicer.byteData[index1 - demosaicer.channelCount + 1] & 0xff)
                            + (demosaicer.byteData[index1 + demosaicer.channelCount + 1] & 0xff)
                            + (demosaicer.byteData[index1 - demosaicer.rowStride + 1] & 0xff)
                            + (demosaicer.byteData[index1 + demosaicer.rowStride + 1] & 0xff)) / 4.0);
                }

                // Same estimate mirrored at index3. It reads the neighbours' bytes one below
                // index3's position and writes index3's own green at index3 - 1.
                double gradHB = Math.abs((demosaicer.byteData[index3 - demosaicer.channelCount - 1] & 0xff) - (demosaicer.byteData[index3 + demosaicer.channelCount - 1] & 0xff))
                        + Math.abs(2 * (demosaicer.byteData[index3] & 0xff) - (demosaicer.byteData[index3 - 2 * demosaicer.channelCount] & 0xff)
                                - (demosaicer.byteData[index3 + 2 * demosaicer.channelCount] & 0xff));
                double gradVB = Math.abs((demosaicer.byteData[index3 - demosaicer.rowStride - 1] & 0xff) - (demosaicer.byteData[index3 + demosaicer.rowStride - 1] & 0xff))
                        + Math.abs(2 * (demosaicer.byteData[index3] & 0xff) - (demosaicer.byteData[index3 - 2 * demosaicer.rowStride] & 0xff)
                                - (demosaicer.byteData[index3 + 2 * demosaicer.rowStride] & 0xff));
                double gradSumB = gradHB + gradVB;
                if (gradHB != 0.0 && gradVB != 0.0) {
                    demosaicer.byteData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((gradSumB - gradHB)
                            * (((demosaicer.byteData[index3 - demosaicer.channelCount - 1] & 0xff) + (demosaicer.byteData[index3 + demosaicer.channelCount - 1] & 0xff)) / 2.0)
                            + (gradSumB - gradVB) * (((demosaicer.byteData[index3 - demosaicer.rowStride - 1] & 0xff) + (demosaicer.byteData[index3 + demosaicer.rowStride - 1] & 0xff)) / 2.0))
                            / gradSumB);
                } else if (gradHB == 0.0 && gradVB != 0.0) {
                    demosaicer.byteData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((demosaicer.byteData[index3 - demosaicer.channelCount - 1] & 0xff)
                            + (demosaicer.byteData[index3 + demosaicer.channelCount - 1] & 0xff)) / 2.0);
                } else if (gradHB != 0.0 && gradVB == 0.0) {
                    demosaicer.byteData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((demosaicer.byteData[index3 - demosaicer.rowStride - 1] & 0xff)
                            + (demosaicer.byteData[index3 + demosaicer.rowStride - 1] & 0xff)) / 2.0);
                } else {
                    demosaicer.byteData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(((demosaicer.byteData[index3 - demosaicer.channelCount - 1] & 0xff)
                            + (demosaicer.byteData[index3 + demosaicer.channelCount - 1] & 0xff)
                            + (demosaicer.byteData[index3 - demosaicer.rowStride - 1] & 0xff)
                            + (demosaicer.byteData[index3 + demosaicer.rowStride - 1] & 0xff)) / 4.0);
                }
            }
            // Because this check runs once per kernel row, a cancel leaves the band partly
            // processed, and bytes already written stay in byteData.
            if (isCancelled()) {
                return null;
            }
        }

        // Second pass: remaining colour values, interpolated along the guide channel and
        // clamped to the range of the two neighbours used.
        for (int row = startRow; row < endRow; row += 2) {
            // Unlike the first pass, only the band's own kernel rows are filled here.
            int rowStrideOffset = demosaicer.rowStride * row;

            for (int col = 2 * demosaicer.channelCount; col < demosaicer.rowStride - 2 * demosaicer.channelCount; col += 2 * demosaicer.channelCount) {
                int baseIndex = col + rowStrideOffset;
                int index1 = baseIndex + demosaicer.offset0;
                int index2 = baseIndex + demosaicer.offset1;
                int index0 = baseIndex + demosaicer.offset2;
                int index3 = baseIndex + demosaicer.offset3;

                // Each of the eight blocks below fills one missing byte from two opposite
                // neighbours. The value bytes are the channel being filled, and the guide bytes
                // are the greens at the same three pixels. This block fills the byte just below
                // the green at index2, using the left and right neighbours.
                double valueA1 = demosaicer.byteData[index2 - demosaicer.channelCount - 1] & 0xff;
                double valueB1 = demosaicer.byteData[index2 + demosaicer.channelCount - 1] & 0xff;
                double guideA1 = demosaicer.byteData[index2 - demosaicer.channelCount] & 0xff;
                double guideC1 = demosaicer.byteData[index2] & 0xff;
                double guideB1 = demosaicer.byteData[index2 + demosaicer.channelCount] & 0xff;
                // Adding 1 keeps guideSum1 at least 1 when both guides are 0, and keeps the scale
                // above zero when both values are 0.
                double guideSum1 = guideA1 + guideB1 + 1.0;
                double valueSum1 = valueA1 + valueB1 + 1.0;
                // Each estimate shifts its neighbour's value by the guide difference, scaled by
                // the ratio of the value sum to the guide sum. Worked example: values 100 and 120,
                // guides 80 and 100, centre guide 90 give sums 181 and 221, so the estimates are
                // about 112.21 and 107.79.
                double estimateA1 = valueA1 + 1.0 * (guideC1 - guideA1) / guideSum1 * valueSum1;
                double estimateB1 = valueB1 + 1.0 * (guideC1 - guideB1) / guideSum1 * valueSum1;
                // Orders the two values. On a tie both bounds equal valueA1, so the range is 0 and
                // the result is forced to that value.
                double max1 = valueA1;
                double min1 = valueB1;
                if (valueB1 > max1) {
                    max1 = valueB1;
                    min1 = valueA1;
                }
                double range1 = max1 - min1;
                // Mean of the two estimates, which is then held between the two neighbour values.
                // In the example above the blend is 110, inside [100, 120]. With guides 50 and 50
                // and a centre guide of 100 it would be about 219.4, and it is cut to 120.
                double blend1 = 0.5 * (estimateA1 + estimateB1);
                // min1 + 1.0 * range1 equals max1 and min1 + 0.0 * range1 equals min1, so these
                // two tests bound the blend to [min1, max1].
                if (blend1 > min1 + 1.0 * range1) {
                    blend1 = min1 + 1.0 * range1;
                } else if (blend1 < min1 + 0.0 * range1) {
                    blend1 = min1 + 0.0 * range1;
                }
                demosaicer.byteData[index2 - 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(blend1);

                // Same scheme at index0, filling the byte just below green from the neighbours
                // above and below.
                double valueA2 = demosaicer.byteData[index0 - demosaicer.rowStride - 1] & 0xff;
                double valueB2 = demosaicer.byteData[index0 + demosaicer.rowStride - 1] & 0xff;
                double guideA2 = demosaicer.byteData[index0 - demosaicer.rowStride] & 0xff;
                double guideC2 = demosaicer.byteData[index0] & 0xff;
                double guideB2 = demosaicer.byteData[index0 + demosaicer.rowStride] & 0xff;
                double guideSum2 = guideA2 + guideB2 + 1.0;
                double valueSum2 = valueA2 + valueB2 + 1.0;
                double estimateA2 = valueA2 + 1.0 * (guideC2 - guideA2) / guideSum2 * valueSum2;
                double estimateB2 = valueB2 + 1.0 * (guideC2 - guideB2) / guideSum2 * valueSum2;
                double max2 = valueA2;
                double min2 = valueB2;
                if (valueB2 > max2) {
                    max2 = valueB2;
                    min2 = valueA2;
                }
                double range2 = max2 - min2;
                double blend2 = 0.5 * (estimateA2 + estimateB2);
                if (blend2 > min2 + 1.0 * range2) {
                    blend2 = min2 + 1.0 * range2;
                } else if (blend2 < min2 + 0.0 * range2) {
                    blend2 = min2 + 0.0 * range2;
                }
                demosaicer.byteData[index0 - 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(blend2);

                // At index3 the byte two below, which holds the same channel as index1, is filled
                // from the up-left and down-right diagonal neighbours. The centre guide is the
                // first-pass green at index3 - 1.
                double valueA3 = demosaicer.byteData[index3 - demosaicer.channelCount - demosaicer.rowStride - 2] & 0xff;
                double valueB3 = demosaicer.byteData[index3 + demosaicer.channelCount + demosaicer.rowStride - 2] & 0xff;
                double guideA3 = demosaicer.byteData[index3 - demosaicer.channelCount - demosaicer.rowStride - 1] & 0xff;
                double guideC3 = demosaicer.byteData[index3 - 1] & 0xff;
                double guideB3 = demosaicer.byteData[index3 + demosaicer.channelCount + demosaicer.rowStride - 1] & 0xff;
                double guideSum3 = guideA3 + guideB3 + 1.0;
                double valueSum3 = valueA3 + valueB3 + 1.0;
                double estimateA3 = valueA3 + 1.0 * (guideC3 - guideA3) / guideSum3 * valueSum3;
                double estimateB3 = valueB3 + 1.0 * (guideC3 - guideB3) / guideSum3 * valueSum3;
                double max3 = valueA3;
                double min3 = valueB3;
                if (valueB3 > max3) {
                    max3 = valueB3;
                    min3 = valueA3;
                }
                double range3 = max3 - min3;
                double blend3 = 0.5 * (estimateA3 + estimateB3);
                if (blend3 > min3 + 1.0 * range3) {
                    blend3 = min3 + 1.0 * range3;
                } else if (blend3 < min3 + 0.0 * range3) {
                    blend3 = min3 + 0.0 * range3;
                }

                // Same estimate along the other diagonal, up-right to down-left. Each diagonal is
                // bounded by its own pair before the two are averaged, so the stored value lies
                // between the smallest and largest of the four diagonal values.
                double valueA4 = demosaicer.byteData[index3 - demosaicer.channelCount + demosaicer.rowStride - 2] & 0xff;
                double valueB4 = demosaicer.byteData[index3 + demosaicer.channelCount - demosaicer.rowStride - 2] & 0xff;
                double guideA4 = demosaicer.byteData[index3 - demosaicer.channelCount + demosaicer.rowStride - 1] & 0xff;
                double guideC4 = demosaicer.byteData[index3 - 1] & 0xff;
                double guideB4 = demosaicer.byteData[index3 + demosaicer.channelCount - demosaicer.rowStride - 1] & 0xff;
                double guideSum4 = guideA4 + guideB4 + 1.0;
                double valueSum4 = valueA4 + valueB4 + 1.0;
                double estimateA4 = valueA4 + 1.0 * (guideC4 - guideA4) / guideSum4 * valueSum4;
                double estimateB4 = valueB4 + 1.0 * (guideC4 - guideB4) / guideSum4 * valueSum4;
                double max4 = valueA4;
                double min4 = valueB4;
                if (valueB4 > max4) {
                    max4 = valueB4;
                    min4 = valueA4;
                }
                double range4 = max4 - min4;
                double blend4 = 0.5 * (estimateA4 + estimateB4);
                if (blend4 > min4 + 1.0 * range4) {
                    blend4 = min4 + 1.0 * range4;
                } else if (blend4 < min4 + 0.0 * range4) {
                    blend4 = min4 + 0.0 * range4;
                }
                // Average of both diagonal estimates.
                demosaicer.byteData[index3 - 2] = AdaptiveAiryDiscDemosaicTask.clampToByte(0.5 * (blend3 + blend4));

                // At index0, the byte just above green, filled from the left and right neighbours.
                double valueA5 = demosaicer.byteData[index0 - demosaicer.channelCount + 1] & 0xff;
                double valueB5 = demosaicer.byteData[index0 + demosaicer.channelCount + 1] & 0xff;
                double guideA5 = demosaicer.byteData[index0 - demosaicer.channelCount] & 0xff;
                double guideC5 = demosaicer.byteData[index0] & 0xff;
                double guideB5 = demosaicer.byteData[index0 + demosaicer.channelCount] & 0xff;
                double guideSum5 = guideA5 + guideB5 + 1.0;
                double valueSum5 = valueA5 + valueB5 + 1.0;
                double estimateA5 = valueA5 + 1.0 * (guideC5 - guideA5) / guideSum5 * valueSum5;
                double estimateB5 = valueB5 + 1.0 * (guideC5 - guideB5) / guideSum5 * valueSum5;
                double max5 = valueA5;
                double min5 = valueB5;
                if (valueB5 > max5) {
                    max5 = valueB5;
                    min5 = valueA5;
                }
                double range5 = max5 - min5;
                double blend5 = 0.5 * (estimateA5 + estimateB5);
                if (blend5 > min5 + 1.0 * range5) {
                    blend5 = min5 + 1.0 * range5;
                } else if (blend5 < min5 + 0.0 * range5) {
                    blend5 = min5 + 0.0 * range5;
                }
                demosaicer.byteData[index0 + 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(blend5);

                // At index2, the byte just above green, filled from the neighbours above and
                // below.
                double valueA6 = demosaicer.byteData[index2 - demosaicer.rowStride + 1] & 0xff;
                double valueB6 = demosaicer.byteData[index2 + demosaicer.rowStride + 1] & 0xff;
                double guideA6 = demosaicer.byteData[index2 - demosaicer.rowStride] & 0xff;
                double guideC6 = demosaicer.byteData[index2] & 0xff;
                double guideB6 = demosaicer.byteData[index2 + demosaicer.rowStride] & 0xff;
                double guideSum6 = guideA6 + guideB6 + 1.0;
                double valueSum6 = valueA6 + valueB6 + 1.0;
                double estimateA6 = valueA6 + 1.0 * (guideC6 - guideA6) / guideSum6 * valueSum6;
                double estimateB6 = valueB6 + 1.0 * (guideC6 - guideB6) / guideSum6 * valueSum6;
                double max6 = valueA6;
                double min6 = valueB6;
                if (valueB6 > max6) {
                    max6 = valueB6;
                    min6 = valueA6;
                }
                double range6 = max6 - min6;
                double blend6 = 0.5 * (estimateA6 + estimateB6);
                if (blend6 > min6 + 1.0 * range6) {
                    blend6 = min6 + 1.0 * range6;
                } else if (blend6 < min6 + 0.0 * range6) {
                    blend6 = min6 + 0.0 * range6;
                }
                demosaicer.byteData[index2 + 1] = AdaptiveAiryDiscDemosaicTask.clampToByte(blend6);

                // At index1 the byte two above, which holds the same channel as index3, is filled
                // from the up-left and down-right diagonal neighbours. The centre guide is the
                // first-pass green at index1 + 1.
                double valueA7 = demosaicer.byteData[index1 - demosaicer.channelCount - demosaicer.rowStride + 2] & 0xff;
                double valueB7 = demosaicer.byteData[index1 + demosaicer.channelCount + demosaicer.rowStride + 2] & 0xff;
                double guideA7 = demosaicer.byteData[index1 - demosaicer.channelCount - demosaicer.rowStride + 1] & 0xff;
                double guideC7 = demosaicer.byteData[index1 + 1] & 0xff;
                double guideB7 = demosaicer.byteData[index1 + demosaicer.channelCount + demosaicer.rowStride + 1] & 0xff;
                double guideSum7 = guideA7 + guideB7 + 1.0;
                double valueSum7 = valueA7 + valueB7 + 1.0;
                double estimateA7 = valueA7 + 1.0 * (guideC7 - guideA7) / guideSum7 * valueSum7;
                double estimateB7 = valueB7 + 1.0 * (guideC7 - guideB7) / guideSum7 * valueSum7;
                double max7 = valueA7;
                double min7 = valueB7;
                if (valueB7 > max7) {
                    max7 = valueB7;
                    min7 = valueA7;
                }
                double range7 = max7 - min7;
                double blend7 = 0.5 * (estimateA7 + estimateB7);
                if (blend7 > min7 + 1.0 * range7) {
                    blend7 = min7 + 1.0 * range7;
                } else if (blend7 < min7 + 0.0 * range7) {
                    blend7 = min7 + 0.0 * range7;
                }

                // Other diagonal for index1. The two bounded estimates are averaged below, just as
                // at index3.
                double valueA8 = demosaicer.byteData[index1 - demosaicer.channelCount + demosaicer.rowStride + 2] & 0xff;
                double valueB8 = demosaicer.byteData[index1 + demosaicer.channelCount - demosaicer.rowStride + 2] & 0xff;
                double guideA8 = demosaicer.byteData[index1 - demosaicer.channelCount + demosaicer.rowStride + 1] & 0xff;
                double guideC8 = demosaicer.byteData[index1 + 1] & 0xff;
                double guideB8 = demosaicer.byteData[index1 + demosaicer.channelCount - demosaicer.rowStride + 1] & 0xff;
                double guideSum8 = guideA8 + guideB8 + 1.0;
                double valueSum8 = valueA8 + valueB8 + 1.0;
                double estimateA8 = valueA8 + 1.0 * (guideC8 - guideA8) / guideSum8 * valueSum8;
                double estimateB8 = valueB8 + 1.0 * (guideC8 - guideB8) / guideSum8 * valueSum8;
                double max8 = valueA8;
                double min8 = valueB8;
                if (valueB8 > max8) {
                    max8 = valueB8;
                    min8 = valueA8;
                }
                double range8 = max8 - min8;
                double blend8 = 0.5 * (estimateA8 + estimateB8);
                if (blend8 > min8 + 1.0 * range8) {
                    blend8 = min8 + 1.0 * range8;
                } else if (blend8 < min8 + 0.0 * range8) {
                    blend8 = min8 + 0.0 * range8;
                }
                // Average of both diagonal estimates.
                demosaicer.byteData[index1 + 2] = AdaptiveAiryDiscDemosaicTask.clampToByte(0.5 * (blend7 + blend8));
            }
            if (isCancelled()) {
                return null;
            }
        }
        // A cancel that arrives after the last row check still keeps progress from reaching 100.
        if (isCancelled()) {
            return null;
        }
        // SwingWorker accepts progress from 0 to 100. This and the earlier 1 are the only values
        // set, so listeners see no steps in between.
        setProgress(100);
        return null;
    }
    
    /**
     * SwingWorker runs this on the event dispatch thread once doInBackground has returned or the
     * worker has been cancelled. get() rethrows a failure from demosaicRows wrapped in an
     * ExecutionException, which is then shown together with this worker's label.
     */
    @Override
    public void done() {
        // Report execution exceptions; interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ByteAdaptiveAiryDiscDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }
    
    /**
     * SwingWorker calls this on a background thread after execute, and it returns the null that
     * demosaicRows produces.
     */
    @Override
    protected Object doInBackground() {
        return(demosaicRows());
    }
}
