/*
 * Estimates missing colour bytes in place in an interleaved 8-bit image owned by an
 * XTransDemosaicWorker, on a SwingWorker background thread limited to one band of tile rows. The
 * constructor narrows the row range, doInBackground runs demosaic, and done collects the outcome
 * on the event thread. demosaic makes three complete passes over the same 6-by-6-pixel tiles, and
 * each pass finishes every tile before the next starts, so later passes read any bytes that
 * earlier ones wrote. Every estimate corrects two same-colour neighbours by green ratios and is
 * bounded by them; the third pass also picks a direction from green gradients.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fills the two non-green channels of an interleaved byte image in place, on a SwingWorker
 * background thread, for tiles starting between rowStart and rowEnd. Each pixel takes image.bands
 * bytes, and the green byte sits between the two channels written here. The image is walked in
 * tiles of 6 rows by 6 pixels, and the positions inside a tile come from the image's sampleOffset
 * fields (01..20 green sites, 21..36 red and blue sites).
 */
class DemosaicWorker extends SwingWorker {
    /**
     * First row at which tiles start. Only the constructor assigns it, and it raises the value to
     * at least 6. Because demosaic steps from it in sixes, it also anchors the tile grid: a value
     * of 8 gives tiles starting at rows 8, 14, 20 and so on, not at multiples of six. Callers that
     * split an image among several workers therefore decide the tile phase through the start row
     * each one receives.
     */
    private int rowStart;
    /**
     * Exclusive bound on a tile's first row, capped at image.height - 6. Only a tile's starting
     * row is tested against it. A tile that starts just below it is still processed whole, and the
     * estimates read up to two rows beyond a site, so bytes in rows past rowEnd are read. A bound
     * that is not a multiple of six past rowStart simply ends the walk at the last tile start
     * below it.
     */
    private int rowEnd;
    /**
     * The image whose byteData is read and overwritten in place. The constructor reads its height;
     * demosaic reads bands, rowStride and the twenty green and sixteen red/blue sample offsets,
     * and assigns none of them. So height must be valid at construction and the other fields
     * before execute() is called, and they must stay fixed while the worker runs.
     */
    final XTransDemosaicWorker image;

    /**
     * Keeps the image reference and clamps the row range to the six-row margins. Nothing compares
     * the two clamped values; when the start is not below the end, every pass loop runs zero times
     * and demosaic only sets progress. Example: height 40 with rows 0 to 40 becomes 6 to 34,
     * giving tiles at rows 6, 12, 18, 24 and 30.
     */
    DemosaicWorker(XTransDemosaicWorker image, int rowStart, int rowEnd) {
        this.image = image;
        this.rowStart = rowStart;

        // A start of 0, or any value below 6, becomes 6. The estimates read up to two rows before
        // a site, and the first tile needs that room before it inside byteData, so this margin
        // keeps every backward row step at a non-negative index when the sample offsets stay
        // inside their tile.
        if (this.rowStart < 6)
            this.rowStart = 6;

        this.rowEnd = rowEnd;

        // Same margin at the end of the image. With height 100, a requested end of 100 becomes 94,
        // so with a start of 6 the last tile starts at row 90 and rows 96 to 99 are never a tile
        // start. An end already below height - 6 is kept as given.
        if (this.rowEnd > image.height - 6)
            this.rowEnd = image.height - 6;
    }

    /**
     * Runs on a SwingWorker worker thread once execute() is called. The value returned is
     * demosaic's Void result, which is always null, so get() yields null after a normal finish;
     * the real output of the worker is the modified image.byteData.
     */
    @Override
    protected Object doInBackground() {
        // Any runtime exception from demosaic, for example an ArrayIndexOutOfBoundsException from
        // an address outside byteData, is caught by SwingWorker and rethrown from get() wrapped in
        // an ExecutionException, which done then handles. Bytes written before the exception stay
        // written.
        return demosaic();
    }

    /**
     * Runs on the event dispatch thread after the background work ends or after a successful
     * cancel(). It calls get() only to learn how the work ended: a normal finish does nothing
     * more, cancellation and interruption are dropped silently, and an exception thrown by
     * demosaic is reported.
     */
    @Override
    public void done() {
        // After cancel(), done can run while demosaic is still working between its isCancelled()
        // checks. get() then throws CancellationException at once rather than waiting, and
        // demosaic stops only at its next check, so byteData may still change briefly after done
        // has returned.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // The ExecutionException, whose cause is whatever demosaic threw, is passed whole to
            // WorkerErrorDialog.showWorkerError together with a fixed label string. This is the
            // only path by which a failure inside the passes becomes visible.
            WorkerErrorDialog.showWorkerError(e, "ByteAdaptiveXTransRedBlueDemosaicWorker");
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Runs the three passes in order over tile rows rowStart, rowStart + 6, and so on below
     * rowEnd. Each pass rebuilds the tile's site addresses from the image's sample offsets, reads
     * bytes with & 0xff so values run 0 to 255 rather than -128 to 127, and writes its estimates
     * back into byteData. It returns null both on completion and on cancellation; isCancelled() or
     * the progress value tell the two apart.
     */
    protected Void demosaic() {

        // Tested before any byte is touched, so a worker cancelled before it starts leaves both
        // byteData and its progress value unchanged.
        if (isCancelled())
            return null;

        // Progress starts at 1 so the property changes from SwingWorker's initial 0 and a listener
        // sees that work began; firePropertyChange drops updates whose old and new values are
        // equal. Nothing between 1 and 100 is reported while the passes run, so a progress bar
        // jumps from one to the other.
        setProgress(1);

        // Scratch values shared by every estimate in all three passes. Each estimate assigns all
        // of them before reading them, so no value carries over from one site to the next; the
        // only value kept across two estimates is horizontalEstimate inside a third-pass tie
        // branch.
        double colorA, colorB, greenA, greenCenter, greenB, greenSum, colorSum;
        // estimateA and estimateB are the two one-sided estimates, upper and lower the larger and
        // smaller colour sample, range their difference, and estimate the bounded mean that is
        // finally written.
        double estimateA, estimateB, upper, lower, range, estimate, horizontalEstimate;
        // Gradients are integer sums of absolute differences between green bytes, at most 255 +
        // 510 = 765, held in doubles. They are only compared with each other, never combined with
        // colour values, so only their order matters.
        double horizontalGradient, verticalGradient;

        // Each estimate scales the two neighbouring samples of the missing channel by the green ratio
        // and is clamped to the range spanned by those two samples.

        // pass 1: red and blue at the green pixels next to two samples of the same colour
        for (int row = this.rowStart; row < this.rowEnd; row += 6) {
            // Byte index of the tile row's start. rowStride is the number of bytes from one row to
            // the next, as every plus or minus rowStride read below assumes.
            int rowOffset = image.rowStride * row;
            // column is a byte count that moves six pixels, 6 * bands bytes, per step. It starts
            // one tile in and stops one tile short of the row end, leaving six pixels at each side
            // for reads that reach two pixels past a site. Example: bands 3 and rowStride 1800
            // give columns 18, 36, and so on up to 1764, which is 98 tiles per row.
            for (int column = 6 * image.bands; column < image.rowStride - 6 * image.bands; column += 6 * image.bands) {
                // Absolute byte index of the tile's origin. Every site address adds one of the
                // image's sample offsets to it, so those offsets must already carry the site's
                // place within the tile and, for green sites, the green byte within the pixel.
                int tile = column + rowOffset;
                // Red/blue site addresses. In the second pass each one names a known colour byte;
                // the green byte lies one step towards the lane being filled and the missing
                // colour two steps away, with the direction depending on the site.
                int redBlue0 = tile + image.sampleOffset21;
                int redBlue1 = tile + image.sampleOffset22;
                int redBlue2 = tile + image.sampleOffset23;
                int redBlue3 = tile + image.sampleOffset24;
                int redBlue4 = tile + image.sampleOffset25;
                int redBlue5 = tile + image.sampleOffset26;
                int redBlue6 = tile + image.sampleOffset27;
                int redBlue7 = tile + image.sampleOffset28;
                int redBlue8 = tile + image.sampleOffset29;
                int redBlue9 = tile + image.sampleOffset30;
                int redBlue10 = tile + image.sampleOffset31;
                int redBlue11 = tile + image.sampleOffset32;
                int redBlue12 = tile + image.sampleOffset33;
                int redBlue13 = tile + image.sampleOffset34;
                int redBlue14 = tile + image.sampleOffset35;
                int redBlue15 = tile + image.sampleOffset36;
                // Green site addresses, each pointing at a green byte: greenCenter is read
                // straight from them, and that pixel's two missing colours are the bytes at -1 and
                // +1.
                int green0 = tile + image.sampleOffset01;
                int green1 = tile + image.sampleOffset02;
                int green2 = tile + image.sampleOffset03;
                int green3 = tile + image.sampleOffset04;
                int green4 = tile + image.sampleOffset05;
                int green5 = tile + image.sampleOffset06;
                int green6 = tile + image.sampleOffset07;
                int green7 = tile + image.sampleOffset08;
                int green8 = tile + image.sampleOffset09;
                int green9 = tile + image.sampleOffset10;
                int green10 = tile + image.sampleOffset11;
                int green11 = tile + image.sampleOffset12;
                int green12 = tile + image.sampleOffset13;
                int green13 = tile + image.sampleOffset14;
                int green14 = tile + image.sampleOffset15;
                int green15 = tile + image.sampleOffset16;
                int green16 = tile + image.sampleOffset17;
                int green17 = tile + image.sampleOffset18;
                int green18 = tile + image.sampleOffset19;
                int green19 = tile + image.sampleOffset20;

                // green4, the byte before green. Its two same-colour samples come from the pixels
                // one before and one after (plus or minus bands), and each sample's own green is
                // the byte right after it. Example: colours 100 and 120, greens 80 and 100, centre
                // 90 give one-sided estimates 112.2 and 107.8 and a mean of 110.
                colorA = image.byteData[green4 - image.bands - 1] & 0xff;
                colorB = image.byteData[green4 + image.bands - 1] & 0xff;
                greenA = image.byteData[green4 - image.bands] & 0xff;
                greenCenter = image.byteData[green4] & 0xff;
                greenB = image.byteData[green4 + image.bands] & 0xff;
                // The +1.0 keeps the divisor at least 1, so a pair of black greens never divides
                // by zero; colorSum gets the same offset. With greens 0 and 0, centre 255 and
                // colours 1 and 3, each correction is 255 * 5 = 1275, which the bounds below cut
                // back to 3.
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                // Each one-sided estimate moves its colour sample by that side's green difference
                // times colorSum / greenSum. Averaged, the pair reduces to the mean colour plus
                // (greenCenter minus mean green) times colorSum / greenSum; colours 20 and 40,
                // greens 50 and 70 and centre 80 give 30 + 20 * 61 / 121 = 40.08.
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                // upper and lower sort the two colour samples. Equal samples skip the swap and
                // leave range at 0, which pins the result to that shared value whatever the greens
                // say.
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                // lower + 1.0 * range is upper and lower + 0.0 * range is lower, so the mean is
                // bounded by the two samples. The 40.08 from the example above is cut to 40;
                // colours 60 and 70 with greens 100 and 100 and centre 50 give 32.41, which the
                // else branch raises to 60.
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                // Because the bounded estimate lies between two byte values, what reaches
                // clampToByte is already within 0 to 255. The result replaces the byte before
                // green4's green byte.
                image.byteData[green4 - 1] = XTransDemosaicWorker.clampToByte(estimate);

                // green5, the byte before green, from the pixels one row before and one row after.
                // With flat green (greens 100 and 100, centre 100) both one-sided estimates equal
                // their samples, so colours 30 and 50 give a plain average of 40.
                colorA = image.byteData[green5 - image.rowStride - 1] & 0xff;
                colorB = image.byteData[green5 + image.rowStride - 1] & 0xff;
                greenA = image.byteData[green5 - image.rowStride] & 0xff;
                greenCenter = image.byteData[green5] & 0xff;
                greenB = image.byteData[green5 + image.rowStride] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[green5 - 1] = XTransDemosaicWorker.clampToByte(estimate);

                // green14, the byte before green, again from the rows before and after. Equal
                // samples make range 0: colours 90 and 90 give 90 whatever the greens, for example
                // 100 and 120 around a centre of 110.
                colorA = image.byteData[green14 - image.rowStride - 1] & 0xff;
                colorB = image.byteData[green14 + image.rowStride - 1] & 0xff;
                greenA = image.byteData[green14 - image.rowStride] & 0xff;
                greenCenter = image.byteData[green14] & 0xff;
                greenB = image.byteData[green14 + image.rowStride] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[green14 - 1] = XTransDemosaicWorker.clampToByte(estimate);

                // green15, the byte before green, from the pixels before and after. Colours 255
                // and 255 give 255 regardless of green, so saturated neighbours stay saturated at
                // this site.
                colorA = image.byteData[green15 - image.bands - 1] & 0xff;
                colorB = image.byteData[green15 + image.bands - 1] & 0xff;
                greenA = image.byteData[green15 - image.bands] & 0xff;
                greenCenter = image.byteData[green15] & 0xff;
                greenB = image.byteData[green15 + image.bands] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[green15 - 1] = XTransDemosaicWorker.clampToByte(estimate);

                // green4 again, now the byte after green, from the rows before and after; the two
                // missing colours of this pixel are thus taken along different axes. Example:
                // colours 120 and 80, greens 90 and 110, centre 100 give one-sided 130 and 70,
                // each outside the samples, but their mean 100 lies inside.
                colorA = image.byteData[green4 - image.rowStride + 1] & 0xff;
                colorB = image.byteData[green4 + image.rowStride + 1] & 0xff;
                greenA = image.byteData[green4 - image.rowStride] & 0xff;
                greenCenter = image.byteData[green4] & 0xff;
                greenB = image.byteData[green4 + image.rowStride] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[green4 + 1] = XTransDemosaicWorker.clampToByte(estimate);

                // green5, the byte after green, from the pixels before and after, the opposite
                // axis to its other lane. Colours 40 and 60 with greens 100 and 100 and centre 120
                // give 50 + 20 * 101 / 201 = 60.05, bounded to 60.
                colorA = image.byteData[green5 - image.bands + 1] & 0xff;
                colorB = image.byteData[green5 + image.bands + 1] & 0xff;
                greenA = image.byteData[green5 - image.bands] & 0xff;
                greenCenter = image.byteData[green5] & 0xff;
                greenB = image.byteData[green5 + image.bands] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[green5 + 1] = XTransDemosaicWorker.clampToByte(estimate);

                // green14, the byte after green, from the pixels before and after. Colours 10 and
                // 250 with all greens 128 give 130, the midpoint, since both green differences are
                // zero.
                colorA = image.byteData[green14 - image.bands + 1] & 0xff;
                colorB = image.byteData[green14 + image.bands + 1] & 0xff;
                greenA = image.byteData[green14 - image.bands] & 0xff;
                greenCenter = image.byteData[green14] & 0xff;
                greenB = image.byteData[green14 + image.bands] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[green14 + 1] = XTransDemosaicWorker.clampToByte(estimate);

                // green15, the byte after green, from the rows before and after; this is the last
                // write of the tile in the first pass. Colours 150 and 170, greens 140 and 160,
                // centre 155 give 160 + 5 * 321 / 301 = 165.33.
                colorA = image.byteData[green15 - image.rowStride + 1] & 0xff;
                colorB = image.byteData[green15 + image.rowStride + 1] & 0xff;
                greenA = image.byteData[green15 - image.rowStride] & 0xff;
                greenCenter = image.byteData[green15] & 0xff;
                greenB = image.byteData[green15 + image.rowStride] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[green15 + 1] = XTransDemosaicWorker.clampToByte(estimate);
            }

            // Polled once per tile row, after all its tiles are done, so a cancelled worker leaves
            // whole rows of this pass filled and the later passes not run at all.
            if (isCancelled())
                return null;
        }

        // pass 2: blue at red pixels and red at blue pixels
        for (int row = this.rowStart; row < this.rowEnd; row += 6) {
            // The second pass starts again at rowStart only after the first has covered the whole
            // range, so any neighbour byte the first pass wrote is read here as its estimate
            // rather than its original value; swapping the passes would change the output.
            int rowOffset = image.rowStride * row;
            // Same column walk and six-pixel margins as the first pass, so the two passes visit
            // exactly the same tiles.
            for (int column = 6 * image.bands; column < image.rowStride - 6 * image.bands; column += 6 * image.bands) {
                int tile = column + rowOffset;
                // Addresses are rebuilt exactly as in the first pass. Nothing is cached between
                // passes, so the image's sample offsets must not change while the worker runs.
                int redBlue0 = tile + image.sampleOffset21;
                int redBlue1 = tile + image.sampleOffset22;
                int redBlue2 = tile + image.sampleOffset23;
                int redBlue3 = tile + image.sampleOffset24;
                int redBlue4 = tile + image.sampleOffset25;
                int redBlue5 = tile + image.sampleOffset26;
                int redBlue6 = tile + image.sampleOffset27;
                int redBlue7 = tile + image.sampleOffset28;
                int redBlue8 = tile + image.sampleOffset29;
                int redBlue9 = tile + image.sampleOffset30;
                int redBlue10 = tile + image.sampleOffset31;
                int redBlue11 = tile + image.sampleOffset32;
                int redBlue12 = tile + image.sampleOffset33;
                int redBlue13 = tile + image.sampleOffset34;
                int redBlue14 = tile + image.sampleOffset35;
                int redBlue15 = tile + image.sampleOffset36;
                int green0 = tile + image.sampleOffset01;
                int green1 = tile + image.sampleOffset02;
                int green2 = tile + image.sampleOffset03;
                int green3 = tile + image.sampleOffset04;
                int green4 = tile + image.sampleOffset05;
                int green5 = tile + image.sampleOffset06;
                int green6 = tile + image.sampleOffset07;
                int green7 = tile + image.sampleOffset08;
                int green8 = tile + image.sampleOffset09;
                int green9 = tile + image.sampleOffset10;
                int green10 = tile + image.sampleOffset11;
                int green11 = tile + image.sampleOffset12;
                int green12 = tile + image.sampleOffset13;
                int green13 = tile + image.sampleOffset14;
                int green14 = tile + image.sampleOffset15;
                int green15 = tile + image.sampleOffset16;
                int green16 = tile + image.sampleOffset17;
                int green17 = tile + image.sampleOffset18;
                int green18 = tile + image.sampleOffset19;
                int green19 = tile + image.sampleOffset20;

                // redBlue11: the addressed byte is a known colour, the byte before it is green,
                // and the byte two before is the missing colour, taken from the rows before and
                // after. Colours 200 and 150, greens 180 and 160, centre 165 give 175 - 5 * 351 /
                // 341 = 169.85, inside the samples.
                colorA = image.byteData[redBlue11 - image.rowStride - 2] & 0xff;
                colorB = image.byteData[redBlue11 + image.rowStride - 2] & 0xff;
                greenA = image.byteData[redBlue11 - image.rowStride - 1] & 0xff;
                greenCenter = image.byteData[redBlue11 - 1] & 0xff;
                greenB = image.byteData[redBlue11 + image.rowStride - 1] & 0xff;
                // greenA and greenB are the green bytes of the two neighbour pixels, one byte
                // after their colour samples, matching the layout at the centre pixel where green
                // sits between the known colour and the filled one.
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue11 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue9, lane two before the known colour, from the pixels one before and one
                // after. Colours 5 and 15, greens 10 and 20, centre 12 give 10 - 3 * 21 / 31 =
                // 7.97, within the samples.
                colorA = image.byteData[redBlue9 - image.bands - 2] & 0xff;
                colorB = image.byteData[redBlue9 + image.bands - 2] & 0xff;
                greenA = image.byteData[redBlue9 - image.bands - 1] & 0xff;
                greenCenter = image.byteData[redBlue9 - 1] & 0xff;
                greenB = image.byteData[redBlue9 + image.bands - 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue9 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue10, same lane, horizontal pair. Colours 220 and 240, greens 230 and 250,
                // centre 255 give 230 + 15 * 461 / 481 = 244.38, bounded down to 240.
                colorA = image.byteData[redBlue10 - image.bands - 2] & 0xff;
                colorB = image.byteData[redBlue10 + image.bands - 2] & 0xff;
                greenA = image.byteData[redBlue10 - image.bands - 1] & 0xff;
                greenCenter = image.byteData[redBlue10 - 1] & 0xff;
                greenB = image.byteData[redBlue10 + image.bands - 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue10 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue8, same lane, vertical pair from the rows before and after. Colours 70
                // and 90 with all three greens 60 give 80: without a green difference the result
                // is the plain mean.
                colorA = image.byteData[redBlue8 - image.rowStride - 2] & 0xff;
                colorB = image.byteData[redBlue8 + image.rowStride - 2] & 0xff;
                greenA = image.byteData[redBlue8 - image.rowStride - 1] & 0xff;
                greenCenter = image.byteData[redBlue8 - 1] & 0xff;
                greenB = image.byteData[redBlue8 + image.rowStride - 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue8 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue14, same lane, horizontal pair. Colours 33 and 77, greens 44 and 66,
                // centre 50 give 55 - 5 * 111 / 111 = 50.
                colorA = image.byteData[redBlue14 - image.bands - 2] & 0xff;
                colorB = image.byteData[redBlue14 + image.bands - 2] & 0xff;
                greenA = image.byteData[redBlue14 - image.bands - 1] & 0xff;
                greenCenter = image.byteData[redBlue14 - 1] & 0xff;
                greenB = image.byteData[redBlue14 + image.bands - 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue14 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue13, same lane, horizontal pair. Colours 0 and 0 give 0 whatever the
                // greens, since range is 0 and both bounds collapse to 0.
                colorA = image.byteData[redBlue13 - image.bands - 2] & 0xff;
                colorB = image.byteData[redBlue13 + image.bands - 2] & 0xff;
                greenA = image.byteData[redBlue13 - image.bands - 1] & 0xff;
                greenCenter = image.byteData[redBlue13 - 1] & 0xff;
                greenB = image.byteData[redBlue13 + image.bands - 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue13 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue12, same lane, vertical pair. Colours 128 and 64, greens 64 and 64,
                // centre 32 give 96 - 32 * 193 / 129 = 48.12, raised to the lower sample 64.
                colorA = image.byteData[redBlue12 - image.rowStride - 2] & 0xff;
                colorB = image.byteData[redBlue12 + image.rowStride - 2] & 0xff;
                greenA = image.byteData[redBlue12 - image.rowStride - 1] & 0xff;
                greenCenter = image.byteData[redBlue12 - 1] & 0xff;
                greenB = image.byteData[redBlue12 + image.rowStride - 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue12 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue15, the last of the eight sites whose missing colour lies two bytes
                // before the known one; vertical pair. Colours 180 and 100, greens 200 and 120,
                // centre 160 give the mean 140, since the centre equals the mean green.
                colorA = image.byteData[redBlue15 - image.rowStride - 2] & 0xff;
                colorB = image.byteData[redBlue15 + image.rowStride - 2] & 0xff;
                greenA = image.byteData[redBlue15 - image.rowStride - 1] & 0xff;
                greenCenter = image.byteData[redBlue15 - 1] & 0xff;
                greenB = image.byteData[redBlue15 + image.rowStride - 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue15 - 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue2 mirrors the layout: known colour at the address, green one byte after,
                // missing colour two bytes after; pair from the pixels before and after. Colours
                // 60 and 20, greens 30 and 10, centre 25 give 40 + 5 * 81 / 41 = 49.88.
                colorA = image.byteData[redBlue2 - image.bands + 2] & 0xff;
                colorB = image.byteData[redBlue2 + image.bands + 2] & 0xff;
                greenA = image.byteData[redBlue2 - image.bands + 1] & 0xff;
                greenCenter = image.byteData[redBlue2 + 1] & 0xff;
                greenB = image.byteData[redBlue2 + image.bands + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue2 + 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue1, lane two after the known colour, horizontal pair. Colours 250 and 200,
                // greens 220 and 240, centre 200 give 225 - 30 * 451 / 461 = 195.65, raised to
                // 200.
                colorA = image.byteData[redBlue1 - image.bands + 2] & 0xff;
                colorB = image.byteData[redBlue1 + image.bands + 2] & 0xff;
                greenA = image.byteData[redBlue1 - image.bands + 1] & 0xff;
                greenCenter = image.byteData[redBlue1 + 1] & 0xff;
                greenB = image.byteData[redBlue1 + image.bands + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue1 + 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue4, lane two after, vertical pair from the rows before and after. Colours
                // 100 and 120, greens 80 and 100, centre 90 give 110, the mean colour, because the
                // centre equals the mean green.
                colorA = image.byteData[redBlue4 - image.rowStride + 2] & 0xff;
                colorB = image.byteData[redBlue4 + image.rowStride + 2] & 0xff;
                greenA = image.byteData[redBlue4 - image.rowStride + 1] & 0xff;
                greenCenter = image.byteData[redBlue4 + 1] & 0xff;
                greenB = image.byteData[redBlue4 + image.rowStride + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue4 + 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue7, lane two after, vertical pair. A lone bright green, centre 200 over
                // neighbours 100 and 100, pushes colours 50 and 70 to 60 + 100 * 121 / 201 =
                // 120.2, bounded to 70.
                colorA = image.byteData[redBlue7 - image.rowStride + 2] & 0xff;
                colorB = image.byteData[redBlue7 + image.rowStride + 2] & 0xff;
                greenA = image.byteData[redBlue7 - image.rowStride + 1] & 0xff;
                greenCenter = image.byteData[redBlue7 + 1] & 0xff;
                greenB = image.byteData[redBlue7 + image.rowStride + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue7 + 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue0, lane two after, vertical pair. With neighbour greens 0 and 0 and a
                // centre of 0 the correction is 0, so colours 0 and 10 give 5.
                colorA = image.byteData[redBlue0 - image.rowStride + 2] & 0xff;
                colorB = image.byteData[redBlue0 + image.rowStride + 2] & 0xff;
                greenA = image.byteData[redBlue0 - image.rowStride + 1] & 0xff;
                greenCenter = image.byteData[redBlue0 + 1] & 0xff;
                greenB = image.byteData[redBlue0 + image.rowStride + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue0 + 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue3, lane two after, vertical pair. A dark centre, green 20 between 100 and
                // 100, pulls colours 90 and 110 to 100 - 80 * 201 / 201 = 20, raised to 90.
                colorA = image.byteData[redBlue3 - image.rowStride + 2] & 0xff;
                colorB = image.byteData[redBlue3 + image.rowStride + 2] & 0xff;
                greenA = image.byteData[redBlue3 - image.rowStride + 1] & 0xff;
                greenCenter = image.byteData[redBlue3 + 1] & 0xff;
                greenB = image.byteData[redBlue3 + image.rowStride + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue3 + 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue5, lane two after, horizontal pair. Colours 120 and 130 under greens 125
                // and 125 with centre 125 give 125.
                colorA = image.byteData[redBlue5 - image.bands + 2] & 0xff;
                colorB = image.byteData[redBlue5 + image.bands + 2] & 0xff;
                greenA = image.byteData[redBlue5 - image.bands + 1] & 0xff;
                greenCenter = image.byteData[redBlue5 + 1] & 0xff;
                greenB = image.byteData[redBlue5 + image.bands + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue5 + 2] = XTransDemosaicWorker.clampToByte(estimate);

                // redBlue6, the last second-pass site in the tile, lane two after, horizontal
                // pair. Colours 40 and 200, greens 60 and 180, centre 150 give 120 + 30 * 241 /
                // 241 = 150.
                colorA = image.byteData[redBlue6 - image.bands + 2] & 0xff;
                colorB = image.byteData[redBlue6 + image.bands + 2] & 0xff;
                greenA = image.byteData[redBlue6 - image.bands + 1] & 0xff;
                greenCenter = image.byteData[redBlue6 + 1] & 0xff;
                greenB = image.byteData[redBlue6 + image.bands + 1] & 0xff;
                greenSum = greenA + greenB + 1.0;
                colorSum = colorA + colorB + 1.0;
                estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                upper = colorA;
                lower = colorB;
                if (colorB > upper) {
                    upper = colorB;
                    lower = colorA;
                }
                range = upper - lower;
                estimate = 0.5 * (estimateA + estimateB);
                if (estimate > lower + 1.0 * range) {
                    estimate = lower + 1.0 * range;
                } else if (estimate < lower + 0.0 * range) {
                    estimate = lower + 0.0 * range;
                }
                image.byteData[redBlue6 + 2] = XTransDemosaicWorker.clampToByte(estimate);
            }

            // Per-row cancellation check as in the first pass; once it fires the third pass is
            // skipped and progress stays at 1.
            if (isCancelled())
                return null;
        }

        // pass 3: red and blue at the remaining green pixels, interpolated along the smoother direction
        // (both directions averaged when the gradients are equal)
        for (int row = this.rowStart; row < this.rowEnd; row += 6) {
            // Third pass, again from rowStart after the second has covered the whole range. It now
            // reads colour bytes of neighbouring pixels that the first two passes may have
            // written.
            int rowOffset = image.rowStride * row;
            for (int column = 6 * image.bands; column < image.rowStride - 6 * image.bands; column += 6 * image.bands) {
                int tile = column + rowOffset;
                // Addresses rebuilt as before. This pass visits sixteen green sites per tile in a
                // fixed order; a site later in the order that reads a byte written by an earlier
                // one sees the new value, so reordering the blocks changes the output.
                int redBlue0 = tile + image.sampleOffset21;
                int redBlue1 = tile + image.sampleOffset22;
                int redBlue2 = tile + image.sampleOffset23;
                int redBlue3 = tile + image.sampleOffset24;
                int redBlue4 = tile + image.sampleOffset25;
                int redBlue5 = tile + image.sampleOffset26;
                int redBlue6 = tile + image.sampleOffset27;
                int redBlue7 = tile + image.sampleOffset28;
                int redBlue8 = tile + image.sampleOffset29;
                int redBlue9 = tile + image.sampleOffset30;
                int redBlue10 = tile + image.sampleOffset31;
                int redBlue11 = tile + image.sampleOffset32;
                int redBlue12 = tile + image.sampleOffset33;
                int redBlue13 = tile + image.sampleOffset34;
                int redBlue14 = tile + image.sampleOffset35;
                int redBlue15 = tile + image.sampleOffset36;
                int green0 = tile + image.sampleOffset01;
                int green1 = tile + image.sampleOffset02;
                int green2 = tile + image.sampleOffset03;
                int green3 = tile + image.sampleOffset04;
                int green4 = tile + image.sampleOffset05;
                int green5 = tile + image.sampleOffset06;
                int green6 = tile + image.sampleOffset07;
                int green7 = tile + image.sampleOffset08;
                int green8 = tile + image.sampleOffset09;
                int green9 = tile + image.sampleOffset10;
                int green10 = tile + image.sampleOffset11;
                int green11 = tile + image.sampleOffset12;
                int green12 = tile + image.sampleOffset13;
                int green13 = tile + image.sampleOffset14;
                int green14 = tile + image.sampleOffset15;
                int green15 = tile + image.sampleOffset16;
                int green16 = tile + image.sampleOffset17;
                int green17 = tile + image.sampleOffset18;
                int green18 = tile + image.sampleOffset19;
                int green19 = tile + image.sampleOffset20;

                // green7
                horizontalGradient = Math.abs((image.byteData[green7 - image.bands] & 0xff) - (image.byteData[green7 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green7] & 0xff) - (image.byteData[green7 - 2 * image.bands] & 0xff)
                        - (image.byteData[green7 + 2 * image.bands] & 0xff));
                // Each gradient adds the absolute first difference of the two adjacent greens to
                // the absolute second difference around the centre, all on green bytes along that
                // axis. Example: greens 100 and 110 beside a centre of 105, with 90 and 120 two
                // away, give 10 + 0 = 10; vertically 100 and 102 with 104 and 106 give 2 + 0 = 2.
                verticalGradient = Math.abs((image.byteData[green7 - image.rowStride] & 0xff) - (image.byteData[green7 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green7] & 0xff) - (image.byteData[green7 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green7 + 2 * image.rowStride] & 0xff));
                // A larger horizontal gradient selects the vertical samples, a larger vertical one
                // the horizontal samples, and a tie averages both. With 10 against 2 above, the
                // rowStride samples are used, following the axis where green changes less.
                if (horizontalGradient > verticalGradient) {
                    // green7, vertical case, the byte before green: the same-colour samples sit
                    // one row before and two rows after, and each greenA or greenB is the green of
                    // that same pixel. Both sides count equally in the mean even though one sample
                    // is twice as far away as the other.
                    colorA = image.byteData[green7 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green7 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Only the byte before green is written here. The byte after green comes from
                    // the other lane of the same two pixels, so both missing colours of green7
                    // follow the same chosen direction.
                    image.byteData[green7 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green7 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green7 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green7 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green7, horizontal case: samples from the pixel one before and the pixel two
                    // after. Colours 80 and 100, greens 90 and 110, centre 100 give 90, since the
                    // centre equals the mean green.
                    colorA = image.byteData[green7 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green7 - image.bands] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green7 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green7 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green7 - image.bands] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green7 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie, including the flat case where both gradients are 0: both directions are
                    // computed for each lane and averaged. The horizontal estimate, from the
                    // pixels one before and two after, comes first.
                    colorA = image.byteData[green7 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green7 - image.bands] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Held while the vertical estimate for the same lane is computed, since the
                    // shared scratch variables are about to be overwritten by it.
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green7 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green7 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Mean of two values each within 0 to 255, so still in byte range. Horizontal
                    // 100 and vertical 104 write 102.
                    image.byteData[green7 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green7 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green7 - image.bands] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Re-set for the byte after green. The write just made to the byte before
                    // green is not read by these estimates, which use only neighbouring pixels.
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green7 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green7 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green7 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green7] & 0xff;
                    greenB = image.byteData[green7 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Closes green7. Each third-pass site writes both of its missing colours in
                    // every branch, so every visited green site leaves this pass with both
                    // neighbouring lanes set.
                    image.byteData[green7 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green19
                horizontalGradient = Math.abs((image.byteData[green19 - image.bands] & 0xff) - (image.byteData[green19 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green19] & 0xff) - (image.byteData[green19 - 2 * image.bands] & 0xff)
                        - (image.byteData[green19 + 2 * image.bands] & 0xff));
                // Same gradient measure for green19. Horizontal 120 and 124 around 122, with 118
                // and 126 two away, give 4 + 0 = 4; vertical 90 and 150 around 122, with 60 and
                // 180 two away, give 60 + |244 - 240| = 64.
                verticalGradient = Math.abs((image.byteData[green19 - image.rowStride] & 0xff) - (image.byteData[green19 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green19] & 0xff) - (image.byteData[green19 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green19 + 2 * image.rowStride] & 0xff));
                // With 4 against 64 this test fails and the next one holds, so green19 takes its
                // samples from the pixels before and after it.
                if (horizontalGradient > verticalGradient) {
                    // green19 uses the same spacing as green7: one row before and two rows after
                    // in the vertical case, and one pixel before and two after in the horizontal
                    // case.
                    colorA = image.byteData[green19 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green19 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green19 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green19 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green19 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // End of green19's vertical case; both lanes used the pixels one row before
                    // and two rows after.
                    image.byteData[green19 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green19, horizontal case. Colours 60 and 90, greens 100 and 130, centre 120
                    // give estimates 60 + 20 * 151 / 231 = 73.1 and 90 - 10 * 151 / 231 = 83.5,
                    // mean 78.3.
                    colorA = image.byteData[green19 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green19 - image.bands] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green19 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green19 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green19 - image.bands] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green19 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie branch for green19. On a flat green patch both gradients are 0 and this
                    // branch runs; the four estimates are averaged pairwise, one pair per lane.
                    colorA = image.byteData[green19 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green19 - image.bands] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green19 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green19 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Clamped horizontal 250 and clamped vertical 255 give 252.5 before
                    // clampToByte.
                    image.byteData[green19 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green19 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green19 - image.bands] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green19 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green19 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green19 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green19] & 0xff;
                    greenB = image.byteData[green19 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green19 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green17
                horizontalGradient = Math.abs((image.byteData[green17 - image.bands] & 0xff) - (image.byteData[green17 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green17] & 0xff) - (image.byteData[green17 - 2 * image.bands] & 0xff)
                        - (image.byteData[green17 + 2 * image.bands] & 0xff));
                // green17 gradients. Horizontal 50 and 62 around 56, with 44 and 68 two away, give
                // 12 + 0 = 12; vertical 60 and 48 around 56, with 66 and 46 two away, give 12 + 0
                // = 12, a tie.
                verticalGradient = Math.abs((image.byteData[green17 - image.rowStride] & 0xff) - (image.byteData[green17 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green17] & 0xff) - (image.byteData[green17 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green17 + 2 * image.rowStride] & 0xff));
                // The comparisons are strict: equal gradients such as 12 and 12 fail both tests
                // and fall through to the averaging branch.
                if (horizontalGradient > verticalGradient) {
                    // green17, vertical case, one row before and two rows after, as for green7.
                    // Colours 30 and 30 fix the result at 30 because range is 0.
                    colorA = image.byteData[green17 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green17 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green17 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green17 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green17 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green17 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green17, horizontal case from one pixel before and two after. Colours 140
                    // and 160, greens 120 and 140, centre 130 give 150.
                    colorA = image.byteData[green17 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green17 - image.bands] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green17 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green17 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green17 - image.bands] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green17 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // green17 tie. With the 12 and 12 gradients above, each lane is the mean of
                    // its horizontal and vertical estimates.
                    colorA = image.byteData[green17 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green17 - image.bands] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green17 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green17 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Average for the byte before green; horizontal 60 and vertical 61 give 60.5,
                    // and the fraction is left for clampToByte to convert.
                    image.byteData[green17 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green17 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green17 - image.bands] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green17 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green17 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green17 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green17] & 0xff;
                    greenB = image.byteData[green17 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green17 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green9
                horizontalGradient = Math.abs((image.byteData[green9 - image.bands] & 0xff) - (image.byteData[green9 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green9] & 0xff) - (image.byteData[green9 - 2 * image.bands] & 0xff)
                        - (image.byteData[green9 + 2 * image.bands] & 0xff));
                // green9 gradients. A uniform green of 128 gives 0 on both axes, which sends this
                // site to the averaging branch.
                verticalGradient = Math.abs((image.byteData[green9 - image.rowStride] & 0xff) - (image.byteData[green9 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green9] & 0xff) - (image.byteData[green9 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green9 + 2 * image.rowStride] & 0xff));
                // 0 against 0 fails this test; any strictly larger horizontal value would instead
                // select the vertical samples.
                if (horizontalGradient > verticalGradient) {
                    // green9, vertical case, one row before and two after. Colours 210 and 230,
                    // greens 190 and 200, centre 210 give 220 + 15 * 441 / 391 = 236.9, bounded to
                    // 230.
                    colorA = image.byteData[green9 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green9 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green9 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green9 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green9 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green9 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green9, horizontal case, one pixel before and two after. Colours 12 and 18,
                    // greens 24 and 36, centre 30 give 15.
                    colorA = image.byteData[green9 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green9 - image.bands] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green9 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green9 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green9 - image.bands] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green9 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // green9 tie; on the uniform-green example each lane gets the plain mean of
                    // the horizontal and vertical colour pairs.
                    colorA = image.byteData[green9 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green9 - image.bands] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green9 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green9 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Under flat green, horizontal samples 40 and 50 (estimate 45) and vertical
                    // samples 70 and 80 (estimate 75) write 60, a value neither direction gives on
                    // its own.
                    image.byteData[green9 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green9 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green9 - image.bands] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green9 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green9 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green9 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green9] & 0xff;
                    greenB = image.byteData[green9 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green9 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green11
                horizontalGradient = Math.abs((image.byteData[green11 - image.bands] & 0xff) - (image.byteData[green11 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green11] & 0xff) - (image.byteData[green11 - 2 * image.bands] & 0xff)
                        - (image.byteData[green11 + 2 * image.bands] & 0xff));
                // green11 gradients. Horizontal 70 and 70 around 70, with 70 and 70 two away, give
                // 0; vertical 40 and 100 around 70, with 10 and 130 two away, give 60 + 0 = 60.
                verticalGradient = Math.abs((image.byteData[green11 - image.rowStride] & 0xff) - (image.byteData[green11 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green11] & 0xff) - (image.byteData[green11 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green11 + 2 * image.rowStride] & 0xff));
                // green11 spaces its vertical samples differently from green7: in the vertical
                // case they lie two rows before and one row after.
                if (horizontalGradient > verticalGradient) {
                    // green11, vertical case, two rows before and one after, for both lanes.
                    // Colours 100 and 140, greens 110 and 130, centre 125 give 120 + 5 * 241 / 241
                    // = 125.
                    colorA = image.byteData[green11 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green11 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green11 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green11 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green11 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green11 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green11 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green11 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green11, horizontal case, one pixel before and two after, as chosen by the 0
                    // and 60 example. Colours 35 and 45 under flat green 70 give 40.
                    colorA = image.byteData[green11 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green11 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green11 - image.bands] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green11 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green11 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green11 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green11 - image.bands] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green11 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green11: horizontal from one pixel before and two after, vertical
                    // from two rows before and one after.
                    colorA = image.byteData[green11 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green11 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green11 - image.bands] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    // Vertical estimate for the byte before green, reaching two rows back; its
                    // horizontal counterpart is already held in horizontalEstimate.
                    colorA = image.byteData[green11 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green11 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green11 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Writes the average; values 90 and 95 give 92.5.
                    image.byteData[green11 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green11 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green11 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green11 - image.bands] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green11 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green11 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green11 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green11] & 0xff;
                    greenB = image.byteData[green11 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green11 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green1
                horizontalGradient = Math.abs((image.byteData[green1 - image.bands] & 0xff) - (image.byteData[green1 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green1] & 0xff) - (image.byteData[green1 - 2 * image.bands] & 0xff)
                        - (image.byteData[green1 + 2 * image.bands] & 0xff));
                // green1 gradients. Horizontal 200 and 100 around 150, with 250 and 50 two away,
                // give 100 + 0 = 100; a vertical line of 150s gives 0.
                verticalGradient = Math.abs((image.byteData[green1 - image.rowStride] & 0xff) - (image.byteData[green1 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green1] & 0xff) - (image.byteData[green1 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green1 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green1, vertical case, chosen when the horizontal gradient is larger as in
                    // the 100 against 0 example; samples two rows before and one row after, like
                    // green11.
                    colorA = image.byteData[green1 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green1 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green1 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green1 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green1 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green1 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green1 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green1 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green1, horizontal case, one pixel before and two after. Colours 75 and 85,
                    // greens 80 and 90, centre 95 give 80 + 10 * 161 / 171 = 89.4, bounded to 85.
                    colorA = image.byteData[green1 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green1 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green1 - image.bands] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green1 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green1 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green1 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green1 - image.bands] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green1 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green1, with the same spacings as green11.
                    colorA = image.byteData[green1 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green1 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green1 - image.bands] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green1 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green1 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green1 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 0 and vertical 1 write 0.5, which clampToByte converts.
                    image.byteData[green1 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green1 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green1 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green1 - image.bands] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green1 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green1 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green1 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green1] & 0xff;
                    greenB = image.byteData[green1 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green1 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green3
                horizontalGradient = Math.abs((image.byteData[green3 - image.bands] & 0xff) - (image.byteData[green3 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green3] & 0xff) - (image.byteData[green3 - 2 * image.bands] & 0xff)
                        - (image.byteData[green3 + 2 * image.bands] & 0xff));
                // green3 gradients. A second difference can decide alone: horizontal 100 and 100
                // around 160, with 100 and 100 two away, give 0 + 120 = 120; a flat vertical line
                // gives 0.
                verticalGradient = Math.abs((image.byteData[green3 - image.rowStride] & 0xff) - (image.byteData[green3 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green3] & 0xff) - (image.byteData[green3 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green3 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green3, vertical case, two rows before and one after. Colours 50 and 150,
                    // greens 100 and 100, centre 160 give 100 + 60 * 201 / 201 = 160, bounded to
                    // 150.
                    colorA = image.byteData[green3 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green3 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green3 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green3 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green3 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green3 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green3 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green3 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green3, horizontal case, one pixel before and two after. Colours 0 and 255
                    // under flat green give 127.5.
                    colorA = image.byteData[green3 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green3 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green3 - image.bands] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green3 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green3 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green3 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green3 - image.bands] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green3 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green3; horizontal and vertical estimates for each lane are
                    // averaged.
                    colorA = image.byteData[green3 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green3 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green3 - image.bands] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green3 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green3 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green3 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 30 and vertical 90 average to 60 for the byte before green.
                    image.byteData[green3 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green3 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green3 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green3 - image.bands] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green3 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green3 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green3 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green3] & 0xff;
                    greenB = image.byteData[green3 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green3 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green13
                horizontalGradient = Math.abs((image.byteData[green13 - image.bands] & 0xff) - (image.byteData[green13 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green13] & 0xff) - (image.byteData[green13 - 2 * image.bands] & 0xff)
                        - (image.byteData[green13 + 2 * image.bands] & 0xff));
                // green13 gradients. Horizontal 10 and 30 around 20, with 0 and 40 two away, give
                // 20 + 0 = 20; vertical 18 and 22 around 20, with 16 and 24 two away, give 4 + 0 =
                // 4.
                verticalGradient = Math.abs((image.byteData[green13 - image.rowStride] & 0xff) - (image.byteData[green13 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green13] & 0xff) - (image.byteData[green13 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green13 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green13, vertical case (20 against 4 above), two rows before and one row
                    // after.
                    colorA = image.byteData[green13 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green13 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green13 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green13 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green13 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green13 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green13 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green13 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green13, horizontal case, one pixel before and two after. Colours 100 and
                    // 110, greens 50 and 60, centre 55 give 105.
                    colorA = image.byteData[green13 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green13 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green13 - image.bands] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green13 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green13 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green13 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green13 - image.bands] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green13 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green13, same layout as green11.
                    colorA = image.byteData[green13 - image.bands - 1] & 0xff;
                    colorB = image.byteData[green13 + 2 * image.bands - 1] & 0xff;
                    greenA = image.byteData[green13 - image.bands] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green13 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green13 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green13 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 105 and vertical 111 average to 108.
                    image.byteData[green13 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green13 - image.bands + 1] & 0xff;
                    colorB = image.byteData[green13 + 2 * image.bands + 1] & 0xff;
                    greenA = image.byteData[green13 - image.bands] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + 2 * image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green13 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green13 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green13 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green13] & 0xff;
                    greenB = image.byteData[green13 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green13 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green12
                horizontalGradient = Math.abs((image.byteData[green12 - image.bands] & 0xff) - (image.byteData[green12 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green12] & 0xff) - (image.byteData[green12 - 2 * image.bands] & 0xff)
                        - (image.byteData[green12 + 2 * image.bands] & 0xff));
                // green12 gradients. Horizontal 80s throughout give 0; vertical 70 and 90 around
                // 80, with 60 and 100 two away, give 20 + 0 = 20.
                verticalGradient = Math.abs((image.byteData[green12 - image.rowStride] & 0xff) - (image.byteData[green12 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green12] & 0xff) - (image.byteData[green12 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green12 + 2 * image.rowStride] & 0xff));
                // green12 begins the sites whose horizontal samples lie two pixels before and one
                // after, the mirror of green7's spacing; its vertical samples lie two rows before
                // and one after.
                if (horizontalGradient > verticalGradient) {
                    // green12, vertical case, two rows before and one after. Colours 44 and 56
                    // under greens of 100 give 50.
                    colorA = image.byteData[green12 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green12 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green12 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green12 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green12 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green12 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green12, horizontal case (0 against 20 above), two pixels before and one
                    // after. Colours 180 and 120, greens 150 and 90, centre 130 give 150 + 10 *
                    // 301 / 241 = 162.5.
                    colorA = image.byteData[green12 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green12 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green12 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green12 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green12 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green12 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green12, horizontal from two pixels before and one after.
                    colorA = image.byteData[green12 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green12 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green12 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green12 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 162.5 and vertical 150 average to 156.25.
                    image.byteData[green12 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green12 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green12 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green12 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green12 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green12 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green12] & 0xff;
                    greenB = image.byteData[green12 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green12 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green2
                horizontalGradient = Math.abs((image.byteData[green2 - image.bands] & 0xff) - (image.byteData[green2 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green2] & 0xff) - (image.byteData[green2 - 2 * image.bands] & 0xff)
                        - (image.byteData[green2 + 2 * image.bands] & 0xff));
                // green2 gradients. Horizontal 60 and 60 around 90, with 30 and 30 two away, give
                // 0 + 120 = 120; vertical 89 and 91 around 90, with 88 and 92, give 2 + 0 = 2.
                verticalGradient = Math.abs((image.byteData[green2 - image.rowStride] & 0xff) - (image.byteData[green2 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green2] & 0xff) - (image.byteData[green2 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green2 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green2, vertical case (120 against 2), two rows before and one after.
                    // Colours 90 and 110, greens 60 and 80, centre 90 give 100 + 20 * 201 / 141 =
                    // 128.5, bounded to 110.
                    colorA = image.byteData[green2 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green2 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green2 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green2 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green2 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green2 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green2, horizontal case, two pixels before and one after. Colours 25 and 35
                    // with greens 25 and 35 and centre 30 give 30.
                    colorA = image.byteData[green2 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green2 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green2 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green2 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green2 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green2 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green2, horizontal from two pixels before and one after, vertical
                    // from two rows before and one after.
                    colorA = image.byteData[green2 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green2 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green2 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green2 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 30 and vertical 110 average to 70.
                    image.byteData[green2 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green2 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green2 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green2 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green2 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green2 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green2] & 0xff;
                    greenB = image.byteData[green2 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green2 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green0
                horizontalGradient = Math.abs((image.byteData[green0 - image.bands] & 0xff) - (image.byteData[green0 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green0] & 0xff) - (image.byteData[green0 - 2 * image.bands] & 0xff)
                        - (image.byteData[green0 + 2 * image.bands] & 0xff));
                // green0 gradients; any equal pair, for example 7 and 7, goes to the averaging
                // branch.
                verticalGradient = Math.abs((image.byteData[green0 - image.rowStride] & 0xff) - (image.byteData[green0 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green0] & 0xff) - (image.byteData[green0 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green0 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green0, vertical case, two rows before and one after. Colours 160 and 200,
                    // greens 150 and 170, centre 150 give 180 - 10 * 361 / 321 = 168.75.
                    colorA = image.byteData[green0 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green0 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green0 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green0 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green0 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green0 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green0, horizontal case, two pixels before and one after. Colours 255 and 0
                    // with greens 255 and 0 and centre 128 give 127.5 + 0.5 * 256 / 256 = 128.
                    colorA = image.byteData[green0 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green0 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green0 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green0 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green0 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green0 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green0, same spacings as green12.
                    colorA = image.byteData[green0 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green0 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green0 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green0 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 168.75 and vertical 128 average to 148.375.
                    image.byteData[green0 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green0 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green0 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green0 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green0 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green0 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green0] & 0xff;
                    greenB = image.byteData[green0 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green0 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green10
                horizontalGradient = Math.abs((image.byteData[green10 - image.bands] & 0xff) - (image.byteData[green10 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green10] & 0xff) - (image.byteData[green10 - 2 * image.bands] & 0xff)
                        - (image.byteData[green10 + 2 * image.bands] & 0xff));
                // green10 gradients. Horizontal 130 and 150 around 140, with 120 and 160 two away,
                // give 20 + 0 = 20; vertical 140 and 140 around 140, with 100 and 180 two away,
                // give 0 + 0, since a straight ramp through the centre has no second difference.
                verticalGradient = Math.abs((image.byteData[green10 - image.rowStride] & 0xff) - (image.byteData[green10 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green10] & 0xff) - (image.byteData[green10 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green10 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green10, vertical case (20 against 0), two rows before and one after.
                    // Colours 64 and 32, greens 128 and 64, centre 96 give 48.
                    colorA = image.byteData[green10 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green10 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green10 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green10 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green10 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green10 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green10, horizontal case, two pixels before and one after. Colours 10 and 20
                    // under greens 200 and 210 with centre 205 give 15.
                    colorA = image.byteData[green10 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green10 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green10 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green10 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green10 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green10 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green10, same layout as green12.
                    colorA = image.byteData[green10 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green10 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green10 - 2 * image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green10 + image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 15 and vertical 48 average to 31.5.
                    image.byteData[green10 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green10 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green10 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green10 - 2 * image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green10 + image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green10 - 2 * image.rowStride] & 0xff;
                    greenCenter = image.byteData[green10] & 0xff;
                    greenB = image.byteData[green10 + image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green10 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green8
                horizontalGradient = Math.abs((image.byteData[green8 - image.bands] & 0xff) - (image.byteData[green8 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green8] & 0xff) - (image.byteData[green8 - 2 * image.bands] & 0xff)
                        - (image.byteData[green8 + 2 * image.bands] & 0xff));
                // green8 gradients. Horizontal 30 and 90 around 60, with 60 and 60 two away, give
                // 60 + 0 = 60; vertical 55 and 65 around 60, with 50 and 70, give 10 + 0 = 10.
                verticalGradient = Math.abs((image.byteData[green8 - image.rowStride] & 0xff) - (image.byteData[green8 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green8] & 0xff) - (image.byteData[green8 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green8 + 2 * image.rowStride] & 0xff));
                // green8 takes vertical samples one row before and two after, like green7, but
                // horizontal samples two pixels before and one after, like green12.
                if (horizontalGradient > verticalGradient) {
                    // green8, vertical case (60 against 10). Colours 110 and 130, greens 105 and
                    // 125, centre 125 give 120 + 10 * 241 / 231 = 130.4, bounded to 130.
                    colorA = image.byteData[green8 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green8 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green8 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green8 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green8 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green8 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green8 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green8 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green8, horizontal case, two pixels before and one after. Colours 70 and 50
                    // with greens 70 and 50 and centre 60 give 60.
                    colorA = image.byteData[green8 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green8 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green8 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green8 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green8 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green8 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green8 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green8 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green8: horizontal from two pixels before and one after, vertical
                    // from one row before and two after.
                    colorA = image.byteData[green8 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green8 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green8 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green8 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green8 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green8 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 60 and vertical 130 average to 95.
                    image.byteData[green8 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green8 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green8 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green8 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green8 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green8 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green8 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green8] & 0xff;
                    greenB = image.byteData[green8 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green8 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green18
                horizontalGradient = Math.abs((image.byteData[green18 - image.bands] & 0xff) - (image.byteData[green18 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green18] & 0xff) - (image.byteData[green18 - 2 * image.bands] & 0xff)
                        - (image.byteData[green18 + 2 * image.bands] & 0xff));
                // green18 gradients. Horizontal 95 and 100 around 100, with 100 and 105 two away,
                // give 5 + 5 = 10; vertical 98 and 102, with 100 and 100 two away, give 4 + 0 = 4.
                verticalGradient = Math.abs((image.byteData[green18 - image.rowStride] & 0xff) - (image.byteData[green18 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green18] & 0xff) - (image.byteData[green18 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green18 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green18, vertical case (10 against 4), one row before and two after. Colours
                    // 200 and 220, greens 40 and 60, centre 45 give 210 - 5 * 421 / 101 = 189.2,
                    // raised to 200: dark greens magnify the correction.
                    colorA = image.byteData[green18 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green18 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green18 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green18 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green18 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green18 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green18 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green18 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green18, horizontal case, two pixels before and one after. Colours 90 and
                    // 100, greens 190 and 200, centre 200 give 95 + 5 * 191 / 391 = 97.44.
                    colorA = image.byteData[green18 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green18 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green18 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green18 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green18 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green18 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green18 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green18 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green18, same spacings as green8.
                    colorA = image.byteData[green18 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green18 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green18 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green18 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green18 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green18 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 97.44 and vertical 200 average to 148.72.
                    image.byteData[green18 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green18 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green18 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green18 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green18 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green18 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green18 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green18] & 0xff;
                    greenB = image.byteData[green18 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green18 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green6
                horizontalGradient = Math.abs((image.byteData[green6 - image.bands] & 0xff) - (image.byteData[green6 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green6] & 0xff) - (image.byteData[green6 - 2 * image.bands] & 0xff)
                        - (image.byteData[green6 + 2 * image.bands] & 0xff));
                // green6 gradients. Horizontal 60 and 62 around 61, with 59 and 63, give 2 + 0 =
                // 2; vertical 40 and 80 around 61, with 20 and 100, give 40 + 2 = 42.
                verticalGradient = Math.abs((image.byteData[green6 - image.rowStride] & 0xff) - (image.byteData[green6 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green6] & 0xff) - (image.byteData[green6 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green6 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green6, vertical case, one row before and two after. Colours 15 and 25 under
                    // greens all 50 give 20.
                    colorA = image.byteData[green6 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green6 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green6 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green6 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green6 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green6 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green6 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green6 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green6, horizontal case (42 against 2), two pixels before and one after.
                    // Colours 100 and 140, greens 60 and 62, centre 61 give 120, since the centre
                    // equals the mean green.
                    colorA = image.byteData[green6 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green6 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green6 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green6 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green6 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green6 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green6 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green6 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green6, same spacings as green8.
                    colorA = image.byteData[green6 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green6 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green6 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green6 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green6 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green6 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 120 and vertical 20 average to 70.
                    image.byteData[green6 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green6 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green6 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green6 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green6 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green6 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green6 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green6] & 0xff;
                    greenB = image.byteData[green6 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green6 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }

                // green16
                horizontalGradient = Math.abs((image.byteData[green16 - image.bands] & 0xff) - (image.byteData[green16 + image.bands] & 0xff))
                        + Math.abs(2 * (image.byteData[green16] & 0xff) - (image.byteData[green16 - 2 * image.bands] & 0xff)
                        - (image.byteData[green16 + 2 * image.bands] & 0xff));
                // green16 gradients. Horizontal 50 and 53 around 51, with 51 and 51 two away, give
                // 3 + 0 = 3; vertical 49 and 52 with the same far values give 3 + 0 = 3, a tie.
                verticalGradient = Math.abs((image.byteData[green16 - image.rowStride] & 0xff) - (image.byteData[green16 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[green16] & 0xff) - (image.byteData[green16 - 2 * image.rowStride] & 0xff)
                        - (image.byteData[green16 + 2 * image.rowStride] & 0xff));
                if (horizontalGradient > verticalGradient) {
                    // green16, vertical case, one row before and two after. Colours 80 and 80 give
                    // 80 because range is 0.
                    colorA = image.byteData[green16 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green16 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green16 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green16 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green16 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green16 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green16 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green16 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else if (verticalGradient > horizontalGradient) {
                    // green16, horizontal case, two pixels before and one after. Colours 0 and 50
                    // under greens 100 and 100 with centre 100 give 25.
                    colorA = image.byteData[green16 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green16 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green16 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green16 - 1] = XTransDemosaicWorker.clampToByte(estimate);
                    colorA = image.byteData[green16 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green16 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green16 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    image.byteData[green16 + 1] = XTransDemosaicWorker.clampToByte(estimate);
                } else {
                    // Tie for green16, the case the 3 and 3 example reaches; this is the last site
                    // of the tile.
                    colorA = image.byteData[green16 - 2 * image.bands - 1] & 0xff;
                    colorB = image.byteData[green16 + image.bands - 1] & 0xff;
                    greenA = image.byteData[green16 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green16 - image.rowStride - 1] & 0xff;
                    colorB = image.byteData[green16 + 2 * image.rowStride - 1] & 0xff;
                    greenA = image.byteData[green16 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Horizontal 25 and vertical 80 average to 52.5.
                    image.byteData[green16 - 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                    colorA = image.byteData[green16 - 2 * image.bands + 1] & 0xff;
                    colorB = image.byteData[green16 + image.bands + 1] & 0xff;
                    greenA = image.byteData[green16 - 2 * image.bands] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + image.bands] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    horizontalEstimate = estimate;
                    colorA = image.byteData[green16 - image.rowStride + 1] & 0xff;
                    colorB = image.byteData[green16 + 2 * image.rowStride + 1] & 0xff;
                    greenA = image.byteData[green16 - image.rowStride] & 0xff;
                    greenCenter = image.byteData[green16] & 0xff;
                    greenB = image.byteData[green16 + 2 * image.rowStride] & 0xff;
                    greenSum = greenA + greenB + 1.0;
                    colorSum = colorA + colorB + 1.0;
                    estimateA = colorA + 1.0 * (greenCenter - greenA) / greenSum * colorSum;
                    estimateB = colorB + 1.0 * (greenCenter - greenB) / greenSum * colorSum;
                    upper = colorA;
                    lower = colorB;
                    if (colorB > upper) {
                        upper = colorB;
                        lower = colorA;
                    }
                    range = upper - lower;
                    estimate = 0.5 * (estimateA + estimateB);
                    if (estimate > lower + 1.0 * range) {
                        estimate = lower + 1.0 * range;
                    } else if (estimate < lower + 0.0 * range) {
                        estimate = lower + 0.0 * range;
                    }
                    // Last write of the tile in the third pass; after it the column loop moves on
                    // six pixels.
                    image.byteData[green16 + 1] = XTransDemosaicWorker.clampToByte(0.5 * (horizontalEstimate + estimate));
                }
            }

            // Final per-row cancellation check; a cancel here leaves the last pass filled only for
            // the rows already finished.
            if (isCancelled())
                return null;
        }

        // Progress reaches 100 only when all three passes ran to the end; a cancel that arrives
        // after the last row check still prevents it.
        if (!isCancelled())
            setProgress(100);

        // Always null; the worker's result is the bytes written into image.byteData.
        return null;
    }
}
