/*
 * Fills in the missing colour channel values of a mosaic image made of 2x2 cells, for one band of
 * cell rows given to the constructor, as a Swing background job. The image is held as unsigned
 * 16-bit samples in the owner task's short array, and the owner also supplies the row stride,
 * channel count, height and four cell offsets. doInBackground calls demosaicRows, which runs two
 * passes over the cells. The first weights horizontal and vertical neighbour averages by gradient
 * for one channel beside positions 0 and 3. The second estimates the rest from neighbour pairs
 * corrected by a guide channel, with its diagonal estimates reading values the first pass wrote.
 * Cancellation is polled after each cell row, and done reports any exception the work threw
 * through an error dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose result is always null; progress reaches 100 only when both passes finish
 * without a cancel being seen.
 */
class AdaptiveDemosaicWorker2 extends SwingWorker {

	/**
	 * Every read and write in both passes goes through this owner's array and geometry, so the
	 * array is shared with anything else holding the same owner.
	 */
	final AdaptiveAiryDiscDemosaicTask owner;
	/**
	 * Half-open range of top rows of cells: the second pass visits startRow, startRow+2, and so on
	 * while below endRow.
	 */
	private int startRow, endRow;

	/**
	 * Clamps the band to rows 2 through height-2, so neither pass takes the first two or last two
	 * rows as a cell's top row; the reads up to two rows above and below a cell rely on that
	 * border. For height 100 and a requested band of 0 to 100, the band becomes 2 to 98.
	 */
	AdaptiveDemosaicWorker2(AdaptiveAiryDiscDemosaicTask owner, int startRow,
			int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		if (this.startRow < 2) {
			this.startRow = 2;
		}
		this.endRow = endRow;
		if (this.endRow > owner.height - 2)
			this.endRow = owner.height - 2;
	}

	/**
	 * Runs both passes over the band and returns null in every case; an early return after a
	 * cancel check leaves later rows untouched and progress at 1. The second pass must follow the
	 * first, because its diagonal estimates for positions 0 and 3 read the values the first pass
	 * wrote at pos0+1 and pos3-1.
	 */
	protected Void demosaicRows() {

		if (isCancelled())
			return null;

		// SwingWorker progress must lie in 0 to 100; 1 marks that work began, and nothing between
		// 1 and 100 is reported afterwards.
		setProgress(1);

		// gradient-weighted fill next to positions 0 and 3, also over the cell row on each side of
		// the band, so that the second pass reads only values this worker has written, not values
		// a neighbouring band's worker may not have written yet
		for (int row = Math.max(2, startRow - 2); row < Math.min(owner.height - 2, endRow + 2); row += 2) {
			// With startRow 10, endRow 20 and height 100, this pass covers cell rows 8 to 20 while
			// the second covers 10 to 18; the step of 2 moves one row of 2x2 cells at a time.
			int rowOffset = owner.rowStride * row;
			// Columns step two pixels (2*channelCount array slots) and skip a two-pixel border at
			// each end, so reads two pixels left or right of a sample stay inside the row; with 3
			// channels, col runs 6, 12, and so on while below rowStride-6.
			for (int col = 2 * owner.channelCount; col < owner.rowStride
					- 2 * owner.channelCount; col += 2 * owner.channelCount) {

				// Array index of the cell's top-left pixel; the owner's four offsets then pick the
				// cell's sample positions from it.
				int pos = col + rowOffset;

				// the four sample positions of the 2x2 cell
				final int pos0 = pos + owner.offset0;
				final int pos1 = pos + owner.offset1;
				final int pos2 = pos + owner.offset2;
				final int pos3 = pos + owner.offset3;

				// Each measure adds the difference between the two neighbours' next-channel values
				// and a second difference of this channel over two pixels; the smaller measure
				// marks the smoother direction.
				double horizontal, vertical, sum;

				// position 0 is resolved independently

				horizontal = Math
						.abs((owner.shortData[pos0 - owner.channelCount + 1] & 0xffff)
								- (owner.shortData[pos0 + owner.channelCount + 1] & 0xffff))
						+ Math.abs(2
								* (owner.shortData[pos0] & 0xffff)
								- (owner.shortData[pos0 - 2
										* owner.channelCount] & 0xffff)
								- (owner.shortData[pos0 + 2
										* owner.channelCount] & 0xffff));

				// Same measure as horizontal, taken with neighbours one and two rows away.
				vertical = Math
						.abs((owner.shortData[pos0 - owner.rowStride + 1] & 0xffff)
								- (owner.shortData[pos0 + owner.rowStride + 1] & 0xffff))
						+ Math.abs(2
								* (owner.shortData[pos0] & 0xffff)
								- (owner.shortData[pos0 - 2 * owner.rowStride] & 0xffff)
								- (owner.shortData[pos0 + 2 * owner.rowStride] & 0xffff));

				sum = horizontal + vertical;
				// The weights are crossed: the horizontal average gets vertical/sum and the
				// vertical average gets horizontal/sum, so the smoother direction dominates. For
				// horizontal 10 and vertical 30 (sum 40), the result is 0.75 of the horizontal
				// average plus 0.25 of the vertical one.
				if (horizontal != 0 && vertical != 0) {
					owner.shortData[pos0 + 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort(((sum - horizontal)
									* (((owner.shortData[pos0
											- owner.channelCount + 1] & 0xffff) + (owner.shortData[pos0
											+ owner.channelCount + 1] & 0xffff)) / 2.0) + (sum - vertical)
									* (((owner.shortData[pos0
											- owner.rowStride + 1] & 0xffff) + (owner.shortData[pos0
											+ owner.rowStride + 1] & 0xffff)) / 2.0))
									/ sum);
				} // no horizontal difference
				else if (horizontal == 0 && vertical != 0) {
					// A zero horizontal measure gives the horizontal average full weight, which is
					// what the weighted formula would also give.
					owner.shortData[pos0 + 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort((((owner.shortData[pos0
									- owner.channelCount + 1] & 0xffff) + (owner.shortData[pos0
									+ owner.channelCount + 1] & 0xffff)) / 2.0));
				} // no vertical difference
				else if (horizontal != 0 && vertical == 0) {
					// Mirror case: only the vertical average is used.
					owner.shortData[pos0 + 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort((((owner.shortData[pos0
									- owner.rowStride + 1] & 0xffff) + (owner.shortData[pos0 + owner.rowStride
									+ 1] & 0xffff)) / 2.0));
				} else {
					// Both measures zero would make sum zero and the weighted formula would divide
					// by it, so the four neighbours are averaged equally instead.
					owner.shortData[pos0 + 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort((((owner.shortData[pos0
									- owner.channelCount + 1] & 0xffff)
									+ (owner.shortData[pos0 + owner.channelCount
											+ 1] & 0xffff)
									+ (owner.shortData[pos0 - owner.rowStride
											+ 1] & 0xffff) + (owner.shortData[pos0
									+ owner.rowStride + 1] & 0xffff)) / 4.0));
				}

				// position 3 is resolved independently

				horizontal = Math
						.abs((owner.shortData[pos3 - owner.channelCount - 1] & 0xffff)
								- (owner.shortData[pos3 + owner.channelCount - 1] & 0xffff))
						+ Math.abs(2
								* (owner.shortData[pos3] & 0xffff)
								- (owner.shortData[pos3 - 2
										* owner.channelCount] & 0xffff)
								- (owner.shortData[pos3 + 2
										* owner.channelCount] & 0xffff));

				vertical = Math
						.abs((owner.shortData[pos3 - owner.rowStride - 1] & 0xffff)
								- (owner.shortData[pos3 + owner.rowStride - 1] & 0xffff))
						+ Math.abs(2
								* (owner.shortData[pos3] & 0xffff)
								- (owner.shortData[pos3 - 2 * owner.rowStride] & 0xffff)
								- (owner.shortData[pos3 + 2 * owner.rowStride] & 0xffff));

				// Same branch rules as for position 0, now writing the channel one slot before
				// position 3's value from that channel in the pixels one to each side and one row
				// above and below.
				sum = horizontal + vertical;
				if (horizontal != 0 && vertical != 0) {
					owner.shortData[pos3 - 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort(((sum - horizontal)
									* (((owner.shortData[pos3
											- owner.channelCount - 1] & 0xffff) + (owner.shortData[pos3
											+ owner.channelCount - 1] & 0xffff)) / 2.0) + (sum - vertical)
									* (((owner.shortData[pos3
											- owner.rowStride - 1] & 0xffff) + (owner.shortData[pos3
											+ owner.rowStride - 1] & 0xffff)) / 2.0))
									/ sum);
				} // no horizontal difference
				else if (horizontal == 0 && vertical != 0) {
					owner.shortData[pos3 - 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort((((owner.shortData[pos3
									- owner.channelCount - 1] & 0xffff) + (owner.shortData[pos3
									+ owner.channelCount - 1] & 0xffff)) / 2.0));
				} // no vertical difference
				else if (horizontal != 0 && vertical == 0) {
					owner.shortData[pos3 - 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort((((owner.shortData[pos3
									- owner.rowStride - 1] & 0xffff) + (owner.shortData[pos3
									+ owner.rowStride - 1] & 0xffff)) / 2.0));
				} else {
					owner.shortData[pos3 - 1] = AdaptiveAiryDiscDemosaicTask
							.clampToShort((((owner.shortData[pos3
									- owner.channelCount - 1] & 0xffff)
									+ (owner.shortData[pos3 + owner.channelCount
											- 1] & 0xffff)
									+ (owner.shortData[pos3 - owner.rowStride
											- 1] & 0xffff) + (owner.shortData[pos3
									+ owner.rowStride - 1] & 0xffff)) / 4.0));
				}

			}

			// Polled once per cell row, so a cancel stops this pass after at most one more row of
			// cells.
			if (isCancelled())
				return null;
		}

		// fill the remaining values from their neighbours, each estimate
		// clamped to the range of the two neighbours used

		for (int row = startRow; row < endRow; row += 2) {
			// This pass visits only the band's own cell rows, and every cell it visits was also
			// visited by the first pass.
			int rowOffset = owner.rowStride * row;
			for (int col = 2 * owner.channelCount; col < owner.rowStride
					- 2 * owner.channelCount; col += 2 * owner.channelCount) {

				int pos = col + rowOffset;

				// the four sample positions of the 2x2 cell
				final int pos0 = pos + owner.offset0;
				final int pos1 = pos + owner.offset1;
				final int pos2 = pos + owner.offset2;
				final int pos3 = pos + owner.offset3;

				double left, right, up, center, down;
				double verticalGradient, horizontalGradient, verticalInterp, horizontalInterp;
				double gradientMax, gradientMin;
				double greenInterp;

				// get needed values
				left = owner.shortData[pos1 - owner.channelCount - 1] & 0xffff;
				// This block estimates the channel before position 1's from the pixels one to the
				// left and right. left and right hold that channel there, up and down hold
				// position 1's channel there, and center is position 1's own value; the names do
				// not follow screen directions here.
				right = owner.shortData[pos1 + owner.channelCount - 1] & 0xffff;
				up = owner.shortData[pos1 - owner.channelCount] & 0xffff;
				center = owner.shortData[pos1] & 0xffff;
				down = owner.shortData[pos1 + owner.channelCount] & 0xffff;

				// Adding 16 keeps both sums positive, so the division below cannot be by zero when
				// up and down are both 0; the ratio horizontalGradient/verticalGradient scales the
				// guide-channel differences into the target channel.
				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				// Orders the two neighbours for the clamp below; on a tie both bounds hold the
				// same value.
				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				// Worked example: left 100, right 120, up 200, down 220, center 210 give sums 436
				// and 236, estimates 100+10/436*236≈105.4 and 120-5.4≈114.6, and a mean of 110,
				// which lies within 100..120 and is kept.
				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				// limit value to permitted range
				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				// With factors 1.00 and 0 the permitted range above is exactly [gradientMin,
				// gradientMax], so the stored estimate never leaves the span of its two neighbours
				// before clampToShort converts it.
				owner.shortData[pos1 - 1] = AdaptiveAiryDiscDemosaicTask
						.clampToShort(greenInterp);

				// get needed values
				left = owner.shortData[pos2 - owner.rowStride - 1] & 0xffff;
				// Same estimate for position 2, but along the column: neighbours one row above and
				// below, writing the channel before position 2's.
				right = owner.shortData[pos2 + owner.rowStride - 1] & 0xffff;
				up = owner.shortData[pos2 - owner.rowStride] & 0xffff;
				center = owner.shortData[pos2] & 0xffff;
				down = owner.shortData[pos2 + owner.rowStride] & 0xffff;

				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				owner.shortData[pos2 - 1] = AdaptiveAiryDiscDemosaicTask
						.clampToShort(greenInterp);

				// position 3: average of the two diagonal estimates

				// get needed values
				left = owner.shortData[pos3 - owner.channelCount
						- owner.rowStride - 2] & 0xffff;
				// Diagonal neighbours one pixel and one row away along one axis; center reads the
				// pos3-1 value written by the first pass, and the target is the channel two slots
				// before position 3's.
				right = owner.shortData[pos3 + owner.channelCount
						+ owner.rowStride - 2] & 0xffff;
				up = owner.shortData[pos3 - owner.channelCount
						- owner.rowStride - 1] & 0xffff;
				center = owner.shortData[pos3 - 1] & 0xffff;
				down = owner.shortData[pos3 + owner.channelCount
						+ owner.rowStride - 1] & 0xffff;

				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				// Keeps the first diagonal's clamped estimate, because greenInterp is reused for
				// the second diagonal.
				double greenInterp2 = greenInterp;

				// now the other diagonal
				// get needed values
				left = owner.shortData[pos3 - owner.channelCount
						+ owner.rowStride - 2] & 0xffff;
				right = owner.shortData[pos3 + owner.channelCount
						- owner.rowStride - 2] & 0xffff;
				up = owner.shortData[pos3 - owner.channelCount
						+ owner.rowStride - 1] & 0xffff;
				center = owner.shortData[pos3 - 1] & 0xffff;
				down = owner.shortData[pos3 + owner.channelCount
						- owner.rowStride - 1] & 0xffff;

				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				// Each diagonal is clamped to its own pair before averaging, so the stored value
				// lies between the smallest and largest of the four diagonal neighbours.
				owner.shortData[pos3 - 2] = AdaptiveAiryDiscDemosaicTask
						.clampToShort(0.5 * (greenInterp2 + greenInterp));

				// get needed values
				left = owner.shortData[pos2 - owner.channelCount + 1] & 0xffff;
				// The channel after position 2's is estimated from the pixels to its left and
				// right, with position 2's own channel as the guide.
				right = owner.shortData[pos2 + owner.channelCount + 1] & 0xffff;
				up = owner.shortData[pos2 - owner.channelCount] & 0xffff;
				center = owner.shortData[pos2] & 0xffff;
				down = owner.shortData[pos2 + owner.channelCount] & 0xffff;

				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				owner.shortData[pos2 + 1] = AdaptiveAiryDiscDemosaicTask
						.clampToShort(greenInterp);

				// get needed values
				left = owner.shortData[pos1 - owner.rowStride + 1] & 0xffff;
				// The channel after position 1's is estimated from the rows above and below, with
				// position 1's own channel as the guide.
				right = owner.shortData[pos1 + owner.rowStride + 1] & 0xffff;
				up = owner.shortData[pos1 - owner.rowStride] & 0xffff;
				center = owner.shortData[pos1] & 0xffff;
				down = owner.shortData[pos1 + owner.rowStride] & 0xffff;

				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				owner.shortData[pos1 + 1] = AdaptiveAiryDiscDemosaicTask
						.clampToShort(greenInterp);

				// position 0: average of the two diagonal estimates

				// get needed values
				left = owner.shortData[pos0 - owner.channelCount
						- owner.rowStride + 2] & 0xffff;
				right = owner.shortData[pos0 + owner.channelCount
						+ owner.rowStride + 2] & 0xffff;
				up = owner.shortData[pos0 - owner.channelCount
						- owner.rowStride + 1] & 0xffff;
				// The guide for position 0's diagonals is pos0+1, written by the first pass, and
				// the target is the channel two slots after position 0's.
				center = owner.shortData[pos0 + 1] & 0xffff;
				down = owner.shortData[pos0 + owner.channelCount
						+ owner.rowStride + 1] & 0xffff;

				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				// Saved for the same reason as greenInterp2.
				double greenInterp3 = greenInterp;

				// now the other diagonal
				// get needed values
				left = owner.shortData[pos0 - owner.channelCount
						+ owner.rowStride + 2] & 0xffff;
				right = owner.shortData[pos0 + owner.channelCount
						- owner.rowStride + 2] & 0xffff;
				up = owner.shortData[pos0 - owner.channelCount
						+ owner.rowStride + 1] & 0xffff;
				center = owner.shortData[pos0 + 1] & 0xffff;
				down = owner.shortData[pos0 + owner.channelCount
						- owner.rowStride + 1] & 0xffff;

				verticalGradient = up + down + 16.0;
				horizontalGradient = left + right + 16.0;

				// estimate from the first neighbour
				horizontalInterp = left + 1.00 * (center - up)
						/ verticalGradient * horizontalGradient;

				// estimate from the second neighbour
				verticalInterp = right + 1.00 * (center - down)
						/ verticalGradient * horizontalGradient;

				gradientMax = left;// true when left > right
				gradientMin = right;
				if (right > left) {
					gradientMax = right;
					gradientMin = left;
				}

				greenInterp = 0.5 * (horizontalInterp + verticalInterp);

				if (greenInterp > gradientMin + 1.00
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 1.00
							* (gradientMax - gradientMin);
				else if (greenInterp < gradientMin + 0
						* (gradientMax - gradientMin))
					greenInterp = gradientMin + 0 * (gradientMax - gradientMin);

				owner.shortData[pos0 + 2] = AdaptiveAiryDiscDemosaicTask
						.clampToShort(0.5 * (greenInterp3 + greenInterp));

			}

			// A cancel seen here leaves the band's later cell rows without their second-pass
			// values.
			if (isCancelled())
				return null;

		}

		// exit condition
		if (isCancelled())
			return null;

		// Reached only when no cancel was seen; listeners get the final progress event.
		setProgress(100);
		return null;
	}

	/**
	 * Runs on the event dispatch thread once doInBackground ends, normally or by cancel. get()
	 * does not block here and rethrows any exception from demosaicRows wrapped in
	 * ExecutionException, the only case shown to the user; interruption and cancellation are
	 * ignored.
	 */
	@Override
	public void done() {

		try {
			get();
		} catch (InterruptedException e) {

		} catch (ExecutionException e) {
			// The fixed label string identifies this worker in the error dialog.
			WorkerErrorDialog.showWorkerError(e, new String(
					"ShortAdaptiveAiryDiscDemosaicWorker"));

		} catch (CancellationException e) {

		}

	}

	/**
	 * Runs on a SwingWorker background thread, so both passes write the shared array off the event
	 * dispatch thread.
	 */
	@Override
	protected Object doInBackground() {
		return demosaicRows();

	}

}
