/*
 * Runs as a SwingWorker over one slice of tile rows. doInBackground calls interpolate on a
 * background thread, and done, on the event dispatch thread, passes any exception to
 * WorkerErrorDialog. interpolate makes three complete sweeps over the same 6 by 6 tiles. Each
 * sweep finishes every tile row before the next begins, and later sweeps read what earlier ones
 * wrote into grid.intData. Pass 2 takes its guide from the element one away at the sampleOffset21
 * to sampleOffset36 sites, which is where IntegerAdaptiveXTransGreenDemosaicWorker writes for the
 * same offsets, so its results depend on that worker having already run over these tiles.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that fills missing colour elements in grid.intData, in place, for the rows
 * it was given. The image is walked in 6 by 6 pixel tiles, and inside each tile the sites come
 * from grid's sampleOffsetNN values. At each site, elements one or two positions before or after
 * it in the array are written. The guide is either the site's own element or the element one
 * position away.
 */
class IntegerAdaptiveXTransRedBlueDemosaicWorker extends SwingWorker {
    /**
     * Pixel rows of the tile origins. The sweeps visit r = startRow, startRow + 6, and so on,
     * while r < endRow. The constructor raises startRow to at least 6 and lowers endRow to at most
     * grid.height - 6. A slice given rows 0 to 4000 of an image 4000 high therefore sweeps tile
     * rows 6, 12, ... 3990. A slice starting at 8 keeps its tiles at 8, 14, ..., because nothing
     * realigns the start to a multiple of 6.
     */
    private int startRow, endRow;//starting and ending rows
    /**
     * Shared image whose intData is read and written in place. Its bands, rowStride, height and
     * sampleOffset01 to sampleOffset36 fields fix how pixels and tile sites map to array indices.
     * Reads reach up to two rows above and below a site. If workers on adjacent slices of the same
     * grid run at the same time, one can therefore read elements another is writing near their
     * common boundary rows.
     */
    final XTransDemosaicWorker grid;

    /**
     * Only stores the image and the slice bounds. The bounds are clamped so that a six-row margin
     * stays unswept at the top and bottom of the image. If the clamped range is empty the row
     * loops never run. For example, rowStart 0 and rowEnd 4 on an image 10 rows high give startRow
     * 6 and endRow 4, and interpolate then just sets progress to 1 and then 100.
     */
    IntegerAdaptiveXTransRedBlueDemosaicWorker (XTransDemosaicWorker xTransDemosaicWorker, int rowStart, int rowEnd) {
        grid = xTransDemosaicWorker;
        startRow = rowStart;
        // Starting no higher than row 6 leaves a whole tile of rows above the first tile
        // processed. That is room for the reads up to two rows above a site, such as site - 2 *
        // grid.rowStride in pass 3.
        if (startRow < 6) startRow = 6;
        endRow = rowEnd;
        // endRow bounds the first row of a tile and is exclusive. A tile may still start just
        // above height - 6 and extend five rows below its start. With height 100, endRow becomes
        // 94.
        if (endRow > (grid.height - 6)) endRow = grid.height - 6;
    }

    /*
     * Every interpolation step below follows the same pattern: the missing sample at the
     * centre is estimated from the two neighbours of the target channel, corrected by the
     * ratio of the guide channel at the centre to the guide channel at those neighbours.
     * The two estimates are averaged and clamped to the range of the two neighbours.
     */
    protected Void interpolate() {
        // Three sweeps over every tile of [startRow, endRow), each completed before the next
        // begins. Pass 1 fills the elements on either side of the centre element at four sites per
        // tile. Pass 2 fills elements two away from the site at sixteen sites, using the element
        // one away as guide. Pass 3 fills both side elements at sixteen more sites and picks a
        // direction from local gradients. Everything is read from and written to grid.intData
        // in place. A cancel before this point returns at once and leaves progress untouched.
        if (isCancelled()) return null;
        // Progress is set to 1 here and changes once more, to 100 after pass 3. Listeners
        // therefore see no movement during the three sweeps. setProgress is the SwingWorker bound
        // property, and its change events reach listeners on the event dispatch thread.
        setProgress(1);
        // These locals are shared by every estimate in all three passes. Each step overwrites them
        // before reading them, so no value carries from one site to the next. After the averaging
        // step, dl holds the clamped result rather than the left-side estimate.
        double du, dd, dl, dr; // target-channel neighbours and the two estimates
        double gu, gc, gd;     // guide-channel values at the neighbours and at the centre
        // tSum / gSum is the factor that turns a guide difference into a target difference. hi and
        // lo become max(du, dd) and min(du, dd), the bounds of the stored value.
        double gSum, tSum, hi, lo;
        // Pass 1 sweep. r is the pixel row of a tile's top edge, advanced one tile (6 rows) at a
        // time.
        for (int r = startRow; r < endRow; r += 6) {
            // Array index of the first element of pixel row r. The product is formed in int, so
            // row times rowStride must fit an int for the indices to be correct.
            int cOffset = grid.rowStride * r;
            // c counts array elements, not pixels, and moves 6 * grid.bands elements (6 pixels) at
            // a time, skipping the first and last tile columns. With bands 3 and rowStride 60 the
            // bound is 42, so tiles start at c = 18 and 36. The tile at 0 and any tile at 42 or
            // beyond are left untouched.
            for (int c = (6 * grid.bands); c < (grid.rowStride - (6 * grid.bands)); c += (6 * grid.bands)) {
                // Index of the tile's top-left element. Each sNN below adds grid.sampleOffsetNN to
                // it to reach one site of the tile.
                int rcOffset = c + cOffset;
                // Indices for all 36 sites are rebuilt for each tile in each pass. Pass 1 works on
                // s05, s06, s15 and s16, pass 2 on s21 to s36, and pass 3 on the remaining
                // sixteen.
                final int s21 = rcOffset + grid.sampleOffset21;
                final int s22 = rcOffset + grid.sampleOffset22;
                final int s23 = rcOffset + grid.sampleOffset23;
                final int s24 = rcOffset + grid.sampleOffset24;
                final int s25 = rcOffset + grid.sampleOffset25;
                final int s26 = rcOffset + grid.sampleOffset26;
                final int s27 = rcOffset + grid.sampleOffset27;
                final int s28 = rcOffset + grid.sampleOffset28;
                final int s29 = rcOffset + grid.sampleOffset29;
                final int s30 = rcOffset + grid.sampleOffset30;
                final int s31 = rcOffset + grid.sampleOffset31;
                final int s32 = rcOffset + grid.sampleOffset32;
                final int s33 = rcOffset + grid.sampleOffset33;
                final int s34 = rcOffset + grid.sampleOffset34;
                final int s35 = rcOffset + grid.sampleOffset35;
                final int s36 = rcOffset + grid.sampleOffset36;

                final int s01 = rcOffset + grid.sampleOffset01;
                final int s02 = rcOffset + grid.sampleOffset02;
                final int s03 = rcOffset + grid.sampleOffset03;
                final int s04 = rcOffset + grid.sampleOffset04;
                final int s05 = rcOffset + grid.sampleOffset05;
                final int s06 = rcOffset + grid.sampleOffset06;
                final int s07 = rcOffset + grid.sampleOffset07;
                final int s08 = rcOffset + grid.sampleOffset08;
                final int s09 = rcOffset + grid.sampleOffset09;
                final int s10 = rcOffset + grid.sampleOffset10;
                final int s11 = rcOffset + grid.sampleOffset11;
                final int s12 = rcOffset + grid.sampleOffset12;
                final int s13 = rcOffset + grid.sampleOffset13;
                final int s14 = rcOffset + grid.sampleOffset14;
                final int s15 = rcOffset + grid.sampleOffset15;
                final int s16 = rcOffset + grid.sampleOffset16;
                final int s17 = rcOffset + grid.sampleOffset17;
                final int s18 = rcOffset + grid.sampleOffset18;
                final int s19 = rcOffset + grid.sampleOffset19;
                final int s20 = rcOffset + grid.sampleOffset20;

                // s05, channel -1, horizontal neighbours
                du = (grid.intData[s05 - grid.bands - 1] & 0xffffffffL);
                // The & 0xffffffffL mask reads each int as an unsigned 32-bit value, so a stored
                // -1 counts as 4294967295 rather than -1. dd is the -1 element one pixel to the
                // right, and du on the line above is one pixel to the left. A horizontal neighbour
                // is grid.bands elements away.
                dd = (grid.intData[s05 + grid.bands - 1] & 0xffffffffL);
                // The guide is the element at the site's own position in the left pixel, the site
                // pixel and the right pixel, read in the same horizontal direction as du and dd.
                gu = (grid.intData[s05 - grid.bands] & 0xffffffffL);
                // gc is the site's own element, the value both side corrections are measured
                // against.
                gc = (grid.intData[s05] & 0xffffffffL);
                gd = (grid.intData[s05 + grid.bands] & 0xffffffffL);
                // UINT32_SCALE (2^32 / 4000, the unsigned int counterpart of the 0.00025 used for
                // unit-range data) keeps gSum positive when both guide neighbours read 0, so the
                // division cannot give NaN or infinity.
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                // tSum gets the same term, so with du = dd = 0 the correction is not exactly
                // zero. The clamp to lo = hi = 0 still returns 0 in that case.
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Left-side estimate: du shifted by the guide's change from the left pixel to the
                // site, rescaled by tSum / gSum. Worked case: du 500, dd 700, gu 500, gd 700, gc
                // 800. Then tSum equals gSum, the factor is 1, and dl = 500 + 300 = 800.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                // Right-side estimate from the other neighbour. In the same case, dr = 700 + (800
                // - 700) = 800.
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                // Equal neighbours take the else branch, so hi = lo = du. The stored value is then
                // that shared value whatever the guide does.
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                // Mean of the two side estimates. In the worked case, 0.5 * (800 + 800) = 800.
                dl = 0.5 * (dl + dr);
                // lo + 1.0 * (hi - lo) is just hi, and the lower test's lo + 0.0 * (hi - lo) is
                // just lo. The worked 800 is cut to hi = 700. With gc 600 instead, dl = 500 + 100
                // = 600 and dr = 700 - 100 = 600, so 600 passes unchanged.
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Writes the element just before the site, the -1 channel. The double goes through
                // XTransDemosaicWorker.clampToInt before the store.
                grid.intData[s05 - 1] = XTransDemosaicWorker.clampToInt(dl);

                // s06, channel -1, vertical neighbours
                du = (grid.intData[s06 - grid.rowStride - 1] & 0xffffffffL);
                // For s06 the -1 channel is taken vertically. dd is the -1 element one pixel row
                // down and du, above, one row up, because grid.rowStride elements make one row.
                dd = (grid.intData[s06 + grid.rowStride - 1] & 0xffffffffL);
                // Vertical guide: the site-position elements of the pixel above, the site and the
                // pixel below.
                gu = (grid.intData[s06 - grid.rowStride] & 0xffffffffL);
                gc = (grid.intData[s06] & 0xffffffffL);
                gd = (grid.intData[s06 + grid.rowStride] & 0xffffffffL);
                // A flat guide, gu = gc = gd, makes both corrections zero, so the result is the
                // plain mean of du and dd. For example, du 100 and dd 300 store 200.
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // s06 takes its -1 element from vertical neighbours here and its +1 element,
                // further down, from horizontal ones. s05 does the reverse.
                grid.intData[s06 - 1] = XTransDemosaicWorker.clampToInt(dl);

                // s15, channel -1, vertical neighbours
                du = (grid.intData[s15 - grid.rowStride - 1] & 0xffffffffL);
                // s15 follows the same split as s06: vertical for -1 here, horizontal for +1 in
                // the second half of the pass.
                dd = (grid.intData[s15 + grid.rowStride - 1] & 0xffffffffL);
                gu = (grid.intData[s15 - grid.rowStride] & 0xffffffffL);
                gc = (grid.intData[s15] & 0xffffffffL);
                gd = (grid.intData[s15 + grid.rowStride] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // The correction follows the guide's change relative to its local level. If gc
                // exceeds gu by a tenth of gSum, dl exceeds du by a tenth of tSum. If tSum is
                // twice gSum, a guide step of 10 moves the estimate by 20.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // The result goes straight into grid.intData. Any later step in this sweep that
                // reads this element as a neighbour sees the new value, not the value it had when
                // the pass began.
                grid.intData[s15 - 1] = XTransDemosaicWorker.clampToInt(dl);

                // s16, channel -1, horizontal neighbours
                du = (grid.intData[s16 - grid.bands - 1] & 0xffffffffL);
                // s16 pairs with s05: horizontal neighbours for the -1 channel here, vertical ones
                // for +1 later.
                dd = (grid.intData[s16 + grid.bands - 1] & 0xffffffffL);
                gu = (grid.intData[s16 - grid.bands] & 0xffffffffL);
                gc = (grid.intData[s16] & 0xffffffffL);
                gd = (grid.intData[s16 + grid.bands] & 0xffffffffL);
                // UINT32_SCALE enters gSum and tSum alike. When the guide and target sums are
                // equal, or both are small next to the constant, the factor tSum / gSum is close
                // to 1. The estimate then moves by about the raw guide difference.
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Fourth and last -1 write of pass 1 for this tile. The four +1 writes that follow
                // reuse the same four sites.
                grid.intData[s16 - 1] = XTransDemosaicWorker.clampToInt(dl);

                // s05, channel +1, vertical neighbours
                du = (grid.intData[s05 - grid.rowStride + 1] & 0xffffffffL);
                // Second half of pass 1: the +1 element of the same four sites. The target is read
                // from the neighbours' +1 elements, while the guide stays at the site position.
                dd = (grid.intData[s05 + grid.rowStride + 1] & 0xffffffffL);
                gu = (grid.intData[s05 - grid.rowStride] & 0xffffffffL);
                gc = (grid.intData[s05] & 0xffffffffL);
                gd = (grid.intData[s05 + grid.rowStride] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // If du equals dd, say both 200, the clamp range shrinks to [200, 200] and the
                // stored +1 element is 200 however far gc departs from gu and gd.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // After this store, s05 has both its -1 and +1 elements filled.
                grid.intData[s05 + 1] = XTransDemosaicWorker.clampToInt(dl);

                // s06, channel +1, horizontal neighbours
                du = (grid.intData[s06 - grid.bands + 1] & 0xffffffffL);
                // s06's +1 channel runs horizontally: dd is the +1 element one pixel to the right.
                dd = (grid.intData[s06 + grid.bands + 1] & 0xffffffffL);
                gu = (grid.intData[s06 - grid.bands] & 0xffffffffL);
                gc = (grid.intData[s06] & 0xffffffffL);
                gd = (grid.intData[s06 + grid.bands] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // A guide dip pulls both estimates down. Take du 400, dd 600, gu 400, gd 600 and
                // gc 300, so the factor is 1. Then dl = 400 - 100 = 300 and dr = 600 - 300 = 300.
                // The mean 300 is below lo, so the lower clamp raises it to 400.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s06's +1 element, finishing both side elements for s06.
                grid.intData[s06 + 1] = XTransDemosaicWorker.clampToInt(dl);

                // s15, channel +1, horizontal neighbours
                du = (grid.intData[s15 - grid.bands + 1] & 0xffffffffL);
                // s15's +1 channel is horizontal too, mirroring s06.
                dd = (grid.intData[s15 + grid.bands + 1] & 0xffffffffL);
                gu = (grid.intData[s15 - grid.bands] & 0xffffffffL);
                gc = (grid.intData[s15] & 0xffffffffL);
                gd = (grid.intData[s15 + grid.bands] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                // With du 900 and dd 100 the else branch gives hi 900 and lo 100. Which side holds
                // the larger value changes nothing but the assignment, and the range is the same
                // either way.
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s15's +1 element.
                grid.intData[s15 + 1] = XTransDemosaicWorker.clampToInt(dl);

                // s16, channel +1, vertical neighbours
                du = (grid.intData[s16 - grid.rowStride + 1] & 0xffffffffL);
                // s16's +1 channel is vertical, mirroring s05.
                dd = (grid.intData[s16 + grid.rowStride + 1] & 0xffffffffL);
                gu = (grid.intData[s16 - grid.rowStride] & 0xffffffffL);
                gc = (grid.intData[s16] & 0xffffffffL);
                gd = (grid.intData[s16 + grid.rowStride] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // When gc is below gd the right-side correction is negative, so the target is
                // pulled down in step with the guide. Any undershoot is then caught by the clamp
                // to lo.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Last write of pass 1 for this tile. All four sites now have both side elements
                // filled.
                grid.intData[s16 + 1] = XTransDemosaicWorker.clampToInt(dl);
            }
            // Checked once per row of tiles, so a cancel lets the current tile row finish.
            // Returning here leaves grid.intData partly updated. Tile rows already done hold
            // new values, the rest keep their old ones, and passes 2 and 3 do not run.
            if (isCancelled()) return null;
        }

        // Pass 2 begins only after pass 1 has visited every tile row of the slice. Anything pass 1
        // wrote, in this tile or a neighbouring one, is in place before any read of this sweep.
        for (int r = startRow; r < endRow; r += 6) {
            int cOffset = grid.rowStride * r;
            for (int c = (6 * grid.bands); c < (grid.rowStride - (6 * grid.bands)); c += (6 * grid.bands)) {
                // Same tile origin as in pass 1: row offset plus element column.
                int rcOffset = c + cOffset;
                // Pass 2 works on the sixteen sites s21 to s36: -2 targets at s29 to s36 and +2
                // targets at s21 to s28.
                final int s21 = rcOffset + grid.sampleOffset21;
                final int s22 = rcOffset + grid.sampleOffset22;
                final int s23 = rcOffset + grid.sampleOffset23;
                final int s24 = rcOffset + grid.sampleOffset24;
                final int s25 = rcOffset + grid.sampleOffset25;
                final int s26 = rcOffset + grid.sampleOffset26;
                final int s27 = rcOffset + grid.sampleOffset27;
                final int s28 = rcOffset + grid.sampleOffset28;
                final int s29 = rcOffset + grid.sampleOffset29;
                final int s30 = rcOffset + grid.sampleOffset30;
                final int s31 = rcOffset + grid.sampleOffset31;
                final int s32 = rcOffset + grid.sampleOffset32;
                final int s33 = rcOffset + grid.sampleOffset33;
                final int s34 = rcOffset + grid.sampleOffset34;
                final int s35 = rcOffset + grid.sampleOffset35;
                final int s36 = rcOffset + grid.sampleOffset36;

                final int s01 = rcOffset + grid.sampleOffset01;
                final int s02 = rcOffset + grid.sampleOffset02;
                final int s03 = rcOffset + grid.sampleOffset03;
                final int s04 = rcOffset + grid.sampleOffset04;
                final int s05 = rcOffset + grid.sampleOffset05;
                final int s06 = rcOffset + grid.sampleOffset06;
                final int s07 = rcOffset + grid.sampleOffset07;
                final int s08 = rcOffset + grid.sampleOffset08;
                final int s09 = rcOffset + grid.sampleOffset09;
                final int s10 = rcOffset + grid.sampleOffset10;
                final int s11 = rcOffset + grid.sampleOffset11;
                final int s12 = rcOffset + grid.sampleOffset12;
                final int s13 = rcOffset + grid.sampleOffset13;
                final int s14 = rcOffset + grid.sampleOffset14;
                final int s15 = rcOffset + grid.sampleOffset15;
                final int s16 = rcOffset + grid.sampleOffset16;
                final int s17 = rcOffset + grid.sampleOffset17;
                final int s18 = rcOffset + grid.sampleOffset18;
                final int s19 = rcOffset + grid.sampleOffset19;
                final int s20 = rcOffset + grid.sampleOffset20;

                // Channel -2 guided by channel -1

                // s32, vertical neighbours
                du = (grid.intData[s32 - grid.rowStride - 2] & 0xffffffffL);
                // Target is the element two before the site and guide the element one before it.
                // For s29 to s36, that -1 element is the one
                // IntegerAdaptiveXTransGreenDemosaicWorker writes, so its estimate steers this
                // one. dd is the -2 element one row down and du one row up.
                dd = (grid.intData[s32 + grid.rowStride - 2] & 0xffffffffL);
                // Guide neighbours are the -1 elements of the rows above and below. The guide
                // value is never the site's own element in this pass.
                gu = (grid.intData[s32 - grid.rowStride - 1] & 0xffffffffL);
                gc = (grid.intData[s32 - 1] & 0xffffffffL);
                gd = (grid.intData[s32 + grid.rowStride - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Same ratio step as in pass 1, with target and guide both moved one place left.
                // Example with a factor of 1: du 300, dd 100, gu 100, gd 300, gc 200. This gives
                // dl = 300 + 100 = 400 and dr = 100 - 100 = 0, with mean 200.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s32's -2 element. The worked mean 200 lies inside [100, 300], so it is
                // written unchanged apart from clampToInt.
                grid.intData[s32 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // s30, horizontal neighbours
                du = (grid.intData[s30 - grid.bands - 2] & 0xffffffffL);
                // s30 runs horizontally while s32 ran vertically. In all sixteen blocks of this
                // pass, the axis matches the one on which IntegerAdaptiveXTransGreenDemosaicWorker
                // took its one-step and two-step greens for the same sampleOffset, not its pair
                // axis. Neighbours here are one pixel each side.
                dd = (grid.intData[s30 + grid.bands - 2] & 0xffffffffL);
                gu = (grid.intData[s30 - grid.bands - 1] & 0xffffffffL);
                gc = (grid.intData[s30 - 1] & 0xffffffffL);
                gd = (grid.intData[s30 + grid.bands - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Example with a factor of 1: du 1000, dd 2000, gu 2000, gd 1000, gc 1500. This
                // gives dl = 1000 - 500 = 500 and dr = 2000 + 500 = 2500, whose mean 1500 lies in
                // [1000, 2000].
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s30's -2 element.
                grid.intData[s30 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // s31, horizontal neighbours
                du = (grid.intData[s31 - grid.bands - 2] & 0xffffffffL);
                // s31 is horizontal as well, like s30.
                dd = (grid.intData[s31 + grid.bands - 2] & 0xffffffffL);
                gu = (grid.intData[s31 - grid.bands - 1] & 0xffffffffL);
                gc = (grid.intData[s31 - 1] & 0xffffffffL);
                gd = (grid.intData[s31 + grid.bands - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Opposite-signed corrections largely cancel in the mean, so a smooth guide ramp
                // through the site leaves the result near (du + dd) / 2.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s31's -2 element.
                grid.intData[s31 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // s29, vertical neighbours
                du = (grid.intData[s29 - grid.rowStride - 2] & 0xffffffffL);
                // s29 switches back to vertical neighbours, one row up and one row down.
                dd = (grid.intData[s29 + grid.rowStride - 2] & 0xffffffffL);
                gu = (grid.intData[s29 - grid.rowStride - 1] & 0xffffffffL);
                gc = (grid.intData[s29 - 1] & 0xffffffffL);
                gd = (grid.intData[s29 + grid.rowStride - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Large values stay exact: unsigned samples up to 4294967295 fit a double, and all
                // arithmetic here is in double.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s29's -2 element.
                grid.intData[s29 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // s35, horizontal neighbours
                du = (grid.intData[s35 - grid.bands - 2] & 0xffffffffL);
                // s35 is horizontal: -2 and -1 elements of the pixels left and right.
                dd = (grid.intData[s35 + grid.bands - 2] & 0xffffffffL);
                gu = (grid.intData[s35 - grid.bands - 1] & 0xffffffffL);
                gc = (grid.intData[s35 - 1] & 0xffffffffL);
                gd = (grid.intData[s35 + grid.bands - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Example with a factor of 1: du 40, dd 60, gu 40, gd 60, gc 90. This gives dl =
                // 40 + 50 = 90 and dr = 60 + 30 = 90. The mean 90 is over hi, so 60 is stored.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s35's -2 element.
                grid.intData[s35 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // s34, horizontal neighbours
                du = (grid.intData[s34 - grid.bands - 2] & 0xffffffffL);
                // s34 is horizontal, like s35.
                dd = (grid.intData[s34 + grid.bands - 2] & 0xffffffffL);
                gu = (grid.intData[s34 - grid.bands - 1] & 0xffffffffL);
                gc = (grid.intData[s34 - 1] & 0xffffffffL);
                gd = (grid.intData[s34 + grid.bands - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // A guide at the same value on all three pixels reduces this to the plain mean of
                // du and dd.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s34's -2 element.
                grid.intData[s34 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // s33, vertical neighbours
                du = (grid.intData[s33 - grid.rowStride - 2] & 0xffffffffL);
                // s33 is vertical: -2 and -1 elements one row up and one row down.
                dd = (grid.intData[s33 + grid.rowStride - 2] & 0xffffffffL);
                gu = (grid.intData[s33 - grid.rowStride - 1] & 0xffffffffL);
                gc = (grid.intData[s33 - 1] & 0xffffffffL);
                gd = (grid.intData[s33 + grid.rowStride - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // If du and dd are both 0, gSum still holds UINT32_SCALE. The correction stays
                // finite, and the clamp to [0, 0] returns 0.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s33's -2 element.
                grid.intData[s33 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // s36, vertical neighbours
                du = (grid.intData[s36 - grid.rowStride - 2] & 0xffffffffL);
                // s36 is vertical, the last of the eight -2 sites.
                dd = (grid.intData[s36 + grid.rowStride - 2] & 0xffffffffL);
                gu = (grid.intData[s36 - grid.rowStride - 1] & 0xffffffffL);
                gc = (grid.intData[s36 - 1] & 0xffffffffL);
                gd = (grid.intData[s36 + grid.rowStride - 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // The mean of the two side estimates gives both neighbours equal weight, since
                // each is one row from the site.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Ends the -2 group for this tile. In each tile the -2 group runs before the +2
                // group, and all sixteen writes for one tile finish before the next tile starts.
                grid.intData[s36 - 2] = XTransDemosaicWorker.clampToInt(dl);

                // Channel +2 guided by channel +1

                // s23, horizontal neighbours
                du = (grid.intData[s23 - grid.bands + 2] & 0xffffffffL);
                // Mirror of the -2 group. The target is two after the site and the guide one after
                // it. For s21 to s28, the +1 element is the one
                // IntegerAdaptiveXTransGreenDemosaicWorker fills. s23 is horizontal: one pixel
                // left and right.
                dd = (grid.intData[s23 + grid.bands + 2] & 0xffffffffL);
                gu = (grid.intData[s23 - grid.bands + 1] & 0xffffffffL);
                gc = (grid.intData[s23 + 1] & 0xffffffffL);
                gd = (grid.intData[s23 + grid.bands + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Example with a factor of 1: du 250, dd 350, gu 250, gd 350, gc 300. This gives
                // dl = 250 + 50 = 300 and dr = 350 - 50 = 300, so 300 is stored.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s23's +2 element.
                grid.intData[s23 + 2] = XTransDemosaicWorker.clampToInt(dl);

                // s22, horizontal neighbours
                du = (grid.intData[s22 - grid.bands + 2] & 0xffffffffL);
                // s22 is horizontal, like s23.
                dd = (grid.intData[s22 + grid.bands + 2] & 0xffffffffL);
                gu = (grid.intData[s22 - grid.bands + 1] & 0xffffffffL);
                gc = (grid.intData[s22 + 1] & 0xffffffffL);
                gd = (grid.intData[s22 + grid.bands + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // A guide spike at the site, with gc above both gu and gd, lifts both estimates.
                // The clamp then caps the result at the larger of du and dd.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s22's +2 element.
                grid.intData[s22 + 2] = XTransDemosaicWorker.clampToInt(dl);

                // s25, vertical neighbours
                du = (grid.intData[s25 - grid.rowStride + 2] & 0xffffffffL);
                // s25 is vertical: +2 and +1 elements one row up and one row down.
                dd = (grid.intData[s25 + grid.rowStride + 2] & 0xffffffffL);
                gu = (grid.intData[s25 - grid.rowStride + 1] & 0xffffffffL);
                gc = (grid.intData[s25 + 1] & 0xffffffffL);
                gd = (grid.intData[s25 + grid.rowStride + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // The neighbour elements read here belong to other pixels. They may already have
                // been written earlier in this sweep or in pass 1, so the result depends on the
                // sweep order.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s25's +2 element.
                grid.intData[s25 + 2] = XTransDemosaicWorker.clampToInt(dl);

                // s28, vertical neighbours
                du = (grid.intData[s28 - grid.rowStride + 2] & 0xffffffffL);
                // s28 is vertical, like s25.
                dd = (grid.intData[s28 + grid.rowStride + 2] & 0xffffffffL);
                gu = (grid.intData[s28 - grid.rowStride + 1] & 0xffffffffL);
                gc = (grid.intData[s28 + 1] & 0xffffffffL);
                gd = (grid.intData[s28 + grid.rowStride + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // If du equals dd, the clamp range is a single value and that value is stored
                // whatever the guide is.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s28's +2 element.
                grid.intData[s28 + 2] = XTransDemosaicWorker.clampToInt(dl);

                // s21, vertical neighbours
                du = (grid.intData[s21 - grid.rowStride + 2] & 0xffffffffL);
                // s21 is vertical as well.
                dd = (grid.intData[s21 + grid.rowStride + 2] & 0xffffffffL);
                gu = (grid.intData[s21 - grid.rowStride + 1] & 0xffffffffL);
                gc = (grid.intData[s21 + 1] & 0xffffffffL);
                gd = (grid.intData[s21 + grid.rowStride + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Example with a factor of 1: du 600, dd 200, gu 600, gd 200, gc 500. This gives
                // dl = 600 - 100 = 500 and dr = 200 + 300 = 500, so 500 is stored inside [200,
                // 600].
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s21's +2 element.
                grid.intData[s21 + 2] = XTransDemosaicWorker.clampToInt(dl);

                // s24, vertical neighbours
                du = (grid.intData[s24 - grid.rowStride + 2] & 0xffffffffL);
                // s24 is vertical, the fourth vertical site of the +2 group.
                dd = (grid.intData[s24 + grid.rowStride + 2] & 0xffffffffL);
                gu = (grid.intData[s24 - grid.rowStride + 1] & 0xffffffffL);
                gc = (grid.intData[s24 + 1] & 0xffffffffL);
                gd = (grid.intData[s24 + grid.rowStride + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Correction sign follows the guide: gc - gu > 0 raises dl and gc - gd < 0 lowers
                // dr. The mean then balances the two.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s24's +2 element.
                grid.intData[s24 + 2] = XTransDemosaicWorker.clampToInt(dl);

                // s26, horizontal neighbours
                du = (grid.intData[s26 - grid.bands + 2] & 0xffffffffL);
                // s26 is horizontal: +2 and +1 elements one pixel left and right.
                dd = (grid.intData[s26 + grid.bands + 2] & 0xffffffffL);
                gu = (grid.intData[s26 - grid.bands + 1] & 0xffffffffL);
                gc = (grid.intData[s26 + 1] & 0xffffffffL);
                gd = (grid.intData[s26 + grid.bands + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // For a linear guide ramp such as gu 100, gc 200, gd 300, with a factor of 1, the
                // corrections are +100 and -100. dl and dr shift oppositely, and their mean equals
                // the plain mean of du and dd.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Stores s26's +2 element.
                grid.intData[s26 + 2] = XTransDemosaicWorker.clampToInt(dl);

                // s27, horizontal neighbours
                du = (grid.intData[s27 - grid.bands + 2] & 0xffffffffL);
                // s27 is horizontal, the last site of pass 2.
                dd = (grid.intData[s27 + grid.bands + 2] & 0xffffffffL);
                gu = (grid.intData[s27 - grid.bands + 1] & 0xffffffffL);
                gc = (grid.intData[s27 + 1] & 0xffffffffL);
                gd = (grid.intData[s27 + grid.bands + 1] & 0xffffffffL);
                gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                // Same steps as for s26, applied to s27's own neighbours.
                dl = du + 1.0 * (gc - gu) / gSum * tSum;
                dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                dl = 0.5 * (dl + dr);
                if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                // Last write of pass 2 for this tile. All sixteen s21 to s36 sites now have their
                // two-away element filled.
                grid.intData[s27 + 2] = XTransDemosaicWorker.clampToInt(dl);
            }
            // A cancel seen here leaves pass 1 complete over the whole slice and pass 2 complete
            // up to this tile row. Pass 3 does not run.
            if (isCancelled()) return null;
        }

        // Direction-adaptive pass: the gradients of the centre channel choose horizontal,
        // vertical or the average of both interpolations.
        double hda, vda, hEst;

        // Pass 3 comes last, after passes 1 and 2 have covered the whole range. Both its gradients
        // and its estimates read whatever those passes left in grid.intData.
        for (int r=startRow; r<endRow; r+=6) {
            // Pass 3 tile origin, as in the earlier sweeps. hda, vda and hEst, declared just
            // above, are overwritten for every site and hold nothing across sites.
            int cOffset = grid.rowStride * r;
            for (int c = (6 * grid.bands); c < (grid.rowStride - (6 * grid.bands)); c += (6 * grid.bands)) {
                int rcOffset = c + cOffset;
                final int s21 = rcOffset + grid.sampleOffset21;
                final int s22 = rcOffset + grid.sampleOffset22;
                final int s23 = rcOffset + grid.sampleOffset23;
                final int s24 = rcOffset + grid.sampleOffset24;
                final int s25 = rcOffset + grid.sampleOffset25;
                final int s26 = rcOffset + grid.sampleOffset26;
                final int s27 = rcOffset + grid.sampleOffset27;
                final int s28 = rcOffset + grid.sampleOffset28;
                final int s29 = rcOffset + grid.sampleOffset29;
                final int s30 = rcOffset + grid.sampleOffset30;
                final int s31 = rcOffset + grid.sampleOffset31;
                final int s32 = rcOffset + grid.sampleOffset32;
                final int s33 = rcOffset + grid.sampleOffset33;
                final int s34 = rcOffset + grid.sampleOffset34;
                final int s35 = rcOffset + grid.sampleOffset35;
                final int s36 = rcOffset + grid.sampleOffset36;

                final int s01 = rcOffset + grid.sampleOffset01;
                final int s02 = rcOffset + grid.sampleOffset02;
                final int s03 = rcOffset + grid.sampleOffset03;
                final int s04 = rcOffset + grid.sampleOffset04;
                final int s05 = rcOffset + grid.sampleOffset05;
                final int s06 = rcOffset + grid.sampleOffset06;
                final int s07 = rcOffset + grid.sampleOffset07;
                final int s08 = rcOffset + grid.sampleOffset08;
                final int s09 = rcOffset + grid.sampleOffset09;
                final int s10 = rcOffset + grid.sampleOffset10;
                final int s11 = rcOffset + grid.sampleOffset11;
                final int s12 = rcOffset + grid.sampleOffset12;
                final int s13 = rcOffset + grid.sampleOffset13;
                final int s14 = rcOffset + grid.sampleOffset14;
                final int s15 = rcOffset + grid.sampleOffset15;
                final int s16 = rcOffset + grid.sampleOffset16;
                final int s17 = rcOffset + grid.sampleOffset17;
                final int s18 = rcOffset + grid.sampleOffset18;
                final int s19 = rcOffset + grid.sampleOffset19;
                final int s20 = rcOffset + grid.sampleOffset20;

                // s08
                hda = Math.abs((grid.intData[s08 - grid.bands] & 0xffffffffL) - (grid.intData[s08 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s08] & 0xffffffffL)) - (grid.intData[s08 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s08 + 2 * grid.bands] & 0xffffffffL));
                // Gradients use only the site-position elements around s08. hda is |left - right|
                // plus |2*site - two-left - two-right|, a first difference plus a second
                // difference along the row. vda is the same down the column. A row of 10, 20, 30,
                // 40, 50 gives hda = 20 + 0 = 20, and a column of all 30 gives vda = 0.
                vda = Math.abs((grid.intData[s08 - grid.rowStride] & 0xffffffffL) - (grid.intData[s08 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s08] & 0xffffffffL)) - (grid.intData[s08 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s08 + 2 * grid.rowStride] & 0xffffffffL));
                // A larger horizontal gradient selects vertical neighbours, so hda 20 against vda
                // 0 runs this branch. Equal values, including a flat patch where both are 0, fall
                // through to the averaging branch.
                if (hda > vda) { // interpolate vertically
                    // For s08 the vertical neighbours are one row up and two rows down. The guide
                    // is read from the same two rows.
                    du = (grid.intData[s08 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    // Worked case with a factor of 1: du 300, dd 500, gu 300, gd 500, gc 400. This
                    // gives dl = 400 and dr = 400, and 400 lies inside [300, 500].
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s08's -1 element. The site element s08 itself is not written by this
                    // pass, so gc and the gradients stay the same for the +1 estimate below.
                    grid.intData[s08 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    // Same two rows, now reading +1 elements as the target. The guide values are
                    // the same site-position elements read again.
                    du = (grid.intData[s08 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s08's +1 element for the vertical choice.
                    grid.intData[s08 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s08 follow the same one-and-two layout: one pixel
                    // left and two pixels right.
                    du = (grid.intData[s08 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s08's -1 element for the horizontal choice.
                    grid.intData[s08 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    // The +1 target uses the same left and right pixels as the -1 estimate above.
                    du = (grid.intData[s08 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s08's +1 element for the horizontal choice.
                    grid.intData[s08 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // With equal gradients both directions are computed. The horizontal estimate
                    // comes first and is kept in hEst, then the vertical one ends in dl.
                    du = (grid.intData[s08 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // hEst saves the clamped horizontal result because dl is reused for the
                    // vertical estimate.
                    hEst = dl;
                    du = (grid.intData[s08 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Mean of the two clamped estimates: hEst 120 and a vertical 160 store 140.
                    // Each part was clamped to its own neighbour range, so the mean lies between
                    // the smaller lower bound and the larger upper bound.
                    grid.intData[s08 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s08 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // hEst is reused for the +1 channel's horizontal estimate. The -1 result has
                    // already been stored.
                    hEst = dl;
                    du = (grid.intData[s08 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s08 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s08 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s08] & 0xffffffffL);
                    gd = (grid.intData[s08 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged +1 element for s08.
                    grid.intData[s08 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s20
                hda = Math.abs((grid.intData[s20 - grid.bands] & 0xffffffffL) - (grid.intData[s20 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s20] & 0xffffffffL)) - (grid.intData[s20 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s20 + 2 * grid.bands] & 0xffffffffL));
                // s20 has the same neighbour layout as s08: one up and two down, one left and two
                // right. Column 80, 90, 100, 140, 160 (top to bottom) gives vda = 50 + |200 - 240|
                // = 90. A flat row of 100s gives hda 0, so the horizontal branch runs.
                vda = Math.abs((grid.intData[s20 - grid.rowStride] & 0xffffffffL) - (grid.intData[s20 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s20] & 0xffffffffL)) - (grid.intData[s20 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s20 + 2 * grid.rowStride] & 0xffffffffL));
                // hda > vda picks vertical neighbours, vda > hda picks horizontal ones, and a tie
                // averages both.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s20: -1 target one row up and two rows down.
                    du = (grid.intData[s20 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s20's -1 element for the vertical choice.
                    grid.intData[s20 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s20 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s20 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s20: one pixel left and two pixels right, as for
                    // s08.
                    du = (grid.intData[s20 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s20 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s20 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s20's +1 element for the horizontal choice.
                    grid.intData[s20 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s20: horizontal first into hEst, then vertical.
                    du = (grid.intData[s20 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s20 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the mean of the horizontal and vertical -1 estimates for s20.
                    grid.intData[s20 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s20 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s20 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s20 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s20 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s20] & 0xffffffffL);
                    gd = (grid.intData[s20 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged +1 element for s20.
                    grid.intData[s20 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s18
                hda = Math.abs((grid.intData[s18 - grid.bands] & 0xffffffffL) - (grid.intData[s18 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s18] & 0xffffffffL)) - (grid.intData[s18 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s18 + 2 * grid.bands] & 0xffffffffL));
                // s18 shares s08's layout. Row 50, 60, 70, 80, 90 gives hda = 20 + 0 = 20, and
                // column 90, 80, 70, 60, 50 gives vda = 20 + 0 = 20. The tie sends s18 to the
                // averaging branch.
                vda = Math.abs((grid.intData[s18 - grid.rowStride] & 0xffffffffL) - (grid.intData[s18 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s18] & 0xffffffffL)) - (grid.intData[s18 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s18 + 2 * grid.rowStride] & 0xffffffffL));
                // Only a strict difference picks one direction. Ties average, so a small change in
                // one sample can switch s18 between one-direction and averaged output.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s18: one row up, two rows down.
                    du = (grid.intData[s18 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s18's -1 element for the vertical choice.
                    grid.intData[s18 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s18 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s18 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s18: one pixel left, two right.
                    du = (grid.intData[s18 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s18 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s18 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s18 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s18: both directions are estimated and averaged per channel.
                    du = (grid.intData[s18 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s18 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s18.
                    grid.intData[s18 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s18 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s18 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s18 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s18 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s18] & 0xffffffffL);
                    gd = (grid.intData[s18 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged +1 element for s18.
                    grid.intData[s18 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s10
                hda = Math.abs((grid.intData[s10 - grid.bands] & 0xffffffffL) - (grid.intData[s10 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s10] & 0xffffffffL)) - (grid.intData[s10 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s10 + 2 * grid.bands] & 0xffffffffL));
                // s10 also uses s08's layout. Row 0, 100, 50, 100, 0 gives hda = 0 + |100 - 0 - 0|
                // = 100: the second-difference term picks up a peak or dip at the site even when
                // the left and right values match.
                vda = Math.abs((grid.intData[s10 - grid.rowStride] & 0xffffffffL) - (grid.intData[s10 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s10] & 0xffffffffL)) - (grid.intData[s10 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s10 + 2 * grid.rowStride] & 0xffffffffL));
                // With hda 100 and a flat column giving vda 0, s10 is interpolated vertically.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s10: one row up, two rows down.
                    du = (grid.intData[s10 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s10 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s10 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s10's +1 element for the vertical choice.
                    grid.intData[s10 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s10: one pixel left, two right.
                    du = (grid.intData[s10 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s10 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s10 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s10's +1 element for the horizontal choice.
                    grid.intData[s10 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s10: horizontal estimate first.
                    du = (grid.intData[s10 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s10 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s10.
                    grid.intData[s10 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s10 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s10 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s10 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s10 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s10] & 0xffffffffL);
                    gd = (grid.intData[s10 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged +1 element for s10.
                    grid.intData[s10 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s12
                hda = Math.abs((grid.intData[s12 - grid.bands] & 0xffffffffL) - (grid.intData[s12 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s12] & 0xffffffffL)) - (grid.intData[s12 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s12 + 2 * grid.bands] & 0xffffffffL));
                // s12 starts a second layout, shared by s02, s04 and s14. Vertical neighbours are
                // two rows up and one row down, and horizontal ones one pixel left and two right.
                // The gradients are still symmetric, using one and two steps on both sides.
                vda = Math.abs((grid.intData[s12 - grid.rowStride] & 0xffffffffL) - (grid.intData[s12 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s12] & 0xffffffffL)) - (grid.intData[s12 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s12 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical if the row changes more than the column, horizontal if less, averaged
                // on a tie.
                if (hda > vda) { // interpolate vertically
                    // du is two rows above s12 and dd one row below. The guide is read from the
                    // same rows.
                    du = (grid.intData[s12 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores s12's -1 element for the vertical choice.
                    grid.intData[s12 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s12 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s12 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s12: one pixel left, two pixels right.
                    du = (grid.intData[s12 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s12 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s12 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s12 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s12: horizontal estimate (one left, two right) into hEst.
                    du = (grid.intData[s12 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    // Vertical half of the tie for s12 uses two rows up and one down, unlike s08's
                    // vertical layout.
                    du = (grid.intData[s12 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s12.
                    grid.intData[s12 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s12 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s12 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s12 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s12 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s12] & 0xffffffffL);
                    gd = (grid.intData[s12 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged +1 element for s12.
                    grid.intData[s12 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s02
                hda = Math.abs((grid.intData[s02 - grid.bands] & 0xffffffffL) - (grid.intData[s02 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s02] & 0xffffffffL)) - (grid.intData[s02 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s02 + 2 * grid.bands] & 0xffffffffL));
                // s02 uses s12's layout. Row 70, 70, 70, 70, 70 gives hda 0, and column 10, 50,
                // 70, 90, 130 gives vda = 40 + |140 - 140| = 40. With vda > hda, s02 takes
                // horizontal neighbours.
                vda = Math.abs((grid.intData[s02 - grid.rowStride] & 0xffffffffL) - (grid.intData[s02 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s02] & 0xffffffffL)) - (grid.intData[s02 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s02 + 2 * grid.rowStride] & 0xffffffffL));
                // The branch order tests the horizontal gradient first, but a tie reaches neither
                // of these two branches.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s02: two rows up, one row down.
                    du = (grid.intData[s02 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s02 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s02 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s02 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s02: one pixel left, two right.
                    du = (grid.intData[s02 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s02 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s02 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s02 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s02: horizontal first into hEst.
                    du = (grid.intData[s02 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s02 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s02.
                    grid.intData[s02 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s02 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s02 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s02 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s02 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s02] & 0xffffffffL);
                    gd = (grid.intData[s02 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s02 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s04
                hda = Math.abs((grid.intData[s04 - grid.bands] & 0xffffffffL) - (grid.intData[s04 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s04] & 0xffffffffL)) - (grid.intData[s04 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s04 + 2 * grid.bands] & 0xffffffffL));
                // s04 uses s12's layout. hda and vda add an absolute first difference, computed in
                // long, to an absolute second difference computed in double. Their sum is a
                // double, so the comparisons below are in double.
                vda = Math.abs((grid.intData[s04 - grid.rowStride] & 0xffffffffL) - (grid.intData[s04 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s04] & 0xffffffffL)) - (grid.intData[s04 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s04 + 2 * grid.rowStride] & 0xffffffffL));
                // Strict comparison: only exactly equal gradients reach the averaging branch.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s04: two rows up, one down.
                    du = (grid.intData[s04 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s04 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s04 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s04 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s04: one pixel left, two right.
                    du = (grid.intData[s04 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s04 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s04 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s04 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s04: horizontal estimate saved in hEst.
                    du = (grid.intData[s04 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s04 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s04.
                    grid.intData[s04 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s04 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s04 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s04 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s04 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s04] & 0xffffffffL);
                    gd = (grid.intData[s04 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s04 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s14
                hda = Math.abs((grid.intData[s14 - grid.bands] & 0xffffffffL) - (grid.intData[s14 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s14] & 0xffffffffL)) - (grid.intData[s14 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s14 + 2 * grid.bands] & 0xffffffffL));
                // s14 uses s12's layout, the last site of this group.
                vda = Math.abs((grid.intData[s14 - grid.rowStride] & 0xffffffffL) - (grid.intData[s14 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s14] & 0xffffffffL)) - (grid.intData[s14 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s14 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical for s14 when the row gradient is larger.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s14: two rows up, one row down.
                    du = (grid.intData[s14 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s14 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s14 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s14 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s14: one pixel left, two right.
                    du = (grid.intData[s14 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s14 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s14 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s14 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s14: both directions are estimated.
                    du = (grid.intData[s14 - grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + 2 * grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s14 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s14.
                    grid.intData[s14 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s14 - grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + 2 * grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + 2 * grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s14 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s14 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s14 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s14] & 0xffffffffL);
                    gd = (grid.intData[s14 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s14 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s13
                hda = Math.abs((grid.intData[s13 - grid.bands] & 0xffffffffL) - (grid.intData[s13 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s13] & 0xffffffffL)) - (grid.intData[s13 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s13 + 2 * grid.bands] & 0xffffffffL));
                // s13 starts a third layout, shared by s03, s01 and s11. Vertical neighbours are
                // two rows up and one down, and horizontal ones two pixels left and one right. The
                // gradients themselves stay symmetric.
                vda = Math.abs((grid.intData[s13 - grid.rowStride] & 0xffffffffL) - (grid.intData[s13 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s13] & 0xffffffffL)) - (grid.intData[s13 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s13 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical, horizontal or averaged, chosen by the same strict comparison as at the
                // other sites.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s13: two rows up, one row down.
                    du = (grid.intData[s13 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s13 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s13 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s13 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s13: du two pixels left and dd one pixel right.
                    // The guide is read from the same pixels.
                    du = (grid.intData[s13 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s13 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s13 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s13 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s13: horizontal (two left, one right) into hEst.
                    du = (grid.intData[s13 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s13 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s13.
                    grid.intData[s13 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s13 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s13 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s13 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s13 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s13] & 0xffffffffL);
                    gd = (grid.intData[s13 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged +1 element for s13.
                    grid.intData[s13 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s03
                hda = Math.abs((grid.intData[s03 - grid.bands] & 0xffffffffL) - (grid.intData[s03 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s03] & 0xffffffffL)) - (grid.intData[s03 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s03 + 2 * grid.bands] & 0xffffffffL));
                // s03 uses s13's layout. Row 20, 40, 60, 80, 100 gives hda = 40 + 0 = 40, and
                // column 60, 60, 60, 60, 60 gives vda 0, so s03 is interpolated vertically.
                vda = Math.abs((grid.intData[s03 - grid.rowStride] & 0xffffffffL) - (grid.intData[s03 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s03] & 0xffffffffL)) - (grid.intData[s03 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s03 + 2 * grid.rowStride] & 0xffffffffL));
                // With hda 40 and vda 0 this branch is taken.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s03: two rows up, one down.
                    du = (grid.intData[s03 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s03 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s03 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s03 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s03: two pixels left, one right.
                    du = (grid.intData[s03 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s03 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s03 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s03 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s03: horizontal estimate first.
                    du = (grid.intData[s03 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s03 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s03.
                    grid.intData[s03 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s03 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s03 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s03 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s03 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s03] & 0xffffffffL);
                    gd = (grid.intData[s03 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s03 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s01
                hda = Math.abs((grid.intData[s01 - grid.bands] & 0xffffffffL) - (grid.intData[s01 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s01] & 0xffffffffL)) - (grid.intData[s01 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s01 + 2 * grid.bands] & 0xffffffffL));
                // s01 uses s13's layout.
                vda = Math.abs((grid.intData[s01 - grid.rowStride] & 0xffffffffL) - (grid.intData[s01 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s01] & 0xffffffffL)) - (grid.intData[s01 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s01 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical branch for s01 when hda exceeds vda.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s01: two rows up, one row down.
                    du = (grid.intData[s01 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s01 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s01 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s01 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s01: two pixels left, one right.
                    du = (grid.intData[s01 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s01 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s01 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s01 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s01: both directions, horizontal first.
                    du = (grid.intData[s01 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s01 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s01.
                    grid.intData[s01 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s01 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s01 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s01 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s01 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s01] & 0xffffffffL);
                    gd = (grid.intData[s01 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s01 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s11
                hda = Math.abs((grid.intData[s11 - grid.bands] & 0xffffffffL) - (grid.intData[s11 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s11] & 0xffffffffL)) - (grid.intData[s11 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s11 + 2 * grid.bands] & 0xffffffffL));
                // s11 uses s13's layout, the last of this group.
                vda = Math.abs((grid.intData[s11 - grid.rowStride] & 0xffffffffL) - (grid.intData[s11 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s11] & 0xffffffffL)) - (grid.intData[s11 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s11 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical branch for s11 when hda exceeds vda.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s11: two rows up, one down.
                    du = (grid.intData[s11 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s11 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s11 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s11 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s11: two pixels left, one right.
                    du = (grid.intData[s11 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s11 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s11 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s11 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s11: horizontal estimate into hEst.
                    du = (grid.intData[s11 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s11 - 2 * grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s11.
                    grid.intData[s11 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s11 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s11 - 2 * grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s11 + grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s11 - 2 * grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s11] & 0xffffffffL);
                    gd = (grid.intData[s11 + grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s11 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s09
                hda = Math.abs((grid.intData[s09 - grid.bands] & 0xffffffffL) - (grid.intData[s09 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s09] & 0xffffffffL)) - (grid.intData[s09 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s09 + 2 * grid.bands] & 0xffffffffL));
                // s09 starts the fourth layout, shared by s19, s07 and s17. Vertical neighbours
                // are one row up and two down, as for s08, and horizontal ones two pixels left and
                // one right, as for s13.
                vda = Math.abs((grid.intData[s09 - grid.rowStride] & 0xffffffffL) - (grid.intData[s09 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s09] & 0xffffffffL)) - (grid.intData[s09 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s09 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical branch for s09 when hda exceeds vda.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s09: one row up, two rows down.
                    du = (grid.intData[s09 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s09 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s09 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s09 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s09: two pixels left, one right.
                    du = (grid.intData[s09 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s09 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s09 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s09 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s09: horizontal (two left, one right) into hEst.
                    du = (grid.intData[s09 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    // Vertical half of the tie for s09: one row up, two rows down.
                    du = (grid.intData[s09 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s09.
                    grid.intData[s09 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s09 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s09 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s09 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s09 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s09] & 0xffffffffL);
                    gd = (grid.intData[s09 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s09 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s19
                hda = Math.abs((grid.intData[s19 - grid.bands] & 0xffffffffL) - (grid.intData[s19 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s19] & 0xffffffffL)) - (grid.intData[s19 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s19 + 2 * grid.bands] & 0xffffffffL));
                // s19 uses s09's layout. Row 0, 0, 0, 0, 0 and column 0, 0, 0, 0, 0 give hda = vda
                // = 0, so a flat dark patch is averaged from both directions.
                vda = Math.abs((grid.intData[s19 - grid.rowStride] & 0xffffffffL) - (grid.intData[s19 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s19] & 0xffffffffL)) - (grid.intData[s19 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s19 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical branch for s19 when hda exceeds vda.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s19: one row up, two down.
                    du = (grid.intData[s19 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s19 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s19 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s19 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s19: two pixels left, one right.
                    du = (grid.intData[s19 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s19 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s19 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s19 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    du = (grid.intData[s19 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s19 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s19.
                    grid.intData[s19 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s19 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s19 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s19 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s19 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s19] & 0xffffffffL);
                    gd = (grid.intData[s19 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s19 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s07
                hda = Math.abs((grid.intData[s07 - grid.bands] & 0xffffffffL) - (grid.intData[s07 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s07] & 0xffffffffL)) - (grid.intData[s07 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s07 + 2 * grid.bands] & 0xffffffffL));
                // s07 uses s09's layout.
                vda = Math.abs((grid.intData[s07 - grid.rowStride] & 0xffffffffL) - (grid.intData[s07 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s07] & 0xffffffffL)) - (grid.intData[s07 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s07 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical branch for s07 when hda exceeds vda.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s07: one row up, two rows down.
                    du = (grid.intData[s07 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s07 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s07 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s07 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s07: two pixels left, one right.
                    du = (grid.intData[s07 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s07 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s07 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s07 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    // Tie for s07: horizontal estimate first.
                    du = (grid.intData[s07 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s07 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s07.
                    grid.intData[s07 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s07 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s07 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s07 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s07 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s07] & 0xffffffffL);
                    gd = (grid.intData[s07 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s07 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }

                // s17
                hda = Math.abs((grid.intData[s17 - grid.bands] & 0xffffffffL) - (grid.intData[s17 + grid.bands] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s17] & 0xffffffffL)) - (grid.intData[s17 - 2 * grid.bands] & 0xffffffffL) - (grid.intData[s17 + 2 * grid.bands] & 0xffffffffL));
                // s17 uses s09's layout, the last site of pass 3 in each tile.
                vda = Math.abs((grid.intData[s17 - grid.rowStride] & 0xffffffffL) - (grid.intData[s17 + grid.rowStride] & 0xffffffffL)) +
                        Math.abs((2.0 * (grid.intData[s17] & 0xffffffffL)) - (grid.intData[s17 - 2 * grid.rowStride] & 0xffffffffL) - (grid.intData[s17 + 2 * grid.rowStride] & 0xffffffffL));
                // Vertical branch for s17 when hda exceeds vda.
                if (hda > vda) { // interpolate vertically
                    // Vertical neighbours for s17: one row up, two rows down.
                    du = (grid.intData[s17 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s17 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s17 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s17 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else if (vda > hda) { // interpolate horizontally
                    // Horizontal neighbours for s17: two pixels left, one right.
                    du = (grid.intData[s17 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s17 - 1] = XTransDemosaicWorker.clampToInt(dl);

                    du = (grid.intData[s17 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    grid.intData[s17 + 1] = XTransDemosaicWorker.clampToInt(dl);
                } else { // average of both directions
                    du = (grid.intData[s17 - 2 * grid.bands - 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + grid.bands - 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s17 - grid.rowStride - 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + 2 * grid.rowStride - 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Stores the averaged -1 element for s17.
                    grid.intData[s17 - 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));

                    du = (grid.intData[s17 - 2 * grid.bands + 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + grid.bands + 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - 2 * grid.bands] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + grid.bands] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    hEst = dl;
                    du = (grid.intData[s17 - grid.rowStride + 1] & 0xffffffffL);
                    dd = (grid.intData[s17 + 2 * grid.rowStride + 1] & 0xffffffffL);
                    gu = (grid.intData[s17 - grid.rowStride] & 0xffffffffL);
                    gc = (grid.intData[s17] & 0xffffffffL);
                    gd = (grid.intData[s17 + 2 * grid.rowStride] & 0xffffffffL);
                    gSum = gu + gd + XTransDemosaicWorker.UINT32_SCALE;
                    tSum = du + dd + XTransDemosaicWorker.UINT32_SCALE;
                    dl = du + 1.0 * (gc - gu) / gSum * tSum;
                    dr = dd + 1.0 * (gc - gd) / gSum * tSum;
                    if (dd > du) { hi = dd; lo = du; } else { hi = du; lo = dd; }
                    dl = 0.5 * (dl + dr);
                    if (dl > lo + 1.0 * (hi - lo)) dl = lo + 1.0 * (hi - lo);
                    else if (dl < lo + 0.0 * (hi - lo)) dl = lo + 0.0 * (hi - lo);
                    // Last write of pass 3 for this tile. Every one of the 36 sites has now been
                    // handled by one of the three passes.
                    grid.intData[s17 + 1] = XTransDemosaicWorker.clampToInt(0.5 * (hEst + dl));
                }
            }
            // A cancel seen here returns with passes 1 and 2 complete over the whole slice and
            // pass 3 complete up to this tile row. Progress stays at 1.
            if (isCancelled()) return null;
        }
        // Progress reaches 100 only if no cancel has been seen by this point. A worker cancelled
        // after it started stays at 1, and one cancelled before it started stays where SwingWorker
        // began it.
        if (!isCancelled()) setProgress(100);
        // The return value carries no data; the output is what was written into grid.intData.
        return null;
    }

    /**
     * Runs on the event dispatch thread once doInBackground has ended, whether normally, by
     * exception or by cancel. get() is called only to bring an exception from interpolate to the
     * surface.
     */
    @Override
    public void done() {
        // The work has already finished, so get() does not wait. Its null result is discarded.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // An exception thrown inside interpolate, for instance an index outside intData,
            // arrives wrapped in ExecutionException and is shown with this class's name as the
            // label. Interrupts and cancels are dropped silently, and whatever was written to
            // grid.intData stays.
            WorkerErrorDialog.showWorkerError(e, new String("IntegerAdaptiveXTransRedBlueDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }

    /**
     * Runs on a SwingWorker background thread after execute() is called.
     */
    @Override
    protected Object doInBackground() {
        // The null returned by interpolate becomes the value get() returns in done.
        return interpolate();
    }
}
