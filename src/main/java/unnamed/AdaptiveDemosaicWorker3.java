/*
 * Fills in the missing colour samples of a mosaic image held in AdaptiveEdgeDemosaic's interleaved
 * byte buffer, for one band of rows, on a SwingWorker background thread. doInBackground calls
 * demosaic, which makes two passes over the band. The first estimates green at the red and blue
 * sites, choosing vertical, horizontal or blended interpolation by comparing local gradients. The
 * second estimates red and blue at the remaining sites from neighbours scaled by green ratios,
 * then limits each estimate to its neighbours' range. Every result is written in place into
 * image.byteData, so the second pass relies on greens the first pass wrote, and done reports any
 * failure through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so doInBackground returns Object. The only progress values it
 * publishes are 1 at the start and 100 when both passes finish.
 */
class AdaptiveDemosaicWorker3 extends SwingWorker {

	/**
	 * Raised to at least 2 in the constructor, so reads two rows above y stay inside the buffer.
	 */
	private int startRow;
	/**
	 * Exclusive upper row bound, lowered to height - 2 so that reads two rows below stay inside
	 * the buffer.
	 */
	private int endRow;
	/**
	 * Supplies the buffer, the strides, the channel offsets and the height; results are written
	 * back into image.byteData in place.
	 */
	final AdaptiveEdgeDemosaic image;

	/**
	 * Clamps the band to the interior. For example, with height 480, startRow 0 and endRow 600,
	 * the band becomes rows 2 to 477.
	 */
	AdaptiveDemosaicWorker3(AdaptiveEdgeDemosaic image, int startRow, int endRow) {
		this.image = image;
		this.startRow = startRow;
		if (this.startRow < 2)
			this.startRow = 2;
		this.endRow = endRow;
		if (this.endRow > (image.height - 2))
			this.endRow = image.height - 2;
	}

	/**
	 * Returns null on every path: when cancelled, which can happen before a pass or after any row,
	 * and when finished. The outcome exists only as the bytes rewritten in image.byteData.
	 */
	protected Void demosaic() {
		if (isCancelled())
			return null;
		// Set before any work, so listeners can tell a started worker from one that has not yet
		// run.
		setProgress(1);

		// *******************************************************************************************
		// Adaptive edge-directed interpolation
		// *******************************************************************************************

		// The green pass also covers the cell row on each side of the band, so that the second
		// pass reads only greens this worker has written.
		for (int y = Math.max(2, startRow - 2); y < Math.min(image.height - 2, endRow + 2); y += 2) {
			// ****** calculate and write row offset into the 2D array
			final int yw = y * image.rowStride;

			// Starts two pixels in and stops two pixels before the row end, matching the reach of
			// the ±2 * pixelStride reads. Each step of two pixels moves to the next 2×2 cell,
			// whose sample bytes are reached through offset0 to offset3.
			for (int x = 2 * image.pixelStride; x < (image.rowStride - 2 * image.pixelStride); x += 2 * image.pixelStride) {
				final int xx = x + yw;
				// The byte after r00 receives green and the byte after that receives blue. This
				// shows the buffer keeps each pixel's channels side by side.
				final int r00 = xx + image.offset0; // "Red-5-Location"
				final int i01 = xx + image.offset1; // "Green-1-Location"
				final int i10 = xx + image.offset2; // "Green-2-Location"
				final int b11 = xx + image.offset3; // "Blue-5-Location"

				// **********************************************************************
				// // calculate estimates of all green values
				// **********************************************************************

				// - - - - - - - - - - - - - - - - - - - - - - - -
				// calculate green estimate at non-green pixel r00:
				// - - - - - - - - - - - - - - - - - - - - - - - -
				final double dW = Math.abs(((int) image.byteData[r00 - image.pixelStride + 1] & 0xff) - ((int) image.byteData[r00 + image.pixelStride + 1] & 0xff))
						+ Math.abs(2 * ((int) image.byteData[r00] & 0xff) - ((int) image.byteData[r00 - 2 * image.pixelStride] & 0xff) - ((int) image.byteData[r00 + 2 * image.pixelStride] & 0xff));
				// Each gradient adds the green difference across the site to the second difference
				// of the same colour two pixels away. Example: west green 50 and east green 200
				// with every red at 100 give dW = 150, while north and south greens of 120 give dN
				// = 0.
				final double dN = Math.abs(((int) image.byteData[r00 - image.rowStride + 1] & 0xff) - ((int) image.byteData[r00 + image.rowStride + 1] & 0xff))
						+ Math.abs(2 * ((int) image.byteData[r00] & 0xff) - ((int) image.byteData[r00 - 2 * image.rowStride] & 0xff) - ((int) image.byteData[r00 + 2 * image.rowStride] & 0xff));
				// When horizontal change dominates, green is taken from the column: the
				// north/south green mean plus half of the red second difference. With the example
				// numbers, -25 + 60 + 50 + 60 - 25 gives 120.
				if (dW > dN) { // assume vertical edge
					image.byteData[r00 + 1] = AdaptiveEdgeDemosaic.clampToByte((-0.25 * ((int) image.byteData[r00 - 2 * image.rowStride] & 0xff) + 0.5 * ((int) image.byteData[r00 - image.rowStride + 1] & 0xff) + 0.5 * ((int) image.byteData[r00] & 0xff) + 0.5
							* ((int) image.byteData[r00 + image.rowStride + 1] & 0xff) - 0.25 * ((int) image.byteData[r00 + 2 * image.rowStride] & 0xff)));
				}
				else if (dN > dW) { // assume horizontal edge
					// Mirror of the vertical case, using the west/east greens and the reds two
					// pixels to each side.
					image.byteData[r00 + 1] = AdaptiveEdgeDemosaic.clampToByte((-0.25 * ((int) image.byteData[r00 - 2 * image.pixelStride] & 0xff) + 0.5 * ((int) image.byteData[r00 - image.pixelStride + 1] & 0xff) + 0.5 * ((int) image.byteData[r00] & 0xff) + 0.5
							* ((int) image.byteData[r00 + image.pixelStride + 1] & 0xff) - 0.25 * ((int) image.byteData[r00 + 2 * image.pixelStride] & 0xff)));
				}
				else { // assume smooth area
					// Equal gradients, including a perfectly flat patch, blend both directions.
					// With red 100 and green 120 everywhere, 50 + 0.25 * 480 - 0.125 * 400 gives
					// 120. The weights sum to 1 for green and 0 for red.
					image.byteData[r00 + 1] = AdaptiveEdgeDemosaic.clampToByte((0.5 * ((int) image.byteData[r00] & 0xff) + 0.25 * (((int) image.byteData[r00 - image.rowStride + 1] & 0xff) + ((int) image.byteData[r00 + image.rowStride + 1] & 0xff) + ((int) image.byteData[r00 - image.pixelStride + 1] & 0xff) + ((int) image.byteData[r00 + image.pixelStride + 1] & 0xff)) - 0.125 * (((int) image.byteData[r00 - 2 * image.rowStride] & 0xff) + ((int) image.byteData[r00 + 2 * image.rowStride] & 0xff)
							+ ((int) image.byteData[r00 - 2 * image.pixelStride] & 0xff) + ((int) image.byteData[r00 + 2 * image.pixelStride] & 0xff))));
				}

				// - - - - - - - - - - - - - - - - - - - - - - - -
				// calculate green estimate at non-green pixel b11:
				// - - - - - - - - - - - - - - - - - - - - - - - -
				final double dW2 = Math.abs(((int) image.byteData[b11 - image.pixelStride - 1] & 0xff) - ((int) image.byteData[b11 + image.pixelStride - 1] & 0xff))
						+ Math.abs(2 * ((int) image.byteData[b11] & 0xff) - ((int) image.byteData[b11 - 2 * image.pixelStride] & 0xff) - ((int) image.byteData[b11 + 2 * image.pixelStride] & 0xff));
				// Same scheme at the blue site, taking green from the byte before each neighbour's
				// blue sample and writing it to b11 - 1.
				final double dN2 = Math.abs(((int) image.byteData[b11 - image.rowStride - 1] & 0xff) - ((int) image.byteData[b11 + image.rowStride - 1] & 0xff))
						+ Math.abs(2 * ((int) image.byteData[b11] & 0xff) - ((int) image.byteData[b11 - 2 * image.rowStride] & 0xff) - ((int) image.byteData[b11 + 2 * image.rowStride] & 0xff));
				if (dW2 > dN2) { // assume vertical edge
					image.byteData[b11 - 1] = AdaptiveEdgeDemosaic.clampToByte((-0.25 * ((int) image.byteData[b11 - 2 * image.rowStride] & 0xff) + 0.5 * ((int) image.byteData[b11 - image.rowStride - 1] & 0xff) + 0.5 * ((int) image.byteData[b11] & 0xff) + 0.5
							* ((int) image.byteData[b11 + image.rowStride - 1] & 0xff) - 0.25 * ((int) image.byteData[b11 + 2 * image.rowStride] & 0xff)));
				}
				else if (dN2 > dW2) { // assume horizontal edge
					image.byteData[b11 - 1] = AdaptiveEdgeDemosaic.clampToByte((-0.25 * ((int) image.byteData[b11 - 2 * image.pixelStride] & 0xff) + 0.5 * ((int) image.byteData[b11 - image.pixelStride - 1] & 0xff) + 0.5 * ((int) image.byteData[b11] & 0xff) + 0.5
							* ((int) image.byteData[b11 + image.pixelStride - 1] & 0xff) - 0.25 * ((int) image.byteData[b11 + 2 * image.pixelStride] & 0xff)));
				}
				else { // assume smooth area
					image.byteData[b11 - 1] = AdaptiveEdgeDemosaic.clampToByte((0.5 * ((int) image.byteData[b11] & 0xff) + 0.25 * (((int) image.byteData[b11 - image.rowStride - 1] & 0xff) + ((int) image.byteData[b11 + image.rowStride - 1] & 0xff) + ((int) image.byteData[b11 - image.pixelStride - 1] & 0xff) + ((int) image.byteData[b11 + image.pixelStride - 1] & 0xff)) - 0.125 * (((int) image.byteData[b11 - 2 * image.rowStride] & 0xff) + ((int) image.byteData[b11 + 2 * image.rowStride] & 0xff)
							+ ((int) image.byteData[b11 - 2 * image.pixelStride] & 0xff) + ((int) image.byteData[b11 + 2 * image.pixelStride] & 0xff))));
				}
			}
			// Checked once per cell row. After a cancel, rows already processed keep their new
			// greens and the rest stay untouched.
			if (isCancelled())
				return null;
		}

		// **********************************************************************
		// calculate estimates of all red and blue values
		// **********************************************************************

		for (int y = startRow; y < endRow; y += 2) {
			// ****** calculate and write row offset into the 2D array
			final int yw = y * image.rowStride;

			// Same cell walk as the green pass, but over exactly startRow to endRow, so this pass
			// writes only inside the band.
			for (int x = 2 * image.pixelStride; x < (image.rowStride - 2 * image.pixelStride); x += 2 * image.pixelStride) {
				final int xx = x + yw;
				final int r00 = xx + image.offset0; // "Red-5-Location"
				final int i01 = xx + image.offset1; // "Green-1-Location"
				final int i10 = xx + image.offset2; // "Green-2-Location"
				final int b11 = xx + image.offset3; // "Blue-5-Location"

				// Neighbour values used by the estimate and its limiter
				double T00; // first neighbour, channel being estimated
				double T01; // first neighbour, green
				double T02; // opposite neighbour, channel being estimated
				double T10; // green at the center
				double T11; // opposite neighbour, green

				// **********************************************************************
				// ///// calculate interpolated red estimates
				// **********************************************************************

				// Red-1
				T00 = (int) image.byteData[i01 - image.pixelStride - 1] & 0xff; // W
				T02 = (int) image.byteData[i01 + image.pixelStride - 1] & 0xff; // E
				T01 = (int) image.byteData[i01 - image.pixelStride] & 0xff; // W
				T10 = (int) image.byteData[i01] & 0xff; // Green (center)
				T11 = (int) image.byteData[i01 + image.pixelStride] & 0xff; // E
				// The +1 keeps the divisor nonzero when both neighbour greens are 0. It also makes
				// dB / dA the ratio of the red sum to the green sum.
				final double dA = T01 + T11 + 1;
				final double dB = T00 + T02 + 1;
				// Each side estimate adds the scaled green step from that neighbour to the centre.
				// Example: T00 100, T02 140, T01 110, T11 130 and T10 120 give dA = dB = 241, R1a
				// = 110 and R1b = 130.
				double R1a = T00 + (T10 - T01) / dA * dB;
				double R1b = T02 + (T10 - T11) / dA * dB;

				// color limiter: keep the estimate between the two neighbours
				final double sign = T00;
				// Th and Tl are the larger and smaller of the two same-channel neighbours. When
				// they are equal, Tdiff is 0 and the estimate is forced to that value.
				double Th = (sign < T02) ? T02 : T00;
				double Tl = (sign < T02) ? T00 : T02;
				final double Tdiff = Th - Tl;

				// Tl + 1 * Tdiff equals Th and Tl + 0 * Tdiff equals Tl, so these tests pin R1
				// into [Tl, Th]. In the example R1 = 120 is kept; with a centre green of 200 it
				// would be 200 and is cut to 140.
				double R1 = 0.5 * (R1a + R1b);
				if (R1 > Tl + 1 * Tdiff)
					R1 = Tl + 1 * Tdiff;
				else if (R1 < Tl + 0 * Tdiff)
					R1 = Tl + 0 * Tdiff;
				// Red is stored in the byte before the green sample of the same pixel.
				image.byteData[i01 - 1] = AdaptiveEdgeDemosaic.clampToByte(R1);

				// Red-2
				T00 = (int) image.byteData[i10 - image.rowStride - 1] & 0xff; // N
				// Same estimate and limiter as Red-1, using the north and south neighbours of the
				// other green site.
				T02 = (int) image.byteData[i10 + image.rowStride - 1] & 0xff; // S
				T01 = (int) image.byteData[i10 - image.rowStride] & 0xff; // N
				T10 = (int) image.byteData[i10] & 0xff; // Green (center)
				T11 = (int) image.byteData[i10 + image.rowStride] & 0xff; // S
				final double dA2 = T01 + T11 + 1;
				final double dB2 = T00 + T02 + 1;
				double R2a = T00 + (T10 - T01) / dA2 * dB2;
				double R2b = T02 + (T10 - T11) / dA2 * dB2;

				// color limiter
				final double sign2 = T00;
				double Th2 = (sign2 < T02) ? T02 : T00;
				double Tl2 = (sign2 < T02) ? T00 : T02;
				final double Tdiff2 = Th2 - Tl2;

				double R2 = 0.5 * (R2a + R2b);
				if (R2 > Tl2 + 1 * Tdiff2)
					R2 = Tl2 + 1 * Tdiff2;
				else if (R2 < Tl2 + 0 * Tdiff2)
					R2 = Tl2 + 0 * Tdiff2;
				image.byteData[i10 - 1] = AdaptiveEdgeDemosaic.clampToByte(R2);

				// Red-3: average of both diagonal estimates at the blue location
				T00 = ((int) image.byteData[b11 - image.pixelStride - image.rowStride - 2] & 0xff); // NW
				T02 = ((int) image.byteData[b11 + image.pixelStride + image.rowStride - 2] & 0xff); // SE
				T01 = ((int) image.byteData[b11 - image.pixelStride - image.rowStride - 1] & 0xff); // NW
				// This centre green was produced by the green pass. The diagonal greens at T01 and
				// T11 can lie in the neighbouring cell rows that the wider first pass covered.
				T10 = ((int) image.byteData[b11 - 1] & 0xff); // Green (center)
				T11 = ((int) image.byteData[b11 + image.pixelStride + image.rowStride - 1] & 0xff); // SE
				final double dA4 = T01 + T11 + 1;
				final double dB4 = T00 + T02 + 1;
				double B1a = T00 + (T10 - T01) / dA4 * dB4;
				double B1b = T02 + (T10 - T11) / dA4 * dB4;

				final double sign3 = T00;
				double Th4 = (sign3 < T02) ? T02 : T00;
				double Tl4 = (sign3 < T02) ? T00 : T02;
				final double Tdiff4 = Th4 - Tl4;

				double B1 = 0.5 * (B1a + B1b);
				if (B1 > Tl4 + 1 * Tdiff4)
					B1 = Tl4 + 1 * Tdiff4;
				else if (B1 < Tl4 + 0 * Tdiff4)
					B1 = Tl4 + 0 * Tdiff4;

				// Second diagonal, SW to NE, estimated and limited the same way as the NW/SE one.
				T00 = ((int) image.byteData[b11 - image.pixelStride + image.rowStride - 2] & 0xff); // SW
				T02 = ((int) image.byteData[b11 + image.pixelStride - image.rowStride - 2] & 0xff); // NE
				T01 = ((int) image.byteData[b11 - image.pixelStride + image.rowStride - 1] & 0xff); // SW
				T10 = ((int) image.byteData[b11 - 1] & 0xff); // Green (center)
				T11 = ((int) image.byteData[b11 + image.pixelStride - image.rowStride - 1] & 0xff); // NE
				final double dA6 = T01 + T11 + 1;
				final double dB6 = T00 + T02 + 1;
				double B2a = T00 + (T10 - T01) / dA6 * dB6;
				double B2b = T02 + (T10 - T11) / dA6 * dB6;

				final double sign5 = T00;
				double Th6 = (sign5 < T02) ? T02 : T00;
				double Tl6 = (sign5 < T02) ? T00 : T02;
				final double Tdiff6 = Th6 - Tl6;

				double B2 = 0.5 * (B2a + B2b);
				if (B2 > Tl6 + 1 * Tdiff6)
					B2 = Tl6 + 1 * Tdiff6;
				else if (B2 < Tl6 + 0 * Tdiff6)
					B2 = Tl6 + 0 * Tdiff6;

				// The red at the blue site is the mean of the two limited diagonal estimates, each
				// already inside its own neighbour range. It is written two bytes before the blue
				// sample.
				image.byteData[b11 - 2] = AdaptiveEdgeDemosaic.clampToByte(0.5 * (B1 + B2));

				// **********************************************************************
				// ///// calculate interpolated blue estimates
				// **********************************************************************

				// Blue-1
				T00 = (int) image.byteData[i10 - image.pixelStride + 1] & 0xff; // W
				// Blue-1 reads the bytes after the neighbours' green samples, treating them as
				// blue, and stores its result after the centre green.
				T02 = (int) image.byteData[i10 + image.pixelStride + 1] & 0xff; // E
				T01 = (int) image.byteData[i10 - image.pixelStride] & 0xff; // W
				T10 = (int) image.byteData[i10] & 0xff; // Green (center)
				T11 = (int) image.byteData[i10 + image.pixelStride] & 0xff; // E
				final double dA7 = T01 + T11 + 1;
				final double dB7 = T00 + T02 + 1;
				double B3a = T00 + (T10 - T01) / dA7 * dB7;
				double B3b = T02 + (T10 - T11) / dA7 * dB7;

				// color limiter
				final double sign6 = T00;
				double Th7 = (sign6 < T02) ? T02 : T00;
				double Tl7 = (sign6 < T02) ? T00 : T02;
				final double Tdiff7 = Th7 - Tl7;

				double B3 = 0.5 * (B3a + B3b);
				if (B3 > Tl7 + 1 * Tdiff7)
					B3 = Tl7 + 1 * Tdiff7;
				else if (B3 < Tl7 + 0 * Tdiff7)
					B3 = Tl7 + 0 * Tdiff7;
				image.byteData[i10 + 1] = AdaptiveEdgeDemosaic.clampToByte(B3);

				// Blue-2
				T00 = (int) image.byteData[i01 - image.rowStride + 1] & 0xff; // N
				// Same as Blue-1, but along the column through the first green site.
				T02 = (int) image.byteData[i01 + image.rowStride + 1] & 0xff; // S
				T01 = (int) image.byteData[i01 - image.rowStride] & 0xff; // N
				T10 = (int) image.byteData[i01] & 0xff; // Green (center)
				T11 = (int) image.byteData[i01 + image.rowStride] & 0xff; // S
				final double dA9 = T01 + T11 + 1;
				final double dB9 = T00 + T02 + 1;
				double B4a = T00 + (T10 - T01) / dA9 * dB9;
				double B4b = T02 + (T10 - T11) / dA9 * dB9;

				// color limiter
				final double sign7 = T00;
				double Th9 = (sign7 < T02) ? T02 : T00;
				double Tl9 = (sign7 < T02) ? T00 : T02;
				final double Tdiff9 = Th9 - Tl9;

				double B4 = 0.5 * (B4a + B4b);
				if (B4 > Tl9 + 1 * Tdiff9)
					B4 = Tl9 + 1 * Tdiff9;
				else if (B4 < Tl9 + 0 * Tdiff9)
					B4 = Tl9 + 0 * Tdiff9;
				image.byteData[i01 + 1] = AdaptiveEdgeDemosaic.clampToByte(B4);

				// Blue-3: average of both diagonal estimates at the red location
				T00 = ((int) image.byteData[r00 - image.pixelStride - image.rowStride + 2] & 0xff); // NW
				T02 = ((int) image.byteData[r00 + image.pixelStride + image.rowStride + 2] & 0xff); // SE
				T01 = ((int) image.byteData[r00 - image.pixelStride - image.rowStride + 1] & 0xff); // NW
				// The centre green comes from r00 + 1, written in the green pass. The diagonal
				// neighbours supply blue from two bytes after their red byte.
				T10 = ((int) image.byteData[r00 + 1] & 0xff); // Green (center)
				T11 = ((int) image.byteData[r00 + image.pixelStride + image.rowStride + 1] & 0xff); // SE
				final double dA10 = T01 + T11 + 1;
				final double dB10 = T00 + T02 + 1;
				double B5a = T00 + (T10 - T01) / dA10 * dB10;
				double B5b = T02 + (T10 - T11) / dA10 * dB10;

				final double sign8 = T00;
				double Th10 = (sign8 < T02) ? T02 : T00;
				double Tl10 = (sign8 < T02) ? T00 : T02;
				final double Tdiff10 = Th10 - Tl10;

				double B5 = 0.5 * (B5a + B5b);
				if (B5 > Tl10 + 1 * Tdiff10)
					B5 = Tl10 + 1 * Tdiff10;
				else if (B5 < Tl10 + 0 * Tdiff10)
					B5 = Tl10 + 0 * Tdiff10;

				T00 = ((int) image.byteData[r00 - image.pixelStride + image.rowStride + 2] & 0xff); // SW
				T02 = ((int) image.byteData[r00 + image.pixelStride - image.rowStride + 2] & 0xff); // NE
				T01 = ((int) image.byteData[r00 - image.pixelStride + image.rowStride + 1] & 0xff); // SW
				T10 = ((int) image.byteData[r00 + 1] & 0xff); // Green (center)
				T11 = ((int) image.byteData[r00 + image.pixelStride - image.rowStride + 1] & 0xff); // NE
				final double dA11 = T01 + T11 + 1;
				final double dB11 = T00 + T02 + 1;
				double B6a = T00 + (T10 - T01) / dA11 * dB11;
				double B6b = T02 + (T10 - T11) / dA11 * dB11;

				final double sign9 = T00;
				double Th11 = (sign9 < T02) ? T02 : T00;
				double Tl11 = (sign9 < T02) ? T00 : T02;
				final double Tdiff11 = Th11 - Tl11;

				double B6 = 0.5 * (B6a + B6b);
				// The final blue is the mean of this SW/NE estimate and the NW/SE estimate above,
				// mirroring Red-3.
				if (B6 > Tl11 + 1 * Tdiff11)
					B6 = Tl11 + 1 * Tdiff11;
				else if (B6 < Tl11 + 0 * Tdiff11)
					B6 = Tl11 + 0 * Tdiff11;

				// ****** Final estimate of blue value
				image.byteData[r00 + 2] = AdaptiveEdgeDemosaic.clampToByte(0.5 * (B5 + B6));
			}
			// Per-row cancellation again; a cancel here leaves the band with all of its greens but
			// only part of its red and blue estimates.
			if (isCancelled())
				return null;
		}
		// *******************************************************************************************
		if (isCancelled())
			return null;

		// Reached only when neither pass was cancelled.
		setProgress(100);
		return null;
	}

	/**
	 * SwingWorker runs done after doInBackground ends. get() then returns at once and rethrows a
	 * failure from demosaic as ExecutionException.
	 */
	@Override
	public void done() {
		try {
			get();
		}
		catch (final InterruptedException ignore) {
		}
		catch (final ExecutionException e) {
			// Label passed with the exception so that the dialog can name the worker that failed;
			// interruption and cancellation show no dialog.
			final String why = new String("ByteAdaptiveEdgeDemosaicWorker");
			WorkerErrorDialog.showWorkerError(e, why);
		}
		catch (final CancellationException e) {
		}
	}

	// Main task. Executed in background thread.
	@Override
	protected Object doInBackground() {
		// Returns demosaic's result, which is always null.
		return this.demosaic();
	}

}
