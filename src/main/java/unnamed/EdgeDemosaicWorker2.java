/*
 * Writes estimated values into channels 1 and 2 of an interleaved byte image, in place, for one
 * horizontal strip of rows, as a SwingWorker whose doInBackground runs demosaic on a background
 * thread. The strip is walked in blocks of 6 by 6 pixels, and the shared image object supplies the
 * byte array, row stride, channel count, height and the per-site offsets inside a block. Three
 * passes run in a fixed order, each over the whole strip: channel 1 at four sites per block, then
 * channel 2 guided by channel 1 at eight sites, then channel 1 at sixteen sites, where channel 0
 * gradients choose between row and column neighbours. Cancellation is polled after each block row,
 * and done reports a failure from the background work through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so doInBackground returns Object and get yields Object; the only
 * value this class ever produces is null. The real output is the bytes written into
 * image.byteData, which each instance reads and writes directly, with no copy and no lock held by
 * this class.
 */
class EdgeDemosaicWorker2 extends SwingWorker {
    /**
     * Row range of the strip in pixel rows. The constructor narrows it so startRow is at least 6
     * and endRow at most height - 6; demosaic starts block rows at startRow, steps by 6, and tests
     * only each block's first row against endRow.
     */
    private int startRow, endRow;
    /**
     * Source and destination at once: every read and write goes to image.byteData, indexed with
     * image.rowStride, image.channels and the image's offsetN values. Values written by one pass
     * are read by the later passes, and values written at one site can be read by later sites of
     * the same pass.
     */
    final DemosaicAdaptiveXTransWorker image;

    /**
     * Stores the image and a requested row range, narrowed to leave six rows clear at top and
     * bottom. For example, with height 1000 and a request of 0 to 1000, block rows start at 6, 12
     * and so on up to 990, since 996 is not below the narrowed end of 994. If the narrowed start
     * is not below the narrowed end, all three passes do no work and demosaic only sets progress.
     */
    EdgeDemosaicWorker2(DemosaicAdaptiveXTransWorker image, int startRow,
            int endRow) {
        // No state beyond SwingWorker's own; the progress property stays at its initial 0 until
        // demosaic sets it.
        super();
        this.image = image;
        this.startRow = startRow;
        // A start row below 6 is raised to 6, leaving six rows above the first block origin; the
        // reads in demosaic reach at most two rows above a site. A start row that is not a
        // multiple of 6 is kept as given, which shifts every block row of this strip by the same
        // amount relative to row 0.
        if (this.startRow < 6)
            this.startRow = 6;        
        this.endRow = endRow;
        // With height 600 the end becomes 594, so no block row starts at 594 or later. Only the
        // block's first row is compared, so a block starting at 588 still has its sites wherever
        // the offsets place them relative to row 588.
        if (this.endRow > image.height - 6)
            this.endRow = image.height - 6; 
    }

    /*
     * Every interpolation below follows the same scheme: the target channel
     * at a site is estimated from two neighbours, each corrected by the ratio
     * of the source-channel difference, the two estimates are averaged and the
     * result is limited to the range spanned by the two neighbours.
     */
    protected Void demosaic() {
        // Returns null before touching any pixel when the worker was cancelled before it began;
        // progress then stays at whatever value it had.
        if (isCancelled())
            return null;
        // Progress is set to 1 here and to 100 at the end with no steps between, so listeners see
        // only a start and a finish; a run that is cancelled part way leaves it at 1.
        setProgress(1);
        // channel 1 at the sites offset5, offset6, offset15 and offset16
        for (int y = startRow; y < endRow; y += 6) {
            // y is a pixel row and row is its byte index in byteData. Each pass covers the whole
            // strip before the next begins, so when a later pass reads a neighbour in the block
            // row below, that block already holds what the earlier pass wrote there.
            int row = y * image.rowStride;
            // x is a byte offset inside the row, stepping one 6-pixel block at a time and leaving
            // six pixels free at each end. With channels 3 and rowStride 300, x takes 18, 36 and
            // so on up to 270, so block origins sit at pixels 6 to 90 and pixels 96 to 99 are left
            // as margin. The horizontal reads below reach at most two pixels from a site.
            for (int x = 6 * image.channels; x < image.rowStride - 6 * image.channels; x += 6 * image.channels) {
                // pp3 is the byte index of the block origin; each site index is pp3 plus one of
                // the image's offsets, added as a byte distance.
                int pp3 = x + row;
                // The four sites of this pass. At any site, byte +0 is channel 0, byte +1 channel
                // 1 and byte +2 channel 2, which is how every access below picks its channel.
                int p5 = pp3 + image.offset5;
                int p6 = pp3 + image.offset6;
                int p15 = pp3 + image.offset15;
                int p16 = pp3 + image.offset16;

                {
                    // Column neighbours: the pixels one row above and one row below p5. gm1 and
                    // gp1 are their channel 1 values, cm1 and cp1 their channel 0 values, and cc
                    // is channel 0 at p5 itself. The & 0xff turns Java's signed byte into 0 to
                    // 255; without it a stored 200 would read as -56 and break every sum below.
                    double gm1 = image.byteData[p5 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p5 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p5 - image.rowStride] & 0xff;
                    double cc = image.byteData[p5] & 0xff;
                    double cp1 = image.byteData[p5 + image.rowStride] & 0xff;
                    // The added 1 keeps the divisor at least 1, so two channel 0 neighbours that
                    // are both 0 do not divide by zero; in that case the scale factor is simply
                    // x2.
                    double y2 = cm1 + cp1 + 1;
                    // x2 / y2 rescales a channel 0 difference into channel 1 units: when the
                    // channel 1 neighbours sum to about twice the channel 0 ones, a step of 10 in
                    // channel 0 becomes a step of about 20 in channel 1.
                    double x2 = gm1 + gp1 + 1;
                    // gA extends the upper neighbour by the scaled channel 0 difference between
                    // the site and that neighbour; gB does the same from the lower one. With gm1
                    // 100, gp1 120, cm1 50, cc 60, cp1 70: y2 is 121, x2 is 221, gA = 100 + 10 /
                    // 121 * 221, about 118.3, and gB = 120 - 10 / 121 * 221, about 101.7.
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    // hi and lo end up as the larger and smaller of gm1 and gp1; when the two are
                    // equal both keep gm1's value and range is 0.
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    // range is never negative, since hi was chosen as the larger value; lo + range
                    // is therefore always hi.
                    double range = hi - lo;
                    // Averaging the two one-sided estimates cancels their corrections when the
                    // site's channel 0 lies midway between its neighbours: with the numbers above
                    // G is exactly 110, the mean of 100 and 120.
                    double G = 0.5 * (gA + gB);
                    // lo + 1 * range is hi and lo + 0 * range is lo, so G ends inside [lo, hi].
                    // The else tests the lower bound only when the upper one did not apply, which
                    // is enough because lo is never above hi. With gm1 = gp1 = 80, range is 0 and
                    // G becomes 80 whatever the channel 0 values.
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    // Only channel 1 of p5 is written; channel 0 at p5 and at its neighbours stays
                    // as read, so every later site and pass sees the same channel 0 values.
                    image.byteData[p5 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                }

                {
                    // Same scheme along the row: the neighbours are the pixels one position left
                    // and right of p6, image.channels bytes away, so the estimate follows the
                    // horizontal change in channel 0.
                    double gm1 = image.byteData[p6 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p6 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p6 - image.channels] & 0xff;
                    double cc = image.byteData[p6] & 0xff;
                    double cp1 = image.byteData[p6 + image.channels] & 0xff;
                    // Same divisor as for p5: at least 1 thanks to the added 1, so a dark pair of
                    // channel 0 neighbours cannot cause a division by zero.
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    // With a flat channel 0 around p6 (cm1 = cc = cp1), both corrections vanish,
                    // gA = gm1 and gB = gp1, and G is the plain mean of the neighbours, which the
                    // limit below never changes.
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    // Writes channel 1 at p6; if p6 is a neighbour of a later site in this pass,
                    // that site reads this new value rather than the old byte.
                    image.byteData[p6 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                }

                {
                    // p15 uses left and right neighbours like p6. Example with channel 0 falling
                    // across the site: gm1 60, gp1 60, cm1 90, cc 80, cp1 70 gives y2 161, x2 121,
                    // gA = 60 - 10 / 161 * 121 and gB = 60 + 10 / 161 * 121, which average back to
                    // 60, the limit that range 0 would force anyway.
                    double gm1 = image.byteData[p15 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p15 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p15 - image.channels] & 0xff;
                    double cc = image.byteData[p15] & 0xff;
                    double cp1 = image.byteData[p15 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p15 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                }

                {
                    // p16 uses the rows above and below like p5. Example where the limit acts: gm1
                    // 50, gp1 60, cm1 100, cc 200, cp1 110 gives y2 211, x2 111, gA about 102.6
                    // and gB about 107.3; their mean, about 105, exceeds hi 60 and is cut to 60,
                    // so a bright channel 0 spike cannot push channel 1 beyond its neighbours.
                    double gm1 = image.byteData[p16 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p16 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p16 - image.rowStride] & 0xff;
                    double cc = image.byteData[p16] & 0xff;
                    double cp1 = image.byteData[p16 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p16 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                }
            }
            // Polled once per block row, after the whole row of blocks is written; a cancelled
            // worker returns with the block rows done so far and leaves the rest of the strip, and
            // all later passes, untouched.
            if (isCancelled())
                return null; // end of line
        }
        // channel 2 from channel 1 at the sites offset21 to offset28
        for (int y = startRow; y < endRow; y += 6) {
            // Second pass over the same block rows. It reads channel 1 as the guide and writes
            // channel 2, so it relies on channel 1 already holding values at each site and at both
            // neighbours; where pass 1 provided those values, finishing pass 1 for the whole strip
            // first is what puts them in place.
            int row = y * image.rowStride;
            // Same block grid as pass 1: identical x range and step, so pp3 walks the same origins
            // in the same order.
            for (int x = 6 * image.channels; x < image.rowStride - 6 * image.channels; x += 6 * image.channels) {
                int pp3 = x + row;
                // p21 to p28 are the eight sites of this pass, handled in the order p23, p22, p25,
                // p28, p21, p24, p26, p27. Four of them (p22, p23, p26, p27) take left and right
                // neighbours, the other four take the rows above and below.
                int p21 = pp3 + image.offset21;
                int p22 = pp3 + image.offset22;
                int p23 = pp3 + image.offset23;
                int p24 = pp3 + image.offset24;
                int p25 = pp3 + image.offset25;
                int p26 = pp3 + image.offset26;
                int p27 = pp3 + image.offset27;
                int p28 = pp3 + image.offset28;

                {
                    // Here the guide is channel 1 (byte +1) and the target channel 2 (byte +2):
                    // bm1 and bp1 are channel 2 at the left and right neighbours, and cm1, cc and
                    // cp1 are channel 1 at the left neighbour, the site and the right neighbour.
                    double bm1 = image.byteData[p23 - image.channels + 2] & 0xff;
                    double bp1 = image.byteData[p23 + image.channels + 2] & 0xff;
                    double cm1 = image.byteData[p23 - image.channels + 1] & 0xff;
                    double cc = image.byteData[p23 + 1] & 0xff;
                    double cp1 = image.byteData[p23 + image.channels + 1] & 0xff;
                    // Same ratio as in pass 1, shifted up one channel: channel 2 neighbours summed
                    // over channel 1 neighbours, each sum plus 1. Example: bm1 30, bp1 50, cm1 90,
                    // cc 100, cp1 110 gives y2 201, x2 81, bA = 30 + 10 / 201 * 81, about 34.0, bB
                    // = 50 - 10 / 201 * 81, about 46.0, and B = 40.
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    // hi and lo become the larger and smaller channel 2 neighbour, so B, like G in
                    // pass 1, can only land between the two neighbours' own values.
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    // Writes channel 2 only; channel 1 at p23 is not changed by this pass, so a
                    // later site that uses p23 as a neighbour reads the same guide value this site
                    // read.
                    image.byteData[p23 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }

                {
                    // p22 is horizontal like p23. This pass writes channel 2 at its sites and
                    // reads channel 2 only at neighbours, so a neighbour that is itself one of
                    // this pass's sites contributes its new channel 2 if it came earlier in the
                    // order p23, p22, p25, p28, p21, p24, p26, p27, and its previous byte
                    // otherwise.
                    double bm1 = image.byteData[p22 - image.channels + 2] & 0xff;
                    double bp1 = image.byteData[p22 + image.channels + 2] & 0xff;
                    double cm1 = image.byteData[p22 - image.channels + 1] & 0xff;
                    double cc = image.byteData[p22 + 1] & 0xff;
                    double cp1 = image.byteData[p22 + image.channels + 1] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    image.byteData[p22 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }

                {
                    // p25 switches to the rows above and below (plus and minus rowStride), so the
                    // channel 1 change down the column drives the correction instead of the change
                    // along the row.
                    double bm1 = image.byteData[p25 - image.rowStride + 2] & 0xff;
                    double bp1 = image.byteData[p25 + image.rowStride + 2] & 0xff;
                    double cm1 = image.byteData[p25 - image.rowStride + 1] & 0xff;
                    double cc = image.byteData[p25 + 1] & 0xff;
                    double cp1 = image.byteData[p25 + image.rowStride + 1] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    image.byteData[p25 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }

                {
                    // p28 is vertical too. Example where the lower bound acts: bm1 200, bp1 210,
                    // cm1 50, cc 10, cp1 40 gives y2 91, x2 411, bA about 19.3 and bB about 74.5;
                    // their mean, about 46.9, is below lo 200 and is raised to 200.
                    double bm1 = image.byteData[p28 - image.rowStride + 2] & 0xff;
                    double bp1 = image.byteData[p28 + image.rowStride + 2] & 0xff;
                    double cm1 = image.byteData[p28 - image.rowStride + 1] & 0xff;
                    double cc = image.byteData[p28 + 1] & 0xff;
                    double cp1 = image.byteData[p28 + image.rowStride + 1] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    image.byteData[p28 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }

                {
                    // p21 is vertical. The two one-sided estimates always count equally, however
                    // close channel 1 at the site is to one neighbour's channel 1 and however far
                    // from the other's.
                    double bm1 = image.byteData[p21 - image.rowStride + 2] & 0xff;
                    double bp1 = image.byteData[p21 + image.rowStride + 2] & 0xff;
                    double cm1 = image.byteData[p21 - image.rowStride + 1] & 0xff;
                    double cc = image.byteData[p21 + 1] & 0xff;
                    double cp1 = image.byteData[p21 + image.rowStride + 1] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    image.byteData[p21 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }

                {
                    // p24 is vertical. The expression (cc - cm1) / y2 * x2 is evaluated left to
                    // right in double: the difference is divided by y2 first and then multiplied
                    // by x2, which is the same as multiplying by x2 / y2, not dividing by the
                    // product.
                    double bm1 = image.byteData[p24 - image.rowStride + 2] & 0xff;
                    double bp1 = image.byteData[p24 + image.rowStride + 2] & 0xff;
                    double cm1 = image.byteData[p24 - image.rowStride + 1] & 0xff;
                    double cc = image.byteData[p24 + 1] & 0xff;
                    double cp1 = image.byteData[p24 + image.rowStride + 1] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    image.byteData[p24 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }

                {
                    // p26 is horizontal. When channel 1 at both neighbours equals channel 1 at the
                    // site (cm1 = cc = cp1), bA = bm1 and bB = bp1, so B is simply the mean of the
                    // neighbours' channel 2 values.
                    double bm1 = image.byteData[p26 - image.channels + 2] & 0xff;
                    double bp1 = image.byteData[p26 + image.channels + 2] & 0xff;
                    double cm1 = image.byteData[p26 - image.channels + 1] & 0xff;
                    double cc = image.byteData[p26 + 1] & 0xff;
                    double cp1 = image.byteData[p26 + image.channels + 1] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    image.byteData[p26 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }

                {
                    // p27, horizontal, is the last site of the pass; after it all eight sites p21
                    // to p28 of this block hold a channel 2 value written here.
                    double bm1 = image.byteData[p27 - image.channels + 2] & 0xff;
                    double bp1 = image.byteData[p27 + image.channels + 2] & 0xff;
                    double cm1 = image.byteData[p27 - image.channels + 1] & 0xff;
                    double cc = image.byteData[p27 + 1] & 0xff;
                    double cp1 = image.byteData[p27 + image.channels + 1] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = bm1 + bp1 + 1;
                    double bA = bm1 + 1 * (cc - cm1) / y2 * x2;
                    double bB = bp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = bm1;
                    double lo = bp1;
                    if (bp1 > hi) {
                        hi = bp1;
                        lo = bm1;
                    }
                    double range = hi - lo;
                    double B = 0.5 * (bA + bB);
                    if (B > lo + 1 * range)
                        B = lo + 1 * range;
                    else
                        if (B < lo + 0 * range)
                            B = lo + 0 * range;
                    image.byteData[p27 + 2] = DemosaicAdaptiveXTransWorker.clampToByte(B);
                }
            }
            // Cancelling here leaves pass 3 unrun for the whole strip, so channel 1 at its sixteen
            // sites keeps the bytes it held before this worker ran.
            if (isCancelled())
                return null; // end of line
        }
        // channel 1 at the remaining sites, choosing the direction with the smaller gradient
        for (int y = startRow; y < endRow; y += 6) {
            // Third pass over the same block rows. It reads channel 0 to choose a direction and
            // channels 0 and 1 of neighbours to interpolate, and writes channel 1 at sixteen
            // sites; channel 2 is neither read nor changed here.
            int row = y * image.rowStride;
            for (int x = 6 * image.channels; x < image.rowStride - 6 * image.channels; x += 6 * image.channels) {
                int pp3 = x + row;
                int p21 = pp3 + image.offset21;
                int p22 = pp3 + image.offset22;
                int p23 = pp3 + image.offset23;
                int p24 = pp3 + image.offset24;
                int p25 = pp3 + image.offset25;
                int p26 = pp3 + image.offset26;
                int p27 = pp3 + image.offset27;
                int p28 = pp3 + image.offset28;
                // The sixteen written sites are handled in the fixed order p8, p20, p18, p10, p12,
                // p2, p4, p14, p13, p3, p1, p11, p9, p19, p7, p17. Each writes channel 1 before
                // the next site's neighbours are read, so a site whose neighbour is an earlier
                // site in this order sees the new value, and reordering the sites can change
                // results.
                int p1 = pp3 + image.offset1;
                int p2 = pp3 + image.offset2;
                int p3 = pp3 + image.offset3;
                int p4 = pp3 + image.offset4;
                int p5 = pp3 + image.offset5;
                int p6 = pp3 + image.offset6;
                int p7 = pp3 + image.offset7;
                int p8 = pp3 + image.offset8;
                int p9 = pp3 + image.offset9;
                int p10 = pp3 + image.offset10;
                int p11 = pp3 + image.offset11;
                int p12 = pp3 + image.offset12;
                int p13 = pp3 + image.offset13;
                int p14 = pp3 + image.offset14;
                int p15 = pp3 + image.offset15;
                int p16 = pp3 + image.offset16;
                int p17 = pp3 + image.offset17;
                int p18 = pp3 + image.offset18;
                int p19 = pp3 + image.offset19;
                int p20 = pp3 + image.offset20;

                // Horizontal activity of channel 0 at p8: the absolute difference of the left and
                // right neighbours plus the absolute second difference reaching two pixels each
                // side. Example: channel 0 along the row 40, 50, 60, 70, 80 gives |50 - 70| + |120
                // - 40 - 80| = 20 + 0 = 20, so a steady ramp counts only through its first term.
                double gradientX8 = Math.abs((image.byteData[p8 - image.channels] & 0xff)
                        - (image.byteData[p8 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p8] & 0xff)
                                - (image.byteData[p8 - 2 * image.channels] & 0xff)
                                - (image.byteData[p8 + 2 * image.channels] & 0xff));
                // The same measure down the column, two rows each side; with 60 in all five rows
                // it is 0. Both gradients read channel 0 only, which no pass writes, so they are
                // the same whatever order the sites run in.
                double gradientY8 = Math.abs((image.byteData[p8 - image.rowStride] & 0xff)
                        - (image.byteData[p8 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p8] & 0xff)
                                - (image.byteData[p8 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p8 + 2 * image.rowStride] & 0xff));
                // A larger horizontal gradient means channel 0 changes more along the row, so the
                // estimate is taken from the column, across which it changes less. With the
                // numbers above, 20 against 0 picks this branch.
                if (gradientX8 > gradientY8) { // in this case interpolate vertically
                    // The column pair for p8 is not symmetric: the upper neighbour is one row up
                    // and the lower one two rows down. Both estimates still count equally in G, so
                    // the farther neighbour weighs as much as the nearer one.
                    double gm1 = image.byteData[p8 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p8 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p8 - image.rowStride] & 0xff;
                    double cc = image.byteData[p8] & 0xff;
                    double cp1 = image.byteData[p8 + 2 * image.rowStride] & 0xff;
                    // Divisor and scale are built exactly as in pass 1, from channel 0 and channel
                    // 1 at this uneven pair instead of at adjacent pixels.
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    // The write lands in channel 1 only, leaving channel 0 at p8 unchanged for the
                    // gradient reads of later sites.
                    image.byteData[p8 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY8 > gradientX8) { // in this case interpolate horizontally
                    // Row pair for p8: one pixel left and two pixels right, image.channels and 2 *
                    // image.channels bytes away, mirroring the one-up, two-down column pair.
                    double gm1 = image.byteData[p8 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p8 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p8 - image.channels] & 0xff;
                    double cc = image.byteData[p8] & 0xff;
                    double cp1 = image.byteData[p8 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p8 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    // lG holds the row estimate and vfG the column one, each already limited to
                    // the range of its own neighbour pair. Ties arise for example wherever channel
                    // 0 is flat both ways, since both gradients are then 0.
                    double lG;
                    {
                        double gm1 = image.byteData[p8 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p8 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p8 - image.channels] & 0xff;
                        double cc = image.byteData[p8] & 0xff;
                        double cp1 = image.byteData[p8 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        // Keeps the row result so the column block below can reuse the local
                        // names; the braces confine each set of temporaries to its own direction.
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p8 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p8 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p8 - image.rowStride] & 0xff;
                        double cc = image.byteData[p8] & 0xff;
                        double cp1 = image.byteData[p8 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    // The blend is the plain mean of the two limited estimates, so it can lie
                    // outside both single ranges: lG 100 within [90, 110] and vfG 140 within [130,
                    // 150] give 120, and only clampToByte is applied to it.
                    image.byteData[p8 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p20 uses the same neighbour layout as p8: one step before and two after the
                // site, both along the row and down the column, while the gradient window stays
                // symmetric.
                double gradientX20 = Math.abs((image.byteData[p20 - image.channels] & 0xff)
                        - (image.byteData[p20 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p20] & 0xff)
                                - (image.byteData[p20 - 2 * image.channels] & 0xff)
                                - (image.byteData[p20 + 2 * image.channels] & 0xff));
                double gradientY20 = Math.abs((image.byteData[p20 - image.rowStride] & 0xff)
                        - (image.byteData[p20 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p20] & 0xff)
                                - (image.byteData[p20 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p20 + 2 * image.rowStride] & 0xff));
                // The tests are strict, and the gradients are sums of integer differences, so
                // exact ties are common; every tie goes to the blend rather than to either single
                // direction.
                if (gradientX20 > gradientY20) { // in this case interpolate vertically
                    double gm1 = image.byteData[p20 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p20 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p20 - image.rowStride] & 0xff;
                    double cc = image.byteData[p20] & 0xff;
                    double cp1 = image.byteData[p20 + 2 * image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    // Same one-up, two-down column pair as p8, limited to the range of those two
                    // channel 1 values.
                    image.byteData[p20 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY20 > gradientX20) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p20 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p20 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p20 - image.channels] & 0xff;
                    double cc = image.byteData[p20] & 0xff;
                    double cp1 = image.byteData[p20 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p20 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    // Tie case for p20: both pairs are interpolated and limited separately before
                    // their mean is stored.
                    double lG;
                    {
                        double gm1 = image.byteData[p20 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p20 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p20 - image.channels] & 0xff;
                        double cc = image.byteData[p20] & 0xff;
                        double cp1 = image.byteData[p20 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p20 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p20 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p20 - image.rowStride] & 0xff;
                        double cc = image.byteData[p20] & 0xff;
                        double cp1 = image.byteData[p20 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p20 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p18 shares the layout of p8 and p20. Example of a tie: channel 0 along the row
                // 10, 20, 30, 20, 10 gives |20 - 20| + |60 - 20| = 40; down the column 30, 10, 30,
                // 50, 30 gives |10 - 50| + |60 - 60| = 40, so neither strict test holds and both
                // directions are blended.
                double gradientX18 = Math.abs((image.byteData[p18 - image.channels] & 0xff)
                        - (image.byteData[p18 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p18] & 0xff)
                                - (image.byteData[p18 - 2 * image.channels] & 0xff)
                                - (image.byteData[p18 + 2 * image.channels] & 0xff));
                double gradientY18 = Math.abs((image.byteData[p18 - image.rowStride] & 0xff)
                        - (image.byteData[p18 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p18] & 0xff)
                                - (image.byteData[p18 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p18 + 2 * image.rowStride] & 0xff));
                // The horizontal gradient wins here, so the column pair (one row up, two down)
                // gives the only estimate for p18.
                if (gradientX18 > gradientY18) { // in this case interpolate vertically
                    double gm1 = image.byteData[p18 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p18 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p18 - image.rowStride] & 0xff;
                    double cc = image.byteData[p18] & 0xff;
                    double cp1 = image.byteData[p18 + 2 * image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p18 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY18 > gradientX18) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p18 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p18 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p18 - image.channels] & 0xff;
                    double cc = image.byteData[p18] & 0xff;
                    double cp1 = image.byteData[p18 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p18 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p18 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p18 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p18 - image.channels] & 0xff;
                        double cc = image.byteData[p18] & 0xff;
                        double cp1 = image.byteData[p18 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p18 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p18 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p18 - image.rowStride] & 0xff;
                        double cc = image.byteData[p18] & 0xff;
                        double cp1 = image.byteData[p18 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p18 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p10 is the last of the four sites using one-before, two-after pairs in both
                // directions; the gradient measure is unchanged.
                double gradientX10 = Math.abs((image.byteData[p10 - image.channels] & 0xff)
                        - (image.byteData[p10 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p10] & 0xff)
                                - (image.byteData[p10 - 2 * image.channels] & 0xff)
                                - (image.byteData[p10 + 2 * image.channels] & 0xff));
                double gradientY10 = Math.abs((image.byteData[p10 - image.rowStride] & 0xff)
                        - (image.byteData[p10 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p10] & 0xff)
                                - (image.byteData[p10 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p10 + 2 * image.rowStride] & 0xff));
                // Column estimate for p10: upper neighbour one row up, lower one two rows down.
                if (gradientX10 > gradientY10) { // in this case interpolate vertically
                    double gm1 = image.byteData[p10 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p10 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p10 - image.rowStride] & 0xff;
                    double cc = image.byteData[p10] & 0xff;
                    double cp1 = image.byteData[p10 + 2 * image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p10 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY10 > gradientX10) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p10 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p10 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p10 - image.channels] & 0xff;
                    double cc = image.byteData[p10] & 0xff;
                    double cp1 = image.byteData[p10 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p10 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    // Tie case for p10: both directions are computed and averaged, as for p8.
                    double lG;
                    {
                        double gm1 = image.byteData[p10 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p10 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p10 - image.channels] & 0xff;
                        double cc = image.byteData[p10] & 0xff;
                        double cp1 = image.byteData[p10 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p10 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p10 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p10 - image.rowStride] & 0xff;
                        double cc = image.byteData[p10] & 0xff;
                        double cp1 = image.byteData[p10 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p10 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // From p12 on the column pair flips: the upper neighbour is two rows up and the
                // lower one row down, while the row pair stays one left and two right. p12, p2, p4
                // and p14 share this layout.
                double gradientX12 = Math.abs((image.byteData[p12 - image.channels] & 0xff)
                        - (image.byteData[p12 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p12] & 0xff)
                                - (image.byteData[p12 - 2 * image.channels] & 0xff)
                                - (image.byteData[p12 + 2 * image.channels] & 0xff));
                double gradientY12 = Math.abs((image.byteData[p12 - image.rowStride] & 0xff)
                        - (image.byteData[p12 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p12] & 0xff)
                                - (image.byteData[p12 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p12 + 2 * image.rowStride] & 0xff));
                // The gradient test still reads one and two steps symmetrically on each side, so
                // the direction is chosen from a window that differs from the uneven pair then
                // used for interpolation.
                if (gradientX12 > gradientY12) { // in this case interpolate vertically
                    // Upper neighbour two rows up (-2 * rowStride), lower neighbour one row down;
                    // the neighbour two rows away is again weighted equally with the adjacent one.
                    double gm1 = image.byteData[p12 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p12 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p12 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p12] & 0xff;
                    double cp1 = image.byteData[p12 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p12 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY12 > gradientX12) { // in this case interpolate horizontally
                    // Row pair for p12 is unchanged from p8: one pixel left and two right.
                    double gm1 = image.byteData[p12 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p12 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p12 - image.channels] & 0xff;
                    double cc = image.byteData[p12] & 0xff;
                    double cp1 = image.byteData[p12 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p12 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    // Tie case for p12: the row block uses one-left, two-right, the column block
                    // two-up, one-down, each with its own limit.
                    double lG;
                    {
                        double gm1 = image.byteData[p12 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p12 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p12 - image.channels] & 0xff;
                        double cc = image.byteData[p12] & 0xff;
                        double cp1 = image.byteData[p12 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p12 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p12 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p12 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p12] & 0xff;
                        double cp1 = image.byteData[p12 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p12 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p2 shares the layout of p12: column pair two up and one down, row pair one left
                // and two right.
                double gradientX2 = Math.abs((image.byteData[p2 - image.channels] & 0xff)
                        - (image.byteData[p2 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p2] & 0xff)
                                - (image.byteData[p2 - 2 * image.channels] & 0xff)
                                - (image.byteData[p2 + 2 * image.channels] & 0xff));
                double gradientY2 = Math.abs((image.byteData[p2 - image.rowStride] & 0xff)
                        - (image.byteData[p2 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p2] & 0xff)
                                - (image.byteData[p2 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p2 + 2 * image.rowStride] & 0xff));
                // Column estimate for p2 from the pixels two rows up and one row down.
                if (gradientX2 > gradientY2) { // in this case interpolate vertically
                    double gm1 = image.byteData[p2 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p2 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p2 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p2] & 0xff;
                    double cp1 = image.byteData[p2 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p2 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY2 > gradientX2) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p2 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p2 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p2 - image.channels] & 0xff;
                    double cc = image.byteData[p2] & 0xff;
                    double cp1 = image.byteData[p2 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p2 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p2 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p2 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p2 - image.channels] & 0xff;
                        double cc = image.byteData[p2] & 0xff;
                        double cp1 = image.byteData[p2 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p2 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p2 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p2 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p2] & 0xff;
                        double cp1 = image.byteData[p2 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p2 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p4 shares the layout of p12 and p2.
                double gradientX4 = Math.abs((image.byteData[p4 - image.channels] & 0xff)
                        - (image.byteData[p4 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p4] & 0xff)
                                - (image.byteData[p4 - 2 * image.channels] & 0xff)
                                - (image.byteData[p4 + 2 * image.channels] & 0xff));
                double gradientY4 = Math.abs((image.byteData[p4 - image.rowStride] & 0xff)
                        - (image.byteData[p4 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p4] & 0xff)
                                - (image.byteData[p4 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p4 + 2 * image.rowStride] & 0xff));
                // Column estimate for p4, using two rows up and one row down.
                if (gradientX4 > gradientY4) { // in this case interpolate vertically
                    double gm1 = image.byteData[p4 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p4 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p4 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p4] & 0xff;
                    double cp1 = image.byteData[p4 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p4 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY4 > gradientX4) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p4 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p4 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p4 - image.channels] & 0xff;
                    double cc = image.byteData[p4] & 0xff;
                    double cp1 = image.byteData[p4 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p4 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p4 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p4 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p4 - image.channels] & 0xff;
                        double cc = image.byteData[p4] & 0xff;
                        double cp1 = image.byteData[p4 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p4 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p4 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p4 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p4] & 0xff;
                        double cp1 = image.byteData[p4 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p4 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p14 is the last site with the two-up, one-down column pair and the one-left,
                // two-right row pair.
                double gradientX14 = Math.abs((image.byteData[p14 - image.channels] & 0xff)
                        - (image.byteData[p14 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p14] & 0xff)
                                - (image.byteData[p14 - 2 * image.channels] & 0xff)
                                - (image.byteData[p14 + 2 * image.channels] & 0xff));
                double gradientY14 = Math.abs((image.byteData[p14 - image.rowStride] & 0xff)
                        - (image.byteData[p14 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p14] & 0xff)
                                - (image.byteData[p14 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p14 + 2 * image.rowStride] & 0xff));
                // Column estimate for p14 from two rows up and one row down.
                if (gradientX14 > gradientY14) { // in this case interpolate vertically
                    double gm1 = image.byteData[p14 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p14 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p14 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p14] & 0xff;
                    double cp1 = image.byteData[p14 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p14 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY14 > gradientX14) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p14 - image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p14 + 2 * image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p14 - image.channels] & 0xff;
                    double cc = image.byteData[p14] & 0xff;
                    double cp1 = image.byteData[p14 + 2 * image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p14 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p14 - image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p14 + 2 * image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p14 - image.channels] & 0xff;
                        double cc = image.byteData[p14] & 0xff;
                        double cp1 = image.byteData[p14 + 2 * image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p14 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p14 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p14 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p14] & 0xff;
                        double cp1 = image.byteData[p14 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p14 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p13, p3, p1 and p11 take two steps before and one after in both directions:
                // column pair two rows up and one row down, row pair two pixels left and one
                // right.
                double gradientX13 = Math.abs((image.byteData[p13 - image.channels] & 0xff)
                        - (image.byteData[p13 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p13] & 0xff)
                                - (image.byteData[p13 - 2 * image.channels] & 0xff)
                                - (image.byteData[p13 + 2 * image.channels] & 0xff));
                double gradientY13 = Math.abs((image.byteData[p13 - image.rowStride] & 0xff)
                        - (image.byteData[p13 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p13] & 0xff)
                                - (image.byteData[p13 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p13 + 2 * image.rowStride] & 0xff));
                // Column estimate for p13: two rows up, one row down, same as in the p12 group.
                if (gradientX13 > gradientY13) { // in this case interpolate vertically
                    double gm1 = image.byteData[p13 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p13 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p13 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p13] & 0xff;
                    double cp1 = image.byteData[p13 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p13 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY13 > gradientX13) { // in this case interpolate horizontally
                    // Row pair flips here: left neighbour two pixels away (2 * image.channels
                    // bytes), right neighbour adjacent.
                    double gm1 = image.byteData[p13 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p13 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p13 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p13] & 0xff;
                    double cp1 = image.byteData[p13 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p13 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    // Tie case for p13: the row estimate uses two-left, one-right and the column
                    // estimate two-up, one-down before the mean.
                    double lG;
                    {
                        double gm1 = image.byteData[p13 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p13 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p13 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p13] & 0xff;
                        double cp1 = image.byteData[p13 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p13 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p13 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p13 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p13] & 0xff;
                        double cp1 = image.byteData[p13 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p13 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p3 shares the two-before, one-after layout of p13 in both directions.
                double gradientX3 = Math.abs((image.byteData[p3 - image.channels] & 0xff)
                        - (image.byteData[p3 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p3] & 0xff)
                                - (image.byteData[p3 - 2 * image.channels] & 0xff)
                                - (image.byteData[p3 + 2 * image.channels] & 0xff));
                double gradientY3 = Math.abs((image.byteData[p3 - image.rowStride] & 0xff)
                        - (image.byteData[p3 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p3] & 0xff)
                                - (image.byteData[p3 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p3 + 2 * image.rowStride] & 0xff));
                // Column estimate for p3 from two rows up and one row down.
                if (gradientX3 > gradientY3) { // in this case interpolate vertically
                    double gm1 = image.byteData[p3 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p3 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p3 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p3] & 0xff;
                    double cp1 = image.byteData[p3 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p3 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY3 > gradientX3) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p3 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p3 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p3 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p3] & 0xff;
                    double cp1 = image.byteData[p3 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p3 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p3 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p3 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p3 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p3] & 0xff;
                        double cp1 = image.byteData[p3 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p3 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p3 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p3 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p3] & 0xff;
                        double cp1 = image.byteData[p3 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p3 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p1 shares the layout of p13 and p3.
                double gradientX1 = Math.abs((image.byteData[p1 - image.channels] & 0xff)
                        - (image.byteData[p1 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p1] & 0xff)
                                - (image.byteData[p1 - 2 * image.channels] & 0xff)
                                - (image.byteData[p1 + 2 * image.channels] & 0xff));
                double gradientY1 = Math.abs((image.byteData[p1 - image.rowStride] & 0xff)
                        - (image.byteData[p1 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p1] & 0xff)
                                - (image.byteData[p1 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p1 + 2 * image.rowStride] & 0xff));
                // Column estimate for p1 from two rows up and one row down.
                if (gradientX1 > gradientY1) { // in this case interpolate vertically
                    double gm1 = image.byteData[p1 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p1 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p1 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p1] & 0xff;
                    double cp1 = image.byteData[p1 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p1 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY1 > gradientX1) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p1 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p1 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p1 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p1] & 0xff;
                    double cp1 = image.byteData[p1 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p1 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p1 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p1 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p1 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p1] & 0xff;
                        double cp1 = image.byteData[p1 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p1 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p1 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p1 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p1] & 0xff;
                        double cp1 = image.byteData[p1 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p1 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p11 is the last site with two-before, one-after pairs in both directions.
                double gradientX11 = Math.abs((image.byteData[p11 - image.channels] & 0xff)
                        - (image.byteData[p11 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p11] & 0xff)
                                - (image.byteData[p11 - 2 * image.channels] & 0xff)
                                - (image.byteData[p11 + 2 * image.channels] & 0xff));
                double gradientY11 = Math.abs((image.byteData[p11 - image.rowStride] & 0xff)
                        - (image.byteData[p11 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p11] & 0xff)
                                - (image.byteData[p11 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p11 + 2 * image.rowStride] & 0xff));
                // Column estimate for p11 from two rows up and one row down.
                if (gradientX11 > gradientY11) { // in this case interpolate vertically
                    double gm1 = image.byteData[p11 - 2 * image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p11 + image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p11 - 2 * image.rowStride] & 0xff;
                    double cc = image.byteData[p11] & 0xff;
                    double cp1 = image.byteData[p11 + image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p11 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY11 > gradientX11) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p11 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p11 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p11 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p11] & 0xff;
                    double cp1 = image.byteData[p11 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p11 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p11 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p11 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p11 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p11] & 0xff;
                        double cp1 = image.byteData[p11 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p11 - 2 * image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p11 + image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p11 - 2 * image.rowStride] & 0xff;
                        double cc = image.byteData[p11] & 0xff;
                        double cp1 = image.byteData[p11 + image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p11 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p9, p19, p7 and p17 mix the layouts: the column pair is one row up and two rows
                // down, the row pair two pixels left and one right.
                double gradientX9 = Math.abs((image.byteData[p9 - image.channels] & 0xff)
                        - (image.byteData[p9 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p9] & 0xff)
                                - (image.byteData[p9 - 2 * image.channels] & 0xff)
                                - (image.byteData[p9 + 2 * image.channels] & 0xff));
                double gradientY9 = Math.abs((image.byteData[p9 - image.rowStride] & 0xff)
                        - (image.byteData[p9 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p9] & 0xff)
                                - (image.byteData[p9 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p9 + 2 * image.rowStride] & 0xff));
                // Column estimate for p9 from one row up and two rows down, as in the p8 group.
                if (gradientX9 > gradientY9) { // in this case interpolate vertically
                    double gm1 = image.byteData[p9 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p9 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p9 - image.rowStride] & 0xff;
                    double cc = image.byteData[p9] & 0xff;
                    double cp1 = image.byteData[p9 + 2 * image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p9 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY9 > gradientX9) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p9 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p9 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p9 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p9] & 0xff;
                    double cp1 = image.byteData[p9 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p9 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    // Tie case for p9: row estimate from two-left, one-right, column estimate from
                    // one-up, two-down, then their mean.
                    double lG;
                    {
                        double gm1 = image.byteData[p9 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p9 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p9 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p9] & 0xff;
                        double cp1 = image.byteData[p9 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p9 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p9 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p9 - image.rowStride] & 0xff;
                        double cc = image.byteData[p9] & 0xff;
                        double cp1 = image.byteData[p9 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p9 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p19 shares the mixed layout of p9.
                double gradientX19 = Math.abs((image.byteData[p19 - image.channels] & 0xff)
                        - (image.byteData[p19 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p19] & 0xff)
                                - (image.byteData[p19 - 2 * image.channels] & 0xff)
                                - (image.byteData[p19 + 2 * image.channels] & 0xff));
                double gradientY19 = Math.abs((image.byteData[p19 - image.rowStride] & 0xff)
                        - (image.byteData[p19 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p19] & 0xff)
                                - (image.byteData[p19 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p19 + 2 * image.rowStride] & 0xff));
                // Column estimate for p19 from one row up and two rows down.
                if (gradientX19 > gradientY19) { // in this case interpolate vertically
                    double gm1 = image.byteData[p19 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p19 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p19 - image.rowStride] & 0xff;
                    double cc = image.byteData[p19] & 0xff;
                    double cp1 = image.byteData[p19 + 2 * image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p19 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY19 > gradientX19) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p19 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p19 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p19 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p19] & 0xff;
                    double cp1 = image.byteData[p19 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p19 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p19 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p19 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p19 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p19] & 0xff;
                        double cp1 = image.byteData[p19 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p19 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p19 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p19 - image.rowStride] & 0xff;
                        double cc = image.byteData[p19] & 0xff;
                        double cp1 = image.byteData[p19 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p19 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p7 shares the mixed layout of p9 and p19.
                double gradientX7 = Math.abs((image.byteData[p7 - image.channels] & 0xff)
                        - (image.byteData[p7 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p7] & 0xff)
                                - (image.byteData[p7 - 2 * image.channels] & 0xff)
                                - (image.byteData[p7 + 2 * image.channels] & 0xff));
                double gradientY7 = Math.abs((image.byteData[p7 - image.rowStride] & 0xff)
                        - (image.byteData[p7 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p7] & 0xff)
                                - (image.byteData[p7 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p7 + 2 * image.rowStride] & 0xff));
                // Column estimate for p7 from one row up and two rows down.
                if (gradientX7 > gradientY7) { // in this case interpolate vertically
                    double gm1 = image.byteData[p7 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p7 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p7 - image.rowStride] & 0xff;
                    double cc = image.byteData[p7] & 0xff;
                    double cp1 = image.byteData[p7 + 2 * image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p7 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY7 > gradientX7) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p7 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p7 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p7 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p7] & 0xff;
                    double cp1 = image.byteData[p7 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p7 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p7 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p7 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p7 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p7] & 0xff;
                        double cp1 = image.byteData[p7 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p7 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p7 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p7 - image.rowStride] & 0xff;
                        double cc = image.byteData[p7] & 0xff;
                        double cp1 = image.byteData[p7 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p7 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }

                // p17 is the last site of the block; after it all sixteen sites of this pass have
                // channel 1 written.
                double gradientX17 = Math.abs((image.byteData[p17 - image.channels] & 0xff)
                        - (image.byteData[p17 + image.channels] & 0xff))
                        + Math.abs(2 * (image.byteData[p17] & 0xff)
                                - (image.byteData[p17 - 2 * image.channels] & 0xff)
                                - (image.byteData[p17 + 2 * image.channels] & 0xff));
                double gradientY17 = Math.abs((image.byteData[p17 - image.rowStride] & 0xff)
                        - (image.byteData[p17 + image.rowStride] & 0xff))
                        + Math.abs(2 * (image.byteData[p17] & 0xff)
                                - (image.byteData[p17 - 2 * image.rowStride] & 0xff)
                                - (image.byteData[p17 + 2 * image.rowStride] & 0xff));
                // Column estimate for p17 from one row up and two rows down.
                if (gradientX17 > gradientY17) { // in this case interpolate vertically
                    double gm1 = image.byteData[p17 - image.rowStride + 1] & 0xff;
                    double gp1 = image.byteData[p17 + 2 * image.rowStride + 1] & 0xff;
                    double cm1 = image.byteData[p17 - image.rowStride] & 0xff;
                    double cc = image.byteData[p17] & 0xff;
                    double cp1 = image.byteData[p17 + 2 * image.rowStride] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p17 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else if (gradientY17 > gradientX17) { // in this case interpolate horizontally
                    double gm1 = image.byteData[p17 - 2 * image.channels + 1] & 0xff;
                    double gp1 = image.byteData[p17 + image.channels + 1] & 0xff;
                    double cm1 = image.byteData[p17 - 2 * image.channels] & 0xff;
                    double cc = image.byteData[p17] & 0xff;
                    double cp1 = image.byteData[p17 + image.channels] & 0xff;
                    double y2 = cm1 + cp1 + 1;
                    double x2 = gm1 + gp1 + 1;
                    double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                    double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                    double hi = gm1;
                    double lo = gp1;
                    if (gp1 > hi) {
                        hi = gp1;
                        lo = gm1;
                    }
                    double range = hi - lo;
                    double G = 0.5 * (gA + gB);
                    if (G > lo + 1 * range)
                        G = lo + 1 * range;
                    else
                        if (G < lo + 0 * range)
                            G = lo + 0 * range;
                    image.byteData[p17 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(G);
                } else { // equal gradients: use both directions
                    double lG;
                    {
                        double gm1 = image.byteData[p17 - 2 * image.channels + 1] & 0xff;
                        double gp1 = image.byteData[p17 + image.channels + 1] & 0xff;
                        double cm1 = image.byteData[p17 - 2 * image.channels] & 0xff;
                        double cc = image.byteData[p17] & 0xff;
                        double cp1 = image.byteData[p17 + image.channels] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        lG = G;
                    }
                    double vfG;
                    {
                        double gm1 = image.byteData[p17 - image.rowStride + 1] & 0xff;
                        double gp1 = image.byteData[p17 + 2 * image.rowStride + 1] & 0xff;
                        double cm1 = image.byteData[p17 - image.rowStride] & 0xff;
                        double cc = image.byteData[p17] & 0xff;
                        double cp1 = image.byteData[p17 + 2 * image.rowStride] & 0xff;
                        double y2 = cm1 + cp1 + 1;
                        double x2 = gm1 + gp1 + 1;
                        double gA = gm1 + 1 * (cc - cm1) / y2 * x2;
                        double gB = gp1 + 1 * (cc - cp1) / y2 * x2;
                        double hi = gm1;
                        double lo = gp1;
                        if (gp1 > hi) {
                            hi = gp1;
                            lo = gm1;
                        }
                        double range = hi - lo;
                        double G = 0.5 * (gA + gB);
                        if (G > lo + 1 * range)
                            G = lo + 1 * range;
                        else
                            if (G < lo + 0 * range)
                                G = lo + 0 * range;
                        vfG = G;
                    }
                    image.byteData[p17 + 1] = DemosaicAdaptiveXTransWorker.clampToByte(0.5 * (lG + vfG)); // average vertical and horizontal
                }
            }
            // Cancel check after each block row of the last pass; a worker stopped here leaves
            // later block rows with channel 1 from before pass 3.
            if (isCancelled())
                return null; // end of line
        }
        // Catches a cancel that arrived after the last poll, and is the only check after the first
        // one when the strip was empty and no loop body ran; a cancelled worker never reports 100.
        if (isCancelled())
            return null;
        // 100 tells progress listeners of this worker that all three passes finished for the whole
        // strip.
        setProgress(100);
        // The result is always null; callers get the outcome from image.byteData, not from get.
        return null;
    }
    
    /**
     * Runs on the Event Dispatch Thread once doInBackground has ended or the worker was cancelled.
     * get is called only to surface a failure from demosaic; its null result is discarded.
     */
    @Override
    public void done() {
        // The work has already finished when done runs, so get returns or throws at once.
        // InterruptedException is ignored, and a cancelled worker makes get throw
        // CancellationException, which is also ignored, so cancelling shows no dialog.
        try {
            get();
        }
        catch (InterruptedException ignore) {
        }
        catch (ExecutionException e) {
            // Any exception thrown inside demosaic, for example an ArrayIndexOutOfBoundsException
            // from a site index past the end of byteData, arrives wrapped in ExecutionException
            // and is handed with a fixed label string to WorkerErrorDialog.showWorkerError.
            WorkerErrorDialog.showWorkerError(e,
                    new String("ByteAdaptiveXTransRedBlueDemosaicWorker"));
        }
        catch (CancellationException e) {
        }
    }
    
    /**
     * Entry point that SwingWorker.execute runs on a background thread; it returns demosaic's null
     * and lets a runtime exception propagate, where done picks it up through get.
     */
    @Override
    protected Object doInBackground() {
        return demosaic();
    }


};
