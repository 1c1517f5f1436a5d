/*
 * Fills in missing colour samples of the interleaved array image.floatData in place, for the rows
 * from startRow to endRow, as one SwingWorker task. doInBackground calls demosaic on the worker
 * thread, which walks a grid of anchors 6 rows and 6*image.bands entries apart three times. Pass 1
 * writes samples one index beside a reference sample, pass 2 writes samples two indices away using
 * the one-away channel as reference, and pass 3 chooses an axis from reference gradients before
 * writing. Each pass covers every anchor row before the next starts, so later passes read what
 * earlier ones stored. done shows a dialog when demosaic threw and stays silent on cancellation.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Holds one fixed row range and the image it works on; demosaic keeps no other state between
 * calls, so all the data it reads and writes lives in image.
 */
class XTransDemosaicWorker2 extends SwingWorker {
   /**
    * First anchor row; the constructor raises it to at least 6, and demosaic steps from it in
    * sixes, so it also sets which rows of the 6-row pattern become anchors.
    */
   private int startRow;
   /**
    * Exclusive upper bound on anchor rows, lowered by the constructor to at most image.height - 6;
    * an anchor row equal to it is not processed.
    */
   private int endRow;
   /**
    * Image whose floatData is read and overwritten in place, and whose bands, rowStride, height
    * and sampleOffset fields decide every index computed in demosaic.
    */
   final XTransDemosaicWorker image;

   /**
    * Stores the image and clamps the requested range into [6, image.height - 6]. With height 100,
    * a request for rows 0 to 100 becomes 6 to 94, and demosaic then visits anchor rows 6, 12, ...,
    * 90, fifteen in all, because 96 is not below 94. Nothing checks that startRow is below endRow;
    * if clamping leaves startRow at or above endRow, every pass loop runs zero times and the
    * worker only sets progress.
    */
   XTransDemosaicWorker2(XTransDemosaicWorker image, int startRow, int endRow) {
      this.image = image;
      this.startRow = startRow;
      // A requested start of 0 or of 3 both become 6, which also moves the stepping phase so
      // anchors fall on 6, 12, 18 and so on.
      if(this.startRow < 6) {
         this.startRow = 6;
      }

      this.endRow = endRow;
      // The same 6-row margin at the bottom: a larger endRow is cut to height - 6, a smaller one
      // passes through unchanged.
      if(this.endRow > image.height - 6) {
         this.endRow = image.height - 6;
      }

   }

   // Each step estimates a missing sample from its two neighbours along one axis,
   // corrected by the reference channel, and clamps it between those two neighbours.
   protected Void demosaic() {
      // A worker cancelled before this runs returns null at once and never reports any progress.
      if(!isCancelled()) {
         // Progress 1 marks that work has begun; it stays at 1 through all three passes, since the
         // only other value this method sets is 100 after the last pass.
         setProgress(1);
         // Pass 1: samples one channel away from the reference channel.
         for(int row = this.startRow; row < this.endRow; row += 6) {
            // Array index where anchor row row begins, for example 6 * rowStride for row 6;
            // rowStride is the number of entries from one row to the next, so adding or
            // subtracting it moves one row down or up.
            int rowIdx = image.rowStride * row;
            // Steps across the row 6*bands entries at a time and leaves 6*bands entries untouched
            // at each end. With bands 3 and rowStride 300, x takes 18, 36, ..., 270, fifteen
            // anchors, because 288 is not below 282.
            for(int x = 6 * image.bands; x < image.rowStride - 6 * image.bands; x += 6 * image.bands) {
               // Anchor index for this tile; every sample position used in this iteration is this
               // value plus one of the image's fixed sample offsets.
               int idx = x + rowIdx;
               // All thirty-six positions are built the same way in every pass, and each pass
               // reads only the ones it needs; since the offsets belong to the image, a given
               // posNN names the same place relative to the anchor in all three passes.
               int pos21 = idx + image.sampleOffset21;
               int pos22 = idx + image.sampleOffset22;
               int pos23 = idx + image.sampleOffset23;
               int pos24 = idx + image.sampleOffset24;
               int pos25 = idx + image.sampleOffset25;
               int pos26 = idx + image.sampleOffset26;
               int pos27 = idx + image.sampleOffset27;
               int pos28 = idx + image.sampleOffset28;
               int pos29 = idx + image.sampleOffset29;
               int pos30 = idx + image.sampleOffset30;
               int pos31 = idx + image.sampleOffset31;
               int pos32 = idx + image.sampleOffset32;
               int pos33 = idx + image.sampleOffset33;
               int pos34 = idx + image.sampleOffset34;
               int pos35 = idx + image.sampleOffset35;
               int pos36 = idx + image.sampleOffset36;
               int pos01 = idx + image.sampleOffset01;
               int pos02 = idx + image.sampleOffset02;
               int pos03 = idx + image.sampleOffset03;
               int pos04 = idx + image.sampleOffset04;
               int pos05 = idx + image.sampleOffset05;
               int pos06 = idx + image.sampleOffset06;
               int pos07 = idx + image.sampleOffset07;
               int pos08 = idx + image.sampleOffset08;
               int pos09 = idx + image.sampleOffset09;
               int pos10 = idx + image.sampleOffset10;
               int pos11 = idx + image.sampleOffset11;
               int pos12 = idx + image.sampleOffset12;
               int pos13 = idx + image.sampleOffset13;
               int pos14 = idx + image.sampleOffset14;
               int pos15 = idx + image.sampleOffset15;
               int pos16 = idx + image.sampleOffset16;
               int pos17 = idx + image.sampleOffset17;
               int pos18 = idx + image.sampleOffset18;
               int pos19 = idx + image.sampleOffset19;
               int pos20 = idx + image.sampleOffset20;
               // pos05 gets channel p-1 from its left and right neighbours: cA and cB are that
               // channel one bands step to each side (p - bands - 1 and p + bands - 1), while gA,
               // g and gB are channel p at the left neighbour, at pos05 itself and at the right
               // neighbour.
               double cA1 = image.floatData[pos05 - image.bands - 1];
               double cB1 = image.floatData[pos05 + image.bands - 1];
               double gA1 = image.floatData[pos05 - image.bands];
               double g1 = image.floatData[pos05];
               double gB1 = image.floatData[pos05 + image.bands];
               // The 0.00025 keeps the division finite when both reference neighbours are 0: gSum
               // is then 0.00025 instead of 0.
               double gSum1 = gA1 + gB1 + 0.00025;
               // cSum carries the same 0.00025, so when all four neighbours are 0 the scale cSum /
               // gSum is exactly 1 rather than 0 divided by something; with gA, gB, cA, cB all 0
               // and g 0.1 the raw estimate is 0.1, which the clamp below still brings back to 0.
               double cSum1 = cA1 + cB1 + 0.00025;
               // Each estimate starts from one target neighbour and adds the reference's step from
               // that neighbour to the centre, scaled by cSum / gSum. Since estA + estB = cA + cB
               // + (2g - gA - gB) * cSum / gSum, the average taken below is the mean of cA and cB
               // plus half the reference curvature times that scale; with gA 0.5, g 0.6, gB 0.7
               // the curvature is 0 and the result is just the mean of cA and cB.
               double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
               double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
               // hi and lo end up as the larger and smaller of cA and cB; on a tie both stay as cA
               // and cB, which are equal, so the span is 0 and the clamp forces the estimate to
               // that shared value.
               double hi1 = cA1;
               double lo1 = cB1;
               if(cB1 > hi1) {
                  hi1 = cB1;
                  lo1 = cA1;
               }
               double span1 = hi1 - lo1;
               // Plain average of the two one-sided estimates; the two neighbours get equal weight
               // whatever their values.
               double est1 = 0.5 * (estA1 + estB1);
               // The 1.0 and 0.0 factors place the bounds exactly at hi and lo, keeping the
               // estimate inside the range of its two target neighbours. Traced: cA 0.2, cB 0.4,
               // gA 0.5, gB 0.7, g 0.8 give cSum / gSum of about 0.500104, estA about 0.350031,
               // estB about 0.450010 and a mean of about 0.400021, which is above hi and becomes
               // 0.4. A NaN estimate fails both comparisons and goes on unchanged.
               if(est1 > lo1 + 1.0 * span1) {
                  est1 = lo1 + 1.0 * span1;
               } else if(est1 < lo1 + 0.0 * span1) {
                  est1 = lo1 + 0.0 * span1;
               }
               // The result replaces the entry one index below pos05 in floatData, so any later
               // read of that index, in this pass or a later one, sees the new value.
               image.floatData[pos05 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
               // pos06 gets channel p-1 from the rows above and below instead: every read steps by
               // rowStride, with cA and cB at index p - 1 in those rows. Traced with cA 0.6, cB
               // 0.2, gA 0.3, g 0.4, gB 0.5: the curvature 0.8 - 0.8 is 0, so the result is the
               // mean 0.4, and since cB is not above cA, hi stays 0.6 and lo 0.2.
               double cA2 = image.floatData[pos06 - image.rowStride - 1];
               double cB2 = image.floatData[pos06 + image.rowStride - 1];
               double gA2 = image.floatData[pos06 - image.rowStride];
               double g2 = image.floatData[pos06];
               double gB2 = image.floatData[pos06 + image.rowStride];
               double gSum2 = gA2 + gB2 + 0.00025;
               double cSum2 = cA2 + cB2 + 0.00025;
               double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
               double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
               double hi2 = cA2;
               double lo2 = cB2;
               if(cB2 > hi2) {
                  hi2 = cB2;
                  lo2 = cA2;
               }
               double span2 = hi2 - lo2;
               double est2 = 0.5 * (estA2 + estB2);
               if(est2 > lo2 + 1.0 * span2) {
                  est2 = lo2 + 1.0 * span2;
               } else if(est2 < lo2 + 0.0 * span2) {
                  est2 = lo2 + 0.0 * span2;
               }
               // pos05 and pos16 take channel p-1 from their row and channel p+1 from their
               // column; pos06 and pos15 do the reverse, as this vertical step for pos06 shows.
               image.floatData[pos06 - 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               // pos15 also takes channel p-1 from the rows directly above and below. With cA 0.1
               // and cB 0.5 the comparison below finds cB above hi, so hi becomes 0.5 and lo 0.1,
               // and any estimate is held between them.
               double cA3 = image.floatData[pos15 - image.rowStride - 1];
               double cB3 = image.floatData[pos15 + image.rowStride - 1];
               double gA3 = image.floatData[pos15 - image.rowStride];
               double g3 = image.floatData[pos15];
               double gB3 = image.floatData[pos15 + image.rowStride];
               double gSum3 = gA3 + gB3 + 0.00025;
               double cSum3 = cA3 + cB3 + 0.00025;
               double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
               double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
               double hi3 = cA3;
               double lo3 = cB3;
               if(cB3 > hi3) {
                  hi3 = cB3;
                  lo3 = cA3;
               }
               double span3 = hi3 - lo3;
               double est3 = 0.5 * (estA3 + estB3);
               if(est3 > lo3 + 1.0 * span3) {
                  est3 = lo3 + 1.0 * span3;
               } else if(est3 < lo3 + 0.0 * span3) {
                  est3 = lo3 + 0.0 * span3;
               }
               // Stored one index below pos15; the value is final for pass 1 and is what pass 2
               // reads at this index.
               image.floatData[pos15 - 1] = XTransDemosaicWorker.clampToUnitFloat(est3);
               // pos16 takes channel p-1 from left and right, like pos05. With gA 0.25, gB 0.25, g
               // 0.35, cA 0.2, cB 0.3, gSum and cSum are both 0.50025 so the scale is 1, the
               // curvature 0.2 adds 0.1 to the mean 0.25, and the 0.35 result is cut to hi 0.3.
               double cA4 = image.floatData[pos16 - image.bands - 1];
               double cB4 = image.floatData[pos16 + image.bands - 1];
               double gA4 = image.floatData[pos16 - image.bands];
               double g4 = image.floatData[pos16];
               double gB4 = image.floatData[pos16 + image.bands];
               double gSum4 = gA4 + gB4 + 0.00025;
               double cSum4 = cA4 + cB4 + 0.00025;
               double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
               double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
               double hi4 = cA4;
               double lo4 = cB4;
               if(cB4 > hi4) {
                  hi4 = cB4;
                  lo4 = cA4;
               }
               double span4 = hi4 - lo4;
               double est4 = 0.5 * (estA4 + estB4);
               if(est4 > lo4 + 1.0 * span4) {
                  est4 = lo4 + 1.0 * span4;
               } else if(est4 < lo4 + 0.0 * span4) {
                  est4 = lo4 + 0.0 * span4;
               }
               // Written one index below pos16; clampToUnitFloat receives the value after the
               // neighbour clamp above.
               image.floatData[pos16 - 1] = XTransDemosaicWorker.clampToUnitFloat(est4);
               // Now channel p+1 for pos05, taken from the rows above and below (cA, cB at p ±
               // rowStride + 1). With gA 0.1, gB 0.1, g 0.12, cA 0.3, cB 0.5, the scale is 0.80025
               // / 0.20025, about 3.996, so the 0.04 curvature adds about 0.0799 to the mean 0.4,
               // giving about 0.4799, inside [0.3, 0.5].
               double cA5 = image.floatData[pos05 - image.rowStride + 1];
               double cB5 = image.floatData[pos05 + image.rowStride + 1];
               double gA5 = image.floatData[pos05 - image.rowStride];
               double g5 = image.floatData[pos05];
               double gB5 = image.floatData[pos05 + image.rowStride];
               double gSum5 = gA5 + gB5 + 0.00025;
               double cSum5 = cA5 + cB5 + 0.00025;
               double estA5 = cA5 + 1.0 * (g5 - gA5) / gSum5 * cSum5;
               double estB5 = cB5 + 1.0 * (g5 - gB5) / gSum5 * cSum5;
               double hi5 = cA5;
               double lo5 = cB5;
               if(cB5 > hi5) {
                  hi5 = cB5;
                  lo5 = cA5;
               }
               double span5 = hi5 - lo5;
               double est5 = 0.5 * (estA5 + estB5);
               if(est5 > lo5 + 1.0 * span5) {
                  est5 = lo5 + 1.0 * span5;
               } else if(est5 < lo5 + 0.0 * span5) {
                  est5 = lo5 + 0.0 * span5;
               }
               // Stored one index above pos05, completing both neighbouring channels at that
               // position for pass 1.
               image.floatData[pos05 + 1] = XTransDemosaicWorker.clampToUnitFloat(est5);
               // Channel p+1 for pos06 comes from left and right. With gA 0.4, gB 0.4, g 0.35, cA
               // 0.2, cB 0.4, the scale is about 0.750078 and the curvature -0.1 takes about
               // 0.0375 off the mean 0.3, leaving about 0.2625.
               double cA6 = image.floatData[pos06 - image.bands + 1];
               double cB6 = image.floatData[pos06 + image.bands + 1];
               double gA6 = image.floatData[pos06 - image.bands];
               double g6 = image.floatData[pos06];
               double gB6 = image.floatData[pos06 + image.bands];
               double gSum6 = gA6 + gB6 + 0.00025;
               double cSum6 = cA6 + cB6 + 0.00025;
               double estA6 = cA6 + 1.0 * (g6 - gA6) / gSum6 * cSum6;
               double estB6 = cB6 + 1.0 * (g6 - gB6) / gSum6 * cSum6;
               double hi6 = cA6;
               double lo6 = cB6;
               if(cB6 > hi6) {
                  hi6 = cB6;
                  lo6 = cA6;
               }
               double span6 = hi6 - lo6;
               double est6 = 0.5 * (estA6 + estB6);
               if(est6 > lo6 + 1.0 * span6) {
                  est6 = lo6 + 1.0 * span6;
               } else if(est6 < lo6 + 0.0 * span6) {
                  est6 = lo6 + 0.0 * span6;
               }
               // Written one index above pos06; pos06 now has channel p-1 from the column and
               // channel p+1 from the row.
               image.floatData[pos06 + 1] = XTransDemosaicWorker.clampToUnitFloat(est6);
               // Channel p+1 for pos15 from left and right. A dim reference inflates the scale: gA
               // 0.01, gB 0.01, g 0.02, cA 0.1, cB 0.3 give cSum / gSum of 0.40025 / 0.02025,
               // about 19.77, so the 0.02 curvature adds about 0.198 to the mean 0.2; the 0.398
               // result is cut to hi 0.3.
               double cA7 = image.floatData[pos15 - image.bands + 1];
               double cB7 = image.floatData[pos15 + image.bands + 1];
               double gA7 = image.floatData[pos15 - image.bands];
               double g7 = image.floatData[pos15];
               double gB7 = image.floatData[pos15 + image.bands];
               double gSum7 = gA7 + gB7 + 0.00025;
               double cSum7 = cA7 + cB7 + 0.00025;
               double estA7 = cA7 + 1.0 * (g7 - gA7) / gSum7 * cSum7;
               double estB7 = cB7 + 1.0 * (g7 - gB7) / gSum7 * cSum7;
               double hi7 = cA7;
               double lo7 = cB7;
               if(cB7 > hi7) {
                  hi7 = cB7;
                  lo7 = cA7;
               }
               double span7 = hi7 - lo7;
               double est7 = 0.5 * (estA7 + estB7);
               if(est7 > lo7 + 1.0 * span7) {
                  est7 = lo7 + 1.0 * span7;
               } else if(est7 < lo7 + 0.0 * span7) {
                  est7 = lo7 + 0.0 * span7;
               }
               // Stored one index above pos15.
               image.floatData[pos15 + 1] = XTransDemosaicWorker.clampToUnitFloat(est7);
               // Channel p+1 for pos16 from the rows above and below. With gA 0.2, gB 0.2, g 0, cA
               // 0.1, cB 0.3 the scale is 1 and the curvature -0.4 takes 0.2 off the mean 0.2,
               // giving 0, which the clamp raises to lo 0.1.
               double cA8 = image.floatData[pos16 - image.rowStride + 1];
               double cB8 = image.floatData[pos16 + image.rowStride + 1];
               double gA8 = image.floatData[pos16 - image.rowStride];
               double g8 = image.floatData[pos16];
               double gB8 = image.floatData[pos16 + image.rowStride];
               double gSum8 = gA8 + gB8 + 0.00025;
               double cSum8 = cA8 + cB8 + 0.00025;
               double estA8 = cA8 + 1.0 * (g8 - gA8) / gSum8 * cSum8;
               double estB8 = cB8 + 1.0 * (g8 - gB8) / gSum8 * cSum8;
               double hi8 = cA8;
               double lo8 = cB8;
               if(cB8 > hi8) {
                  hi8 = cB8;
                  lo8 = cA8;
               }
               double span8 = hi8 - lo8;
               double est8 = 0.5 * (estA8 + estB8);
               if(est8 > lo8 + 1.0 * span8) {
                  est8 = lo8 + 1.0 * span8;
               } else if(est8 < lo8 + 0.0 * span8) {
                  est8 = lo8 + 0.0 * span8;
               }
               // Last write of pass 1 for this anchor; the eight writes cover channels p-1 and p+1
               // at pos05, pos06, pos15 and pos16.
               image.floatData[pos16 + 1] = XTransDemosaicWorker.clampToUnitFloat(est8);
            }
            // Cancellation is checked once per anchor row, after all its anchors; returning here
            // leaves the rows already done written into floatData and progress at 1.
            if(isCancelled()) {
               return null;
            }
         }
         // Pass 2: samples two channels away, using the neighbouring channel as reference.
         for(int row = this.startRow; row < this.endRow; row += 6) {
            // Pass 2 restarts at startRow only after pass 1 has covered every anchor row, so its
            // reads of channels p-1 and p+1 see whatever pass 1 stored at those indices.
            int rowIdx = image.rowStride * row;
            // Same stepping and margins as pass 1, so both passes visit exactly the same anchors.
            for(int x = 6 * image.bands; x < image.rowStride - 6 * image.bands; x += 6 * image.bands) {
               int idx = x + rowIdx;
               int pos21 = idx + image.sampleOffset21;
               int pos22 = idx + image.sampleOffset22;
               int pos23 = idx + image.sampleOffset23;
               int pos24 = idx + image.sampleOffset24;
               int pos25 = idx + image.sampleOffset25;
               int pos26 = idx + image.sampleOffset26;
               int pos27 = idx + image.sampleOffset27;
               int pos28 = idx + image.sampleOffset28;
               int pos29 = idx + image.sampleOffset29;
               int pos30 = idx + image.sampleOffset30;
               int pos31 = idx + image.sampleOffset31;
               int pos32 = idx + image.sampleOffset32;
               int pos33 = idx + image.sampleOffset33;
               int pos34 = idx + image.sampleOffset34;
               int pos35 = idx + image.sampleOffset35;
               int pos36 = idx + image.sampleOffset36;
               int pos01 = idx + image.sampleOffset01;
               int pos02 = idx + image.sampleOffset02;
               int pos03 = idx + image.sampleOffset03;
               int pos04 = idx + image.sampleOffset04;
               int pos05 = idx + image.sampleOffset05;
               int pos06 = idx + image.sampleOffset06;
               int pos07 = idx + image.sampleOffset07;
               int pos08 = idx + image.sampleOffset08;
               int pos09 = idx + image.sampleOffset09;
               int pos10 = idx + image.sampleOffset10;
               int pos11 = idx + image.sampleOffset11;
               int pos12 = idx + image.sampleOffset12;
               int pos13 = idx + image.sampleOffset13;
               int pos14 = idx + image.sampleOffset14;
               int pos15 = idx + image.sampleOffset15;
               int pos16 = idx + image.sampleOffset16;
               int pos17 = idx + image.sampleOffset17;
               int pos18 = idx + image.sampleOffset18;
               int pos19 = idx + image.sampleOffset19;
               int pos20 = idx + image.sampleOffset20;
               // Here the target is two indices below pos32 and the reference is the channel
               // between them, p-1: cA and cB are index p-2 in the rows above and below, and gA, g
               // and gB are index p-1 in those rows and at pos32. With gA 0.6, gB 0.2, g 0.5, cA
               // 0.3, cB 0.1 the scale is about 0.500156, estA about 0.249984, estB about
               // 0.250047, and the stored mean about 0.250016.
               double cA1 = image.floatData[pos32 - image.rowStride - 2];
               double cB1 = image.floatData[pos32 + image.rowStride - 2];
               double gA1 = image.floatData[pos32 - image.rowStride - 1];
               double g1 = image.floatData[pos32 - 1];
               double gB1 = image.floatData[pos32 + image.rowStride - 1];
               double gSum1 = gA1 + gB1 + 0.00025;
               double cSum1 = cA1 + cB1 + 0.00025;
               double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
               double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
               double hi1 = cA1;
               double lo1 = cB1;
               if(cB1 > hi1) {
                  hi1 = cB1;
                  lo1 = cA1;
               }
               double span1 = hi1 - lo1;
               double est1 = 0.5 * (estA1 + estB1);
               if(est1 > lo1 + 1.0 * span1) {
                  est1 = lo1 + 1.0 * span1;
               } else if(est1 < lo1 + 0.0 * span1) {
                  est1 = lo1 + 0.0 * span1;
               }
               // Stored at pos32 - 2; the reference used for it was at pos32 - 1, not at pos32.
               image.floatData[pos32 - 2] = XTransDemosaicWorker.clampToUnitFloat(est1);
               // pos30 takes channel p-2 from left and right, with channel p-1 as reference. With
               // gA 0.4, gB 0.4, g 0.5, cA 0.1, cB 0.2, the scale is 0.30025 / 0.80025, about
               // 0.3752, and the 0.2 curvature adds about 0.0375 to the mean 0.15, storing about
               // 0.1875.
               double cA2 = image.floatData[pos30 - image.bands - 2];
               double cB2 = image.floatData[pos30 + image.bands - 2];
               double gA2 = image.floatData[pos30 - image.bands - 1];
               double g2 = image.floatData[pos30 - 1];
               double gB2 = image.floatData[pos30 + image.bands - 1];
               double gSum2 = gA2 + gB2 + 0.00025;
               double cSum2 = cA2 + cB2 + 0.00025;
               double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
               double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
               double hi2 = cA2;
               double lo2 = cB2;
               if(cB2 > hi2) {
                  hi2 = cB2;
                  lo2 = cA2;
               }
               double span2 = hi2 - lo2;
               double est2 = 0.5 * (estA2 + estB2);
               if(est2 > lo2 + 1.0 * span2) {
                  est2 = lo2 + 1.0 * span2;
               } else if(est2 < lo2 + 0.0 * span2) {
                  est2 = lo2 + 0.0 * span2;
               }
               // Written two indices below pos30, into floatData directly.
               image.floatData[pos30 - 2] = XTransDemosaicWorker.clampToUnitFloat(est2);
               // pos31 also reads left and right. With cA 0.2, cB 0.4, gA 0.5, gB 0.7, g 0.65 the
               // curvature is 0.1, the scale about 0.500104, and the result about 0.325, inside
               // [0.2, 0.4].
               double cA3 = image.floatData[pos31 - image.bands - 2];
               double cB3 = image.floatData[pos31 + image.bands - 2];
               double gA3 = image.floatData[pos31 - image.bands - 1];
               double g3 = image.floatData[pos31 - 1];
               double gB3 = image.floatData[pos31 + image.bands - 1];
               double gSum3 = gA3 + gB3 + 0.00025;
               double cSum3 = cA3 + cB3 + 0.00025;
               double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
               double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
               double hi3 = cA3;
               double lo3 = cB3;
               if(cB3 > hi3) {
                  hi3 = cB3;
                  lo3 = cA3;
               }
               double span3 = hi3 - lo3;
               double est3 = 0.5 * (estA3 + estB3);
               if(est3 > lo3 + 1.0 * span3) {
                  est3 = lo3 + 1.0 * span3;
               } else if(est3 < lo3 + 0.0 * span3) {
                  est3 = lo3 + 0.0 * span3;
               }
               // Stored at pos31 - 2.
               image.floatData[pos31 - 2] = XTransDemosaicWorker.clampToUnitFloat(est3);
               // pos29 reads the rows above and below. When cA and cB are equal, for example both
               // 0.4 with gA 0.2, g 0.3, gB 0.2, hi equals lo and the stored value is 0.4 whatever
               // the reference does.
               double cA4 = image.floatData[pos29 - image.rowStride - 2];
               double cB4 = image.floatData[pos29 + image.rowStride - 2];
               double gA4 = image.floatData[pos29 - image.rowStride - 1];
               double g4 = image.floatData[pos29 - 1];
               double gB4 = image.floatData[pos29 + image.rowStride - 1];
               double gSum4 = gA4 + gB4 + 0.00025;
               double cSum4 = cA4 + cB4 + 0.00025;
               double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
               double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
               double hi4 = cA4;
               double lo4 = cB4;
               if(cB4 > hi4) {
                  hi4 = cB4;
                  lo4 = cA4;
               }
               double span4 = hi4 - lo4;
               double est4 = 0.5 * (estA4 + estB4);
               if(est4 > lo4 + 1.0 * span4) {
                  est4 = lo4 + 1.0 * span4;
               } else if(est4 < lo4 + 0.0 * span4) {
                  est4 = lo4 + 0.0 * span4;
               }
               // Written two indices below pos29.
               image.floatData[pos29 - 2] = XTransDemosaicWorker.clampToUnitFloat(est4);
               // pos35 reads left and right. With gA 0.3, gB 0.1, g 0.2, cA 0.3, cB 0.1 the
               // reference is a straight line, curvature 0.4 - 0.4 = 0, so the stored value is the
               // mean 0.2.
               double cA5 = image.floatData[pos35 - image.bands - 2];
               double cB5 = image.floatData[pos35 + image.bands - 2];
               double gA5 = image.floatData[pos35 - image.bands - 1];
               double g5 = image.floatData[pos35 - 1];
               double gB5 = image.floatData[pos35 + image.bands - 1];
               double gSum5 = gA5 + gB5 + 0.00025;
               double cSum5 = cA5 + cB5 + 0.00025;
               double estA5 = cA5 + 1.0 * (g5 - gA5) / gSum5 * cSum5;
               double estB5 = cB5 + 1.0 * (g5 - gB5) / gSum5 * cSum5;
               double hi5 = cA5;
               double lo5 = cB5;
               if(cB5 > hi5) {
                  hi5 = cB5;
                  lo5 = cA5;
               }
               double span5 = hi5 - lo5;
               double est5 = 0.5 * (estA5 + estB5);
               if(est5 > lo5 + 1.0 * span5) {
                  est5 = lo5 + 1.0 * span5;
               } else if(est5 < lo5 + 0.0 * span5) {
                  est5 = lo5 + 0.0 * span5;
               }
               // Stored at pos35 - 2.
               image.floatData[pos35 - 2] = XTransDemosaicWorker.clampToUnitFloat(est5);
               // pos34 reads left and right. If all five inputs are 0, both sums are 0.00025, each
               // step term is 0 divided by a positive number, and the stored value is 0.
               double cA6 = image.floatData[pos34 - image.bands - 2];
               double cB6 = image.floatData[pos34 + image.bands - 2];
               double gA6 = image.floatData[pos34 - image.bands - 1];
               double g6 = image.floatData[pos34 - 1];
               double gB6 = image.floatData[pos34 + image.bands - 1];
               double gSum6 = gA6 + gB6 + 0.00025;
               double cSum6 = cA6 + cB6 + 0.00025;
               double estA6 = cA6 + 1.0 * (g6 - gA6) / gSum6 * cSum6;
               double estB6 = cB6 + 1.0 * (g6 - gB6) / gSum6 * cSum6;
               double hi6 = cA6;
               double lo6 = cB6;
               if(cB6 > hi6) {
                  hi6 = cB6;
                  lo6 = cA6;
               }
               double span6 = hi6 - lo6;
               double est6 = 0.5 * (estA6 + estB6);
               if(est6 > lo6 + 1.0 * span6) {
                  est6 = lo6 + 1.0 * span6;
               } else if(est6 < lo6 + 0.0 * span6) {
                  est6 = lo6 + 0.0 * span6;
               }
               // Written two indices below pos34.
               image.floatData[pos34 - 2] = XTransDemosaicWorker.clampToUnitFloat(est6);
               // pos33 reads the rows above and below. A dip in the reference pulls the estimate
               // down: gA 0.5, gB 0.7, g 0.3 give curvature -0.6, which with scale about 0.500104
               // takes about 0.15 off the mean 0.3 of cA 0.2 and cB 0.4; the 0.15 result is raised
               // to lo 0.2.
               double cA7 = image.floatData[pos33 - image.rowStride - 2];
               double cB7 = image.floatData[pos33 + image.rowStride - 2];
               double gA7 = image.floatData[pos33 - image.rowStride - 1];
               double g7 = image.floatData[pos33 - 1];
               double gB7 = image.floatData[pos33 + image.rowStride - 1];
               double gSum7 = gA7 + gB7 + 0.00025;
               double cSum7 = cA7 + cB7 + 0.00025;
               double estA7 = cA7 + 1.0 * (g7 - gA7) / gSum7 * cSum7;
               double estB7 = cB7 + 1.0 * (g7 - gB7) / gSum7 * cSum7;
               double hi7 = cA7;
               double lo7 = cB7;
               if(cB7 > hi7) {
                  hi7 = cB7;
                  lo7 = cA7;
               }
               double span7 = hi7 - lo7;
               double est7 = 0.5 * (estA7 + estB7);
               if(est7 > lo7 + 1.0 * span7) {
                  est7 = lo7 + 1.0 * span7;
               } else if(est7 < lo7 + 0.0 * span7) {
                  est7 = lo7 + 0.0 * span7;
               }
               // Stored at pos33 - 2.
               image.floatData[pos33 - 2] = XTransDemosaicWorker.clampToUnitFloat(est7);
               // pos36 reads the rows above and below, the fourth vertical step of the p-2 group;
               // of these eight targets, pos32, pos29, pos33 and pos36 use columns and pos30,
               // pos31, pos35 and pos34 use rows.
               double cA8 = image.floatData[pos36 - image.rowStride - 2];
               double cB8 = image.floatData[pos36 + image.rowStride - 2];
               double gA8 = image.floatData[pos36 - image.rowStride - 1];
               double g8 = image.floatData[pos36 - 1];
               double gB8 = image.floatData[pos36 + image.rowStride - 1];
               double gSum8 = gA8 + gB8 + 0.00025;
               double cSum8 = cA8 + cB8 + 0.00025;
               double estA8 = cA8 + 1.0 * (g8 - gA8) / gSum8 * cSum8;
               double estB8 = cB8 + 1.0 * (g8 - gB8) / gSum8 * cSum8;
               double hi8 = cA8;
               double lo8 = cB8;
               if(cB8 > hi8) {
                  hi8 = cB8;
                  lo8 = cA8;
               }
               double span8 = hi8 - lo8;
               double est8 = 0.5 * (estA8 + estB8);
               if(est8 > lo8 + 1.0 * span8) {
                  est8 = lo8 + 1.0 * span8;
               } else if(est8 < lo8 + 0.0 * span8) {
                  est8 = lo8 + 0.0 * span8;
               }
               // Last p-2 write for this anchor.
               image.floatData[pos36 - 2] = XTransDemosaicWorker.clampToUnitFloat(est8);
               // From here the direction flips: the target is two indices above pos23, the
               // reference is p+1, and the left and right neighbours are read at p ± bands + 2 and
               // + 1. With cA 0.3, cB 0.7, gA 0.2, gB 0.6, g 0.3, the curvature is -0.2, the scale
               // 1.00025 / 0.80025 is about 1.2499, and the stored value is about 0.375.
               double cA9 = image.floatData[pos23 - image.bands + 2];
               double cB9 = image.floatData[pos23 + image.bands + 2];
               double gA9 = image.floatData[pos23 - image.bands + 1];
               double g9 = image.floatData[pos23 + 1];
               double gB9 = image.floatData[pos23 + image.bands + 1];
               double gSum9 = gA9 + gB9 + 0.00025;
               double cSum9 = cA9 + cB9 + 0.00025;
               double estA9 = cA9 + 1.0 * (g9 - gA9) / gSum9 * cSum9;
               double estB9 = cB9 + 1.0 * (g9 - gB9) / gSum9 * cSum9;
               double hi9 = cA9;
               double lo9 = cB9;
               if(cB9 > hi9) {
                  hi9 = cB9;
                  lo9 = cA9;
               }
               double span9 = hi9 - lo9;
               double est9 = 0.5 * (estA9 + estB9);
               if(est9 > lo9 + 1.0 * span9) {
                  est9 = lo9 + 1.0 * span9;
               } else if(est9 < lo9 + 0.0 * span9) {
                  est9 = lo9 + 0.0 * span9;
               }
               // Stored at pos23 + 2.
               image.floatData[pos23 + 2] = XTransDemosaicWorker.clampToUnitFloat(est9);
               // pos22 also reads left and right at channels p+2 and p+1. With cA 0.4, cB 0.2, gA
               // 0.6, gB 0.4, g 0.5 the curvature is 0, so the stored value is the mean 0.3.
               double cA10 = image.floatData[pos22 - image.bands + 2];
               double cB10 = image.floatData[pos22 + image.bands + 2];
               double gA10 = image.floatData[pos22 - image.bands + 1];
               double g10 = image.floatData[pos22 + 1];
               double gB10 = image.floatData[pos22 + image.bands + 1];
               double gSum10 = gA10 + gB10 + 0.00025;
               double cSum10 = cA10 + cB10 + 0.00025;
               double estA10 = cA10 + 1.0 * (g10 - gA10) / gSum10 * cSum10;
               double estB10 = cB10 + 1.0 * (g10 - gB10) / gSum10 * cSum10;
               double hi10 = cA10;
               double lo10 = cB10;
               if(cB10 > hi10) {
                  hi10 = cB10;
                  lo10 = cA10;
               }
               double span10 = hi10 - lo10;
               double est10 = 0.5 * (estA10 + estB10);
               if(est10 > lo10 + 1.0 * span10) {
                  est10 = lo10 + 1.0 * span10;
               } else if(est10 < lo10 + 0.0 * span10) {
                  est10 = lo10 + 0.0 * span10;
               }
               // Written two indices above pos22.
               image.floatData[pos22 + 2] = XTransDemosaicWorker.clampToUnitFloat(est10);
               // pos25 reads the rows above and below for channels p+2 and p+1. A flat reference,
               // gA, g and gB all 0.3, leaves the mean of cA and cB untouched, for example 0.25
               // from 0.15 and 0.35.
               double cA11 = image.floatData[pos25 - image.rowStride + 2];
               double cB11 = image.floatData[pos25 + image.rowStride + 2];
               double gA11 = image.floatData[pos25 - image.rowStride + 1];
               double g11 = image.floatData[pos25 + 1];
               double gB11 = image.floatData[pos25 + image.rowStride + 1];
               double gSum11 = gA11 + gB11 + 0.00025;
               double cSum11 = cA11 + cB11 + 0.00025;
               double estA11 = cA11 + 1.0 * (g11 - gA11) / gSum11 * cSum11;
               double estB11 = cB11 + 1.0 * (g11 - gB11) / gSum11 * cSum11;
               double hi11 = cA11;
               double lo11 = cB11;
               if(cB11 > hi11) {
                  hi11 = cB11;
                  lo11 = cA11;
               }
               double span11 = hi11 - lo11;
               double est11 = 0.5 * (estA11 + estB11);
               if(est11 > lo11 + 1.0 * span11) {
                  est11 = lo11 + 1.0 * span11;
               } else if(est11 < lo11 + 0.0 * span11) {
                  est11 = lo11 + 0.0 * span11;
               }
               // Stored at pos25 + 2.
               image.floatData[pos25 + 2] = XTransDemosaicWorker.clampToUnitFloat(est11);
               // pos28 reads the rows above and below. With gA 0.5, gB 0.3, g 0.6, cA 0.4, cB 0.2
               // the curvature 0.4 times the scale of about 0.750078 adds about 0.15 to the mean
               // 0.3; the 0.45 result is cut to hi 0.4.
               double cA12 = image.floatData[pos28 - image.rowStride + 2];
               double cB12 = image.floatData[pos28 + image.rowStride + 2];
               double gA12 = image.floatData[pos28 - image.rowStride + 1];
               double g12 = image.floatData[pos28 + 1];
               double gB12 = image.floatData[pos28 + image.rowStride + 1];
               double gSum12 = gA12 + gB12 + 0.00025;
               double cSum12 = cA12 + cB12 + 0.00025;
               double estA12 = cA12 + 1.0 * (g12 - gA12) / gSum12 * cSum12;
               double estB12 = cB12 + 1.0 * (g12 - gB12) / gSum12 * cSum12;
               double hi12 = cA12;
               double lo12 = cB12;
               if(cB12 > hi12) {
                  hi12 = cB12;
                  lo12 = cA12;
               }
               double span12 = hi12 - lo12;
               double est12 = 0.5 * (estA12 + estB12);
               if(est12 > lo12 + 1.0 * span12) {
                  est12 = lo12 + 1.0 * span12;
               } else if(est12 < lo12 + 0.0 * span12) {
                  est12 = lo12 + 0.0 * span12;
               }
               // Written two indices above pos28.
               image.floatData[pos28 + 2] = XTransDemosaicWorker.clampToUnitFloat(est12);
               // pos21 reads the rows above and below; its neighbour reads sit at rowStride ± 2
               // and ± 1 from pos21, so they depend only on rowStride, not on bands.
               double cA13 = image.floatData[pos21 - image.rowStride + 2];
               double cB13 = image.floatData[pos21 + image.rowStride + 2];
               double gA13 = image.floatData[pos21 - image.rowStride + 1];
               double g13 = image.floatData[pos21 + 1];
               double gB13 = image.floatData[pos21 + image.rowStride + 1];
               double gSum13 = gA13 + gB13 + 0.00025;
               double cSum13 = cA13 + cB13 + 0.00025;
               double estA13 = cA13 + 1.0 * (g13 - gA13) / gSum13 * cSum13;
               double estB13 = cB13 + 1.0 * (g13 - gB13) / gSum13 * cSum13;
               double hi13 = cA13;
               double lo13 = cB13;
               if(cB13 > hi13) {
                  hi13 = cB13;
                  lo13 = cA13;
               }
               double span13 = hi13 - lo13;
               double est13 = 0.5 * (estA13 + estB13);
               if(est13 > lo13 + 1.0 * span13) {
                  est13 = lo13 + 1.0 * span13;
               } else if(est13 < lo13 + 0.0 * span13) {
                  est13 = lo13 + 0.0 * span13;
               }
               // Stored at pos21 + 2.
               image.floatData[pos21 + 2] = XTransDemosaicWorker.clampToUnitFloat(est13);
               // pos24 reads the rows above and below; of the eight p+2 targets, pos25, pos28,
               // pos21 and pos24 use columns, while pos23, pos22, pos26 and pos27 use rows.
               double cA14 = image.floatData[pos24 - image.rowStride + 2];
               double cB14 = image.floatData[pos24 + image.rowStride + 2];
               double gA14 = image.floatData[pos24 - image.rowStride + 1];
               double g14 = image.floatData[pos24 + 1];
               double gB14 = image.floatData[pos24 + image.rowStride + 1];
               double gSum14 = gA14 + gB14 + 0.00025;
               double cSum14 = cA14 + cB14 + 0.00025;
               double estA14 = cA14 + 1.0 * (g14 - gA14) / gSum14 * cSum14;
               double estB14 = cB14 + 1.0 * (g14 - gB14) / gSum14 * cSum14;
               double hi14 = cA14;
               double lo14 = cB14;
               if(cB14 > hi14) {
                  hi14 = cB14;
                  lo14 = cA14;
               }
               double span14 = hi14 - lo14;
               double est14 = 0.5 * (estA14 + estB14);
               if(est14 > lo14 + 1.0 * span14) {
                  est14 = lo14 + 1.0 * span14;
               } else if(est14 < lo14 + 0.0 * span14) {
                  est14 = lo14 + 0.0 * span14;
               }
               // Written two indices above pos24.
               image.floatData[pos24 + 2] = XTransDemosaicWorker.clampToUnitFloat(est14);
               // pos26 reads left and right for channels p+2 and p+1; cA and cB at p ± bands + 2
               // are the same channel as the target.
               double cA15 = image.floatData[pos26 - image.bands + 2];
               double cB15 = image.floatData[pos26 + image.bands + 2];
               double gA15 = image.floatData[pos26 - image.bands + 1];
               double g15 = image.floatData[pos26 + 1];
               double gB15 = image.floatData[pos26 + image.bands + 1];
               double gSum15 = gA15 + gB15 + 0.00025;
               double cSum15 = cA15 + cB15 + 0.00025;
               double estA15 = cA15 + 1.0 * (g15 - gA15) / gSum15 * cSum15;
               double estB15 = cB15 + 1.0 * (g15 - gB15) / gSum15 * cSum15;
               double hi15 = cA15;
               double lo15 = cB15;
               if(cB15 > hi15) {
                  hi15 = cB15;
                  lo15 = cA15;
               }
               double span15 = hi15 - lo15;
               double est15 = 0.5 * (estA15 + estB15);
               if(est15 > lo15 + 1.0 * span15) {
                  est15 = lo15 + 1.0 * span15;
               } else if(est15 < lo15 + 0.0 * span15) {
                  est15 = lo15 + 0.0 * span15;
               }
               // Stored at pos26 + 2.
               image.floatData[pos26 + 2] = XTransDemosaicWorker.clampToUnitFloat(est15);
               // pos27 reads left and right, the last of the sixteen pass-2 steps for this anchor.
               double cA16 = image.floatData[pos27 - image.bands + 2];
               double cB16 = image.floatData[pos27 + image.bands + 2];
               double gA16 = image.floatData[pos27 - image.bands + 1];
               double g16 = image.floatData[pos27 + 1];
               double gB16 = image.floatData[pos27 + image.bands + 1];
               double gSum16 = gA16 + gB16 + 0.00025;
               double cSum16 = cA16 + cB16 + 0.00025;
               double estA16 = cA16 + 1.0 * (g16 - gA16) / gSum16 * cSum16;
               double estB16 = cB16 + 1.0 * (g16 - gB16) / gSum16 * cSum16;
               double hi16 = cA16;
               double lo16 = cB16;
               if(cB16 > hi16) {
                  hi16 = cB16;
                  lo16 = cA16;
               }
               double span16 = hi16 - lo16;
               double est16 = 0.5 * (estA16 + estB16);
               if(est16 > lo16 + 1.0 * span16) {
                  est16 = lo16 + 1.0 * span16;
               } else if(est16 < lo16 + 0.0 * span16) {
                  est16 = lo16 + 0.0 * span16;
               }
               // Last write of pass 2 for this anchor.
               image.floatData[pos27 + 2] = XTransDemosaicWorker.clampToUnitFloat(est16);
            }
            // Same per-row cancellation point as in pass 1; returning here leaves pass 1 complete
            // and pass 2 partly done.
            if(isCancelled()) {
               return null;
            }
         }
         // Pass 3: interpolate along the axis with the smaller gradient, or average both axes when equal.
         for(int row = this.startRow; row < this.endRow; row += 6) {
            // Pass 3 starts only after pass 2 has covered every anchor row, and it reads channel p
            // at each position to pick an axis before filling channels p-1 and p+1.
            int rowIdx = image.rowStride * row;
            // Same anchors as the first two passes.
            for(int x = 6 * image.bands; x < image.rowStride - 6 * image.bands; x += 6 * image.bands) {
               int idx = x + rowIdx;
               int pos21 = idx + image.sampleOffset21;
               int pos22 = idx + image.sampleOffset22;
               int pos23 = idx + image.sampleOffset23;
               int pos24 = idx + image.sampleOffset24;
               int pos25 = idx + image.sampleOffset25;
               int pos26 = idx + image.sampleOffset26;
               int pos27 = idx + image.sampleOffset27;
               int pos28 = idx + image.sampleOffset28;
               int pos29 = idx + image.sampleOffset29;
               int pos30 = idx + image.sampleOffset30;
               int pos31 = idx + image.sampleOffset31;
               int pos32 = idx + image.sampleOffset32;
               int pos33 = idx + image.sampleOffset33;
               int pos34 = idx + image.sampleOffset34;
               int pos35 = idx + image.sampleOffset35;
               int pos36 = idx + image.sampleOffset36;
               int pos01 = idx + image.sampleOffset01;
               int pos02 = idx + image.sampleOffset02;
               int pos03 = idx + image.sampleOffset03;
               int pos04 = idx + image.sampleOffset04;
               int pos05 = idx + image.sampleOffset05;
               int pos06 = idx + image.sampleOffset06;
               int pos07 = idx + image.sampleOffset07;
               int pos08 = idx + image.sampleOffset08;
               int pos09 = idx + image.sampleOffset09;
               int pos10 = idx + image.sampleOffset10;
               int pos11 = idx + image.sampleOffset11;
               int pos12 = idx + image.sampleOffset12;
               int pos13 = idx + image.sampleOffset13;
               int pos14 = idx + image.sampleOffset14;
               int pos15 = idx + image.sampleOffset15;
               int pos16 = idx + image.sampleOffset16;
               int pos17 = idx + image.sampleOffset17;
               int pos18 = idx + image.sampleOffset18;
               int pos19 = idx + image.sampleOffset19;
               int pos20 = idx + image.sampleOffset20;
               // Horizontal gradient of channel p at pos08: the first-difference term compares the
               // neighbours one bands step to each side, and the second-difference term measures
               // curvature against those two steps away. Samples 0.2, 0.3, 0.4, 0.5, 0.6 from left
               // to right give |0.3 - 0.5| = 0.2 plus |0.8 - 0.2 - 0.6| = 0, so 0.2.
               double hGrad08 = Math.abs(image.floatData[pos08 - image.bands] - image.floatData[pos08 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos08] - image.floatData[pos08 - 2 * image.bands] - image.floatData[pos08 + 2 * image.bands]);
               // Vertical gradient built the same way from the rows one and two above and below; a
               // flat column of 0.4 values gives 0, so set against the 0.2 above the vertical axis
               // is chosen.
               double vGrad08 = Math.abs(image.floatData[pos08 - image.rowStride] - image.floatData[pos08 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos08] - image.floatData[pos08 - 2 * image.rowStride] - image.floatData[pos08 + 2 * image.rowStride]);
               // !(h > v) holds when h <= v or when either gradient is NaN; the inner !(v > h)
               // then singles out ties, so a tie or a NaN takes the averaged branch, h < v takes
               // the row-only branch, and h > v falls through to the column-only branch.
               if(!(hGrad08 > vGrad08)) {
                  if(!(vGrad08 > hGrad08)) {
                     // Tie: both missing channels at pos08 are estimated once along the row and
                     // once along the column, and each stored value is the mean of the two. Along
                     // the row the target neighbours are one step left and two steps right (p -
                     // bands and p + 2*bands), an uneven spacing, yet the two sides still get
                     // equal weight.
                     double cA1 = image.floatData[pos08 - image.bands - 1];
                     double cB1 = image.floatData[pos08 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos08 - image.bands];
                     double g1 = image.floatData[pos08];
                     double gB1 = image.floatData[pos08 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Column estimate for channel p-1, from the row above and the row two below,
                     // matching the uneven spacing of the row estimate.
                     double cA2 = image.floatData[pos08 - image.rowStride - 1];
                     double cB2 = image.floatData[pos08 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos08 - image.rowStride];
                     double g2 = image.floatData[pos08];
                     double gB2 = image.floatData[pos08 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the row and column estimates: 0.3 from the row and 0.5 from the
                     // column store 0.4. Each input was already clamped to its own neighbour
                     // range, so the mean lies between the two.
                     image.floatData[pos08 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     // The same row and column pair for channel p+1, reading index p + 1 at the
                     // same neighbour positions.
                     double cA3 = image.floatData[pos08 - image.bands + 1];
                     double cB3 = image.floatData[pos08 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos08 - image.bands];
                     double g3 = image.floatData[pos08];
                     double gB3 = image.floatData[pos08 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     // Column estimate for channel p+1, again one row up and two rows down.
                     double cA4 = image.floatData[pos08 - image.rowStride + 1];
                     double cB4 = image.floatData[pos08 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos08 - image.rowStride];
                     double g4 = image.floatData[pos08];
                     double gB4 = image.floatData[pos08 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     // Stored one index above pos08; the two stored means use the same gradients
                     // but separate neighbour sets.
                     image.floatData[pos08 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row gradient strictly smaller: both channels come from the row only. Row
                     // samples 0.3, 0.35, 0.4, 0.45, 0.5 give 0.1 + 0 = 0.1, and column samples
                     // 0.1, 0.5, 0.3, 0.5, 0.1 give 0 + |0.6 - 0.1 - 0.1| = 0.4, so this branch
                     // runs.
                     double cA1 = image.floatData[pos08 - image.bands - 1];
                     double cB1 = image.floatData[pos08 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos08 - image.bands];
                     double g1 = image.floatData[pos08];
                     double gB1 = image.floatData[pos08 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos08 without any column contribution.
                     image.floatData[pos08 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     // Row estimate for channel p+1, from one step left and two steps right.
                     double cA2 = image.floatData[pos08 - image.bands + 1];
                     double cB2 = image.floatData[pos08 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos08 - image.bands];
                     double g2 = image.floatData[pos08];
                     double gB2 = image.floatData[pos08 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos08 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column gradient strictly smaller: both channels come from the row above and
                  // the row two below. For example a row gradient of 0.2 against a flat column's 0
                  // leads here.
                  double cA1 = image.floatData[pos08 - image.rowStride - 1];
                  double cB1 = image.floatData[pos08 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos08 - image.rowStride];
                  double g1 = image.floatData[pos08];
                  double gB1 = image.floatData[pos08 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  image.floatData[pos08 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  // Column estimate for channel p+1, with cA and cB at index p + 1 one row up and
                  // two rows down.
                  double cA2 = image.floatData[pos08 - image.rowStride + 1];
                  double cB2 = image.floatData[pos08 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos08 - image.rowStride];
                  double g2 = image.floatData[pos08];
                  double gB2 = image.floatData[pos08 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos08 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Same gradient test at pos20. An alternating row such as 0.5, 0.2, 0.5, 0.2, 0.5
               // scores 0: the one-step neighbours are equal and 2 * 0.5 - 0.5 - 0.5 is also 0, so
               // this measure does not register that pattern.
               double hGrad20 = Math.abs(image.floatData[pos20 - image.bands] - image.floatData[pos20 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos20] - image.floatData[pos20 - 2 * image.bands] - image.floatData[pos20 + 2 * image.bands]);
               double vGrad20 = Math.abs(image.floatData[pos20 - image.rowStride] - image.floatData[pos20 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos20] - image.floatData[pos20 - 2 * image.rowStride] - image.floatData[pos20 + 2 * image.rowStride]);
               // Ties, including two zero gradients, lead to the averaged branch.
               if(!(hGrad20 > vGrad20)) {
                  if(!(vGrad20 > hGrad20)) {
                     // Averaged branch for pos20, with the same spacing as pos08: one step back
                     // and two steps forward on both axes.
                     double cA1 = image.floatData[pos20 - image.bands - 1];
                     double cB1 = image.floatData[pos20 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos20 - image.bands];
                     double g1 = image.floatData[pos20];
                     double gB1 = image.floatData[pos20 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos20 - image.rowStride - 1];
                     double cB2 = image.floatData[pos20 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos20 - image.rowStride];
                     double g2 = image.floatData[pos20];
                     double gB2 = image.floatData[pos20 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Stores the mean of the row and column estimates for channel p-1; with a row
                     // estimate of 0.25 and a column estimate of 0.35 the stored value is 0.3.
                     image.floatData[pos20 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos20 - image.bands + 1];
                     double cB3 = image.floatData[pos20 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos20 - image.bands];
                     double g3 = image.floatData[pos20];
                     double gB3 = image.floatData[pos20 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos20 - image.rowStride + 1];
                     double cB4 = image.floatData[pos20 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos20 - image.rowStride];
                     double g4 = image.floatData[pos20];
                     double gB4 = image.floatData[pos20 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos20 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos20: channels p-1 and p+1 both come from p - bands
                     // and p + 2*bands.
                     double cA1 = image.floatData[pos20 - image.bands - 1];
                     double cB1 = image.floatData[pos20 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos20 - image.bands];
                     double g1 = image.floatData[pos20];
                     double gB1 = image.floatData[pos20 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos20.
                     image.floatData[pos20 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos20 - image.bands + 1];
                     double cB2 = image.floatData[pos20 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos20 - image.bands];
                     double g2 = image.floatData[pos20];
                     double gB2 = image.floatData[pos20 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos20 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos20: both channels use the row above and the row two
                  // below.
                  double cA1 = image.floatData[pos20 - image.rowStride - 1];
                  double cB1 = image.floatData[pos20 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos20 - image.rowStride];
                  double g1 = image.floatData[pos20];
                  double gB1 = image.floatData[pos20 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos20, from the column estimate alone.
                  image.floatData[pos20 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos20 - image.rowStride + 1];
                  double cB2 = image.floatData[pos20 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos20 - image.rowStride];
                  double g2 = image.floatData[pos20];
                  double gB2 = image.floatData[pos20 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos20 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos18. A lone peak, row samples 0.2, 0.2, 0.6, 0.2, 0.2, scores
               // 0 for the first difference but |1.2 - 0.2 - 0.2| = 0.8 for the curvature, so 0.8
               // in all.
               double hGrad18 = Math.abs(image.floatData[pos18 - image.bands] - image.floatData[pos18 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos18] - image.floatData[pos18 - 2 * image.bands] - image.floatData[pos18 + 2 * image.bands]);
               double vGrad18 = Math.abs(image.floatData[pos18 - image.rowStride] - image.floatData[pos18 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos18] - image.floatData[pos18 - 2 * image.rowStride] - image.floatData[pos18 + 2 * image.rowStride]);
               // If the column gradient is below the row's 0.8 in that example, control skips to
               // the column-only branch.
               if(!(hGrad18 > vGrad18)) {
                  if(!(vGrad18 > hGrad18)) {
                     // Averaged branch for pos18, again with neighbours one step back and two
                     // steps forward along both axes.
                     double cA1 = image.floatData[pos18 - image.bands - 1];
                     double cB1 = image.floatData[pos18 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos18 - image.bands];
                     double g1 = image.floatData[pos18];
                     double gB1 = image.floatData[pos18 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos18 - image.rowStride - 1];
                     double cB2 = image.floatData[pos18 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos18 - image.rowStride];
                     double g2 = image.floatData[pos18];
                     double gB2 = image.floatData[pos18 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two clamped estimates for channel p-1 at pos18.
                     image.floatData[pos18 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos18 - image.bands + 1];
                     double cB3 = image.floatData[pos18 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos18 - image.bands];
                     double g3 = image.floatData[pos18];
                     double gB3 = image.floatData[pos18 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos18 - image.rowStride + 1];
                     double cB4 = image.floatData[pos18 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos18 - image.rowStride];
                     double g4 = image.floatData[pos18];
                     double gB4 = image.floatData[pos18 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos18 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos18.
                     double cA1 = image.floatData[pos18 - image.bands - 1];
                     double cB1 = image.floatData[pos18 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos18 - image.bands];
                     double g1 = image.floatData[pos18];
                     double gB1 = image.floatData[pos18 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos18.
                     image.floatData[pos18 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos18 - image.bands + 1];
                     double cB2 = image.floatData[pos18 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos18 - image.bands];
                     double g2 = image.floatData[pos18];
                     double gB2 = image.floatData[pos18 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos18 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos18, one row up and two rows down.
                  double cA1 = image.floatData[pos18 - image.rowStride - 1];
                  double cB1 = image.floatData[pos18 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos18 - image.rowStride];
                  double g1 = image.floatData[pos18];
                  double gB1 = image.floatData[pos18 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos18.
                  image.floatData[pos18 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos18 - image.rowStride + 1];
                  double cB2 = image.floatData[pos18 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos18 - image.rowStride];
                  double g2 = image.floatData[pos18];
                  double gB2 = image.floatData[pos18 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos18 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos10. Row samples 0.0, 0.1, 0.3, 0.2, 0.4 give |0.1 - 0.2| =
               // 0.1 plus |0.6 - 0.0 - 0.4| = 0.2, so 0.3.
               double hGrad10 = Math.abs(image.floatData[pos10 - image.bands] - image.floatData[pos10 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos10] - image.floatData[pos10 - 2 * image.bands] - image.floatData[pos10 + 2 * image.bands]);
               double vGrad10 = Math.abs(image.floatData[pos10 - image.rowStride] - image.floatData[pos10 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos10] - image.floatData[pos10 - 2 * image.rowStride] - image.floatData[pos10 + 2 * image.rowStride]);
               // Against a column gradient of 0.4 the row's 0.3 is smaller, so the row-only branch
               // would run.
               if(!(hGrad10 > vGrad10)) {
                  if(!(vGrad10 > hGrad10)) {
                     // Averaged branch for pos10; pos08, pos20, pos18 and pos10 share the pattern
                     // of one step back and two forward on both axes.
                     double cA1 = image.floatData[pos10 - image.bands - 1];
                     double cB1 = image.floatData[pos10 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos10 - image.bands];
                     double g1 = image.floatData[pos10];
                     double gB1 = image.floatData[pos10 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos10 - image.rowStride - 1];
                     double cB2 = image.floatData[pos10 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos10 - image.rowStride];
                     double g2 = image.floatData[pos10];
                     double gB2 = image.floatData[pos10 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the row and column results for channel p-1.
                     image.floatData[pos10 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos10 - image.bands + 1];
                     double cB3 = image.floatData[pos10 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos10 - image.bands];
                     double g3 = image.floatData[pos10];
                     double gB3 = image.floatData[pos10 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos10 - image.rowStride + 1];
                     double cB4 = image.floatData[pos10 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos10 - image.rowStride];
                     double g4 = image.floatData[pos10];
                     double gB4 = image.floatData[pos10 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos10 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos10.
                     double cA1 = image.floatData[pos10 - image.bands - 1];
                     double cB1 = image.floatData[pos10 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos10 - image.bands];
                     double g1 = image.floatData[pos10];
                     double gB1 = image.floatData[pos10 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos10.
                     image.floatData[pos10 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos10 - image.bands + 1];
                     double cB2 = image.floatData[pos10 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos10 - image.bands];
                     double g2 = image.floatData[pos10];
                     double gB2 = image.floatData[pos10 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos10 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos10.
                  double cA1 = image.floatData[pos10 - image.rowStride - 1];
                  double cB1 = image.floatData[pos10 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos10 - image.rowStride];
                  double g1 = image.floatData[pos10];
                  double gB1 = image.floatData[pos10 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos10.
                  image.floatData[pos10 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos10 - image.rowStride + 1];
                  double cB2 = image.floatData[pos10 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos10 - image.rowStride];
                  double g2 = image.floatData[pos10];
                  double gB2 = image.floatData[pos10 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos10 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos12; the gradients stay symmetric, one and two steps each way,
               // even though the neighbours used below are not.
               double hGrad12 = Math.abs(image.floatData[pos12 - image.bands] - image.floatData[pos12 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos12] - image.floatData[pos12 - 2 * image.bands] - image.floatData[pos12 + 2 * image.bands]);
               double vGrad12 = Math.abs(image.floatData[pos12 - image.rowStride] - image.floatData[pos12 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos12] - image.floatData[pos12 - 2 * image.rowStride] - image.floatData[pos12 + 2 * image.rowStride]);
               // Same three-way choice as for the other positions.
               if(!(hGrad12 > vGrad12)) {
                  if(!(vGrad12 > hGrad12)) {
                     // Averaged branch for pos12. The row estimate still uses one step left and
                     // two right, but the column estimate now reads two rows above and one row
                     // below.
                     double cA1 = image.floatData[pos12 - image.bands - 1];
                     double cB1 = image.floatData[pos12 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos12 - image.bands];
                     double g1 = image.floatData[pos12];
                     double gB1 = image.floatData[pos12 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Column estimate with the spacing reversed: cA and gA at p - 2*rowStride, cB
                     // and gB at p + rowStride.
                     double cA2 = image.floatData[pos12 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos12 + image.rowStride - 1];
                     double gA2 = image.floatData[pos12 - 2 * image.rowStride];
                     double g2 = image.floatData[pos12];
                     double gB2 = image.floatData[pos12 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the row and column estimates for channel p-1 at pos12.
                     image.floatData[pos12 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos12 - image.bands + 1];
                     double cB3 = image.floatData[pos12 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos12 - image.bands];
                     double g3 = image.floatData[pos12];
                     double gB3 = image.floatData[pos12 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos12 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos12 + image.rowStride + 1];
                     double gA4 = image.floatData[pos12 - 2 * image.rowStride];
                     double g4 = image.floatData[pos12];
                     double gB4 = image.floatData[pos12 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos12 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos12, one step left and two right.
                     double cA1 = image.floatData[pos12 - image.bands - 1];
                     double cB1 = image.floatData[pos12 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos12 - image.bands];
                     double g1 = image.floatData[pos12];
                     double gB1 = image.floatData[pos12 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos12.
                     image.floatData[pos12 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos12 - image.bands + 1];
                     double cB2 = image.floatData[pos12 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos12 - image.bands];
                     double g2 = image.floatData[pos12];
                     double gB2 = image.floatData[pos12 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos12 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos12, two rows up and one row down.
                  double cA1 = image.floatData[pos12 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos12 + image.rowStride - 1];
                  double gA1 = image.floatData[pos12 - 2 * image.rowStride];
                  double g1 = image.floatData[pos12];
                  double gB1 = image.floatData[pos12 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos12.
                  image.floatData[pos12 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos12 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos12 + image.rowStride + 1];
                  double gA2 = image.floatData[pos12 - 2 * image.rowStride];
                  double g2 = image.floatData[pos12];
                  double gB2 = image.floatData[pos12 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos12 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos02. A falling row 0.6, 0.5, 0.4, 0.3, 0.2 scores |0.5 - 0.3|
               // = 0.2 plus |0.8 - 0.6 - 0.2| = 0, so 0.2.
               double hGrad02 = Math.abs(image.floatData[pos02 - image.bands] - image.floatData[pos02 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos02] - image.floatData[pos02 - 2 * image.bands] - image.floatData[pos02 + 2 * image.bands]);
               double vGrad02 = Math.abs(image.floatData[pos02 - image.rowStride] - image.floatData[pos02 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos02] - image.floatData[pos02 - 2 * image.rowStride] - image.floatData[pos02 + 2 * image.rowStride]);
               // A tie, such as 0.2 on both axes, goes to the averaged branch.
               if(!(hGrad02 > vGrad02)) {
                  if(!(vGrad02 > hGrad02)) {
                     // Averaged branch for pos02, same spacing as pos12: one back and two forward
                     // along the row, two up and one down along the column.
                     double cA1 = image.floatData[pos02 - image.bands - 1];
                     double cB1 = image.floatData[pos02 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos02 - image.bands];
                     double g1 = image.floatData[pos02];
                     double gB1 = image.floatData[pos02 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos02 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos02 + image.rowStride - 1];
                     double gA2 = image.floatData[pos02 - 2 * image.rowStride];
                     double g2 = image.floatData[pos02];
                     double gB2 = image.floatData[pos02 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos02.
                     image.floatData[pos02 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos02 - image.bands + 1];
                     double cB3 = image.floatData[pos02 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos02 - image.bands];
                     double g3 = image.floatData[pos02];
                     double gB3 = image.floatData[pos02 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos02 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos02 + image.rowStride + 1];
                     double gA4 = image.floatData[pos02 - 2 * image.rowStride];
                     double g4 = image.floatData[pos02];
                     double gB4 = image.floatData[pos02 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos02 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos02.
                     double cA1 = image.floatData[pos02 - image.bands - 1];
                     double cB1 = image.floatData[pos02 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos02 - image.bands];
                     double g1 = image.floatData[pos02];
                     double gB1 = image.floatData[pos02 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos02.
                     image.floatData[pos02 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos02 - image.bands + 1];
                     double cB2 = image.floatData[pos02 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos02 - image.bands];
                     double g2 = image.floatData[pos02];
                     double gB2 = image.floatData[pos02 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos02 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos02, two rows up and one down.
                  double cA1 = image.floatData[pos02 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos02 + image.rowStride - 1];
                  double gA1 = image.floatData[pos02 - 2 * image.rowStride];
                  double g1 = image.floatData[pos02];
                  double gB1 = image.floatData[pos02 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos02.
                  image.floatData[pos02 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos02 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos02 + image.rowStride + 1];
                  double gA2 = image.floatData[pos02 - 2 * image.rowStride];
                  double g2 = image.floatData[pos02];
                  double gB2 = image.floatData[pos02 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos02 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos04. Row samples 0.5, 0.5, 0.5, 0.5, 0.9 score 0 plus |1.0 -
               // 0.5 - 0.9| = 0.4.
               double hGrad04 = Math.abs(image.floatData[pos04 - image.bands] - image.floatData[pos04 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos04] - image.floatData[pos04 - 2 * image.bands] - image.floatData[pos04 + 2 * image.bands]);
               double vGrad04 = Math.abs(image.floatData[pos04 - image.rowStride] - image.floatData[pos04 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos04] - image.floatData[pos04 - 2 * image.rowStride] - image.floatData[pos04 + 2 * image.rowStride]);
               // That 0.4 against a flat column's 0 sends pos04 to the column-only branch.
               if(!(hGrad04 > vGrad04)) {
                  if(!(vGrad04 > hGrad04)) {
                     // Averaged branch for pos04, same spacing as pos12 and pos02.
                     double cA1 = image.floatData[pos04 - image.bands - 1];
                     double cB1 = image.floatData[pos04 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos04 - image.bands];
                     double g1 = image.floatData[pos04];
                     double gB1 = image.floatData[pos04 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos04 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos04 + image.rowStride - 1];
                     double gA2 = image.floatData[pos04 - 2 * image.rowStride];
                     double g2 = image.floatData[pos04];
                     double gB2 = image.floatData[pos04 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos04.
                     image.floatData[pos04 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos04 - image.bands + 1];
                     double cB3 = image.floatData[pos04 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos04 - image.bands];
                     double g3 = image.floatData[pos04];
                     double gB3 = image.floatData[pos04 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos04 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos04 + image.rowStride + 1];
                     double gA4 = image.floatData[pos04 - 2 * image.rowStride];
                     double g4 = image.floatData[pos04];
                     double gB4 = image.floatData[pos04 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos04 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos04.
                     double cA1 = image.floatData[pos04 - image.bands - 1];
                     double cB1 = image.floatData[pos04 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos04 - image.bands];
                     double g1 = image.floatData[pos04];
                     double gB1 = image.floatData[pos04 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos04.
                     image.floatData[pos04 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos04 - image.bands + 1];
                     double cB2 = image.floatData[pos04 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos04 - image.bands];
                     double g2 = image.floatData[pos04];
                     double gB2 = image.floatData[pos04 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos04 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos04, two rows up and one down.
                  double cA1 = image.floatData[pos04 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos04 + image.rowStride - 1];
                  double gA1 = image.floatData[pos04 - 2 * image.rowStride];
                  double g1 = image.floatData[pos04];
                  double gB1 = image.floatData[pos04 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos04.
                  image.floatData[pos04 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos04 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos04 + image.rowStride + 1];
                  double gA2 = image.floatData[pos04 - 2 * image.rowStride];
                  double g2 = image.floatData[pos04];
                  double gB2 = image.floatData[pos04 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos04 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos14, the last of the four positions with the pos12 spacing.
               double hGrad14 = Math.abs(image.floatData[pos14 - image.bands] - image.floatData[pos14 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos14] - image.floatData[pos14 - 2 * image.bands] - image.floatData[pos14 + 2 * image.bands]);
               double vGrad14 = Math.abs(image.floatData[pos14 - image.rowStride] - image.floatData[pos14 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos14] - image.floatData[pos14 - 2 * image.rowStride] - image.floatData[pos14 + 2 * image.rowStride]);
               // Same branch structure; only a strictly smaller row gradient selects the row-only
               // estimates.
               if(!(hGrad14 > vGrad14)) {
                  if(!(vGrad14 > hGrad14)) {
                     // Averaged branch for pos14.
                     double cA1 = image.floatData[pos14 - image.bands - 1];
                     double cB1 = image.floatData[pos14 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos14 - image.bands];
                     double g1 = image.floatData[pos14];
                     double gB1 = image.floatData[pos14 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos14 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos14 + image.rowStride - 1];
                     double gA2 = image.floatData[pos14 - 2 * image.rowStride];
                     double g2 = image.floatData[pos14];
                     double gB2 = image.floatData[pos14 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the row and column estimates for channel p-1 at pos14.
                     image.floatData[pos14 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos14 - image.bands + 1];
                     double cB3 = image.floatData[pos14 + 2 * image.bands + 1];
                     double gA3 = image.floatData[pos14 - image.bands];
                     double g3 = image.floatData[pos14];
                     double gB3 = image.floatData[pos14 + 2 * image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos14 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos14 + image.rowStride + 1];
                     double gA4 = image.floatData[pos14 - 2 * image.rowStride];
                     double g4 = image.floatData[pos14];
                     double gB4 = image.floatData[pos14 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos14 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos14.
                     double cA1 = image.floatData[pos14 - image.bands - 1];
                     double cB1 = image.floatData[pos14 + 2 * image.bands - 1];
                     double gA1 = image.floatData[pos14 - image.bands];
                     double g1 = image.floatData[pos14];
                     double gB1 = image.floatData[pos14 + 2 * image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos14.
                     image.floatData[pos14 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos14 - image.bands + 1];
                     double cB2 = image.floatData[pos14 + 2 * image.bands + 1];
                     double gA2 = image.floatData[pos14 - image.bands];
                     double g2 = image.floatData[pos14];
                     double gB2 = image.floatData[pos14 + 2 * image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos14 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos14.
                  double cA1 = image.floatData[pos14 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos14 + image.rowStride - 1];
                  double gA1 = image.floatData[pos14 - 2 * image.rowStride];
                  double g1 = image.floatData[pos14];
                  double gB1 = image.floatData[pos14 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos14.
                  image.floatData[pos14 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos14 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos14 + image.rowStride + 1];
                  double gA2 = image.floatData[pos14 - 2 * image.rowStride];
                  double g2 = image.floatData[pos14];
                  double gB2 = image.floatData[pos14 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos14 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos13, which starts a group whose neighbours lie two steps back
               // and one step forward on both axes.
               double hGrad13 = Math.abs(image.floatData[pos13 - image.bands] - image.floatData[pos13 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos13] - image.floatData[pos13 - 2 * image.bands] - image.floatData[pos13 + 2 * image.bands]);
               double vGrad13 = Math.abs(image.floatData[pos13 - image.rowStride] - image.floatData[pos13 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos13] - image.floatData[pos13 - 2 * image.rowStride] - image.floatData[pos13 + 2 * image.rowStride]);
               // Same choice; a NaN in any gradient input makes both comparisons false and so
               // leads to the averaged branch.
               if(!(hGrad13 > vGrad13)) {
                  if(!(vGrad13 > hGrad13)) {
                     // Averaged branch for pos13: the row estimate reads p - 2*bands and p +
                     // bands, so the nearer neighbour is now on the right.
                     double cA1 = image.floatData[pos13 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos13 + image.bands - 1];
                     double gA1 = image.floatData[pos13 - 2 * image.bands];
                     double g1 = image.floatData[pos13];
                     double gB1 = image.floatData[pos13 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Column estimate from two rows above and one row below.
                     double cA2 = image.floatData[pos13 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos13 + image.rowStride - 1];
                     double gA2 = image.floatData[pos13 - 2 * image.rowStride];
                     double g2 = image.floatData[pos13];
                     double gB2 = image.floatData[pos13 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the row and column estimates for channel p-1 at pos13.
                     image.floatData[pos13 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     // Row estimate for channel p+1, same two-back, one-forward spacing.
                     double cA3 = image.floatData[pos13 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos13 + image.bands + 1];
                     double gA3 = image.floatData[pos13 - 2 * image.bands];
                     double g3 = image.floatData[pos13];
                     double gB3 = image.floatData[pos13 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos13 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos13 + image.rowStride + 1];
                     double gA4 = image.floatData[pos13 - 2 * image.rowStride];
                     double g4 = image.floatData[pos13];
                     double gB4 = image.floatData[pos13 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     // Stored one index above pos13.
                     image.floatData[pos13 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos13, two steps left and one right.
                     double cA1 = image.floatData[pos13 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos13 + image.bands - 1];
                     double gA1 = image.floatData[pos13 - 2 * image.bands];
                     double g1 = image.floatData[pos13];
                     double gB1 = image.floatData[pos13 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos13.
                     image.floatData[pos13 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos13 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos13 + image.bands + 1];
                     double gA2 = image.floatData[pos13 - 2 * image.bands];
                     double g2 = image.floatData[pos13];
                     double gB2 = image.floatData[pos13 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos13 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos13, two rows up and one down.
                  double cA1 = image.floatData[pos13 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos13 + image.rowStride - 1];
                  double gA1 = image.floatData[pos13 - 2 * image.rowStride];
                  double g1 = image.floatData[pos13];
                  double gB1 = image.floatData[pos13 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos13.
                  image.floatData[pos13 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos13 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos13 + image.rowStride + 1];
                  double gA2 = image.floatData[pos13 - 2 * image.rowStride];
                  double g2 = image.floatData[pos13];
                  double gB2 = image.floatData[pos13 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos13 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos03, same group as pos13.
               double hGrad03 = Math.abs(image.floatData[pos03 - image.bands] - image.floatData[pos03 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos03] - image.floatData[pos03 - 2 * image.bands] - image.floatData[pos03 + 2 * image.bands]);
               double vGrad03 = Math.abs(image.floatData[pos03 - image.rowStride] - image.floatData[pos03 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos03] - image.floatData[pos03 - 2 * image.rowStride] - image.floatData[pos03 + 2 * image.rowStride]);
               // Same three-way choice.
               if(!(hGrad03 > vGrad03)) {
                  if(!(vGrad03 > hGrad03)) {
                     // Averaged branch for pos03, two back and one forward on both axes.
                     double cA1 = image.floatData[pos03 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos03 + image.bands - 1];
                     double gA1 = image.floatData[pos03 - 2 * image.bands];
                     double g1 = image.floatData[pos03];
                     double gB1 = image.floatData[pos03 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos03 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos03 + image.rowStride - 1];
                     double gA2 = image.floatData[pos03 - 2 * image.rowStride];
                     double g2 = image.floatData[pos03];
                     double gB2 = image.floatData[pos03 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos03.
                     image.floatData[pos03 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos03 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos03 + image.bands + 1];
                     double gA3 = image.floatData[pos03 - 2 * image.bands];
                     double g3 = image.floatData[pos03];
                     double gB3 = image.floatData[pos03 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos03 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos03 + image.rowStride + 1];
                     double gA4 = image.floatData[pos03 - 2 * image.rowStride];
                     double g4 = image.floatData[pos03];
                     double gB4 = image.floatData[pos03 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos03 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos03.
                     double cA1 = image.floatData[pos03 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos03 + image.bands - 1];
                     double gA1 = image.floatData[pos03 - 2 * image.bands];
                     double g1 = image.floatData[pos03];
                     double gB1 = image.floatData[pos03 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos03.
                     image.floatData[pos03 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos03 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos03 + image.bands + 1];
                     double gA2 = image.floatData[pos03 - 2 * image.bands];
                     double g2 = image.floatData[pos03];
                     double gB2 = image.floatData[pos03 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos03 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos03.
                  double cA1 = image.floatData[pos03 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos03 + image.rowStride - 1];
                  double gA1 = image.floatData[pos03 - 2 * image.rowStride];
                  double g1 = image.floatData[pos03];
                  double gB1 = image.floatData[pos03 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos03.
                  image.floatData[pos03 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos03 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos03 + image.rowStride + 1];
                  double gA2 = image.floatData[pos03 - 2 * image.rowStride];
                  double g2 = image.floatData[pos03];
                  double gB2 = image.floatData[pos03 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos03 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos01, same group as pos13 and pos03.
               double hGrad01 = Math.abs(image.floatData[pos01 - image.bands] - image.floatData[pos01 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos01] - image.floatData[pos01 - 2 * image.bands] - image.floatData[pos01 + 2 * image.bands]);
               double vGrad01 = Math.abs(image.floatData[pos01 - image.rowStride] - image.floatData[pos01 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos01] - image.floatData[pos01 - 2 * image.rowStride] - image.floatData[pos01 + 2 * image.rowStride]);
               // Same three-way choice as before.
               if(!(hGrad01 > vGrad01)) {
                  if(!(vGrad01 > hGrad01)) {
                     // Averaged branch for pos01.
                     double cA1 = image.floatData[pos01 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos01 + image.bands - 1];
                     double gA1 = image.floatData[pos01 - 2 * image.bands];
                     double g1 = image.floatData[pos01];
                     double gB1 = image.floatData[pos01 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos01 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos01 + image.rowStride - 1];
                     double gA2 = image.floatData[pos01 - 2 * image.rowStride];
                     double g2 = image.floatData[pos01];
                     double gB2 = image.floatData[pos01 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos01.
                     image.floatData[pos01 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos01 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos01 + image.bands + 1];
                     double gA3 = image.floatData[pos01 - 2 * image.bands];
                     double g3 = image.floatData[pos01];
                     double gB3 = image.floatData[pos01 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos01 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos01 + image.rowStride + 1];
                     double gA4 = image.floatData[pos01 - 2 * image.rowStride];
                     double g4 = image.floatData[pos01];
                     double gB4 = image.floatData[pos01 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos01 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos01, two steps left and one right.
                     double cA1 = image.floatData[pos01 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos01 + image.bands - 1];
                     double gA1 = image.floatData[pos01 - 2 * image.bands];
                     double g1 = image.floatData[pos01];
                     double gB1 = image.floatData[pos01 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos01.
                     image.floatData[pos01 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos01 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos01 + image.bands + 1];
                     double gA2 = image.floatData[pos01 - 2 * image.bands];
                     double g2 = image.floatData[pos01];
                     double gB2 = image.floatData[pos01 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos01 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos01, two rows up and one down.
                  double cA1 = image.floatData[pos01 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos01 + image.rowStride - 1];
                  double gA1 = image.floatData[pos01 - 2 * image.rowStride];
                  double g1 = image.floatData[pos01];
                  double gB1 = image.floatData[pos01 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos01.
                  image.floatData[pos01 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos01 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos01 + image.rowStride + 1];
                  double gA2 = image.floatData[pos01 - 2 * image.rowStride];
                  double g2 = image.floatData[pos01];
                  double gB2 = image.floatData[pos01 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos01 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos11, the last position with the two-back, one-forward spacing
               // on both axes.
               double hGrad11 = Math.abs(image.floatData[pos11 - image.bands] - image.floatData[pos11 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos11] - image.floatData[pos11 - 2 * image.bands] - image.floatData[pos11 + 2 * image.bands]);
               double vGrad11 = Math.abs(image.floatData[pos11 - image.rowStride] - image.floatData[pos11 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos11] - image.floatData[pos11 - 2 * image.rowStride] - image.floatData[pos11 + 2 * image.rowStride]);
               // Same three-way choice.
               if(!(hGrad11 > vGrad11)) {
                  if(!(vGrad11 > hGrad11)) {
                     // Averaged branch for pos11.
                     double cA1 = image.floatData[pos11 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos11 + image.bands - 1];
                     double gA1 = image.floatData[pos11 - 2 * image.bands];
                     double g1 = image.floatData[pos11];
                     double gB1 = image.floatData[pos11 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos11 - 2 * image.rowStride - 1];
                     double cB2 = image.floatData[pos11 + image.rowStride - 1];
                     double gA2 = image.floatData[pos11 - 2 * image.rowStride];
                     double g2 = image.floatData[pos11];
                     double gB2 = image.floatData[pos11 + image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos11.
                     image.floatData[pos11 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos11 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos11 + image.bands + 1];
                     double gA3 = image.floatData[pos11 - 2 * image.bands];
                     double g3 = image.floatData[pos11];
                     double gB3 = image.floatData[pos11 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos11 - 2 * image.rowStride + 1];
                     double cB4 = image.floatData[pos11 + image.rowStride + 1];
                     double gA4 = image.floatData[pos11 - 2 * image.rowStride];
                     double g4 = image.floatData[pos11];
                     double gB4 = image.floatData[pos11 + image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos11 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos11.
                     double cA1 = image.floatData[pos11 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos11 + image.bands - 1];
                     double gA1 = image.floatData[pos11 - 2 * image.bands];
                     double g1 = image.floatData[pos11];
                     double gB1 = image.floatData[pos11 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos11.
                     image.floatData[pos11 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos11 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos11 + image.bands + 1];
                     double gA2 = image.floatData[pos11 - 2 * image.bands];
                     double g2 = image.floatData[pos11];
                     double gB2 = image.floatData[pos11 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos11 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos11.
                  double cA1 = image.floatData[pos11 - 2 * image.rowStride - 1];
                  double cB1 = image.floatData[pos11 + image.rowStride - 1];
                  double gA1 = image.floatData[pos11 - 2 * image.rowStride];
                  double g1 = image.floatData[pos11];
                  double gB1 = image.floatData[pos11 + image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos11.
                  image.floatData[pos11 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos11 - 2 * image.rowStride + 1];
                  double cB2 = image.floatData[pos11 + image.rowStride + 1];
                  double gA2 = image.floatData[pos11 - 2 * image.rowStride];
                  double g2 = image.floatData[pos11];
                  double gB2 = image.floatData[pos11 + image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos11 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos09, which starts the last group: two steps back and one
               // forward along the row, one row up and two rows down along the column.
               double hGrad09 = Math.abs(image.floatData[pos09 - image.bands] - image.floatData[pos09 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos09] - image.floatData[pos09 - 2 * image.bands] - image.floatData[pos09 + 2 * image.bands]);
               double vGrad09 = Math.abs(image.floatData[pos09 - image.rowStride] - image.floatData[pos09 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos09] - image.floatData[pos09 - 2 * image.rowStride] - image.floatData[pos09 + 2 * image.rowStride]);
               // Same three-way choice.
               if(!(hGrad09 > vGrad09)) {
                  if(!(vGrad09 > hGrad09)) {
                     // Averaged branch for pos09: the row estimate reads p - 2*bands and p +
                     // bands.
                     double cA1 = image.floatData[pos09 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos09 + image.bands - 1];
                     double gA1 = image.floatData[pos09 - 2 * image.bands];
                     double g1 = image.floatData[pos09];
                     double gB1 = image.floatData[pos09 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Column estimate from one row above and two rows below, the reverse of the
                     // row spacing.
                     double cA2 = image.floatData[pos09 - image.rowStride - 1];
                     double cB2 = image.floatData[pos09 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos09 - image.rowStride];
                     double g2 = image.floatData[pos09];
                     double gB2 = image.floatData[pos09 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the row and column estimates for channel p-1 at pos09.
                     image.floatData[pos09 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos09 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos09 + image.bands + 1];
                     double gA3 = image.floatData[pos09 - 2 * image.bands];
                     double g3 = image.floatData[pos09];
                     double gB3 = image.floatData[pos09 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos09 - image.rowStride + 1];
                     double cB4 = image.floatData[pos09 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos09 - image.rowStride];
                     double g4 = image.floatData[pos09];
                     double gB4 = image.floatData[pos09 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos09 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos09.
                     double cA1 = image.floatData[pos09 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos09 + image.bands - 1];
                     double gA1 = image.floatData[pos09 - 2 * image.bands];
                     double g1 = image.floatData[pos09];
                     double gB1 = image.floatData[pos09 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos09.
                     image.floatData[pos09 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos09 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos09 + image.bands + 1];
                     double gA2 = image.floatData[pos09 - 2 * image.bands];
                     double g2 = image.floatData[pos09];
                     double gB2 = image.floatData[pos09 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos09 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos09, one row up and two down.
                  double cA1 = image.floatData[pos09 - image.rowStride - 1];
                  double cB1 = image.floatData[pos09 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos09 - image.rowStride];
                  double g1 = image.floatData[pos09];
                  double gB1 = image.floatData[pos09 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos09.
                  image.floatData[pos09 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos09 - image.rowStride + 1];
                  double cB2 = image.floatData[pos09 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos09 - image.rowStride];
                  double g2 = image.floatData[pos09];
                  double gB2 = image.floatData[pos09 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos09 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos19, same spacing group as pos09.
               double hGrad19 = Math.abs(image.floatData[pos19 - image.bands] - image.floatData[pos19 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos19] - image.floatData[pos19 - 2 * image.bands] - image.floatData[pos19 + 2 * image.bands]);
               double vGrad19 = Math.abs(image.floatData[pos19 - image.rowStride] - image.floatData[pos19 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos19] - image.floatData[pos19 - 2 * image.rowStride] - image.floatData[pos19 + 2 * image.rowStride]);
               // Same three-way choice.
               if(!(hGrad19 > vGrad19)) {
                  if(!(vGrad19 > hGrad19)) {
                     // Averaged branch for pos19.
                     double cA1 = image.floatData[pos19 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos19 + image.bands - 1];
                     double gA1 = image.floatData[pos19 - 2 * image.bands];
                     double g1 = image.floatData[pos19];
                     double gB1 = image.floatData[pos19 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos19 - image.rowStride - 1];
                     double cB2 = image.floatData[pos19 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos19 - image.rowStride];
                     double g2 = image.floatData[pos19];
                     double gB2 = image.floatData[pos19 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos19.
                     image.floatData[pos19 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos19 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos19 + image.bands + 1];
                     double gA3 = image.floatData[pos19 - 2 * image.bands];
                     double g3 = image.floatData[pos19];
                     double gB3 = image.floatData[pos19 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos19 - image.rowStride + 1];
                     double cB4 = image.floatData[pos19 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos19 - image.rowStride];
                     double g4 = image.floatData[pos19];
                     double gB4 = image.floatData[pos19 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos19 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos19.
                     double cA1 = image.floatData[pos19 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos19 + image.bands - 1];
                     double gA1 = image.floatData[pos19 - 2 * image.bands];
                     double g1 = image.floatData[pos19];
                     double gB1 = image.floatData[pos19 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos19.
                     image.floatData[pos19 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos19 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos19 + image.bands + 1];
                     double gA2 = image.floatData[pos19 - 2 * image.bands];
                     double g2 = image.floatData[pos19];
                     double gB2 = image.floatData[pos19 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos19 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos19.
                  double cA1 = image.floatData[pos19 - image.rowStride - 1];
                  double cB1 = image.floatData[pos19 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos19 - image.rowStride];
                  double g1 = image.floatData[pos19];
                  double gB1 = image.floatData[pos19 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos19.
                  image.floatData[pos19 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos19 - image.rowStride + 1];
                  double cB2 = image.floatData[pos19 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos19 - image.rowStride];
                  double g2 = image.floatData[pos19];
                  double gB2 = image.floatData[pos19 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos19 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos07, same group as pos09.
               double hGrad07 = Math.abs(image.floatData[pos07 - image.bands] - image.floatData[pos07 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos07] - image.floatData[pos07 - 2 * image.bands] - image.floatData[pos07 + 2 * image.bands]);
               double vGrad07 = Math.abs(image.floatData[pos07 - image.rowStride] - image.floatData[pos07 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos07] - image.floatData[pos07 - 2 * image.rowStride] - image.floatData[pos07 + 2 * image.rowStride]);
               // Same three-way choice.
               if(!(hGrad07 > vGrad07)) {
                  if(!(vGrad07 > hGrad07)) {
                     // Averaged branch for pos07.
                     double cA1 = image.floatData[pos07 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos07 + image.bands - 1];
                     double gA1 = image.floatData[pos07 - 2 * image.bands];
                     double g1 = image.floatData[pos07];
                     double gB1 = image.floatData[pos07 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos07 - image.rowStride - 1];
                     double cB2 = image.floatData[pos07 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos07 - image.rowStride];
                     double g2 = image.floatData[pos07];
                     double gB2 = image.floatData[pos07 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos07.
                     image.floatData[pos07 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos07 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos07 + image.bands + 1];
                     double gA3 = image.floatData[pos07 - 2 * image.bands];
                     double g3 = image.floatData[pos07];
                     double gB3 = image.floatData[pos07 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos07 - image.rowStride + 1];
                     double cB4 = image.floatData[pos07 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos07 - image.rowStride];
                     double g4 = image.floatData[pos07];
                     double gB4 = image.floatData[pos07 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     image.floatData[pos07 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos07.
                     double cA1 = image.floatData[pos07 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos07 + image.bands - 1];
                     double gA1 = image.floatData[pos07 - 2 * image.bands];
                     double g1 = image.floatData[pos07];
                     double gB1 = image.floatData[pos07 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos07.
                     image.floatData[pos07 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos07 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos07 + image.bands + 1];
                     double gA2 = image.floatData[pos07 - 2 * image.bands];
                     double g2 = image.floatData[pos07];
                     double gB2 = image.floatData[pos07 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos07 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos07.
                  double cA1 = image.floatData[pos07 - image.rowStride - 1];
                  double cB1 = image.floatData[pos07 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos07 - image.rowStride];
                  double g1 = image.floatData[pos07];
                  double gB1 = image.floatData[pos07 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos07.
                  image.floatData[pos07 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos07 - image.rowStride + 1];
                  double cB2 = image.floatData[pos07 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos07 - image.rowStride];
                  double g2 = image.floatData[pos07];
                  double gB2 = image.floatData[pos07 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  image.floatData[pos07 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
               // Gradient test at pos17, the sixteenth and last position handled by pass 3 for
               // this anchor.
               double hGrad17 = Math.abs(image.floatData[pos17 - image.bands] - image.floatData[pos17 + image.bands])
                     + Math.abs(2.0F * image.floatData[pos17] - image.floatData[pos17 - 2 * image.bands] - image.floatData[pos17 + 2 * image.bands]);
               double vGrad17 = Math.abs(image.floatData[pos17 - image.rowStride] - image.floatData[pos17 + image.rowStride])
                     + Math.abs(2.0F * image.floatData[pos17] - image.floatData[pos17 - 2 * image.rowStride] - image.floatData[pos17 + 2 * image.rowStride]);
               // Same three-way choice.
               if(!(hGrad17 > vGrad17)) {
                  if(!(vGrad17 > hGrad17)) {
                     // Averaged branch for pos17, two back and one forward along the row, one up
                     // and two down along the column.
                     double cA1 = image.floatData[pos17 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos17 + image.bands - 1];
                     double gA1 = image.floatData[pos17 - 2 * image.bands];
                     double g1 = image.floatData[pos17];
                     double gB1 = image.floatData[pos17 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     double cA2 = image.floatData[pos17 - image.rowStride - 1];
                     double cB2 = image.floatData[pos17 + 2 * image.rowStride - 1];
                     double gA2 = image.floatData[pos17 - image.rowStride];
                     double g2 = image.floatData[pos17];
                     double gB2 = image.floatData[pos17 + 2 * image.rowStride];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     // Mean of the two channel p-1 estimates at pos17.
                     image.floatData[pos17 - 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est1 + est2));
                     double cA3 = image.floatData[pos17 - 2 * image.bands + 1];
                     double cB3 = image.floatData[pos17 + image.bands + 1];
                     double gA3 = image.floatData[pos17 - 2 * image.bands];
                     double g3 = image.floatData[pos17];
                     double gB3 = image.floatData[pos17 + image.bands];
                     double gSum3 = gA3 + gB3 + 0.00025;
                     double cSum3 = cA3 + cB3 + 0.00025;
                     double estA3 = cA3 + 1.0 * (g3 - gA3) / gSum3 * cSum3;
                     double estB3 = cB3 + 1.0 * (g3 - gB3) / gSum3 * cSum3;
                     double hi3 = cA3;
                     double lo3 = cB3;
                     if(cB3 > hi3) {
                        hi3 = cB3;
                        lo3 = cA3;
                     }
                     double span3 = hi3 - lo3;
                     double est3 = 0.5 * (estA3 + estB3);
                     if(est3 > lo3 + 1.0 * span3) {
                        est3 = lo3 + 1.0 * span3;
                     } else if(est3 < lo3 + 0.0 * span3) {
                        est3 = lo3 + 0.0 * span3;
                     }
                     double cA4 = image.floatData[pos17 - image.rowStride + 1];
                     double cB4 = image.floatData[pos17 + 2 * image.rowStride + 1];
                     double gA4 = image.floatData[pos17 - image.rowStride];
                     double g4 = image.floatData[pos17];
                     double gB4 = image.floatData[pos17 + 2 * image.rowStride];
                     double gSum4 = gA4 + gB4 + 0.00025;
                     double cSum4 = cA4 + cB4 + 0.00025;
                     double estA4 = cA4 + 1.0 * (g4 - gA4) / gSum4 * cSum4;
                     double estB4 = cB4 + 1.0 * (g4 - gB4) / gSum4 * cSum4;
                     double hi4 = cA4;
                     double lo4 = cB4;
                     if(cB4 > hi4) {
                        hi4 = cB4;
                        lo4 = cA4;
                     }
                     double span4 = hi4 - lo4;
                     double est4 = 0.5 * (estA4 + estB4);
                     if(est4 > lo4 + 1.0 * span4) {
                        est4 = lo4 + 1.0 * span4;
                     } else if(est4 < lo4 + 0.0 * span4) {
                        est4 = lo4 + 0.0 * span4;
                     }
                     // Last averaged write of this anchor, one index above pos17.
                     image.floatData[pos17 + 1] = XTransDemosaicWorker.clampToUnitFloat(0.5 * (est3 + est4));
                  } else {
                     // Row-only branch for pos17.
                     double cA1 = image.floatData[pos17 - 2 * image.bands - 1];
                     double cB1 = image.floatData[pos17 + image.bands - 1];
                     double gA1 = image.floatData[pos17 - 2 * image.bands];
                     double g1 = image.floatData[pos17];
                     double gB1 = image.floatData[pos17 + image.bands];
                     double gSum1 = gA1 + gB1 + 0.00025;
                     double cSum1 = cA1 + cB1 + 0.00025;
                     double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                     double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                     double hi1 = cA1;
                     double lo1 = cB1;
                     if(cB1 > hi1) {
                        hi1 = cB1;
                        lo1 = cA1;
                     }
                     double span1 = hi1 - lo1;
                     double est1 = 0.5 * (estA1 + estB1);
                     if(est1 > lo1 + 1.0 * span1) {
                        est1 = lo1 + 1.0 * span1;
                     } else if(est1 < lo1 + 0.0 * span1) {
                        est1 = lo1 + 0.0 * span1;
                     }
                     // Stored one index below pos17.
                     image.floatData[pos17 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                     double cA2 = image.floatData[pos17 - 2 * image.bands + 1];
                     double cB2 = image.floatData[pos17 + image.bands + 1];
                     double gA2 = image.floatData[pos17 - 2 * image.bands];
                     double g2 = image.floatData[pos17];
                     double gB2 = image.floatData[pos17 + image.bands];
                     double gSum2 = gA2 + gB2 + 0.00025;
                     double cSum2 = cA2 + cB2 + 0.00025;
                     double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                     double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                     double hi2 = cA2;
                     double lo2 = cB2;
                     if(cB2 > hi2) {
                        hi2 = cB2;
                        lo2 = cA2;
                     }
                     double span2 = hi2 - lo2;
                     double est2 = 0.5 * (estA2 + estB2);
                     if(est2 > lo2 + 1.0 * span2) {
                        est2 = lo2 + 1.0 * span2;
                     } else if(est2 < lo2 + 0.0 * span2) {
                        est2 = lo2 + 0.0 * span2;
                     }
                     image.floatData[pos17 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
                  }
               } else {
                  // Column-only branch for pos17.
                  double cA1 = image.floatData[pos17 - image.rowStride - 1];
                  double cB1 = image.floatData[pos17 + 2 * image.rowStride - 1];
                  double gA1 = image.floatData[pos17 - image.rowStride];
                  double g1 = image.floatData[pos17];
                  double gB1 = image.floatData[pos17 + 2 * image.rowStride];
                  double gSum1 = gA1 + gB1 + 0.00025;
                  double cSum1 = cA1 + cB1 + 0.00025;
                  double estA1 = cA1 + 1.0 * (g1 - gA1) / gSum1 * cSum1;
                  double estB1 = cB1 + 1.0 * (g1 - gB1) / gSum1 * cSum1;
                  double hi1 = cA1;
                  double lo1 = cB1;
                  if(cB1 > hi1) {
                     hi1 = cB1;
                     lo1 = cA1;
                  }
                  double span1 = hi1 - lo1;
                  double est1 = 0.5 * (estA1 + estB1);
                  if(est1 > lo1 + 1.0 * span1) {
                     est1 = lo1 + 1.0 * span1;
                  } else if(est1 < lo1 + 0.0 * span1) {
                     est1 = lo1 + 0.0 * span1;
                  }
                  // Stored one index below pos17.
                  image.floatData[pos17 - 1] = XTransDemosaicWorker.clampToUnitFloat(est1);
                  double cA2 = image.floatData[pos17 - image.rowStride + 1];
                  double cB2 = image.floatData[pos17 + 2 * image.rowStride + 1];
                  double gA2 = image.floatData[pos17 - image.rowStride];
                  double g2 = image.floatData[pos17];
                  double gB2 = image.floatData[pos17 + 2 * image.rowStride];
                  double gSum2 = gA2 + gB2 + 0.00025;
                  double cSum2 = cA2 + cB2 + 0.00025;
                  double estA2 = cA2 + 1.0 * (g2 - gA2) / gSum2 * cSum2;
                  double estB2 = cB2 + 1.0 * (g2 - gB2) / gSum2 * cSum2;
                  double hi2 = cA2;
                  double lo2 = cB2;
                  if(cB2 > hi2) {
                     hi2 = cB2;
                     lo2 = cA2;
                  }
                  double span2 = hi2 - lo2;
                  double est2 = 0.5 * (estA2 + estB2);
                  if(est2 > lo2 + 1.0 * span2) {
                     est2 = lo2 + 1.0 * span2;
                  } else if(est2 < lo2 + 0.0 * span2) {
                     est2 = lo2 + 0.0 * span2;
                  }
                  // Final write of pass 3 for this anchor.
                  image.floatData[pos17 + 1] = XTransDemosaicWorker.clampToUnitFloat(est2);
               }
            }
            // Last per-row cancellation point; returning here leaves passes 1 and 2 complete and
            // pass 3 partly done.
            if(isCancelled()) {
               return null;
            }
         }
         // Progress reaches 100 only if the run was not cancelled.
         if(!isCancelled()) {
            setProgress(100);
            return null;
         }
         // Reached only when cancellation arrives after the last row check of pass 3; the result
         // is null either way.
         return null;
      }
      // Return path for a worker that was cancelled before demosaic began.
      return null;
   }

   /**
    * SwingWorker calls this on the event dispatch thread once doInBackground has finished, so the
    * dialog below is shown from that thread.
    */
   @Override
   public void done() {
      try {
         // get returns at once here because the task has ended. It rethrows any exception from
         // demosaic wrapped in ExecutionException, and throws CancellationException if the worker
         // was cancelled.
         this.get();
      } catch (InterruptedException e) {
      } catch (ExecutionException e) {
         // Any exception raised inside demosaic, such as a RuntimeException while indexing
         // floatData, is passed with a fixed label to WorkerErrorDialog.showWorkerError;
         // cancellation and interruption fall into the empty catches and show nothing.
         WorkerErrorDialog.showWorkerError(e, new String("FloatAdaptiveXTransRedBlueDemosaicWorker"));
      } catch (CancellationException e) {
      }
   }

   /**
    * SwingWorker runs this on a background thread after execute. All the work is delegated to
    * demosaic, and its null return becomes the worker's result.
    */
   @Override
   protected Object doInBackground() {
      return this.demosaic();
   }
}
