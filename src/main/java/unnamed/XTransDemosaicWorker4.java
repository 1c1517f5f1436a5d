/*
 * Fills in missing channel values of an interleaved image buffer in place, tile by tile over a
 * band of rows, on a SwingWorker background thread. Every estimate takes two neighbouring samples
 * of the target channel and shifts each by the guide-channel difference between the site and that
 * neighbour, scaled by the ratio of the target and guide sums. It then averages the two results
 * and clamps the average to the range of the two target samples. Three passes run in a fixed order
 * inside demosaic(): channel 1 at four sites per tile guided by channel 0, then channel 2 at eight
 * sites guided by channel 1, then channel 1 at sixteen further sites where a channel-0 gradient
 * test chooses a vertical, horizontal or averaged estimate. The buffer, strides, row count and
 * every tile site offset come from the DemosaicAdaptiveXTransWorker given to the constructor, and
 * done() turns a failure of the background run into an error dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Work unit for one band of rows. execute() schedules doInBackground() on a SwingWorker thread,
 * setProgress values reach listeners as property change events on the event dispatch thread, and
 * done() runs there once the background call has returned, thrown or been cancelled. The raw
 * SwingWorker type makes both the result type and the intermediate-chunk type Object; nothing here
 * publishes chunks, and the result is null on every path.
 */
class XTransDemosaicWorker4 extends SwingWorker {

    /**
     * Half-open range [startRow, endRow) of the rows at which a 6-row tile band may start. After
     * the constructor, startRow is at least 6 and endRow is at most image.height - 6, and
     * demosaic() only reads the two values. A band that starts at a row i below endRow is
     * processed with all of its site offsets, so the rows it actually touches are set by those
     * offsets, not by endRow.
     */
    private int startRow, endRow;
    /**
     * Source of every value this worker reads or writes. shortData is the pixel buffer, updated in
     * place. rowStride is the element distance from one row to the next, and channels is the
     * element distance from one pixel to the next along a row. height is the row count used for
     * clamping, and offset1 to offset28 are the element positions of sites relative to a tile
     * origin at row i, element j. The reference is final, but the buffer behind it is changed by
     * this worker.
     */
    final DemosaicAdaptiveXTransWorker image;

    /**
     * Clamps the requested rows to a margin of six rows at the top and bottom. Nothing checks that
     * startRow ends up below endRow; an empty or inverted range just makes every pass loop run
     * zero times. Example: height 4000 with rows 0 to 4000 becomes 6 to 3994, so bands start at 6,
     * 12, ..., 3990, which is 665 bands; 3996 is not below 3994 and is skipped.
     */
    XTransDemosaicWorker4(DemosaicAdaptiveXTransWorker h, int startRow, int endRow) {
        super();
        this.image = h;
        this.startRow = startRow;
        // Keeps the first band at least six rows from the top, leaving room above each site for
        // reads that reach one or two rows up (-rowStride and -2 * rowStride). A startRow of 0
        // becomes 6, which keeps the tile grid on multiples of 6. A startRow of 9 stays 9, and
        // every tile is then shifted three rows against that grid.
        if (this.startRow < 6)
            this.startRow = 6;
        this.endRow = endRow;
        // Same margin at the bottom, measured from image.height. Because the row loop tests i <
        // endRow, the last band starts no lower than row height - 7. With height 100 and startRow
        // 6, endRow is 94 and bands start at 6, 12, ..., 90.
        if (this.endRow > (h.height - 6))
            this.endRow = (h.height - 6);
    }

    /**
     * Runs the three passes in order over the band and returns null on every path, including each
     * cancellation exit. Callers learn the outcome only from isCancelled(), the progress value and
     * the buffer itself. A cancel seen between bands leaves the buffer partly updated: bands
     * already finished in the current pass hold new values, while later bands and all later passes
     * keep whatever the buffer held before.
     */
    protected Void demosaic() {
        // A cancel that arrives after the thread has started but before this check leaves progress
        // untouched and writes nothing to the buffer.
        if (isCancelled())
            return null;
        // Progress is only ever set to 1 here and to 100 at the end, so listeners can tell that
        // the band has started or finished but not how far a pass has got. SwingWorker rejects
        // values outside 0 to 100 with an IllegalArgumentException.
        setProgress(1);

        // First pass: fill channel 1 from two neighbours, corrected by the channel 0 ratio
        // and clamped to the range of those neighbours
        for (int i = startRow; i < endRow; i += 6) {
            // rowOffset is the element index of the first element of row i, so each site index
            // below is that row start plus the tile's column start j plus a fixed offset field.
            // Bands step by six rows from startRow, which aligns the tile grid to startRow; the
            // offsets decide which rows inside or beyond the band are read and written.
            int rowOffset = image.rowStride * i;
            // Tile columns start 6 pixels in (6 * channels elements) and stop 6 pixels before
            // rowStride, moving one 6-pixel tile at a time. Example: with channels 3 and rowStride
            // 18000, j takes 18, 36, ..., 17964, which is 998 tiles; 17982 is not below 17982 and
            // is skipped. The left and right margin leaves room for reads one or two pixels to the
            // side of a site.
            for (int j = 6 * image.channels; j < (image.rowStride - 6 * image.channels); j += 6 * image.channels) {

                // In this pass, four sites per tile get channel 1, at offset5, offset6, offset15
                // and offset16; the local names are only labels, and the fields decide which
                // pixels change. The sites from offset5 and offset16 take their two neighbours one
                // row above and one row below. The sites from offset6 and offset15 take them one
                // pixel to the left and one to the right.
                int indxR0G0 = j + rowOffset + image.offset5;
                int indxR0G2 = j + rowOffset + image.offset6;
                int indxR1G5 = j + rowOffset + image.offset15;
                int indxR1G3 = j + rowOffset + image.offset16;

                // DGR and DGU are channel 1 (element + 1) at the pixels directly above and below
                // the site; they are the two target samples the estimate is built from. Masking
                // with 0xffff reads the signed short as an unsigned value from 0 to 65535, so a
                // stored -1 counts as 65535. Without the mask, bright values would turn negative
                // and upset both the ratio and the range clamp.
                double DGR = (image.shortData[indxR0G0 - image.rowStride + 1] & 0xffff);
                double DGU = (image.shortData[indxR0G0 + image.rowStride + 1] & 0xffff);
                // CGRR, CGGG and CGUU are channel 0 at the upper neighbour, at the site and at the
                // lower neighbour. Channel 0 is the guide here, and only its differences between
                // the site and each neighbour carry over into the channel 1 estimate.
                double CGRR = (image.shortData[indxR0G0 - image.rowStride] & 0xffff);
                double CGGG = (image.shortData[indxR0G0] & 0xffff);
                double CGUU = (image.shortData[indxR0G0 + image.rowStride] & 0xffff);

                // ylw sums the guide at both neighbours and xlw sums the target there, each plus
                // 16. Masked values are never negative, so both sums are at least 16: the division
                // never divides by zero, and near-black neighbours can't make the ratio explode.
                // Example with all four neighbour samples 0 and CGGG 100: ylw = xlw = 16, each
                // estimate becomes 0 + 100 / 16 * 16 = 100, and the clamp below brings it back to
                // 0.
                double ylw = CGRR + CGUU + 16.0;
                double xlw = DGR + DGU + 16.0;
                // Each estimate starts at one target neighbour and adds the guide step from that
                // neighbour to the site, scaled by xlw / ylw so that a guide change becomes a
                // target change of comparable relative size. Example: DGR 1000, DGU 1200, CGRR
                // 500, CGUU 700 and CGGG 650 give ylw 1216 and xlw 2216. Then Gv1 = 1000 + 150 *
                // 2216 / 1216 ≈ 1273.36 and Gv2 = 1200 - 50 * 2216 / 1216 ≈ 1108.88.
                double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                // Gv2 mirrors Gv1 from the lower neighbour. When the site's guide lies between its
                // two neighbours, the steps CGGG - CGRR and CGGG - CGUU have opposite signs, so
                // averaging cancels much of the scaled correction.
                double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                double Gvmx, Gvmn;
                // Gvmx and Gvmn are the larger and the smaller target neighbour. On a tie, the
                // else branch makes both equal to DGR, which is the same pair either way, and the
                // clamp then pins the result to that single value.
                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                // The two estimates are averaged and clamped to [Gvmn, Gvmx]: Gvmn + 1.0 * (Gvmx -
                // Gvmn) equals Gvmx, and Gvmn + 0.0 * (Gvmx - Gvmn) equals Gvmn. In the example
                // above, (1273.36 + 1108.88) / 2 ≈ 1191.12 lies inside [1000, 1200] and is kept
                // unchanged.
                double ListEle4 = 0.5 * (Gv1 + Gv2);
                // The upper clamp stops a guide spike from pushing channel 1 past what its
                // neighbours show. Example: DGR = DGU = 1000, CGRR = CGUU = 500 and CGGG 800 give
                // ylw 1016, xlw 2016 and both estimates 1000 + 300 * 2016 / 1016 ≈ 1595.28. That
                // is above Gvmx, so the stored value is 1000.
                if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Writes channel 1 of the site itself; clampToShort receives the double, and its
                // result goes into the short buffer. Gvmn and Gvmx are masked samples, so every
                // value handed over here lies in [0, 65535]. The write is in place, so any later
                // read of this element, in this pass or in passes two and three, sees the new
                // value.
                image.shortData[indxR0G0 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);

                // The offset6 site uses the pixels one step to the left and right (±channels)
                // instead of above and below. Target, guide, ratio and clamp are the same as for
                // the site before it.
                DGR = (image.shortData[indxR0G2 - image.channels + 1] & 0xffff);
                DGU = (image.shortData[indxR0G2 + image.channels + 1] & 0xffff);
                CGRR = (image.shortData[indxR0G2 - image.channels] & 0xffff);
                CGGG = (image.shortData[indxR0G2] & 0xffff);
                CGUU = (image.shortData[indxR0G2 + image.channels] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;

                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                // Example with a flat guide: CGRR = CGGG = CGUU = 900 make both guide steps zero,
                // so Gv1 = DGR, Gv2 = DGU, and the result is their plain mean. With DGR 400 and
                // DGU 600 the site gets 500, already inside [400, 600].
                double ListEle6 = 0.5 * (Gv1 + Gv2);
                if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Example where a bright guide centre is held back: DGR 200, DGU 100, CGRR = CGUU
                // = 100 and CGGG 300 give ylw 216, xlw 316, Gv1 ≈ 492.59 and Gv2 ≈ 392.59. Their
                // mean, 442.59, is above Gvmx, so 200 is stored.
                image.shortData[indxR0G2 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle6);

                // The offset15 site, like the offset6 one, interpolates from the left and right
                // neighbours (±channels). If one of those neighbours is a site already written in
                // this band, its new channel 1 value is the one read.
                DGR = (image.shortData[indxR1G5 - image.channels + 1] & 0xffff);
                DGU = (image.shortData[indxR1G5 + image.channels + 1] & 0xffff);
                CGRR = (image.shortData[indxR1G5 - image.channels] & 0xffff);
                CGGG = (image.shortData[indxR1G5] & 0xffff);
                CGUU = (image.shortData[indxR1G5 + image.channels] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle8 = 0.5 * (Gv1 + Gv2);
                if (ListEle8 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle8 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle8 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle8 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Example near black, where the added 16 dominates: DGR 0, DGU 32, CGRR = CGUU = 0
                // and CGGG 8 give ylw 16, xlw 48 and a scale of 3. That makes Gv1 = 24 and Gv2 =
                // 56, and their mean of 40 is clamped down to 32.
                image.shortData[indxR1G5 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle8);

                // The offset16 site goes back to the pixels above and below. Example of a guide
                // midpoint mapping to a target midpoint: DGR 2000, DGU 1000, CGRR 800, CGUU 400
                // and CGGG 600 give ylw 1216 and xlw 3016. Then Gv1 ≈ 2000 - 496.05 = 1503.95 and
                // Gv2 ≈ 1000 + 496.05 = 1496.05, averaging 1500.00 inside [1000, 2000].
                DGR = (image.shortData[indxR1G3 - image.rowStride + 1] & 0xffff);
                DGU = (image.shortData[indxR1G3 + image.rowStride + 1] & 0xffff);
                CGRR = (image.shortData[indxR1G3 - image.rowStride] & 0xffff);
                CGGG = (image.shortData[indxR1G3] & 0xffff);
                CGUU = (image.shortData[indxR1G3 + image.rowStride] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;

                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle10 = 0.5 * (Gv1 + Gv2);
                if (ListEle10 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle10 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle10 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle10 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Last write of pass one for this tile. The column loop then moves j on by 6 *
                // channels, for example from 18 to 36 with three channels, and the same four
                // offsets address the next tile's sites.
                image.shortData[indxR1G3 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle10);
            }
            // Cancellation is tested once per six-row band, not per tile, so a cancel takes effect
            // only after the current band is finished. Returning here also skips passes two and
            // three, leaving channel 2 and the channel 1 sites of pass three as the buffer held
            // them.
            if (isCancelled())
                return null;
        }

        // Second pass: fill channel 2 the same way, using channel 1 as the guide
        for (int i = startRow; i < endRow; i += 6) {
            // Second walk over the same bands and tile columns, so each tile is revisited with the
            // same rowOffset and j. It reads channel 1 after pass one has finished the whole band
            // and before pass three rewrites channel 1 at its sixteen sites. Moving this loop
            // would change which channel 1 values guide channel 2.
            int rowOffset = image.rowStride * i;
            for (int j = 6 * image.channels; j < (image.rowStride - 6 * image.channels); j += 6 * image.channels) {

                // Eight sites per tile get channel 2, at offset21 to offset28. The sites from
                // offset22, offset23, offset26 and offset27 interpolate from the pixels one step
                // left and right; those from offset21, offset24, offset25 and offset28 use the
                // pixels one row above and below. They are handled in the order offset23,
                // offset22, offset25, offset28, offset21, offset24, offset26, offset27.
                int indxR1     = j + rowOffset + image.offset21;
                int indxR1G3   = j + rowOffset + image.offset22;
                int indxR1G5   = j + rowOffset + image.offset23;
                int indxR1G6   = j + rowOffset + image.offset24;
                int indxR1G10  = j + rowOffset + image.offset25;
                int indxR2G12  = j + rowOffset + image.offset26;
                int indxR2G14  = j + rowOffset + image.offset27;
                int indxR2G17  = j + rowOffset + image.offset28;

                // Target is now channel 2 (element + 2) and the guide is channel 1 (element + 1),
                // both read one pixel left and right of the offset23 site. Formula and clamp are
                // those of pass one with every channel index moved up by one.
                double DGR = (image.shortData[indxR1G5 - image.channels + 2] & 0xffff);
                double DGU = (image.shortData[indxR1G5 + image.channels + 2] & 0xffff);
                double CGRR = (image.shortData[indxR1G5 - image.channels + 1] & 0xffff);
                // CGGG is channel 1 at the site itself, so the site's channel 1 enters the
                // estimate as the buffer holds it now. That is pass one's result if this position
                // is one of its sites, and the earlier contents otherwise.
                double CGGG = (image.shortData[indxR1G5 + 1] & 0xffff);
                double CGUU = (image.shortData[indxR1G5 + image.channels + 1] & 0xffff);

                // Example with a dim target and a bright guide: DGR 300, DGU 500, CGRR 1000, CGUU
                // 1400 and CGGG 1300 give ylw 2416, xlw 816 and a scale of about 0.3377. Then Gv1
                // ≈ 300 + 101.32 = 401.32 and Gv2 ≈ 500 - 33.77 = 466.23, averaging about 433.77
                // within [300, 500]. The small scale shrinks guide steps down to the target's
                // level.
                double ylw = CGRR + CGUU + 16.0;
                double xlw = DGR + DGU + 16.0;
                double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                double Gvmx, Gvmn;
                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle4 = 0.5 * (Gv1 + Gv2);
                if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Writes channel 2 only; channels 0 and 1 of the site stay as read, so guide
                // values for the following sites are not disturbed by this store.
                image.shortData[indxR1G5 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);

                // The offset22 site also uses its left and right neighbours. If CGGG equals one
                // neighbour's guide value, that side's estimate is exactly its target sample: CGGG
                // = CGRR = 700 gives Gv1 = DGR whatever the scale.
                DGR = (image.shortData[indxR1G3 - image.channels + 2] & 0xffff);
                DGU = (image.shortData[indxR1G3 + image.channels + 2] & 0xffff);
                CGRR = (image.shortData[indxR1G3 - image.channels + 1] & 0xffff);
                CGGG = (image.shortData[indxR1G3 + 1] & 0xffff);
                CGUU = (image.shortData[indxR1G3 + image.channels + 1] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;

                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle6 = 0.5 * (Gv1 + Gv2);
                if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Example where the guide points outside the target range: DGR 1200, DGU 800, CGRR
                // 3000, CGUU 1000 and CGGG 2500 give ylw 4016, xlw 2016, Gv1 ≈ 949.00 and Gv2 ≈
                // 1552.99. Their mean of about 1251.00 is above Gvmx, so 1200 is stored.
                image.shortData[indxR1G3 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle6);

                // The offset25 site switches to the pixels one row above and one row below
                // (±rowStride) for both target and guide; DGR now holds the upper target sample
                // and DGU the lower one.
                DGR = (image.shortData[indxR1G10 - image.rowStride + 2] & 0xffff);
                DGU = (image.shortData[indxR1G10 + image.rowStride + 2] & 0xffff);
                CGRR = (image.shortData[indxR1G10 - image.rowStride + 1] & 0xffff);
                CGGG = (image.shortData[indxR1G10 + 1] & 0xffff);
                CGUU = (image.shortData[indxR1G10 + image.rowStride + 1] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle8 = 0.5 * (Gv1 + Gv2);
                if (ListEle8 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle8 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle8 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle8 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Example with small counts: DGR 10, DGU 20, CGRR = CGUU = 5 and CGGG 15 give ylw
                // 26, xlw 46 and a scale of about 1.769. Then Gv1 ≈ 27.69 and Gv2 ≈ 37.69, and
                // their mean of 32.69 is clamped down to 20.
                image.shortData[indxR1G10 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle8);

                // The offset28 site is also interpolated vertically, reading one row up and one
                // row down from wherever offset28 places it. Each site's estimate reads only
                // buffer values and never the doubles computed for an earlier site.
                DGR = (image.shortData[indxR2G17 - image.rowStride + 2] & 0xffff);
                DGU = (image.shortData[indxR2G17 + image.rowStride + 2] & 0xffff);
                CGRR = (image.shortData[indxR2G17 - image.rowStride + 1] & 0xffff);
                CGGG = (image.shortData[indxR2G17 + 1] & 0xffff);
                CGUU = (image.shortData[indxR2G17 + image.rowStride + 1] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;

                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle10 = 0.5 * (Gv1 + Gv2);
                if (ListEle10 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle10 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle10 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle10 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // All arithmetic is in double, so a fractional estimate reaches clampToShort
                // unrounded: DGR 101 and DGU 102 under a flat guide give 101.5, and how that
                // fraction is stored is decided inside clampToShort.
                image.shortData[indxR2G17 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle10);

                // The offset21 site is vertical as well. When the two target neighbours agree, for
                // example DGR = DGU = 800, Gvmn = Gvmx = 800, so the clamp stores exactly 800
                // whatever the guide says.
                DGR = (image.shortData[indxR1 - image.rowStride + 2] & 0xffff);
                DGU = (image.shortData[indxR1 + image.rowStride + 2] & 0xffff);
                CGRR = (image.shortData[indxR1 - image.rowStride + 1] & 0xffff);
                CGGG = (image.shortData[indxR1 + 1] & 0xffff);
                CGUU = (image.shortData[indxR1 + image.rowStride + 1] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;

                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle12 = 0.5 * (Gv1 + Gv2);
                if (ListEle12 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle12 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle12 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle12 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // The upper end of the range is bounded by the masked samples: with DGR = DGU =
                // 65535, nothing larger than 65535 can reach clampToShort, even if the guide step
                // is large.
                image.shortData[indxR1 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle12);

                // The offset24 site is the last of the four vertical ones in this pass. With CGGG
                // halfway between CGRR and CGUU, the two guide steps are equal and opposite, so
                // the average is (DGR + DGU) / 2 whatever the scale. CGRR 200, CGUU 600, CGGG 400,
                // DGR 100 and DGU 900 store 500.
                DGR = (image.shortData[indxR1G6 - image.rowStride + 2] & 0xffff);
                DGU = (image.shortData[indxR1G6 + image.rowStride + 2] & 0xffff);
                CGRR = (image.shortData[indxR1G6 - image.rowStride + 1] & 0xffff);
                CGGG = (image.shortData[indxR1G6 + 1] & 0xffff);
                CGUU = (image.shortData[indxR1G6 + image.rowStride + 1] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;

                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle14 = 0.5 * (Gv1 + Gv2);
                if (ListEle14 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle14 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle14 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle14 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                // Sites are written in the fixed order given above. Order matters only where one
                // site's new channel 2 value is another site's target neighbour later in the same
                // tile or band.
                image.shortData[indxR1G6 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle14);

                // The offset26 site returns to left and right neighbours. Example where the clamp
                // raises the value: DGR 500, DGU 600, CGRR = CGUU = 2000 and CGGG 1000 give ylw
                // 4016, xlw 1116, Gv1 ≈ 222.11 and Gv2 ≈ 322.11. Their mean of 272.11 is below
                // Gvmn, so 500 is stored.
                DGR = (image.shortData[indxR2G12 - image.channels + 2] & 0xffff);
                DGU = (image.shortData[indxR2G12 + image.channels + 2] & 0xffff);
                CGRR = (image.shortData[indxR2G12 - image.channels + 1] & 0xffff);
                CGGG = (image.shortData[indxR2G12 + 1] & 0xffff);
                CGUU = (image.shortData[indxR2G12 + image.channels + 1] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle16 = 0.5 * (Gv1 + Gv2);
                if (ListEle16 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle16 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle16 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle16 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                image.shortData[indxR2G12 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle16);

                // The offset27 site closes the pass, again horizontally. After its store, all
                // eight channel 2 sites of this tile hold their new values.
                DGR = (image.shortData[indxR2G14 - image.channels + 2] & 0xffff);
                DGU = (image.shortData[indxR2G14 + image.channels + 2] & 0xffff);
                CGRR = (image.shortData[indxR2G14 - image.channels + 1] & 0xffff);
                CGGG = (image.shortData[indxR2G14 + 1] & 0xffff);
                CGUU = (image.shortData[indxR2G14 + image.channels + 1] & 0xffff);

                ylw = CGRR + CGUU + 16.0;
                xlw = DGR + DGU + 16.0;
                Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                if (DGU > DGR) {
                    Gvmx = DGU;
                    Gvmn = DGR;
                } else {
                    Gvmx = DGR;
                    Gvmn = DGU;
                }

                double ListEle18 = 0.5 * (Gv1 + Gv2);
                if (ListEle18 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                    ListEle18 = Gvmn + 1.0 * (Gvmx - Gvmn);
                } else if (ListEle18 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                    ListEle18 = Gvmn + 0.0 * (Gvmx - Gvmn);
                }
                image.shortData[indxR2G14 + 2] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle18);
            }
            // Same per-band cancellation point as in pass one. Leaving here keeps every channel 2
            // result already written and skips all of pass three.
            if (isCancelled())
                return null;
        }

        // Third pass: fill channel 1 at the remaining sites, interpolating across the direction
        // with the smaller gradient, or averaging both directions when the gradients are equal
        for (int i = startRow; i < endRow; i += 6) {
            // Third walk over the same bands and tiles. This pass writes channel 1 only, so pass
            // two's channel 2 values stay as written. Its target neighbours come from channel 1,
            // which holds pass one's results wherever a neighbour is one of pass one's sites.
            int rowOffset = image.rowStride * i;
            for (int j = 6 * image.channels; j < (image.rowStride - 6 * image.channels); j += 6 * image.channels) {

                int indxR3     = j + rowOffset + image.offset21;
                int indxR3G3   = j + rowOffset + image.offset22;
                int indxR3G5   = j + rowOffset + image.offset23;
                int indxR3G6   = j + rowOffset + image.offset24;
                int indxR3G10  = j + rowOffset + image.offset25;
                int indxR4G12  = j + rowOffset + image.offset26;
                int indxR4G14  = j + rowOffset + image.offset27;
                int indxR4G17  = j + rowOffset + image.offset28;

                // Sixteen sites per tile are estimated below, at offset1 to offset4, offset7 to
                // offset14 and offset17 to offset20. The order is offset8, offset20, offset18,
                // offset10, offset12, offset2, offset4, offset14, offset13, offset3, offset1,
                // offset11, offset9, offset19, offset7, offset17. Each site reads its neighbours'
                // channel 1 as the buffer holds it at that moment, including values stored earlier
                // in this same loop.
                int indxR0 = j + rowOffset + image.offset1;
                int indxR0G0 = j + rowOffset + image.offset2;
                int indxR0G1 = j + rowOffset + image.offset3;
                int indxR0G2 = j + rowOffset + image.offset4;
                int indxR1G5 = j + rowOffset + image.offset5;
                int indxR1G6 = j + rowOffset + image.offset6;
                int indxR1G7 = j + rowOffset + image.offset7;
                int indxR1G8 = j + rowOffset + image.offset8;
                int indxR1G3 = j + rowOffset + image.offset9;
                int indxR1G4 = j + rowOffset + image.offset10;
                int indxR2G9 = j + rowOffset + image.offset11;
                int indxR2G10 = j + rowOffset + image.offset12;
                int indxR2G11 = j + rowOffset + image.offset13;
                int indxR2G12 = j + rowOffset + image.offset14;
                int indxR2G13 = j + rowOffset + image.offset15;
                int indxR2G14 = j + rowOffset + image.offset16;
                int indxR2G15 = j + rowOffset + image.offset17;
                int indxR2G16 = j + rowOffset + image.offset18;
                int indxR2G17 = j + rowOffset + image.offset19;
                int indxR2G18 = j + rowOffset + image.offset20;

                // ADG measures channel 0 change along the row around the offset8 site: the jump
                // between the pixels one step left and right, plus the curvature |2c - left2 -
                // right2| using the pixels two steps away. Example: left 100, right 300, centre
                // 200, left2 100 and right2 300 give ADG = 200 + |400 - 400| = 200. The arithmetic
                // is int, and the largest possible sum, 65535 + 131070, fits easily.
                double ADG = Math.abs((image.shortData[indxR1G8 - image.channels] & 0xffff) - (image.shortData[indxR1G8 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G8] & 0xffff) - (image.shortData[indxR1G8 - 2 * image.channels] & 0xffff) - (image.shortData[indxR1G8 + 2 * image.channels] & 0xffff));
                // ADU is the same measure down the column (±rowStride and ±2 * rowStride). The
                // curvature term catches a dip or peak even when the outer samples match: above
                // and below 500, two rows away also 500, and centre 200 give ADU = 0 + |400 -
                // 1000| = 600.
                double ADU = Math.abs((image.shortData[indxR1G8 - image.rowStride] & 0xffff) - (image.shortData[indxR1G8 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G8] & 0xffff) - (image.shortData[indxR1G8 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR1G8 + 2 * image.rowStride] & 0xffff));
                // A larger change along the row sends the estimate down the column, where channel
                // 0 changes less; with ADG 200 and ADU 0 from the examples, this branch is taken.
                // Both comparisons are strict, so equal measures, including 0 and 0 in a flat
                // patch, fall through to the averaging branch.
                if (ADG > ADU) {
                    // Vertical neighbours for the offset8 site are one row above and two rows
                    // below, and both count equally in the mean even though one is twice as far
                    // away. Example: DGR 1000, DGU 1400, CGRR 600, CGUU 1000 and CGGG 700 give ylw
                    // 1616 and xlw 2416. Then Gv1 ≈ 1149.50 and Gv2 ≈ 951.49, and 1050.50 is
                    // stored inside [1000, 1400].
                    double DGR = (image.shortData[indxR1G8 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G8 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G8 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR1G8] & 0xffff);
                    double CGUU = (image.shortData[indxR1G8 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    // Exactly one of the three branches stores a value, so each site gets a single
                    // channel 1 write in this pass.
                    image.shortData[indxR1G8 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR1G8 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G8 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G8 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G8] & 0xffff);
                    double CGUU = (image.shortData[indxR1G8 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    // Example of the row estimate with unequal distances: DGR 600 (one left), DGU
                    // 600 (two right), CGRR 300, CGUU 500 and CGGG 400 give a scale of 1216 / 816
                    // ≈ 1.490. The steps are +149.02 and -149.02, so the stored mean is 600.
                    image.shortData[indxR1G8 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR1G8 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G8 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G8 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G8] & 0xffff);
                    double CGUU = (image.shortData[indxR1G8 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    // The vertical estimate reuses the same locals after the horizontal one has
                    // been saved in ListEle4, so the order of these two blocks does not change the
                    // result.
                    DGR = (image.shortData[indxR1G8 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR1G8 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR1G8 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR1G8] & 0xffff);
                    CGUU = (image.shortData[indxR1G8 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    // The mean of two clamped values lies between the smaller of the two minima
                    // and the larger of the two maxima. Example: a horizontal estimate of 800 from
                    // [700, 900] and a vertical one of 1000 from [950, 1100] store 900.
                    image.shortData[indxR1G8 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset20 site uses the same neighbour layout as offset8: one step before and
                // two steps after the site along both row and column, with the same symmetric
                // gradient test on channel 0.
                ADG = Math.abs((image.shortData[indxR2G18 - image.channels] & 0xffff) - (image.shortData[indxR2G18 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G18] & 0xffff) - (image.shortData[indxR2G18 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G18 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G18 - image.rowStride] & 0xffff) - (image.shortData[indxR2G18 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G18] & 0xffff) - (image.shortData[indxR2G18 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G18 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR2G18 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G18 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G18 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G18] & 0xffff);
                    double CGUU = (image.shortData[indxR2G18 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G18 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR2G18 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G18 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G18 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G18] & 0xffff);
                    double CGUU = (image.shortData[indxR2G18 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G18 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G18 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G18 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G18 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G18] & 0xffff);
                    double CGUU = (image.shortData[indxR2G18 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G18 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G18 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G18 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G18] & 0xffff);
                    CGUU = (image.shortData[indxR2G18 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    // In the tie case the site's channel 1 is written once, after both estimates
                    // exist; the first estimate is never stored on its own.
                    image.shortData[indxR2G18 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset18 site, again with neighbours one before and two after along row and
                // column.
                ADG = Math.abs((image.shortData[indxR2G16 - image.channels] & 0xffff) - (image.shortData[indxR2G16 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G16] & 0xffff) - (image.shortData[indxR2G16 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G16 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G16 - image.rowStride] & 0xffff) - (image.shortData[indxR2G16 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G16] & 0xffff) - (image.shortData[indxR2G16 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G16 + 2 * image.rowStride] & 0xffff));
                // Example that ends in a tie: left and right 400, centre 500, left2 and right2 400
                // give ADG = 0 + |1000 - 800| = 200. Above 300, below 500, centre 400, above2 200
                // and below2 600 give ADU = 200 + 0 = 200, so both directions are averaged.
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR2G16 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G16 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G16 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G16] & 0xffff);
                    double CGUU = (image.shortData[indxR2G16 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G16 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR2G16 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G16 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G16 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G16] & 0xffff);
                    double CGUU = (image.shortData[indxR2G16 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G16 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G16 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G16 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G16 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G16] & 0xffff);
                    double CGUU = (image.shortData[indxR2G16 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G16 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G16 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G16 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G16] & 0xffff);
                    CGUU = (image.shortData[indxR2G16 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G16 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset10 site completes the group of four sites whose neighbours lie one
                // step before and two steps after the site in both directions.
                ADG = Math.abs((image.shortData[indxR1G4 - image.channels] & 0xffff) - (image.shortData[indxR1G4 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G4] & 0xffff) - (image.shortData[indxR1G4 - 2 * image.channels] & 0xffff) - (image.shortData[indxR1G4 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR1G4 - image.rowStride] & 0xffff) - (image.shortData[indxR1G4 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G4] & 0xffff) - (image.shortData[indxR1G4 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR1G4 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR1G4 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G4 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G4 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR1G4] & 0xffff);
                    double CGUU = (image.shortData[indxR1G4 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G4 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR1G4 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G4 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G4 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G4] & 0xffff);
                    double CGUU = (image.shortData[indxR1G4 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G4 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR1G4 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G4 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G4 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G4] & 0xffff);
                    double CGUU = (image.shortData[indxR1G4 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR1G4 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR1G4 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR1G4 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR1G4] & 0xffff);
                    CGUU = (image.shortData[indxR1G4 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G4 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // From the offset12 site on, the vertical neighbours flip to two rows above and
                // one row below (-2 * rowStride and +rowStride), while the horizontal ones stay
                // one left and two right. The gradient test itself stays symmetric about the site.
                ADG = Math.abs((image.shortData[indxR2G10 - image.channels] & 0xffff) - (image.shortData[indxR2G10 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G10] & 0xffff) - (image.shortData[indxR2G10 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G10 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G10 - image.rowStride] & 0xffff) - (image.shortData[indxR2G10 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G10] & 0xffff) - (image.shortData[indxR2G10 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G10 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    // Example with equal samples on both sides: DGR = DGU = 3000 and CGRR = CGUU =
                    // CGGG = 1500 make both guide steps zero, so the estimate is exactly 3000, and
                    // the clamp to [3000, 3000] leaves it there.
                    double DGR = (image.shortData[indxR2G10 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G10 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G10 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G10] & 0xffff);
                    double CGUU = (image.shortData[indxR2G10 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    // Example with the flipped vertical layout: DGR 2000 (two up), DGU 1000 (one
                    // down), CGRR 1000, CGUU 500 and CGGG 800 give ylw 1516 and xlw 3016. Then Gv1
                    // ≈ 1602.11 and Gv2 ≈ 1596.83, and about 1599.47 is stored inside [1000,
                    // 2000].
                    image.shortData[indxR2G10 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR2G10 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G10 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G10 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G10] & 0xffff);
                    double CGUU = (image.shortData[indxR2G10 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G10 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G10 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G10 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G10 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G10] & 0xffff);
                    double CGUU = (image.shortData[indxR2G10 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G10 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G10 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G10 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G10] & 0xffff);
                    CGUU = (image.shortData[indxR2G10 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G10 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset2 site shares the offset12 layout: two rows up and one row down
                // vertically, one pixel left and two right horizontally.
                ADG = Math.abs((image.shortData[indxR0G0 - image.channels] & 0xffff) - (image.shortData[indxR0G0 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0G0] & 0xffff) - (image.shortData[indxR0G0 - 2 * image.channels] & 0xffff) - (image.shortData[indxR0G0 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR0G0 - image.rowStride] & 0xffff) - (image.shortData[indxR0G0 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0G0] & 0xffff) - (image.shortData[indxR0G0 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR0G0 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR0G0 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G0 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G0 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR0G0] & 0xffff);
                    double CGUU = (image.shortData[indxR0G0 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G0 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR0G0 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G0 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G0 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0G0] & 0xffff);
                    double CGUU = (image.shortData[indxR0G0 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G0 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR0G0 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G0 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G0 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0G0] & 0xffff);
                    double CGUU = (image.shortData[indxR0G0 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR0G0 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR0G0 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR0G0 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR0G0] & 0xffff);
                    CGUU = (image.shortData[indxR0G0 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G0 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset4 site, with the same layout as offset2 and offset12. On a tie, the
                // horizontal estimate goes into ListEle4 and the vertical one into ListEle6, and
                // half their sum is stored; 1000 one way and 1200 the other give 1100.
                ADG = Math.abs((image.shortData[indxR0G2 - image.channels] & 0xffff) - (image.shortData[indxR0G2 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0G2] & 0xffff) - (image.shortData[indxR0G2 - 2 * image.channels] & 0xffff) - (image.shortData[indxR0G2 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR0G2 - image.rowStride] & 0xffff) - (image.shortData[indxR0G2 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0G2] & 0xffff) - (image.shortData[indxR0G2 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR0G2 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR0G2 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G2 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G2 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR0G2] & 0xffff);
                    double CGUU = (image.shortData[indxR0G2 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G2 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR0G2 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G2 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G2 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0G2] & 0xffff);
                    double CGUU = (image.shortData[indxR0G2 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G2 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR0G2 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G2 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G2 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0G2] & 0xffff);
                    double CGUU = (image.shortData[indxR0G2 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR0G2 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR0G2 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR0G2 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR0G2] & 0xffff);
                    CGUU = (image.shortData[indxR0G2 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G2 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset14 site closes the group with vertical neighbours two up and one down
                // and horizontal neighbours one left and two right.
                ADG = Math.abs((image.shortData[indxR2G12 - image.channels] & 0xffff) - (image.shortData[indxR2G12 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G12] & 0xffff) - (image.shortData[indxR2G12 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G12 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G12 - image.rowStride] & 0xffff) - (image.shortData[indxR2G12 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G12] & 0xffff) - (image.shortData[indxR2G12 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G12 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR2G12 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G12 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G12 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G12] & 0xffff);
                    double CGUU = (image.shortData[indxR2G12 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G12 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR2G12 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G12 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G12 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G12] & 0xffff);
                    double CGUU = (image.shortData[indxR2G12 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G12 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G12 - image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G12 + 2 * image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G12 - image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G12] & 0xffff);
                    double CGUU = (image.shortData[indxR2G12 + 2 * image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G12 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G12 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G12 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G12] & 0xffff);
                    CGUU = (image.shortData[indxR2G12 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G12 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // Offset13 starts the group whose neighbours are two steps before and one step
                // after the site in both directions: two rows above and one below, two pixels left
                // and one right.
                ADG = Math.abs((image.shortData[indxR2G11 - image.channels] & 0xffff) - (image.shortData[indxR2G11 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G11] & 0xffff) - (image.shortData[indxR2G11 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G11 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G11 - image.rowStride] & 0xffff) - (image.shortData[indxR2G11 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G11] & 0xffff) - (image.shortData[indxR2G11 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G11 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR2G11 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G11 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G11 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G11] & 0xffff);
                    double CGUU = (image.shortData[indxR2G11 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G11 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    // Horizontal neighbours are now two pixels left and one right (-2 * channels,
                    // +channels). Example where target equals guide: DGR = CGRR = 400, DGU = CGUU
                    // = 800 and CGGG 500 give ylw = xlw = 1216 and a scale of 1. Then Gv1 = 400 +
                    // 100 = 500 and Gv2 = 800 - 300 = 500, so the site gets 500, its own guide
                    // value.
                    double DGR = (image.shortData[indxR2G11 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G11 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G11 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G11] & 0xffff);
                    double CGUU = (image.shortData[indxR2G11 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G11 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G11 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G11 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G11 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G11] & 0xffff);
                    double CGUU = (image.shortData[indxR2G11 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G11 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G11 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G11 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G11] & 0xffff);
                    CGUU = (image.shortData[indxR2G11 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G11 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset3 site, with the same two-before, one-after layout as offset13. A
                // value stored here can serve as a target neighbour for later sites in this loop,
                // because channel 1 reads come straight from the buffer.
                ADG = Math.abs((image.shortData[indxR0G1 - image.channels] & 0xffff) - (image.shortData[indxR0G1 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0G1] & 0xffff) - (image.shortData[indxR0G1 - 2 * image.channels] & 0xffff) - (image.shortData[indxR0G1 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR0G1 - image.rowStride] & 0xffff) - (image.shortData[indxR0G1 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0G1] & 0xffff) - (image.shortData[indxR0G1 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR0G1 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR0G1 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G1 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G1 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR0G1] & 0xffff);
                    double CGUU = (image.shortData[indxR0G1 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G1 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR0G1 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G1 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G1 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0G1] & 0xffff);
                    double CGUU = (image.shortData[indxR0G1 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G1 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR0G1 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0G1 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0G1 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0G1] & 0xffff);
                    double CGUU = (image.shortData[indxR0G1 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR0G1 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR0G1 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR0G1 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR0G1] & 0xffff);
                    CGUU = (image.shortData[indxR0G1 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0G1 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset1 site uses the same layout. Its gradient reads reach two rows above
                // and two pixels to the left of the site, the farthest any read in this pass goes
                // from a site in those directions.
                ADG = Math.abs((image.shortData[indxR0 - image.channels] & 0xffff) - (image.shortData[indxR0 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0] & 0xffff) - (image.shortData[indxR0 - 2 * image.channels] & 0xffff) - (image.shortData[indxR0 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR0 - image.rowStride] & 0xffff) - (image.shortData[indxR0 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR0] & 0xffff) - (image.shortData[indxR0 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR0 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR0 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR0] & 0xffff);
                    double CGUU = (image.shortData[indxR0 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR0 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0] & 0xffff);
                    double CGUU = (image.shortData[indxR0 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR0 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR0 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR0 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR0] & 0xffff);
                    double CGUU = (image.shortData[indxR0 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR0 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR0 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR0 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR0] & 0xffff);
                    CGUU = (image.shortData[indxR0 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR0 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset11 site closes the two-before, one-after group.
                ADG = Math.abs((image.shortData[indxR2G9 - image.channels] & 0xffff) - (image.shortData[indxR2G9 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G9] & 0xffff) - (image.shortData[indxR2G9 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G9 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G9 - image.rowStride] & 0xffff) - (image.shortData[indxR2G9 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G9] & 0xffff) - (image.shortData[indxR2G9 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G9 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR2G9 - 2 * image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G9 + image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G9 - 2 * image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G9] & 0xffff);
                    double CGUU = (image.shortData[indxR2G9 + image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G9 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR2G9 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G9 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G9 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G9] & 0xffff);
                    double CGUU = (image.shortData[indxR2G9 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G9 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G9 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G9 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G9 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G9] & 0xffff);
                    double CGUU = (image.shortData[indxR2G9 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G9 - 2 * image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G9 + image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G9 - 2 * image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G9] & 0xffff);
                    CGUU = (image.shortData[indxR2G9 + image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G9 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // Offset9 starts the last group: vertical neighbours one row above and two below,
                // horizontal neighbours two pixels left and one right.
                ADG = Math.abs((image.shortData[indxR1G3 - image.channels] & 0xffff) - (image.shortData[indxR1G3 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G3] & 0xffff) - (image.shortData[indxR1G3 - 2 * image.channels] & 0xffff) - (image.shortData[indxR1G3 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR1G3 - image.rowStride] & 0xffff) - (image.shortData[indxR1G3 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G3] & 0xffff) - (image.shortData[indxR1G3 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR1G3 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR1G3 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G3 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G3 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR1G3] & 0xffff);
                    double CGUU = (image.shortData[indxR1G3 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G3 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR1G3 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G3 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G3 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G3] & 0xffff);
                    double CGUU = (image.shortData[indxR1G3 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G3 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR1G3 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G3 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G3 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G3] & 0xffff);
                    double CGUU = (image.shortData[indxR1G3 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR1G3 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR1G3 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR1G3 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR1G3] & 0xffff);
                    CGUU = (image.shortData[indxR1G3 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G3 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset19 site, with the same mixed layout as offset9.
                ADG = Math.abs((image.shortData[indxR2G17 - image.channels] & 0xffff) - (image.shortData[indxR2G17 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G17] & 0xffff) - (image.shortData[indxR2G17 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G17 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G17 - image.rowStride] & 0xffff) - (image.shortData[indxR2G17 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G17] & 0xffff) - (image.shortData[indxR2G17 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G17 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR2G17 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G17 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G17 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G17] & 0xffff);
                    double CGUU = (image.shortData[indxR2G17 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G17 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR2G17 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G17 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G17 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G17] & 0xffff);
                    double CGUU = (image.shortData[indxR2G17 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G17 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G17 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G17 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G17 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G17] & 0xffff);
                    double CGUU = (image.shortData[indxR2G17 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G17 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G17 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G17 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G17] & 0xffff);
                    CGUU = (image.shortData[indxR2G17 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G17 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset7 site, with the same mixed layout as offset9 and offset19.
                ADG = Math.abs((image.shortData[indxR1G7 - image.channels] & 0xffff) - (image.shortData[indxR1G7 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G7] & 0xffff) - (image.shortData[indxR1G7 - 2 * image.channels] & 0xffff) - (image.shortData[indxR1G7 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR1G7 - image.rowStride] & 0xffff) - (image.shortData[indxR1G7 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR1G7] & 0xffff) - (image.shortData[indxR1G7 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR1G7 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR1G7 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G7 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G7 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR1G7] & 0xffff);
                    double CGUU = (image.shortData[indxR1G7 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G7 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR1G7 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G7 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G7 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G7] & 0xffff);
                    double CGUU = (image.shortData[indxR1G7 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G7 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR1G7 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR1G7 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR1G7 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR1G7] & 0xffff);
                    double CGUU = (image.shortData[indxR1G7 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR1G7 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR1G7 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR1G7 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR1G7] & 0xffff);
                    CGUU = (image.shortData[indxR1G7 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR1G7 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }

                // The offset17 site is the last of the sixteen; after its store, every channel 1
                // site of this pass in the tile holds its new value.
                ADG = Math.abs((image.shortData[indxR2G15 - image.channels] & 0xffff) - (image.shortData[indxR2G15 + image.channels] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G15] & 0xffff) - (image.shortData[indxR2G15 - 2 * image.channels] & 0xffff) - (image.shortData[indxR2G15 + 2 * image.channels] & 0xffff));
                ADU = Math.abs((image.shortData[indxR2G15 - image.rowStride] & 0xffff) - (image.shortData[indxR2G15 + image.rowStride] & 0xffff)) + Math.abs(2 * (image.shortData[indxR2G15] & 0xffff) - (image.shortData[indxR2G15 - 2 * image.rowStride] & 0xffff) - (image.shortData[indxR2G15 + 2 * image.rowStride] & 0xffff));
                if (ADG > ADU) {
                    double DGR = (image.shortData[indxR2G15 - image.rowStride + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G15 + 2 * image.rowStride + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G15 - image.rowStride] & 0xffff);
                    double CGGG = (image.shortData[indxR2G15] & 0xffff);
                    double CGUU = (image.shortData[indxR2G15 + 2 * image.rowStride] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G15 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else if (ADU > ADG) {
                    double DGR = (image.shortData[indxR2G15 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G15 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G15 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G15] & 0xffff);
                    double CGUU = (image.shortData[indxR2G15 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }

                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    image.shortData[indxR2G15 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(ListEle4);
                } else {
                    double DGR = (image.shortData[indxR2G15 - 2 * image.channels + 1] & 0xffff);
                    double DGU = (image.shortData[indxR2G15 + image.channels + 1] & 0xffff);
                    double CGRR = (image.shortData[indxR2G15 - 2 * image.channels] & 0xffff);
                    double CGGG = (image.shortData[indxR2G15] & 0xffff);
                    double CGUU = (image.shortData[indxR2G15 + image.channels] & 0xffff);

                    double ylw = CGRR + CGUU + 16.0;
                    double xlw = DGR + DGU + 16.0;
                    double Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    double Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    double Gvmx, Gvmn;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle4 = 0.5 * (Gv1 + Gv2);
                    if (ListEle4 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle4 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle4 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }

                    DGR = (image.shortData[indxR2G15 - image.rowStride + 1] & 0xffff);
                    DGU = (image.shortData[indxR2G15 + 2 * image.rowStride + 1] & 0xffff);
                    CGRR = (image.shortData[indxR2G15 - image.rowStride] & 0xffff);
                    CGGG = (image.shortData[indxR2G15] & 0xffff);
                    CGUU = (image.shortData[indxR2G15 + 2 * image.rowStride] & 0xffff);

                    ylw = CGRR + CGUU + 16.0;
                    xlw = DGR + DGU + 16.0;
                    Gv1 = DGR + 1.0 * (CGGG - CGRR) / ylw * xlw;
                    Gv2 = DGU + 1.0 * (CGGG - CGUU) / ylw * xlw;
                    if (DGU > DGR) {
                        Gvmx = DGU;
                        Gvmn = DGR;
                    } else {
                        Gvmx = DGR;
                        Gvmn = DGU;
                    }
                    double ListEle6 = 0.5 * (Gv1 + Gv2);
                    if (ListEle6 > Gvmn + 1.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 1.0 * (Gvmx - Gvmn);
                    } else if (ListEle6 < Gvmn + 0.0 * (Gvmx - Gvmn)) {
                        ListEle6 = Gvmn + 0.0 * (Gvmx - Gvmn);
                    }
                    // As in every tie case, the stored value is the mean of two clamped estimates,
                    // computed in double and narrowed once by clampToShort, with no rounding
                    // between the two halves.
                    image.shortData[indxR2G15 + 1] = DemosaicAdaptiveXTransWorker.clampToShort(0.5*(ListEle4+ListEle6));
                }
            }
            // Per-band cancellation in the last pass: bands already done keep their new channel 1
            // values, and the rest of the band range stays as pass two left it.
            if (isCancelled())
                return null;
        }

        // A cancel seen at this point still skips the final progress update, so the reported
        // progress stays at 1.
        if (isCancelled())
            return null;
        // The only progress update besides 1; a listener waiting for 100 sees it once all three
        // passes have covered the band.
        setProgress(100);
        // The null is the Void result; done() calls get() only to surface exceptions, never to use
        // a value.
        return null;
    }

    /**
     * Runs on the event dispatch thread after doInBackground has ended in any way. get() does not
     * block here because the work is finished. It throws ExecutionException wrapping whatever
     * demosaic() threw, CancellationException after cancel(), and InterruptedException only if the
     * calling thread was interrupted.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // Only a failure of the background run reaches WorkerErrorDialog.showWorkerError,
            // together with a fixed label string. Interruption and cancellation are ignored, so a
            // cancelled worker ends without any message.
            WorkerErrorDialog.showWorkerError(e, new String("ShortAdaptiveXTransRedBlueDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * SwingWorker calls this once on its worker thread after execute(); it delegates to
     * demosaic(), whose null becomes the result that get() returns in done(). Exceptions are not
     * caught here, so they reach done() through get().
     */
    @Override
    protected Object doInBackground() {
        return demosaic();
    }

}
