/*
 * Fills in the missing colour samples of a mosaiced image for one band of rows, as a SwingWorker
 * that runs off the event thread. The image is held as interleaved doubles in the owner's
 * doubleData, and runDemosaic writes into that array in place. It makes two passes over 2x2 cells,
 * which it finds through the owner's four offsets. The first pass fills the slot after iL2 and the
 * slot before iR from gradient-weighted averages. The second pass fills six more slots per cell,
 * and two of those read first-pass values as their guide, so the passes must run in that order.
 * done reports any failure of the background run through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Progress is set to 1 at the start and 100 at the end, with nothing in between; a cancelled run
 * returns early and never reaches 100.
 */
class AiryDemosaicWorker extends SwingWorker {
    /**
     * Supplies the height, row stride, channel count, the four cell offsets and the shared sample
     * array; the worker writes only into doubleData.
     */
    final AdaptiveAiryDiscDemosaicTask owner;


    /**
     * Rows handled by the second pass, startRow inclusive and endRow exclusive, after the
     * constructor has clamped them to the range 2 to height-2.
     */
    private int startRow;
    private int endRow;

    /**
     * Clamping keeps the reads two pixel rows above and below (±2*irs) inside the image; with
     * height 100, a request for rows 0 to 100 becomes 2 to 98. If startRow ends at or past endRow,
     * the second pass does nothing, though the first pass may still cover the rows around the
     * band.
     */
    AiryDemosaicWorker(AdaptiveAiryDiscDemosaicTask _owner, int _startRow, int _endRow){
        super();
        owner = _owner;

        this.startRow = _startRow;
        if(startRow<2){
            startRow = 2;
        }
        this.endRow= _endRow;
        if(endRow>owner.height-2) {
            endRow = owner.height - 2;
        }
    }

    /**
     * Always returns null; all results go into owner.doubleData. Cancellation is polled after each
     * row of both passes, so a cancelled run stops between rows and leaves the array partly
     * filled.
     */
    protected Void runDemosaic() {
        int iRow;	// current row number
        int irs;		// row stride;
        int iCol;	// offset of the current cell within the row
        int channelCount;	// values per pixel
        double[] doubleData;	// interleaved sample values
        // indices of the four samples of the current 2x2 cell
        int iL2;
        int iL;
        int iC;
        int iR;

        double hGrad;		// horizontal gradient
        double vGrad;		// vertical gradient
        double totGrad;		// weighted total gradient

        double hGrad2;		// horizontal gradient
        double vGrad2;		// vertical gradient
        double totGrad2;		// weighted total gradient

        // quantities used by the guided interpolation of the second pass
        double before, after;	// samples of the target's channel on either side of it
        double guideBefore, guideCentre, guideAfter;	// the neighbouring channel beside and at the centre
        double guideSum, neighbourSum;
        double fromBefore, fromAfter;	// estimates extrapolated from each side
        double Ghigh, Glow, range;
        double i_c;		// interpolated value
        double firstDiagonal;	// result along the first diagonal
        // Weights on the guide correction from the before and after sides; at 1.0 each side's full
        // correction is applied.
        double u_aD = 1.0;
        double u_cD = 1.0;
        // With u_mx at 1.0 and u_mn at 0.0, the clip in the second pass reduces to the range
        // min(before, after) to max(before, after).
        double u_mx = 1.0;	// upper limit as a fraction of the neighbour range
        double u_mn = 0.0;	// lower limit as a fraction of the neighbour range
        double delta_e = 0.00025;	// keeps the guide ratio finite
        // Added to the neighbour sum; when both neighbours are zero the clip still forces the
        // result to zero.
        double delta_l = 0.00025;

        // set the row stride
        irs = owner.rowStride;
        // irs counts doubles per image row, so ±irs moves one pixel row and ±channelCount moves
        // one pixel along the row.
        channelCount = owner.channelCount;
        doubleData = owner.doubleData;
        // Checked before any write, so a worker cancelled before it starts leaves the array
        // untouched.
        if(isCancelled()){
            return null;
        }
        setProgress(1);
        // =================== First pass: gradient-directed interpolation ===============================
        // It also covers the cell row on each side of the band, so that the second pass reads only
        // values this worker has written, not values a neighbouring band's worker may not have
        // written yet.
        for (iRow=Math.max(2, startRow-2); iRow<Math.min(owner.height-2, endRow+2); iRow+=2) {
            int rowPixelStart = (iRow*irs);
            // Steps two pixels at a time, one cell per step; starting at 2*channelCount and
            // stopping 2*channelCount before the row end leaves room for the ±2*channelCount
            // reads, as the row bounds do vertically.
            for (iCol=2*channelCount; iCol<irs-2*channelCount; iCol+=(2*channelCount)) {
                int indexStart=(iCol+rowPixelStart);

                // Each offset gives the index of one sample; adding ±1 or ±2 to it reaches the
                // neighbouring channel slots.
                iL2 = indexStart+owner.offset0;

                iL = indexStart+owner.offset1;

                iC = indexStart+owner.offset2;

                iR = indexStart+owner.offset3;


                // Horizontal activity at iL2: the step in the next slot between the pixels either
                // side, plus the second difference of iL2's own channel two pixels away on each
                // side.
                hGrad =
                        Math.abs(doubleData[iL2 -channelCount + 1] - doubleData[iL2 + channelCount + 1]) +
                                Math.abs(2.0*doubleData[iL2] - doubleData[iL2 - 2*channelCount] - doubleData[iL2 + 2*channelCount]);

                // Same measure along the column, using ±irs and ±2*irs.
                vGrad =
                        Math.abs(doubleData[iL2 - irs + 1] - doubleData[iL2 + irs + 1]) +
                                Math.abs(2.0*doubleData[iL2] - doubleData[iL2 - 2*irs] - doubleData[iL2 + 2*irs]);

                totGrad = hGrad + vGrad; // total gradient

                // Since totGrad - hGrad equals vGrad, each direction's average is weighted by the
                // other direction's gradient. With hGrad 0.1 and vGrad 0.3, the horizontal average
                // gets 0.3/0.4 = 75% and the vertical 25%, which favours the smoother direction.
                if ((hGrad!=0.0) && (vGrad!=0.0)) {
                    doubleData[iL2 + 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble(((totGrad - hGrad)*((doubleData[iL2 - channelCount + 1] + doubleData[iL2 + channelCount + 1])/2.0) +
                            (totGrad - vGrad)*((doubleData[iL2 - irs + 1] + doubleData[iL2 + irs + 1])/2.0))/totGrad,1.0);
                }
                else if ((hGrad==0.0) && (vGrad!=0.0)) {
                    // Gives the same result as the weighted formula with hGrad 0, where the
                    // horizontal average takes the full weight.
                    doubleData[iL2 + 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble((doubleData[iL2 - channelCount + 1] + doubleData[iL2 + channelCount + 1])/2.0,1.0);
                }
                else if ((hGrad!=0.0) && (vGrad==0.0)) {
                    // Gives the same result as the weighted formula with vGrad 0, where the
                    // vertical average takes the full weight.
                    doubleData[iL2 + 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble((doubleData[iL2 - irs + 1] + doubleData[iL2 + irs + 1])/2.0,1.0);
                }
                else {
                    // Both gradients are zero, so totGrad is 0 and the weighted formula would
                    // divide by zero; a plain four-neighbour average is used instead.
                    doubleData[iL2 + 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble((doubleData[iL2 - channelCount + 1] + doubleData[iL2 + channelCount + 1] +
                            doubleData[iL2 - irs + 1] + doubleData[iL2 + irs + 1])/4.0,1.0);
                }

                // Now repeat for the sample before iR. The difference will be that we will subtract 1 from the addresses
                // of the pixels

                hGrad2 =
                        Math.abs(doubleData[iR - channelCount - 1] - doubleData[iR + channelCount - 1]) +
                                Math.abs(2.0*doubleData[iR] - doubleData[iR - 2*channelCount] - doubleData[iR + 2*channelCount]);

                vGrad2 =
                        Math.abs(doubleData[iR - irs - 1] - doubleData[iR + irs - 1]) +
                                Math.abs(2.0*doubleData[iR] - doubleData[iR - 2*irs] - doubleData[iR + 2*irs]);

                totGrad2 = hGrad2 + vGrad2; // total gradient

                // Same branching as for iL2, writing the slot before iR from the neighbouring
                // pixels' slots one below iR's channel.
                if ((hGrad2!=0.0) && (vGrad2!=0.0)) {
                    doubleData[iR - 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble(((totGrad2 - hGrad2)*((doubleData[iR - channelCount - 1]  + doubleData[iR + channelCount - 1] )/2.0) +
                            (totGrad2 - vGrad2)*((doubleData[iR - irs - 1]  + doubleData[iR + irs - 1] )/2.0))/totGrad2,1.0);
                }
                else if ((hGrad2==0.0) && (vGrad2!=0.0)) {
                    doubleData[iR - 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble((doubleData[iR - channelCount - 1]  + doubleData[iR + channelCount - 1] )/2.0,1.0);
                }
                else if ((hGrad2!=0.0) && (vGrad2==0.0)) {
                    doubleData[iR - 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble((doubleData[iR - irs - 1]  + doubleData[iR + irs - 1] )/2.0,1.0);
                }
                else {
                    doubleData[iR - 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble((doubleData[iR - channelCount - 1]  + doubleData[iR + channelCount - 1] +
                            doubleData[iR - irs - 1]  + doubleData[iR + irs - 1] )/4.0,1.0);
                }
            }

            // Cancellation is polled once per cell row, not once per cell.
            if(isCancelled()){
                return null;
            }
        }


        // ================ Second pass: fill the remaining samples, guided by the neighbouring channel
        //
        for (iRow=startRow; iRow<endRow; iRow+=2) {
            // Unlike the first pass, only the band's own rows are written here; reads that reach
            // past the band use the rows the first pass filled.
            int rowPixelStart = (iRow*irs);
            for (iCol=2*channelCount; iCol<irs-2*channelCount; iCol+=(2*channelCount)) {
                int indexStart=(iCol+rowPixelStart);

                iL2 = indexStart+owner.offset0;

                iL = indexStart+owner.offset1;

                iC = indexStart+owner.offset2;

                iR = indexStart+owner.offset3;

                //======================================
                // sample before iL, horizontal neighbours

                before = doubleData[iL - channelCount - 1];
                after = doubleData[iL + channelCount - 1];
                guideBefore = doubleData[iL - channelCount];
                guideCentre = doubleData[iL];
                guideAfter = doubleData[iL + channelCount];
                // The correction scales the guide channel's step toward the centre by
                // neighbourSum/guideSum, the ratio of the two channels' local levels.
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                // Example: with before 0.2, after 0.4 and guide values 0.3, 0.5, 0.3, both sums
                // are 0.60025, so the ratio is 1. That gives fromBefore 0.4 and fromAfter 0.6.
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                // Ghigh and Glow take the larger and smaller neighbour; on a tie, Ghigh is before.
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter); // combine both directed estimates
                // limit to the range of the neighbours

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                // In the example, the mean 0.5 is above Ghigh 0.4 and is clipped to 0.4. When
                // before equals after, range is 0 and the result is exactly that value.
                doubleData[iL - 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble(i_c,1.0);

                //======================================
                // sample before iC, vertical neighbours

                before = doubleData[iC - irs - 1];
                // Same scheme along the column for the slot before iC, guided by iC's own channel.
                after = doubleData[iC + irs - 1];
                guideBefore = doubleData[iC - irs];
                guideCentre = doubleData[iC];
                guideAfter = doubleData[iC + irs];
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter);

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                doubleData[iC - 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble(i_c,1.0);

                //======================================
                // two samples before iR, average of both diagonals

                before = doubleData[iR - channelCount - irs - 2];
                after = doubleData[iR + channelCount + irs - 2];
                guideBefore = doubleData[iR - channelCount - irs - 1];
                // Both diagonals are guided by the slot before iR, in this pixel and its diagonal
                // neighbours, which are values the first pass wrote.
                guideCentre = doubleData[iR - 1];
                guideAfter = doubleData[iR + channelCount + irs - 1];
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter);

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                // Kept while the opposite diagonal is computed in the same way; the two are then
                // averaged.
                firstDiagonal = i_c;

                // Opposite diagonal: one row down and one pixel left, against one row up and one
                // pixel right.
                before = doubleData[iR - channelCount + irs - 2];
                after = doubleData[iR + channelCount - irs - 2];
                guideBefore = doubleData[iR - channelCount + irs - 1];
                guideCentre = doubleData[iR - 1];
                guideAfter = doubleData[iR + channelCount - irs - 1];
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter);

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                // Each diagonal is clipped to its own neighbour range before averaging, so the
                // result stays between the smallest and largest of the four diagonal neighbours;
                // for example, 0.3 and 0.5 give 0.4.
                doubleData[iR - 2] = AdaptiveAiryDiscDemosaicTask.clampToDouble(0.5 * (firstDiagonal + i_c),1.0);

                //======================================
                // sample after iC, horizontal neighbours

                before = doubleData[iC - channelCount + 1];
                // Horizontal neighbours of the slot after iC, guided by iC's channel.
                after = doubleData[iC + channelCount + 1];
                guideBefore = doubleData[iC - channelCount];
                guideCentre = doubleData[iC];
                guideAfter = doubleData[iC + channelCount];
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter);

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                doubleData[iC + 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble(i_c,1.0);

                //======================================
                // sample after iL, vertical neighbours

                before = doubleData[iL - irs + 1];
                // Vertical neighbours of the slot after iL, guided by iL's channel.
                after = doubleData[iL + irs + 1];
                guideBefore = doubleData[iL - irs];
                guideCentre = doubleData[iL];
                guideAfter = doubleData[iL + irs];
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter);

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                doubleData[iL + 1] = AdaptiveAiryDiscDemosaicTask.clampToDouble(i_c,1.0);

                //======================================
                // two samples after iL2, average of both diagonals

                before = doubleData[iL2 - channelCount - irs + 2];
                after = doubleData[iL2 + channelCount + irs + 2];
                guideBefore = doubleData[iL2 - channelCount - irs + 1];
                // Guided by the slot after iL2, which is again a first-pass value; both diagonals
                // are computed and averaged as for iR.
                guideCentre = doubleData[iL2 + 1];
                guideAfter = doubleData[iL2 + channelCount + irs + 1];
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter);

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                firstDiagonal = i_c;

                before = doubleData[iL2 - channelCount + irs + 2];
                after = doubleData[iL2 + channelCount - irs + 2];
                guideBefore = doubleData[iL2 - channelCount + irs + 1];
                guideCentre = doubleData[iL2 + 1];
                guideAfter = doubleData[iL2 + channelCount - irs + 1];
                guideSum = guideBefore + guideAfter + delta_e;
                neighbourSum = before + after + delta_l;
                fromBefore = before + u_aD * (guideCentre - guideBefore) / guideSum * neighbourSum;
                fromAfter = after + u_cD * (guideCentre - guideAfter) / guideSum * neighbourSum;
                Ghigh = before;
                Glow = after;
                if (after > Ghigh) {
                    Ghigh = after;
                    Glow = before;
                }
                range = Ghigh - Glow;
                i_c = 0.5 * (fromBefore + fromAfter);

                if (i_c > Glow+u_mx*range) i_c =  Glow+u_mx*range;
                else if (i_c < Glow+u_mn*range) i_c = Glow+u_mn*range;

                doubleData[iL2 + 2] = AdaptiveAiryDiscDemosaicTask.clampToDouble(0.5 * (firstDiagonal + i_c),1.0);
            }

            if(isCancelled()){
                return null;
            }
        }

        if(isCancelled()){
            return null;
        }
        // Reached only when both passes have run to the end without being cancelled.
        setProgress(100);

        return null;
	}

    /**
     * SwingWorker calls this on the event dispatch thread after doInBackground ends, so get()
     * returns at once. A failure in the background run comes back wrapped in ExecutionException
     * and is shown in the dialog; interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
           get();
        } catch (InterruptedException e) {}
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e,new String("DoubleAdaptiveAiryDiscDemosaicWorker"));
        } catch (CancellationException e) { }
    }

    /**
     * The background entry point; its result is always null, because runDemosaic returns only
     * null.
     */
    @Override
	protected Object doInBackground() {
        return runDemosaic();
    }
}
