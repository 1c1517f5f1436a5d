/*
 * Reconstructs missing colour samples in a band of image rows. It works in place on the owner's
 * shared interleaved double array, using the owner's strides, per-cell offsets and height, and
 * runs as a SwingWorker. doInBackground runs computeDemosaic in two passes. The first pass picks
 * an interpolation direction from gradients to fill the sample next to R and the one next to B in
 * each 2x2 cell. The second pass uses those values to estimate the remaining samples from
 * ratio-corrected neighbours, bounded by the outer pair. done reports any exception thrown by that
 * work through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker that demosaics a band of rows using adaptive edge detection.
 */

class  EdgeDemosaicWorker extends SwingWorker {
 
       /**
        * Band limits in image rows, half-open as [startRow, endRow); the constructor narrows them
        * so the stencils stay inside the array.
        */
       private int startRow, endRow;
       /**
        * Shared with any other worker built on the same owner; doubleData is read and overwritten
        * in place, with no copy made here.
        */
       final AdaptiveEdgeDemosaic owner;

       /**
        * Construct a worker thread for edge color filter array demosaicing.
        * @param owner AdaptiveEdgeDemosaic instance
        * @param startRow An int indicating start row of demosaic work
        * @param endRow An int indicating end row of demosaic work
        */

       EdgeDemosaicWorker(final AdaptiveEdgeDemosaic owner, int startRow, int endRow) {
           super();
	   this.owner = owner;
           this.startRow = startRow;     
           // Stencils reach two rows up and down (±2*rowStride), so rows 0 and 1 can never be a
           // cell origin; for example, startRow 0 becomes 2.
           if (this.startRow < 2) this.startRow = 2; 
           this.endRow = endRow;
           // Mirrors the top guard for the bottom edge: with height 100 an endRow of 120 becomes
           // 98. If the clamped band ends up empty (startRow >= endRow), the second pass does
           // nothing, but the first pass can still process the rows just around it.
           if (this.endRow > (owner.height - 2)) this.endRow = owner.height - 2; 
       }

       /**
        * Always returns null, whether it finishes or is cancelled; cancellation is polled only
        * between row pairs, so a cancelled worker stops after at most one more row pair.
        */
       protected Void computeDemosaic() {

    	   // Bails out before any write if the worker was cancelled before it started, leaving
    	   // progress at its initial value.
    	   if (isCancelled()) return null;
           // Progress is only ever 1 while running and 100 at completion; there are no
           // intermediate updates.
           setProgress(1);

           // Scratch variables reused by every estimate in the second pass; each estimate
           // reassigns all of them before reading, so nothing carries over between cells except
           // valueB within a diagonal pair.
           double tBL, tBR, tTL, tTR, bestT, valX, centerSum, outerSum, minVal, maxVal, valueB; 
           // Steps two rows at a time because each iteration handles one 2x2 cell whose rows are
           // addressed through offset0..offset3. The first pass also covers the cell row on each
           // side of the band, so that the second pass reads only values this worker has written.
           for (int y = Math.max(2, startRow - 2); y < Math.min(owner.height - 2, endRow + 2); y += 2) {
               // Offset of row y in the flat array; every cell index below is this plus a column
               // offset x.
               int rStride = owner.rowStride*y;          
               // x steps over whole 2-pixel cells. It starts two pixels in and stops two pixels
               // before the row end, so the ±2*pixelStride taps stay inside the same row.
               for (int x = 2*owner.pixelStride; x < (owner.rowStride - 2*owner.pixelStride); x += 2*owner.pixelStride) {
                    int index = x + rStride;
                    // The owner's offset0..offset3 locate the four samples of the cell relative to
                    // its origin; the +1 and -1 terms below address the neighbouring sample slot
                    // of the same pixel.
                    int R = index + owner.offset0;
                    int G0 = index + owner.offset1;
                    int G1 = index + owner.offset2;
                    int B = index + owner.offset3;

		    // Fill the sample after R

                    double dNS = Math.abs(owner.doubleData[R-owner.pixelStride + 1] - owner.doubleData[R+owner.pixelStride + 1]) + Math.abs(2.0*owner.doubleData[R] - owner.doubleData[R-2*owner.pixelStride] - owner.doubleData[R+2*owner.pixelStride]);
                    // Each gradient adds the difference of the two neighbouring target-slot values
                    // to a second difference of the centre samples. dNS works along ±pixelStride
                    // and dEW along ±rowStride; the larger one marks the direction across an edge.
                    double dEW = Math.abs(owner.doubleData[R-owner.rowStride + 1] - owner.doubleData[R+owner.rowStride + 1]) + Math.abs(2.0*owner.doubleData[R] - owner.doubleData[R-2*owner.rowStride] - owner.doubleData[R+2*owner.rowStride]);

		    // Interpolate along the direction with the smaller gradient.

		    if (dNS > dEW) {
                        // Here dEW is smaller, so only ±rowStride taps are used. Weights
                        // -0.25+0.5+0.5+0.5-0.25 sum to 1, so a flat area is preserved. Example:
                        // with R=0.5, neighbours 0.5 along rowStride and taps 0.5, the result is
                        // 0.5. With pixelStride neighbours 0.3 and 0.7 instead, dNS=0.4 against
                        // dEW=0, and this branch is chosen.
                        owner.doubleData[R+1] = AdaptiveEdgeDemosaic.clampToDouble(-0.25*owner.doubleData[R-2*owner.rowStride] + 0.5*owner.doubleData[R-owner.rowStride + 1] + 0.5*owner.doubleData[R] + 0.5*owner.doubleData[R+owner.rowStride + 1] - 0.25*owner.doubleData[R+2*owner.rowStride], 1.0);
                    }

                   else if (dEW > dNS) {
                        // The same stencil turned to the ±pixelStride axis, chosen when dNS is the
                        // smaller gradient.
                        owner.doubleData[R+1] = AdaptiveEdgeDemosaic.clampToDouble(-0.25*owner.doubleData[R-2*owner.pixelStride] + 0.5*owner.doubleData[R-owner.pixelStride + 1] + 0.5*owner.doubleData[R] + 0.5*owner.doubleData[R+owner.pixelStride + 1] - 0.25*owner.doubleData[R+2*owner.pixelStride], 1.0);
                    } 

                    else {  // Blend both directions
                        // An exact tie (including a perfectly flat area) blends both axes. The
                        // weights are 0.5 + 4*0.25 - 4*0.125 = 1, so constant input gives back the
                        // same value.
                        owner.doubleData[R+1] = AdaptiveEdgeDemosaic.clampToDouble(0.5*owner.doubleData[R] + 0.25*(owner.doubleData[R-owner.rowStride + 1] + owner.doubleData[R+owner.rowStride + 1] + owner.doubleData[R-owner.pixelStride + 1] + owner.doubleData[R+owner.pixelStride + 1]) - 0.125*(owner.doubleData[R-2*owner.rowStride] + owner.doubleData[R+2*owner.rowStride] + owner.doubleData[R-2*owner.pixelStride] + owner.doubleData[R+2*owner.pixelStride]), 1.0);
                   }

		   // Now fill the sample before B

                   dNS = Math.abs(owner.doubleData[B-owner.pixelStride - 1] - owner.doubleData[B+owner.pixelStride - 1]) + Math.abs(2.0*owner.doubleData[B] - owner.doubleData[B-2*owner.pixelStride] - owner.doubleData[B+2*owner.pixelStride]);
                   // The same gradient test as above, centred on B and targeting the slot before
                   // it, so every offset carries -1 instead of +1.
                   dEW = Math.abs(owner.doubleData[B-owner.rowStride - 1] - owner.doubleData[B+owner.rowStride - 1]) + Math.abs(2.0*owner.doubleData[B] - owner.doubleData[B-2*owner.rowStride] - owner.doubleData[B+2*owner.rowStride]);
     
                    // Interpolate along the direction with the smaller gradient.

                   if (dNS > dEW) {
                        // Same directional stencil as for R+1, chosen when dEW is smaller; the
                        // weights again sum to 1.
                        owner.doubleData[B-1] = AdaptiveEdgeDemosaic.clampToDouble(-0.25*owner.doubleData[B-2*owner.rowStride] + 0.5*owner.doubleData[B-owner.rowStride - 1] + 0.5*owner.doubleData[B] + 0.5*owner.doubleData[B+owner.rowStride - 1] - 0.25*owner.doubleData[B+2*owner.rowStride], 1.0);
                   }

                   else if (dEW > dNS) {
                        owner.doubleData[B-1] = AdaptiveEdgeDemosaic.clampToDouble(-0.25*owner.doubleData[B-2*owner.pixelStride] + 0.5*owner.doubleData[B-owner.pixelStride - 1] + 0.5*owner.doubleData[B] + 0.5*owner.doubleData[B+owner.pixelStride - 1] - 0.25*owner.doubleData[B+2*owner.pixelStride], 1.0);
                    }

                    else {  // Blend both directions
                        owner.doubleData[B-1] = AdaptiveEdgeDemosaic.clampToDouble(0.5*owner.doubleData[B] + 0.25*(owner.doubleData[B-owner.rowStride - 1] + owner.doubleData[B+owner.rowStride - 1] + owner.doubleData[B-owner.pixelStride - 1] + owner.doubleData[B+owner.pixelStride - 1]) - 0.125*(owner.doubleData[B-2*owner.rowStride] + owner.doubleData[B+2*owner.rowStride] + owner.doubleData[B-2*owner.pixelStride] + owner.doubleData[B+2*owner.pixelStride]), 1.0);
                   } 
               }
               // Checked once per row pair; a cancel during the first pass skips the second pass
               // entirely and leaves the band partly written.
               if (isCancelled()) {
                  return null;
               }
           }     

	   // Second pass: fill the remaining samples from gradient-corrected neighbours,
	   // clamped to the range of the two outer neighbours

           for (int y = startRow; y < endRow; y += 2) { 
               // Covers only the worker's own band, unlike the widened first pass. This pass
               // writes G0-1, G1-1, B-2, G1+1, G0+1 and R+2.
               int rStride = owner.rowStride*y;        
               for (int x = 2*owner.pixelStride; x < (owner.rowStride - 2*owner.pixelStride); x += 2*owner.pixelStride) {
                    int index = x + rStride;
                    int R = index + owner.offset0;
                    int G0 = index + owner.offset1;
                    int G1 = index + owner.offset2;
                    int B = index + owner.offset3;

		    // Fill the sample before G0

                    tTR = owner.doubleData[G0-owner.pixelStride - 1];
                    // The same five-tap pattern repeats below. tTR and tBR are the outer pair in
                    // the target slot, tTL and tBL are the matching samples in the centre's own
                    // slot, and valX is the centre. Here the pair lies along ±pixelStride.
                    tBR = owner.doubleData[G0+owner.pixelStride - 1];
                    tTL = owner.doubleData[G0-owner.pixelStride];
                    valX = owner.doubleData[G0]; // Central value
                    tBL = owner.doubleData[G0+owner.pixelStride];

                    // The 0.00025 added to both sums keeps the division defined when both
                    // centre-slot neighbours are zero, and nudges the ratio only slightly
                    // otherwise.
                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    // minVal and maxVal end up as the smaller and larger of tTR and tBR; on a tie
                    // both hold the same value.
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    // Averages two estimates. Each is an outer value plus the centre's offset from
                    // its own neighbour, scaled by outerSum/centerSum. Example: tTR=0.4, tBR=0.6,
                    // tTL=0.2, tBL=0.4, valX=0.35 gives 0.5*((0.4+0.24996)+(0.6-0.08332)) ≈ 0.583.
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    // minVal + 1.0*(maxVal-minVal) is just maxVal and the 0.0 form is minVal, so
                    // this bounds bestT to [min(tTR,tBR), max(tTR,tBR)]; 0.583 in the example lies
                    // inside [0.4,0.6] and is kept.
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                    // Writes in place; later estimates in this or later cells that read G0-1 see
                    // this new value, so the order of these steps matters.
                    owner.doubleData[G0-1] = AdaptiveEdgeDemosaic.clampToDouble(bestT, 1.0);

		    // Fill the sample before G1
                  
                    tTR = owner.doubleData[G1-owner.rowStride - 1];
                    // For G1 the outer pair is taken along ±rowStride, the opposite axis from the
                    // G0-1 estimate.
                    tBR = owner.doubleData[G1+owner.rowStride - 1];
                    tTL = owner.doubleData[G1-owner.rowStride];
                    valX = owner.doubleData[G1]; // Central value
                    tBL = owner.doubleData[G1+owner.rowStride];
                
                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                    owner.doubleData[G1-1] = AdaptiveEdgeDemosaic.clampToDouble(bestT, 1.0);
                
		    // Fill the sample two before B, first diagonal

                    tTR = owner.doubleData[B-owner.pixelStride - owner.rowStride - 2];
                    // Diagonal taps combine ±pixelStride and ±rowStride. The centre is B-1,
                    // written in the first pass, and the target slot is B-2.
                    tBR = owner.doubleData[B+owner.pixelStride + owner.rowStride - 2];
                    tTL = owner.doubleData[B-owner.pixelStride - owner.rowStride - 1];
                    valX = owner.doubleData[B - 1]; // Central value
                    tBL = owner.doubleData[B+owner.pixelStride + owner.rowStride - 1];
                
                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                    // Only held, not written: the second diagonal below is averaged with it before
                    // B-2 is stored.
                    valueB = bestT;

		    // Fill the sample two before B, second diagonal
                  
                    tTR = owner.doubleData[B-owner.pixelStride + owner.rowStride - 2];
                    // The other diagonal, with the signs of the rowStride terms swapped; valX is
                    // the same B-1 centre.
                    tBR = owner.doubleData[B+owner.pixelStride - owner.rowStride - 2];
                    tTL = owner.doubleData[B-owner.pixelStride + owner.rowStride - 1];
                    valX = owner.doubleData[B - 1]; // Central value
                    tBL = owner.doubleData[B+owner.pixelStride - owner.rowStride - 1]; 

                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                    // Both diagonal estimates are already bounded by their own outer pairs, so
                    // their mean also lies between the smallest and largest of the four outer
                    // values.
                    owner.doubleData[B-2] = AdaptiveEdgeDemosaic.clampToDouble(0.5*(valueB + bestT), 1.0);

                
		    // Fill the sample after G1
                  
		    tTR = owner.doubleData[G1-owner.pixelStride + 1];
		    // The slot after G1, with the outer pair along ±pixelStride; the slot before G1 used
		    // ±rowStride.
		    tBR = owner.doubleData[G1+owner.pixelStride + 1];
                    tTL = owner.doubleData[G1-owner.pixelStride];
                    valX = owner.doubleData[G1]; // Central value
                    tBL = owner.doubleData[G1+owner.pixelStride];
                
                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                    owner.doubleData[G1+1] = AdaptiveEdgeDemosaic.clampToDouble(bestT, 1.0);

		    // Fill the sample after G0
                  
                    tTR = owner.doubleData[G0-owner.rowStride + 1];
                    // The slot after G0 uses ±rowStride, mirroring how G0-1 used ±pixelStride.
                    tBR = owner.doubleData[G0+owner.rowStride + 1];
                    tTL = owner.doubleData[G0-owner.rowStride];
                    valX = owner.doubleData[G0]; // Central value
                    tBL = owner.doubleData[G0+owner.rowStride];
                
                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                  owner.doubleData[G0+1] = AdaptiveEdgeDemosaic.clampToDouble(bestT, 1.0);

		    // Fill the sample two after R, first diagonal
                  
		    tTR = owner.doubleData[R+2 - owner.pixelStride - owner.rowStride];
		    // Diagonal estimate for R+2, centred on R+1, which the first pass filled; the widened
		    // first pass ensures the diagonal neighbours of R+1 in adjacent rows exist.
		    tBR = owner.doubleData[R+2 + owner.pixelStride + owner.rowStride];
                    tTL = owner.doubleData[R + 1 - owner.pixelStride - owner.rowStride];
                    valX = owner.doubleData[R + 1]; // Central value
                    tBL = owner.doubleData[R + 1 + owner.pixelStride + owner.rowStride];
                
                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                    // valueB is reused as the holding slot for the first R+2 diagonal, overwriting
                    // the B-side value, which was already consumed at B-2.
                    valueB = bestT;

		    // Fill the sample two after R, second diagonal
                  
		    tTR = owner.doubleData[R+2 - owner.pixelStride + owner.rowStride];
		    tBR = owner.doubleData[R+2 + owner.pixelStride - owner.rowStride];
                    tTL = owner.doubleData[R + 1 - owner.pixelStride + owner.rowStride];
                    valX = owner.doubleData[R + 1]; // Central value
                    tBL = owner.doubleData[R + 1 + owner.pixelStride - owner.rowStride];
                
                    centerSum = tTL + tBL + 0.00025;
                    outerSum = tTR + tBR + 0.00025;
                    maxVal = tTR;
                    minVal = tBR;
                    if (tBR > maxVal) {
                       maxVal = tBR;
                       minVal = tTR;
                    }
                    bestT = 0.5 * ((tTR + 1.0*(valX-tTL)/centerSum*outerSum) + (tBR + 1.0*(valX-tBL)/centerSum*outerSum));
                    if (bestT > minVal + 1.0*(maxVal-minVal)) bestT = (minVal + 1.0*(maxVal-minVal));
                       else if (bestT < minVal + 0.0*(maxVal-minVal)) bestT = (minVal + 0.0*(maxVal-minVal));
                    // Same two-diagonal average as for B-2, then passed through clampToDouble with
                    // bound 1.0 like every other write.
                    owner.doubleData[R+2] = AdaptiveEdgeDemosaic.clampToDouble(0.5*(valueB + bestT), 1.0);  
               }
               // Per-row-pair cancellation check for the second pass; rows already processed keep
               // their new values.
               if (isCancelled()) {
                  return null;
               }
            }
            // Cancellation that arrives after the last row still suppresses the final progress
            // update.
            if (isCancelled()) {
               return null;
            }
        // Reached only when both passes ran to the end without a cancel, so progress 100 marks a
        // fully written band.
        setProgress(100);
        return null;
   }

   /**
    * Runs after the background work ends. get() rethrows whatever computeDemosaic threw, wrapped
    * in ExecutionException.
    */
   @Override
   public void done() {
      try { 
          get();
      } catch (InterruptedException ignore) { 
      } 
      catch (ExecutionException e) {
         // Only a failure in the background work reaches the error dialog, under the fixed label
         // passed here; interruption and cancellation are deliberately swallowed by the
         // surrounding catches.
         WorkerErrorDialog.showWorkerError(e, new String("DoubleAdaptiveEdgeDemosaicWorker"));
         } catch (CancellationException w) {
      }
   }

   @Override
   protected Object doInBackground() {
      // The result is always null, so callers learn the outcome only from progress, cancellation
      // state or the error dialog.
      return computeDemosaic();
   }
}
