/*
 * Fills in the missing colour samples of a mosaic-sampled image held in the owner's intData array,
 * for one horizontal band of rows, as a background SwingWorker. doInBackground calls demosaicRows,
 * which makes two passes over 2x2 cells: an edge-directed pass that fills one slot at index0 and
 * one at index3 from horizontal and vertical neighbours weighted by gradients, then a second pass
 * that fills the remaining slots from ratio-corrected neighbour estimates bounded by those
 * neighbours. Some second-pass estimates read values the first pass wrote, so the first pass must
 * finish first. All image state (array, height, row stride, channel count, cell offsets) lives in
 * the shared owner; the worker holds only its row range. done reports any failure of the
 * background work through an error dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//************************************************************************
//Adaptive Airy-disc demosaicking worker
//************************************************************************
class AdaptiveDemosaicWorker extends SwingWorker  
{
  /**
   * First row of the second pass, raised to at least 2 by the constructor; endRow is the exclusive
   * upper bound, lowered to at most owner.height - 2.
   */
  private int startRow;
  private int endRow;
  /**
   * Supplies the array and every layout field the index arithmetic reads, and receives all writes.
   */
  final AdaptiveAiryDiscDemosaicTask owner;

  /**
   * Clamping both bounds keeps rows i - 2 through i + 2 inside 0 .. height - 1 for every loop row
   * i, since the gradients read two rows above and below.
   */
  AdaptiveDemosaicWorker(AdaptiveAiryDiscDemosaicTask owner,int startRow,int endRow) 
  {
      //Save reference to the outer instance
      this.owner = owner;
      //Check row start and end values and assign
      this.startRow = startRow;
      if (this.startRow < 2 ) {
        this.startRow = 2;
      }
      this.endRow = endRow;
      // Example: with height 100, a requested range 0 .. 100 becomes 2 .. 98, so the last row
      // processed is 96 and its reads reach row 98 at most.
      if (this.endRow > (owner.height - 2) ) {
        this.endRow = (owner.height - 2);
      }
  }

  //Worker method to interpolate rows
  protected Void demosaicRows() {
    // These locals are reused for every cell and every slot computed in it; nothing carries over
    // from one cell to the next.
    int index0, index1, index2, index3;
    double upperLeftValue, upperRightValue, lowerLeftValue, lowerRightValue;
    double PIValue, upperValue, lowerValue, estimateA, estimateB, maxValue, minValue, alpha;
    double horizontalGradient, verticalGradient, denominator, pixelValue;

 
    // A worker cancelled before it starts returns at once and never sets any progress.
    if (isCancelled()) {
      return null;
    }

    //Set initial progress value
    setProgress(1);

    //Loop through demosaic g-r/b-g and G centers, also over the cell row on each side of the
    //band, so that the second loop reads only values this worker has written
    for (int i = Math.max(2, this.startRow - 2); i < Math.min(owner.height - 2, endRow + 2); i += 2) {
      // j advances by two pixels (2 * channelCount ints), so each step visits one 2x2 cell;
      // starting two pixels in and stopping two pixels before the row end keeps the reads at j ± 2
      // * channelCount inside the row.
      for (int j = (2 * owner.channelCount); j < (owner.rowStride - 2 * owner.channelCount); j += (2 * owner.channelCount)) {
            // Each index adds one of the owner's cell offsets to the cell's base position in row
            // i; adding or subtracting 1 or 2 to an index addresses a neighbouring slot of that
            // same position.
            index0 = j + (owner.rowStride * i) + owner.offset0;
            index1 = j + (owner.rowStride * i) + owner.offset1;
            index2 = j + (owner.rowStride * i) + owner.offset2;
            index3 = j + (owner.rowStride * i) + owner.offset3;
            //****************** demosaic index0 to index0+1 center ***********************
            // Calculate gradients as 2 elements of P
            horizontalGradient = Math.abs((owner.intData[index0 - owner.channelCount + 1] & 0xffffffffL)-(owner.intData[index0 + owner.channelCount + 1] & 0xffffffffL))
                    + Math.abs(2 * (owner.intData[index0] & 0xffffffffL) - (owner.intData[index0 - 2 * owner.channelCount] & 0xffffffffL) - (owner.intData[index0 + 2 * owner.channelCount] & 0xffffffffL));
            // Each gradient adds the absolute difference of the two opposite neighbours' index0 +
            // 1 slots to the absolute second difference of index0's own slot two pixels away on
            // that axis. Every read is masked with 0xffffffffL, so ints are treated as unsigned
            // 32-bit values. Example: neighbours 120 and 100 give 20; own 50 with 40 and 70 two
            // away gives |100 - 110| = 10; gradient 30.
            verticalGradient = Math.abs((owner.intData[index0 - owner.rowStride + 1] & 0xffffffffL) - (owner.intData[index0 + owner.rowStride + 1] & 0xffffffffL))
                    + Math.abs(2 * (owner.intData[index0] & 0xffffffffL) - (owner.intData[index0 - 2 * owner.rowStride] & 0xffffffffL) - (owner.intData[index0 + 2 * owner.rowStride] & 0xffffffffL));
            denominator = (horizontalGradient + verticalGradient);
            //Test for gradient values
            if ((horizontalGradient != 0) && (verticalGradient != 0) ) {
                // The weights are crossed: the horizontal average is weighted by the vertical
                // gradient and the vertical average by the horizontal one, so the smoother
                // direction dominates. Example: horizontal 10, vertical 30, averages H 100 and V
                // 200 give (30*100 + 10*200) / 40 = 125.
                pixelValue = ((denominator - horizontalGradient)
                        * (((double)(owner.intData[index0 - owner.channelCount + 1] & 0xffffffffL) + (double)(owner.intData[index0 + owner.channelCount + 1] & 0xffffffffL)) / 2)
                        + (denominator - verticalGradient ) * (((double)(owner.intData[index0 - owner.rowStride + 1] & 0xffffffffL) + (double)(owner.intData[index0 + owner.rowStride + 1] & 0xffffffffL)) / 2))/denominator;
                //Clamp result value and assign to the pixel index0 plus 1
                owner.intData[index0 + 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }else if ((horizontalGradient == 0) && (verticalGradient != 0) ) {
                // With no horizontal change the weighted formula would give the horizontal average
                // weight 1 anyway, so it is used directly.
                pixelValue = ((double)(owner.intData[index0 - owner.channelCount + 1] & 0xffffffffL)  + (double)(owner.intData[index0 + owner.channelCount + 1] & 0xffffffffL)) / 2;
                //Clamp result value and assign to the pixel index0 plus 1
                owner.intData[index0 + 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }else if ((horizontalGradient != 0) && (verticalGradient == 0) ) {
                // The mirror case: no vertical change, so only the vertical neighbours' average is
                // taken.
                pixelValue = ((double)(owner.intData[index0 - owner.rowStride + 1] & 0xffffffffL) + (double)(owner.intData[index0 + owner.rowStride + 1] & 0xffffffffL)) / 2;
                //Clamp result value and assign to the pixel index0 plus 1
                owner.intData[index0 + 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }else {
                // Both gradients zero would make the denominator 0, so the plain mean of all four
                // neighbours is used instead.
                pixelValue = ((double)(owner.intData[index0 - owner.channelCount + 1]  & 0xffffffffL) + (double)(owner.intData[index0 + owner.channelCount + 1] & 0xffffffffL) 
                    + (owner.intData[index0 - owner.rowStride + 1] & 0xffffffffL) + (owner.intData[index0 + owner.rowStride + 1] & 0xffffffffL)) / 4;
                //Clamp result value and assign to the pixel index0 plus 1
                owner.intData[index0 + 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }
            //************** demosaic  index3-1 center ********************************
            // Calculate gradients as 2 elements of P
            horizontalGradient = Math.abs((owner.intData[index3 - owner.channelCount - 1] & 0xffffffffL) - (owner.intData[index3 + owner.channelCount - 1] & 0xffffffffL))
                    + Math.abs(2 * (owner.intData[index3] & 0xffffffffL) - (owner.intData[index3 - 2 * owner.channelCount] & 0xffffffffL) - (owner.intData[index3 + 2 * owner.channelCount] & 0xffffffffL));
            // Same scheme for index3, but the neighbour reads and the write use the index3 - 1
            // slot, and the second difference uses index3's own slot.
            verticalGradient = Math.abs((owner.intData[index3 - owner.rowStride - 1] & 0xffffffffL) - (owner.intData[index3 + owner.rowStride - 1] & 0xffffffffL))
                    + Math.abs(2 * (owner.intData[index3] & 0xffffffffL) - (owner.intData[index3 - 2 * owner.rowStride] & 0xffffffffL) - (owner.intData[index3 + 2 * owner.rowStride] & 0xffffffffL));
            denominator = (horizontalGradient + verticalGradient);
            //Test for gradient values
            if ((horizontalGradient != 0) && (verticalGradient != 0) ) {
                // Example: horizontal gradient 0 is excluded here, so denominator is at least the
                // larger gradient and the division cannot be by zero.
                pixelValue = ((denominator - horizontalGradient)
                        * (((owner.intData[index3 - owner.channelCount - 1] & 0xffffffffL) + (double)(owner.intData[index3 + owner.channelCount - 1] & 0xffffffffL)) / 2)
                        + (denominator - verticalGradient)
                        * (((owner.intData[index3 - owner.rowStride - 1] & 0xffffffffL) + (double)(owner.intData[index3 + owner.rowStride - 1] & 0xffffffffL)) / 2))/denominator;
                //Clamp result value and assign to the pixel index3 minus 1
                owner.intData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }else if ((horizontalGradient == 0) && (verticalGradient != 0) ) {
                pixelValue = ((double)(owner.intData[index3 - owner.channelCount - 1] & 0xffffffffL) + (double)(owner.intData[index3 + owner.channelCount - 1] & 0xffffffffL)) / 2;
                //Clamp result value and assign to the pixel index3 minus 1
                owner.intData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }else if ((horizontalGradient != 0) && (verticalGradient == 0) ) {
                pixelValue = ((double)(owner.intData[index3 - owner.rowStride - 1] & 0xffffffffL) + (double)(owner.intData[index3 + owner.rowStride - 1] & 0xffffffffL)) / 2;
                //Clamp result value and assign to the pixel index3 minus 1
                owner.intData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }else {
                pixelValue = ((double)(owner.intData[index3 - owner.channelCount - 1] & 0xffffffffL) + (double)(owner.intData[index3 + owner.channelCount - 1] & 0xffffffffL) 
                    + (double)(owner.intData[index3 - owner.rowStride - 1] & 0xffffffffL) + (double)(owner.intData[index3 + owner.rowStride - 1] & 0xffffffffL)) / 4;
                //Clamp result value and assign to the pixel index3 minus 1
                owner.intData[index3 - 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(pixelValue);
            }
       }
       //Check for cancellation  while looping across columns
       if (isCancelled()) { 
         // Cancellation is polled once per cell row, so a cancelled worker stops within one row of
         // cells and its progress stays below 100.
         return null;
       }
    }        
    
    //Loop through diagonal G center rows
    for (int i = this.startRow; i < endRow; i += 2) {
       //Loop through columns in the row
       for (int j = (2 * owner.channelCount); j < (owner.rowStride - (2 * owner.channelCount)); j += (2 * owner.channelCount)) {
            // The second pass covers only startRow up to endRow - 1; unlike the first it does not
            // extend into neighbouring bands.
            index0 = j + (owner.rowStride * i) + owner.offset0;
            index1 = j + (owner.rowStride * i) + owner.offset1;
            index2 = j + (owner.rowStride * i) + owner.offset2;
            index3 = j + (owner.rowStride * i) + owner.offset3;
            //**start upper left G value
            upperLeftValue = (owner.intData[index1 - owner.channelCount - 1] & 0xffffffffL);
            // For index1 - 1 the two candidates are the index1 - 1 slots of the left and right
            // neighbours, held in upperLeftValue and lowerLeftValue.
            lowerLeftValue = (owner.intData[index1 + owner.channelCount - 1] & 0xffffffffL);
            //Calculate predicted value
            upperValue = (owner.intData[index1 - owner.channelCount] & 0xffffffffL) + (double)(owner.intData[index1 + owner.channelCount] & 0xffffffffL) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            // upperValue sums the neighbours' own-channel slots and lowerValue the candidates,
            // each plus SCALE_FACTOR; when both neighbour slots are 0 the divisor is SCALE_FACTOR
            // alone.
            lowerValue = (upperLeftValue + lowerLeftValue) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            // Each estimate shifts its candidate by the difference between index1's slot and that
            // neighbour's slot, scaled by lowerValue / upperValue. Example: candidates 100 and
            // 200, own 60, neighbours 40 and 80: the two shifts cancel, so the mean is 150
            // whatever SCALE_FACTOR is.
            estimateA = upperLeftValue + (1 *((double)(owner.intData[index1] & 0xffffffffL) - (double)(owner.intData[index1 - owner.channelCount] & 0xffffffffL)) / upperValue) * lowerValue;
            estimateB = lowerLeftValue + (1  * ((double)(owner.intData[index1] & 0xffffffffL) - (double)(owner.intData[index1 + owner.channelCount] & 0xffffffffL)) / upperValue) * lowerValue;
            // Ordering the candidates gives the bounds that the mean estimate is held within.
            maxValue = upperLeftValue;
            minValue = lowerLeftValue;
            if (lowerLeftValue > upperLeftValue) {
               maxValue = lowerLeftValue;
               minValue = upperLeftValue;
            }
            //Compute median G value with histogram limits
            alpha = 0.5 * (estimateA + estimateB);
            // minValue + 1 * (maxValue - minValue) equals maxValue and the other bound equals
            // minValue, so alpha is clamped to the candidates' range; candidates 100 and 200 with
            // a mean estimate of 230 give 200.
            if (alpha > (minValue + 1 * (maxValue - minValue))) {
              alpha = minValue + 1 * (maxValue - minValue);
            }else if (alpha < (minValue + 0 * (maxValue - minValue))) {
              alpha = minValue + 0 * (maxValue - minValue);
            }
            //Assign value to pixel index1 minus 1
            owner.intData[index1 - 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(alpha);
            
            //*** G start bottom left value **
            upperLeftValue = (owner.intData[index2 - owner.rowStride - 1] & 0xffffffffL);
            // Same steps for index2 - 1 along the vertical axis, using the neighbours one row
            // above and below index2.
            lowerLeftValue = (owner.intData[index2 + owner.rowStride - 1] & 0xffffffffL);
            //Calculate predicted value
            upperValue = (owner.intData[index2 - owner.rowStride] & 0xffffffffL) + (owner.intData[index2 + owner.rowStride] & 0xffffffffL) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            lowerValue = (upperLeftValue + lowerLeftValue) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            // The correction here is index2's slot minus the slot above (estimateA) or below
            // (estimateB), divided by the sum of those two slots plus SCALE_FACTOR.
            estimateA = upperLeftValue + (1 *((double)(owner.intData[index2] & 0xffffffffL) - (double)(owner.intData[index2 - owner.rowStride] & 0xffffffffL)) / upperValue) * lowerValue;
            estimateB = lowerLeftValue + (1 *((double)(owner.intData[index2] & 0xffffffffL) - (double)(owner.intData[index2 + owner.rowStride] & 0xffffffffL)) / upperValue) * lowerValue;
            maxValue = upperLeftValue;
            minValue = lowerLeftValue;
            if (lowerLeftValue > upperLeftValue) {
               maxValue = lowerLeftValue;
               minValue = upperLeftValue;
            }
            //Compute median G value with histogram limits
            alpha =  0.5*(estimateA + estimateB);
            if (alpha > (minValue + 1 * (maxValue - minValue))) {
              alpha = minValue + 1 * (maxValue - minValue);
            }else if (alpha < (minValue + 0 * (maxValue - minValue))) {
              alpha = minValue + 0 * (maxValue - minValue);
            }
            //Assign value to pixel index2 minus 1
            owner.intData[index2 - 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(alpha);

            //****  G start upper right value ***
            lowerLeftValue = (owner.intData[index3 - owner.channelCount - owner.rowStride - 2] & 0xffffffffL);
            // For index3 - 2 the candidates are the index3 - 2 slots of the up-left and down-right
            // diagonal neighbours, and the correction uses their index3 - 1 slots.
            lowerRightValue = (owner.intData[index3 + owner.channelCount + owner.rowStride - 2] & 0xffffffffL);
            upperLeftValue = (owner.intData[index3 - owner.channelCount - owner.rowStride - 1] & 0xffffffffL);
            // PIValue is the index3 - 1 slot the first pass already wrote, including on the extra
            // cell rows around the band whose diagonal neighbours are read here.
            PIValue = (owner.intData[index3 - 1] & 0xffffffffL);
            upperRightValue = (owner.intData[index3 + owner.channelCount + owner.rowStride - 1] & 0xffffffffL);
            //Calculate predicted values
            upperValue = upperLeftValue + upperRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            lowerValue = lowerLeftValue + lowerRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            // Each diagonal candidate is shifted by PIValue minus that neighbour's index3 - 1
            // slot, scaled by the candidate sum over the index3 - 1 sum, then the mean is clamped
            // between the two candidates.
            estimateA = lowerLeftValue + (1 * (PIValue - upperLeftValue) / upperValue) * lowerValue;
            estimateB = lowerRightValue + (1 * (PIValue - upperRightValue) / upperValue) * lowerValue;
            maxValue = lowerLeftValue;
            minValue = lowerRightValue;
            if (lowerRightValue > lowerLeftValue) {
               maxValue = lowerRightValue;
               minValue = lowerLeftValue;
            }
            //Compute median G value with histogram limits
            alpha = 0.5 * (estimateA + estimateB);
            if (alpha > (minValue + 1 * (maxValue - minValue))) {
              alpha = minValue + 1 * (maxValue - minValue);
            }else if (alpha < (minValue + 0 * (maxValue - minValue))) {
              alpha = minValue + 0 * (maxValue - minValue);
            }
            //Compute upper edge G value
            lowerLeftValue = (owner.intData[index3 - owner.channelCount + owner.rowStride - 2] & 0xffffffffL);
            // The other diagonal (down-left and up-right) gives alphatmp by the same steps; the
            // stored value is the mean of both clamped results, e.g. 140 and 160 store 150.
            lowerRightValue = (owner.intData[index3 + owner.channelCount - owner.rowStride - 2] & 0xffffffffL);
            upperLeftValue = (owner.intData[index3 - owner.channelCount + owner.rowStride - 1] & 0xffffffffL);
            PIValue = (owner.intData[index3 - 1] & 0xffffffffL);
            upperRightValue = (owner.intData[index3 + owner.channelCount - owner.rowStride - 1] & 0xffffffffL);
            //Calculate predicted values
            upperValue = upperLeftValue + upperRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            lowerValue = lowerLeftValue + lowerRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            estimateA = lowerLeftValue + (1 * (PIValue - upperLeftValue) / upperValue) * lowerValue;
            estimateB = lowerRightValue + (1 * (PIValue - upperRightValue) / upperValue) * lowerValue;
            maxValue = lowerLeftValue;
            minValue = lowerRightValue;
            if (lowerRightValue > lowerLeftValue) {
               maxValue = lowerRightValue;
               minValue = lowerLeftValue;
            }
            //Compute median G value with histogram limits
            double alphatmp = 0.5 * (estimateA + estimateB);
            // Same clamp as above: alphatmp ends within the range of the two down-left and
            // up-right candidates.
            if (alphatmp > (minValue + 1 * (maxValue - minValue))) {
              alphatmp = minValue + 1 * (maxValue - minValue);
            }else if (alphatmp < (minValue + 0 * (maxValue - minValue))) {
              alphatmp = minValue + 0 * (maxValue - minValue);
            }
            //Assign value to pixel index3 minus 2
            owner.intData[index3 - 2] = AdaptiveAiryDiscDemosaicTask.clampToInt(0.5 * (alpha + alphatmp));
            
            //**start bottom right of G ***
            upperLeftValue = (owner.intData[index2 - owner.channelCount + 1] & 0xffffffffL);
            // index2 + 1 is the horizontal counterpart: candidates are the left and right
            // neighbours' index2 + 1 slots, corrected by index2's own slot against its neighbours.
            lowerLeftValue = (owner.intData[index2 + owner.channelCount + 1] & 0xffffffffL);
            //Calculate predicted values
            upperValue = (owner.intData[index2 - owner.channelCount] & 0xffffffffL) + (owner.intData[index2 + owner.channelCount] & 0xffffffffL) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            lowerValue = (upperLeftValue + lowerLeftValue) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            estimateA = upperLeftValue + (1 *((double)(owner.intData[index2] & 0xffffffffL) - (double)(owner.intData[index2 - owner.channelCount] & 0xffffffffL)) / upperValue) * lowerValue;
            estimateB = lowerLeftValue + (1  * ((double)(owner.intData[index2] & 0xffffffffL) - (double)(owner.intData[index2 + owner.channelCount] & 0xffffffffL)) / upperValue) * lowerValue;
            maxValue = upperLeftValue;
            minValue = lowerLeftValue;
            if (lowerLeftValue > upperLeftValue) {
               maxValue = lowerLeftValue;
               minValue = upperLeftValue;
            }
            //Compute median G value with histogram limits
            alpha = 0.5 * (estimateA + estimateB);
            if (alpha > (minValue + 1 * (maxValue - minValue))) {
              alpha = minValue + 1 * (maxValue - minValue);
            }else if (alpha < (minValue + 0 * (maxValue - minValue))) {
              alpha = minValue + 0 * (maxValue - minValue);
            }
            //Assign value to pixel index2 plus 1
            owner.intData[index2 + 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(alpha);

            //*** bottom right of G ***
            upperLeftValue = (owner.intData[index1 - owner.rowStride + 1] & 0xffffffffL);
            // index1 + 1 uses the neighbours directly above and below index1, corrected by
            // index1's own slot against theirs.
            lowerLeftValue = (owner.intData[index1 + owner.rowStride + 1] & 0xffffffffL);
            //Calculate predicted values
            upperValue = (owner.intData[index1 - owner.rowStride] & 0xffffffffL) + (owner.intData[index1 + owner.rowStride] & 0xffffffffL) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            lowerValue = (upperLeftValue + lowerLeftValue) + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            estimateA = upperLeftValue + (1 *((double)(owner.intData[index1] & 0xffffffffL) - (double)(owner.intData[index1 - owner.rowStride] & 0xffffffffL)) / upperValue) * lowerValue;
            estimateB = lowerLeftValue + (1 *((double)(owner.intData[index1] & 0xffffffffL) - (double)(owner.intData[index1 + owner.rowStride] & 0xffffffffL)) / upperValue) * lowerValue;
            maxValue = upperLeftValue;
            minValue = lowerLeftValue;
            if (lowerLeftValue > upperLeftValue) {
               maxValue = lowerLeftValue;
               minValue = upperLeftValue;
            }
            //Compute median G value with histogram limits
            alpha = 0.5 * (estimateA + estimateB);
            if (alpha > (minValue + 1 * (maxValue - minValue))) {
              alpha = minValue + 1 * (maxValue - minValue);
            }else if (alpha < (minValue + 0 * (maxValue - minValue))) {
              alpha = minValue + 0 * (maxValue - minValue);
            }
            //Assign value to pixel index1 plus 1
            owner.intData[index1 + 1] = AdaptiveAiryDiscDemosaicTask.clampToInt(alpha);

            //***** B diagonal pixels ******
            //*** upper right of B ***
            lowerLeftValue = (owner.intData[index0 - owner.channelCount - owner.rowStride + 2] & 0xffffffffL);
            // index0 + 2 is filled like index3 - 2, from both diagonals, with PIValue taken from
            // the index0 + 1 slot written in the first pass.
            lowerRightValue = (owner.intData[index0 + owner.channelCount + owner.rowStride + 2] & 0xffffffffL);
            upperLeftValue = (owner.intData[index0 - owner.channelCount - owner.rowStride + 1] & 0xffffffffL);
            PIValue = (owner.intData[index0 + 1] & 0xffffffffL);
            upperRightValue = (owner.intData[index0 + owner.channelCount + owner.rowStride + 1] & 0xffffffffL);
            //Calculate predicted values
            upperValue = upperLeftValue + upperRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            lowerValue = lowerLeftValue + lowerRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            estimateA = lowerLeftValue + (1 * (PIValue - upperLeftValue) / upperValue) * lowerValue;
            estimateB = lowerRightValue + (1 * (PIValue - upperRightValue) / upperValue) * lowerValue;
            maxValue = lowerLeftValue;
            minValue = lowerRightValue;
            if (lowerRightValue > lowerLeftValue) {
               maxValue = lowerRightValue;
               minValue = lowerLeftValue;
            }
            //Compute median value with histogram limits
            alpha = 0.5 * (estimateA + estimateB);
            if (alpha > (minValue + 1 * (maxValue - minValue))) {
              alpha = minValue + 1 * (maxValue - minValue);
            }else if (alpha < (minValue + 0 * (maxValue - minValue))) {
              alpha = minValue + 0 * (maxValue - minValue);
            }
            //****** lower left of B ****
            lowerLeftValue = (owner.intData[index0 - owner.channelCount + owner.rowStride + 2] & 0xffffffffL);
            lowerRightValue = (owner.intData[index0 + owner.channelCount - owner.rowStride + 2] & 0xffffffffL);
            upperLeftValue = (owner.intData[index0 - owner.channelCount + owner.rowStride + 1] & 0xffffffffL);
            // Second diagonal for index0 + 2; its clamped balpha is averaged with alpha from the
            // first diagonal before storing.
            PIValue = (owner.intData[index0 + 1] & 0xffffffffL);
            upperRightValue = (owner.intData[index0 + owner.channelCount - owner.rowStride + 1] & 0xffffffffL);
            //Calculate predicted values
            upperValue = upperLeftValue + upperRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            lowerValue = lowerLeftValue + lowerRightValue + AdaptiveAiryDiscDemosaicTask.SCALE_FACTOR;
            estimateA = lowerLeftValue + (1 * (PIValue - upperLeftValue) / upperValue) * lowerValue;
            estimateB = lowerRightValue + (1 * (PIValue - upperRightValue) / upperValue) * lowerValue;
            maxValue = lowerLeftValue;
            minValue = lowerRightValue;
            if (lowerRightValue > lowerLeftValue) {
               maxValue = lowerRightValue;
               minValue = lowerLeftValue;
            }
            //Compute median B value with histogram limits
            double balpha = 0.5 * (estimateA + estimateB);
            if (balpha > (minValue + 1 * (maxValue - minValue))) {
              balpha = minValue + 1 * (maxValue - minValue);
            }else if (balpha < (minValue + 0 * (maxValue - minValue))) {
              balpha = minValue + 0 * (maxValue - minValue);
            }
            //Assign value to pixel index0 plus 2
            owner.intData[index0 + 2] = AdaptiveAiryDiscDemosaicTask.clampToInt((0.5 * (alpha + balpha)));
       } 
       //Check for cancellation  while looping across columns
       if (isCancelled()) { 
         // Checked once per cell row of the second pass, so a cancelled worker can leave this band
         // partly filled.
         return null;
       }
    }     


    //Check for cancellation  after looping through rows
    if (isCancelled()) { 
      // A cancellation arriving after the last row's check still skips the final progress update.
      return null;
    }

    
    //Set final progress value
    setProgress(100);
    
    //Return null when done 
    return null;
  }
    
  /**
   * done runs on the Swing event thread once doInBackground has ended; get() rethrows an exception
   * thrown by demosaicRows wrapped in ExecutionException.
   */
  @Override
  public void done() {
      // Only ExecutionException produces a dialog; interruption and cancellation are swallowed
      // without any report.
      try { 
        get();
      } catch (InterruptedException ex) {
      } catch (ExecutionException ex) {
        // The fixed label identifies this worker in the dialog shown for the wrapped failure.
        WorkerErrorDialog.showWorkerError(ex,new String("IntegerAdaptiveAiryDiscDemosaicWorker"));
      } catch (CancellationException ignore) {
      }
  }

  /**
   * Runs on a SwingWorker background thread and only delegates; the null from demosaicRows becomes
   * the worker's result.
   */
  @Override
  protected Object doInBackground() {
      return demosaicRows();
  }  
}//End class AdaptiveDemosaicWorker
//************************************************************************
