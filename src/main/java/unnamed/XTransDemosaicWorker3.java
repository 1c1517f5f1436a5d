/*
 * Writes interpolated samples in place into the shortData array of the XTransDemosaicWorker it is
 * given, for a band of rows, working in blocks of six rows by six columns on a SwingWorker
 * background thread. The demosaic method makes three complete passes over the row range. The first
 * two fill samples one and two indexes away from fixed block positions using straight-line
 * neighbours. The third picks horizontal or vertical interpolation per position by comparing
 * gradients. Every estimate comes from interpolate, which scales a reference sample's local
 * difference and clamps the result to the neighbours' range, while done reports any exception
 * thrown by the work.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Produces no return value: all results appear in image.shortData, which the worker reads and
 * writes directly.
 */
class XTransDemosaicWorker3 extends SwingWorker<Void, Void> {
    /**
     * Row bounds after clamping in the constructor; startRow is inclusive and endRow exclusive,
     * and block rows are visited at startRow, startRow+6, and so on.
     */
    private int startRow, endRow;
    /**
     * Supplies the sample array, its layout (bands, rowStride, height) and the sampleOffsetNN
     * block offsets; only shortData is modified.
     */
    final XTransDemosaicWorker image;

    XTransDemosaicWorker3(XTransDemosaicWorker image1, int startRow1, int endRow1) {
        image = image1;
        startRow = startRow1;
        // Rows above row 6 are never processed; for example, a request starting at row 0 begins at
        // row 6.
        if (startRow < 6) startRow = 6;
        endRow = endRow1;
        // Likewise leaves the last six rows out: with height 100, an endRow of 100 becomes 94. If
        // the clamped endRow is at or below startRow, every loop is skipped and progress goes
        // straight from 1 to 100.
        if (endRow > image1.height - 6) endRow = image1.height - 6;
    }

    /**
     * Each pass covers the whole row range before the next one starts, so a later pass sees
     * everything the earlier pass wrote, including samples in neighbouring blocks that interpolate
     * and gradient read across block edges. It returns null in every case.
     */
    protected Void demosaic() {
        int i, j, kIndex, pIndex0, pIndex01, pIndex02, pIndex03, pIndex04, pIndex05, pIndex06, pIndex07,
                pIndex08, pIndex09, pIndex10, pIndex11, pIndex12, pIndex13, pIndex14, pIndex15,
                pIndex16, pIndex17, pIndex18, pIndex19, pIndex20, pIndex21, pIndex22,
                pIndex23, pIndex24, pIndex25, pIndex26, pIndex27, pIndex28, pIndex29,
                pIndex30, pIndex31, pIndex32, pIndex33, pIndex34, pIndex35, pIndex36;
        // A worker cancelled before it starts writes nothing and leaves progress unset.
        if (isCancelled()) {
            return null;
        }
        // Progress 1 marks the start; no intermediate values are reported between this and the
        // final 100.
        setProgress(1);
        // Pass one: i steps by six, so each iteration handles one row of blocks whose top row is
        // i.
        for (i = startRow; i < endRow; i += 6) {
            kIndex = image.rowStride * i;
            // j is a sample index within the row, starting six columns in and stepping six columns
            // (6 × bands samples), stopping before the last six columns. For example, with bands 3
            // and rowStride 3000, j runs 18, 36, … up to 2964.
            for (j = 6 * image.bands; j < image.rowStride - 6 * image.bands; j = j + 6 * image.bands) {
                // pIndex0 is the array index of the block's first sample, and each pIndexNN adds
                // the matching image.sampleOffsetNN to reach a fixed place inside the block. All
                // 36 are recomputed in every pass, even though each pass uses only some of them.
                pIndex0 = j + kIndex;
                pIndex21 = pIndex0 + image.sampleOffset21;
                pIndex22 = pIndex0 + image.sampleOffset22;
                pIndex23 = pIndex0 + image.sampleOffset23;
                pIndex24 = pIndex0 + image.sampleOffset24;
                pIndex25 = pIndex0 + image.sampleOffset25;
                pIndex26 = pIndex0 + image.sampleOffset26;
                pIndex27 = pIndex0 + image.sampleOffset27;
                pIndex28 = pIndex0 + image.sampleOffset28;
                pIndex29 = pIndex0 + image.sampleOffset29;
                pIndex30 = pIndex0 + image.sampleOffset30;
                pIndex31 = pIndex0 + image.sampleOffset31;
                pIndex32 = pIndex0 + image.sampleOffset32;
                pIndex33 = pIndex0 + image.sampleOffset33;
                pIndex34 = pIndex0 + image.sampleOffset34;
                pIndex35 = pIndex0 + image.sampleOffset35;
                pIndex36 = pIndex0 + image.sampleOffset36;
                pIndex01 = pIndex0 + image.sampleOffset01;
                pIndex02 = pIndex0 + image.sampleOffset02;
                pIndex03 = pIndex0 + image.sampleOffset03;
                pIndex04 = pIndex0 + image.sampleOffset04;
                pIndex05 = pIndex0 + image.sampleOffset05;
                pIndex06 = pIndex0 + image.sampleOffset06;
                pIndex07 = pIndex0 + image.sampleOffset07;
                pIndex08 = pIndex0 + image.sampleOffset08;
                pIndex09 = pIndex0 + image.sampleOffset09;
                pIndex10 = pIndex0 + image.sampleOffset10;
                pIndex11 = pIndex0 + image.sampleOffset11;
                pIndex12 = pIndex0 + image.sampleOffset12;
                pIndex13 = pIndex0 + image.sampleOffset13;
                pIndex14 = pIndex0 + image.sampleOffset14;
                pIndex15 = pIndex0 + image.sampleOffset15;
                pIndex16 = pIndex0 + image.sampleOffset16;
                pIndex17 = pIndex0 + image.sampleOffset17;
                pIndex18 = pIndex0 + image.sampleOffset18;
                pIndex19 = pIndex0 + image.sampleOffset19;
                pIndex20 = pIndex0 + image.sampleOffset20;
                // Fills the sample one index before (and, further down, one after) each of four
                // block positions from the two neighbours one column or one row away. The
                // position's own sample serves as the reference (innerColumn 0).
                image.shortData[pIndex05 - 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex05, image.bands, image.bands, -1, 0));
                image.shortData[pIndex06 - 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex06, image.rowStride, image.rowStride, -1, 0));
                image.shortData[pIndex15 - 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex15, image.rowStride, image.rowStride, -1, 0));
                image.shortData[pIndex16 - 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex16, image.bands, image.bands, -1, 0));
                image.shortData[pIndex05 + 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex05, image.rowStride, image.rowStride, 1, 0));
                image.shortData[pIndex06 + 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex06, image.bands, image.bands, 1, 0));
                image.shortData[pIndex15 + 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex15, image.bands, image.bands, 1, 0));
                image.shortData[pIndex16 + 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex16, image.rowStride, image.rowStride, 1, 0));
            }
            // Checked once per block row, so cancellation takes effect within one row of blocks;
            // samples already written stay as they are.
            if (isCancelled()) {
                return null;
            }
        }
        // Pass two: the same block walk, now filling the sample two indexes away from each of
        // sixteen positions.
        for (i = startRow; i < endRow; i += 6) {
            kIndex = image.rowStride * i;
            for (j = 6 * image.bands; j < image.rowStride - 6 * image.bands; j = j + 6 * image.bands) {
                pIndex0 = j + kIndex;
                pIndex21 = pIndex0 + image.sampleOffset21;
                pIndex22 = pIndex0 + image.sampleOffset22;
                pIndex23 = pIndex0 + image.sampleOffset23;
                pIndex24 = pIndex0 + image.sampleOffset24;
                pIndex25 = pIndex0 + image.sampleOffset25;
                pIndex26 = pIndex0 + image.sampleOffset26;
                pIndex27 = pIndex0 + image.sampleOffset27;
                pIndex28 = pIndex0 + image.sampleOffset28;
                pIndex29 = pIndex0 + image.sampleOffset29;
                pIndex30 = pIndex0 + image.sampleOffset30;
                pIndex31 = pIndex0 + image.sampleOffset31;
                pIndex32 = pIndex0 + image.sampleOffset32;
                pIndex33 = pIndex0 + image.sampleOffset33;
                pIndex34 = pIndex0 + image.sampleOffset34;
                pIndex35 = pIndex0 + image.sampleOffset35;
                pIndex36 = pIndex0 + image.sampleOffset36;
                pIndex01 = pIndex0 + image.sampleOffset01;
                pIndex02 = pIndex0 + image.sampleOffset02;
                pIndex03 = pIndex0 + image.sampleOffset03;
                pIndex04 = pIndex0 + image.sampleOffset04;
                pIndex05 = pIndex0 + image.sampleOffset05;
                pIndex06 = pIndex0 + image.sampleOffset06;
                pIndex07 = pIndex0 + image.sampleOffset07;
                pIndex08 = pIndex0 + image.sampleOffset08;
                pIndex09 = pIndex0 + image.sampleOffset09;
                pIndex10 = pIndex0 + image.sampleOffset10;
                pIndex11 = pIndex0 + image.sampleOffset11;
                pIndex12 = pIndex0 + image.sampleOffset12;
                pIndex13 = pIndex0 + image.sampleOffset13;
                pIndex14 = pIndex0 + image.sampleOffset14;
                pIndex15 = pIndex0 + image.sampleOffset15;
                pIndex16 = pIndex0 + image.sampleOffset16;
                pIndex17 = pIndex0 + image.sampleOffset17;
                pIndex18 = pIndex0 + image.sampleOffset18;
                pIndex19 = pIndex0 + image.sampleOffset19;
                pIndex20 = pIndex0 + image.sampleOffset20;
                // outerColumn -2 with innerColumn -1 makes the sample one index below each
                // position, and its neighbours, the reference for estimating the sample two below.
                image.shortData[pIndex32 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex32, image.rowStride, image.rowStride, -2, -1));
                image.shortData[pIndex30 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex30, image.bands, image.bands, -2, -1));
                image.shortData[pIndex31 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex31, image.bands, image.bands, -2, -1));
                image.shortData[pIndex29 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex29, image.rowStride, image.rowStride, -2, -1));
                image.shortData[pIndex35 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex35, image.bands, image.bands, -2, -1));
                image.shortData[pIndex34 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex34, image.bands, image.bands, -2, -1));
                image.shortData[pIndex33 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex33, image.rowStride, image.rowStride, -2, -1));
                image.shortData[pIndex36 - 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex36, image.rowStride, image.rowStride, -2, -1));
                // The mirror case: the sample two indexes above is estimated, referenced by the
                // samples one index above.
                image.shortData[pIndex23 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex23, image.bands, image.bands, 2, 1));
                image.shortData[pIndex22 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex22, image.bands, image.bands, 2, 1));
                image.shortData[pIndex25 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex25, image.rowStride, image.rowStride, 2, 1));
                image.shortData[pIndex28 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex28, image.rowStride, image.rowStride, 2, 1));
                image.shortData[pIndex21 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex21, image.rowStride, image.rowStride, 2, 1));
                image.shortData[pIndex24 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex24, image.rowStride, image.rowStride, 2, 1));
                image.shortData[pIndex26 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex26, image.bands, image.bands, 2, 1));
                image.shortData[pIndex27 + 2] = XTransDemosaicWorker.clampToShort(
                        interpolate(pIndex27, image.bands, image.bands, 2, 1));
            }
            if (isCancelled()) {
                return null;
            }
        }
        // Pass three chooses a direction for each of sixteen positions by comparing gradients,
        // rather than using a fixed direction.
        for (i = startRow; i < endRow; i += 6) {
            kIndex = image.rowStride * i;
            for (j = 6 * image.bands; j < image.rowStride - 6 * image.bands; j = j + 6 * image.bands) {
                pIndex0 = j + kIndex;
                pIndex21 = pIndex0 + image.sampleOffset21;
                pIndex22 = pIndex0 + image.sampleOffset22;
                pIndex23 = pIndex0 + image.sampleOffset23;
                pIndex24 = pIndex0 + image.sampleOffset24;
                pIndex25 = pIndex0 + image.sampleOffset25;
                pIndex26 = pIndex0 + image.sampleOffset26;
                pIndex27 = pIndex0 + image.sampleOffset27;
                pIndex28 = pIndex0 + image.sampleOffset28;
                pIndex29 = pIndex0 + image.sampleOffset29;
                pIndex30 = pIndex0 + image.sampleOffset30;
                pIndex31 = pIndex0 + image.sampleOffset31;
                pIndex32 = pIndex0 + image.sampleOffset32;
                pIndex33 = pIndex0 + image.sampleOffset33;
                pIndex34 = pIndex0 + image.sampleOffset34;
                pIndex35 = pIndex0 + image.sampleOffset35;
                pIndex36 = pIndex0 + image.sampleOffset36;
                pIndex01 = pIndex0 + image.sampleOffset01;
                pIndex02 = pIndex0 + image.sampleOffset02;
                pIndex03 = pIndex0 + image.sampleOffset03;
                pIndex04 = pIndex0 + image.sampleOffset04;
                pIndex05 = pIndex0 + image.sampleOffset05;
                pIndex06 = pIndex0 + image.sampleOffset06;
                pIndex07 = pIndex0 + image.sampleOffset07;
                pIndex08 = pIndex0 + image.sampleOffset08;
                pIndex09 = pIndex0 + image.sampleOffset09;
                pIndex10 = pIndex0 + image.sampleOffset10;
                pIndex11 = pIndex0 + image.sampleOffset11;
                pIndex12 = pIndex0 + image.sampleOffset12;
                pIndex13 = pIndex0 + image.sampleOffset13;
                pIndex14 = pIndex0 + image.sampleOffset14;
                pIndex15 = pIndex0 + image.sampleOffset15;
                pIndex16 = pIndex0 + image.sampleOffset16;
                pIndex17 = pIndex0 + image.sampleOffset17;
                pIndex18 = pIndex0 + image.sampleOffset18;
                pIndex19 = pIndex0 + image.sampleOffset19;
                pIndex20 = pIndex0 + image.sampleOffset20;
                // columnBefore bands and columnAfter 2*bands make the horizontal estimate use the
                // neighbour one column left and the one two columns right. rowBefore rowStride and
                // rowAfter 2*rowStride do the same vertically: one row up, two rows down.
                interpolateNeighbours(pIndex08, image.bands, 2 * image.bands, image.rowStride, 2 * image.rowStride);
                interpolateNeighbours(pIndex20, image.bands, 2 * image.bands, image.rowStride, 2 * image.rowStride);
                interpolateNeighbours(pIndex18, image.bands, 2 * image.bands, image.rowStride, 2 * image.rowStride);
                interpolateNeighbours(pIndex10, image.bands, 2 * image.bands, image.rowStride, 2 * image.rowStride);
                // Here the vertical pair is swapped to two rows up and one row down, while the
                // horizontal pair stays one left and two right.
                interpolateNeighbours(pIndex12, image.bands, 2 * image.bands, 2 * image.rowStride, image.rowStride);
                interpolateNeighbours(pIndex02, image.bands, 2 * image.bands, 2 * image.rowStride, image.rowStride);
                interpolateNeighbours(pIndex04, image.bands, 2 * image.bands, 2 * image.rowStride, image.rowStride);
                interpolateNeighbours(pIndex14, image.bands, 2 * image.bands, 2 * image.rowStride, image.rowStride);
                // Horizontal pair two columns left and one right; vertical pair two rows up and
                // one down.
                interpolateNeighbours(pIndex13, 2 * image.bands, image.bands, 2 * image.rowStride, image.rowStride);
                interpolateNeighbours(pIndex03, 2 * image.bands, image.bands, 2 * image.rowStride, image.rowStride);
                interpolateNeighbours(pIndex01, 2 * image.bands, image.bands, 2 * image.rowStride, image.rowStride);
                interpolateNeighbours(pIndex11, 2 * image.bands, image.bands, 2 * image.rowStride, image.rowStride);
                // Horizontal pair two columns left and one right; vertical pair one row up and two
                // down.
                interpolateNeighbours(pIndex09, 2 * image.bands, image.bands, image.rowStride, 2 * image.rowStride);
                interpolateNeighbours(pIndex19, 2 * image.bands, image.bands, image.rowStride, 2 * image.rowStride);
                interpolateNeighbours(pIndex07, 2 * image.bands, image.bands, image.rowStride, 2 * image.rowStride);
                interpolateNeighbours(pIndex17, 2 * image.bands, image.bands, image.rowStride, 2 * image.rowStride);
            }
            if (isCancelled()) {
                return null;
            }
        }
        // A cancel that lands after the last check leaves progress at 1 rather than 100.
        if (!(isCancelled())) setProgress(100);
        return null;
    }

    // Estimates the sample at position + outerColumn from its two neighbours along a line, corrected by the
    // reference samples at position + innerColumn, and clamps the result to the neighbours' range.
    private double interpolate(int position, int stepBefore, int stepAfter, int outerColumn, int innerColumn) {
        // & 0xffff reads each short as an unsigned value from 0 to 65535, so samples above 32767
        // are not treated as negative.
        double outer0 = image.shortData[position - stepBefore + outerColumn] & 0xffff;
        double outer1 = image.shortData[position + stepAfter + outerColumn] & 0xffff;
        // inner0, centre and inner1 are the reference samples at the same three places along the
        // line, offset by innerColumn instead of outerColumn.
        double inner0 = image.shortData[position - stepBefore + innerColumn] & 0xffff;
        double centre = image.shortData[position + innerColumn] & 0xffff;
        double inner1 = image.shortData[position + stepAfter + innerColumn] & 0xffff;
        // Adding 16 to each sum keeps the division defined when both reference neighbours are
        // zero, and it weakens the ratio when the sums are small.
        double innerSum = inner0 + inner1 + 16.0;
        double outerSum = outer0 + outer1 + 16.0;
        // Each estimate shifts a neighbour by the reference's difference from centre, scaled by
        // outerSum over innerSum. For example, outer 100 and 200, inner 300 and 500, and centre
        // 400 give sums 816 and 316, so the estimates are 100 + 38.7 = 138.7 and 200 − 38.7 =
        // 161.3.
        double estimate0 = outer0 + 1.0 * (centre - inner0) / innerSum * outerSum;
        double estimate1 = outer1 + 1.0 * (centre - inner1) / innerSum * outerSum;
        // high and low become the larger and smaller neighbour; when they are equal, both take
        // outer0 and range is 0.
        double high = outer0;
        double low = outer1;
        if (outer1 > high) {
            high = outer1;
            low = outer0;
        }
        double range = high - low;
        // Averaging the example's two estimates gives 150.0, which lies inside [100, 200] and is
        // returned unchanged. An average of 230 would be cut to 200, and one of 80 raised to 100.
        // The factors 1.0 and 0.0 make the bounds exactly high and low.
        double result = 0.5 * (estimate0 + estimate1);
        if (!(result > low + 1.0 * range)) {
            if (result < low + 0.0 * range) {
                result = low + 0.0 * range;
            }
        } else {
            result = low + 1.0 * range;
        }
        return result;
    }

    // Sum of first and second differences around position along the given step.
    private double gradient(int position, int step) {
        // Example: samples 10, 20, 30, 40, 50 centred on 30 give |20−40| + |60−10−50| = 20 + 0 =
        // 20. A linear ramp has no second difference, so only its slope counts.
        return Math.abs((image.shortData[position - step] & 0xffff) - (image.shortData[position + step] & 0xffff))
                + Math.abs(2 * (image.shortData[position] & 0xffff) - (image.shortData[position - 2 * step] & 0xffff)
                - (image.shortData[position + 2 * step] & 0xffff));
    }

    // Fills the samples beside position along the direction with the smaller gradient, averaging both directions on a tie.
    private void interpolateNeighbours(int position, int columnBefore, int columnAfter, int rowBefore, int rowAfter) {
        // horizontal compares samples one and two columns to each side of position, and vertical
        // does the same one and two rows up and down.
        double horizontal = gradient(position, image.bands);
        double vertical = gradient(position, image.rowStride);
        if (!(horizontal > vertical)) {
            // A tie, such as both gradients 0 in a flat area, makes each of the two samples the
            // mean of the column-based and row-based interpolate results, each already clamped to
            // its own neighbours' range.
            if (!(vertical > horizontal)) {
                double columnEstimate = interpolate(position, columnBefore, columnAfter, -1, 0);
                double rowEstimate = interpolate(position, rowBefore, rowAfter, -1, 0);
                image.shortData[position - 1] = XTransDemosaicWorker.clampToShort(0.5 * (columnEstimate + rowEstimate));
                columnEstimate = interpolate(position, columnBefore, columnAfter, 1, 0);
                rowEstimate = interpolate(position, rowBefore, rowAfter, 1, 0);
                image.shortData[position + 1] = XTransDemosaicWorker.clampToShort(0.5 * (columnEstimate + rowEstimate));
            } else {
                // Reached when vertical exceeds horizontal, for example 50 against 20, so both
                // samples are interpolated from the left and right neighbours only.
                image.shortData[position - 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(position, columnBefore, columnAfter, -1, 0));
                image.shortData[position + 1] = XTransDemosaicWorker.clampToShort(
                        interpolate(position, columnBefore, columnAfter, 1, 0));
            }
        } else {
            // Reached when horizontal exceeds vertical, so only the neighbours above and below are
            // used.
            image.shortData[position - 1] = XTransDemosaicWorker.clampToShort(
                    interpolate(position, rowBefore, rowAfter, -1, 0));
            image.shortData[position + 1] = XTransDemosaicWorker.clampToShort(
                    interpolate(position, rowBefore, rowAfter, 1, 0));
        }
    }

    @Override
    public void done() {
        // done runs on the Swing event thread after doInBackground ends. get() rethrows anything
        // demosaic threw, wrapped in an ExecutionException, so the failure is caught and reported
        // here.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // The failure is shown under this fixed label; interruption and cancellation are
            // caught and ignored.
            WorkerErrorDialog.showWorkerError(e, new String("ShortAdaptiveXTransRedBlueDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Runs on a SwingWorker background thread; all of the work happens in demosaic.
     */
    @Override
    protected Void doInBackground() {
        return demosaic();
    }
}
