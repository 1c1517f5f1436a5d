/*
 * Fills missing colour samples in one band of rows of a shared int array, working in place on
 * values read as unsigned 32-bit. The band is walked in two-row, two-pixel cells, and each cell
 * has four sample positions, idx0 to idx3, set by the owner's offsets. Phase 1 fills idx0 + 1 and
 * idx3 - 1 along the direction with the smaller gradient. Phase 2 then fills six more positions
 * from neighbour pairs, using ratio-corrected averages clamped to each pair's range, and it reads
 * phase 1's output. doInBackground runs interpolate off the event thread, and done reports any
 * failure through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker that fills missing colour samples in owner.intData for the rows [startRow, endRow),
 * in place. Several workers can share one owner, each on its own band of rows; where bands
 * overlap, each worker writes the same values there.
 */
class IntegerAdaptiveEdgeDemosaicWorker extends SwingWorker {

	/**
	 * Inclusive first row of the band. The constructor raises it to at least 2, so that reads two
	 * rows up (2 * rowStride) stay at or above row 0 before the channel offsets are added.
	 */
	private int startRow;
	/**
	 * Exclusive end row. It is lowered to at most height - 2, so that reads two rows down stay
	 * inside the image rows.
	 */
	private int endRow;
	/**
	 * Shared with any other workers on the same image. Only owner.intData is written, and only at
	 * the positions named in interpolate.
	 */
	final AdaptiveEdgeDemosaic owner;

	/**
	 * Out-of-range bounds are clamped, not rejected. For example, with height 100, new
	 * worker(owner, 0, 100) covers rows 2 to 97. If the clamped startRow is not below endRow,
	 * phase 2 does nothing, though phase 1 can still write rows next to the band.
	 */
	IntegerAdaptiveEdgeDemosaicWorker(AdaptiveEdgeDemosaic owner, int startRow, int endRow) {
		super();
		this.owner = owner;
		this.startRow = startRow;
		if (this.startRow < 2) {
			this.startRow = 2;
		}
		this.endRow = endRow;
		if (this.endRow > owner.height - 2) {
			this.endRow = owner.height - 2;
		}
	}

	/**
	 * Phase 2 reads values that phase 1 wrote, such as idx0+1 and idx3-1, so phase 1 must finish
	 * over the whole band before phase 2 starts. Near a band edge, phase 2 also reads the cell row
	 * next to the band, so phase 1 covers that row too rather than wait for another worker.
	 */
	protected Void interpolate() {
		int pix, idx0, idx1, idx2, idx3, row, col, rowBase;
		double diffH0, diffV0, diffH3, diffV3;
		double v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12;
		double v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23, v24, v25;
		double v26, v27, v28, v29, v30, v31, v32, v33, v34, v35, v36, v37, v38;
		double v39, v40, v41, v42, v43, v44, v45, v46, v47, v48, v49, v50, v51;
		double v52, v53, v54, v55, v56, v57, v58, v59, v60, v61, v62, v63, v64;
		double v65, v66, v67, v68, v69, v70, v71, v72, v73, v74, v75, v76, v77;
		double v78, v79, v80, v81, v82, v83, v84, v85, v86, v87, v88, v89, v90;
		double v91, v92, v93, v94, v95, v96, v97, v98, v99, v100, v101, v102, v103;

		// When cancelled before any work, nothing in intData changes and progress is not set.
		if (this.isCancelled()) {
			return null;
		}
		// Progress 1 marks the start, and only a run that is never cancelled reaches 100.
		this.setProgress(1);

		//phase 1: fill the missing channel along the direction with the smaller gradient, also
		// over the cell row on each side of the band, which phase 2 reads
		for (row = Math.max(2, this.startRow - 2); row < Math.min(owner.height - 2, endRow + 2); row += 2) {
			// Offset of the row's first element in intData. rowStride is the distance between
			// consecutive rows, in array elements.
			rowBase = owner.rowStride * row;
			// Steps one two-pixel cell at a time and keeps two pixels clear at each end of the
			// row, which is the horizontal reach of the 2 * pixelStride reads.
			for (col = 2 * owner.pixelStride; col < owner.rowStride - 2 * owner.pixelStride; col += 2 * owner.pixelStride) {
				pix = col + rowBase;
				// The four sample positions of the cell. idx1 and idx2 are not read in this phase.
				idx0 = pix + owner.offset0;
				idx1 = pix + owner.offset1;
				idx2 = pix + owner.offset2;
				idx3 = pix + owner.offset3;

				// Horizontal gradient at idx0: the difference of the two horizontal neighbours in
				// the idx0 + 1 channel, plus the second difference of the idx0 channel. The &
				// 0xFFFFFFFFL mask reads each int as unsigned.
				diffH0 = Math.abs((owner.intData[idx0 - owner.pixelStride + 1] & 0xFFFFFFFFL) - (owner.intData[idx0 + owner.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2 * (owner.intData[idx0] & 0xFFFFFFFFL) - (owner.intData[idx0 - 2 * owner.pixelStride] & 0xFFFFFFFFL) - (owner.intData[idx0 + 2 * owner.pixelStride] & 0xFFFFFFFFL));
				// The same measure taken vertically, with rowStride in place of pixelStride.
				diffV0 = Math.abs((owner.intData[idx0 - owner.rowStride + 1] & 0xFFFFFFFFL) - (owner.intData[idx0 + owner.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2 * (owner.intData[idx0] & 0xFFFFFFFFL) - (owner.intData[idx0 - 2 * owner.rowStride] & 0xFFFFFFFFL) - (owner.intData[idx0 + 2 * owner.rowStride] & 0xFFFFFFFFL));
				// A larger horizontal gradient means an edge across the row, so the value is
				// interpolated vertically along the edge, and the other way round for a larger
				// vertical gradient.
				if (diffH0 > diffV0) {
					// Vertical average of the two idx0 + 1 neighbours, plus a second-difference
					// correction from the idx0 channel; the weights sum to 1. Example: the values
					// 80, 90, 100, 110 and 120, top to bottom, give -20 + 45 + 50 + 55 - 30 = 100.
					owner.intData[idx0 + 1] =
						AdaptiveEdgeDemosaic.clampToInt(-0.25 * (owner.intData[idx0 - 2 * owner.rowStride] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx0 - owner.rowStride + 1] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx0] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx0 + owner.rowStride + 1] & 0xFFFFFFFFL) - 0.25 * (owner.intData[idx0 + 2 * owner.rowStride] & 0xFFFFFFFFL));
				} else if (diffV0 > diffH0) {
					// Horizontal form of the same five-point formula.
					owner.intData[idx0 + 1] =
						AdaptiveEdgeDemosaic.clampToInt(-0.25 * (owner.intData[idx0 - 2 * owner.pixelStride] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx0 - owner.pixelStride + 1] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx0] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx0 + owner.pixelStride + 1] & 0xFFFFFFFFL) - 0.25 * (owner.intData[idx0 + 2 * owner.pixelStride] & 0xFFFFFFFFL));
				} else {
					//no preferred direction: use both
					owner.intData[idx0 + 1] =
						AdaptiveEdgeDemosaic.clampToInt(0.5 * (owner.intData[idx0] & 0xFFFFFFFFL) + 0.25 * ((owner.intData[idx0 - owner.rowStride + 1] & 0xFFFFFFFFL) + (owner.intData[idx0 + owner.rowStride + 1] & 0xFFFFFFFFL) + (owner.intData[idx0 - owner.pixelStride + 1] & 0xFFFFFFFFL) + (owner.intData[idx0 + owner.pixelStride + 1] & 0xFFFFFFFFL)) - 0.125 * ((owner.intData[idx0 - 2 * owner.rowStride] & 0xFFFFFFFFL) + (owner.intData[idx0 + 2 * owner.rowStride] & 0xFFFFFFFFL) + (owner.intData[idx0 - 2 * owner.pixelStride] & 0xFFFFFFFFL) + (owner.intData[idx0 + 2 * owner.pixelStride] & 0xFFFFFFFFL)));
				}

				// The same test for idx3, whose missing channel sits at idx3 - 1, so the neighbour
				// reads shift by -1 instead of +1.
				diffH3 = Math.abs((owner.intData[idx3 - owner.pixelStride - 1] & 0xFFFFFFFFL) - (owner.intData[idx3 + owner.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2 * (owner.intData[idx3] & 0xFFFFFFFFL) - (owner.intData[idx3 - 2 * owner.pixelStride] & 0xFFFFFFFFL) - (owner.intData[idx3 + 2 * owner.pixelStride] & 0xFFFFFFFFL));
				diffV3 = Math.abs((owner.intData[idx3 - owner.rowStride - 1] & 0xFFFFFFFFL) - (owner.intData[idx3 + owner.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2 * (owner.intData[idx3] & 0xFFFFFFFFL) - (owner.intData[idx3 - 2 * owner.rowStride] & 0xFFFFFFFFL) - (owner.intData[idx3 + 2 * owner.rowStride] & 0xFFFFFFFFL));
				if (diffH3 > diffV3) {
					owner.intData[idx3 - 1] =
						AdaptiveEdgeDemosaic.clampToInt(-0.25 * (owner.intData[idx3 - 2 * owner.rowStride] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx3 - owner.rowStride - 1] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx3] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx3 + owner.rowStride - 1] & 0xFFFFFFFFL) - 0.25 * (owner.intData[idx3 + 2 * owner.rowStride] & 0xFFFFFFFFL));
				} else if (diffV3 > diffH3) {
					owner.intData[idx3 - 1] =
						AdaptiveEdgeDemosaic.clampToInt(-0.25 * (owner.intData[idx3 - 2 * owner.pixelStride] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx3 - owner.pixelStride - 1] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx3] & 0xFFFFFFFFL) + 0.5 * (owner.intData[idx3 + owner.pixelStride - 1] & 0xFFFFFFFFL) - 0.25 * (owner.intData[idx3 + 2 * owner.pixelStride] & 0xFFFFFFFFL));
				} else {
					//no preferred direction: use both
					owner.intData[idx3 - 1] =
						AdaptiveEdgeDemosaic.clampToInt(0.5 * (owner.intData[idx3] & 0xFFFFFFFFL) + 0.25 * ((owner.intData[idx3 - owner.rowStride - 1] & 0xFFFFFFFFL) + (owner.intData[idx3 + owner.rowStride - 1] & 0xFFFFFFFFL) + (owner.intData[idx3 - owner.pixelStride - 1] & 0xFFFFFFFFL) + (owner.intData[idx3 + owner.pixelStride - 1] & 0xFFFFFFFFL)) - 0.125 * ((owner.intData[idx3 - 2 * owner.rowStride] & 0xFFFFFFFFL) + (owner.intData[idx3 + 2 * owner.rowStride] & 0xFFFFFFFFL) + (owner.intData[idx3 - 2 * owner.pixelStride] & 0xFFFFFFFFL) + (owner.intData[idx3 + 2 * owner.pixelStride] & 0xFFFFFFFFL)));
				}
			} //for col
			// Cancellation is checked once per row, so a cancelled run can leave the band partly
			// filled, and rows already written keep their new values.
			if (this.isCancelled()) {
				return null;
			}
		} //for row

		// phase 2: fill the remaining channels from neighbours, clamped to the neighbours' range
		for (row = this.startRow; row < endRow; row += 2) {
			rowBase = owner.rowStride * row;
			for (col = 2 * owner.pixelStride; col < owner.rowStride - 2 * owner.pixelStride; col += 2 * owner.pixelStride) {
				pix = col + rowBase;
				// Positions are recomputed for the second pass. By now the phase 1 writes at idx0
				// + 1 and idx3 - 1 are complete for this row and for the rows next to it.
				idx0 = pix + owner.offset0;
				idx1 = pix + owner.offset1;
				idx2 = pix + owner.offset2;
				idx3 = pix + owner.offset3;

				// horizontal neighbours of idx1
				v0 = owner.intData[idx1 - owner.pixelStride - 1] & 0xFFFFFFFFL;
				// v0 and v1 are the two horizontal neighbours in the channel being filled at idx1
				// - 1. v2, v3 and v4 are the idx1 channel at the left neighbour, here, and at the
				// right neighbour.
				v1 = owner.intData[idx1 + owner.pixelStride - 1] & 0xFFFFFFFFL;
				v2 = owner.intData[idx1 - owner.pixelStride] & 0xFFFFFFFFL;
				v3 = owner.intData[idx1] & 0xFFFFFFFFL;
				v4 = owner.intData[idx1 + owner.pixelStride] & 0xFFFFFFFFL;
				// UINT_SCALE is added to each of the sums v5 and v6, so two zero neighbours divide
				// by UINT_SCALE rather than by a bare zero sum.
				v5 = v2 + v4 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v6 = v0 + v1 + AdaptiveEdgeDemosaic.UINT_SCALE;
				// Averaging v7 and v8 gives (v0 + v1) / 2 plus half of (2*v3 - v2 - v4) scaled by
				// v6 / v5. That is the known channel's second difference, rescaled by the ratio of
				// the two channels' local sums.
				v7 = v0 + (1.0 * (v3 - v2) / v5) * v6;
				v8 = v1 + (1.0 * (v3 - v4) / v5) * v6;
				v9 = v0;
				v10 = v1;
				// Orders the pair so that v9 holds the larger neighbour and v10 the smaller.
				if (v1 > v9) {
					v9 = v1;
					v10 = v0;
				}
				v11 = v9 - v10;
				v12 = 0.5 * (v7 + v8);
				// Clamps the estimate to [v10, v10 + v11], the range spanned by the two
				// neighbours; the 1.0 and 0.0 factors leave those bounds unchanged. Example: v0 =
				// 100, v1 = 200 and v12 = 250 give v11 = 100 and a final v12 of 200.
				if (v12 > v10 + 1.0 * v11) {
					v12 = v10 + 1.0 * v11;
				} else if (v12 < v10 + 0.0 * v11) {
					v12 = v10 + 0.0 * v11;
				}
				owner.intData[idx1 - 1] = AdaptiveEdgeDemosaic.clampToInt(v12);

				// vertical neighbours of idx2
				v13 = owner.intData[idx2 - owner.rowStride - 1] & 0xFFFFFFFFL;
				v14 = owner.intData[idx2 + owner.rowStride - 1] & 0xFFFFFFFFL;
				v15 = owner.intData[idx2 - owner.rowStride] & 0xFFFFFFFFL;
				v16 = owner.intData[idx2] & 0xFFFFFFFFL;
				v17 = owner.intData[idx2 + owner.rowStride] & 0xFFFFFFFFL;
				// The same ratio-corrected, range-clamped estimate as for idx1 - 1, taken
				// vertically at idx2 in rowStride steps and written to idx2 - 1.
				v18 = v15 + v17 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v19 = v13 + v14 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v20 = v13 + (1.0 * (v16 - v15) / v18) * v19;
				v21 = v14 + (1.0 * (v16 - v17) / v18) * v19;
				v22 = v13;
				v23 = v14;
				if (v14 > v22) {
					v22 = v14;
					v23 = v13;
				}
				v24 = v22 - v23;
				v25 = 0.5 * (v20 + v21);
				if (v25 > v23 + 1.0 * v24) {
					v25 = v23 + 1.0 * v24;
				} else if (v25 < v23 + 0.0 * v24) {
					v25 = v23 + 0.0 * v24;
				}
				owner.intData[idx2 - 1] = AdaptiveEdgeDemosaic.clampToInt(v25);

				// first diagonal of idx3
				v26 = owner.intData[idx3 - owner.pixelStride - owner.rowStride - 2] & 0xFFFFFFFFL;
				// v26 and v27 are the up-left and down-right diagonal neighbours in the idx3 - 2
				// channel. v28 and v30 are the same neighbours in the idx3 - 1 channel.
				v27 = owner.intData[idx3 + owner.pixelStride + owner.rowStride - 2] & 0xFFFFFFFFL;
				v28 = owner.intData[idx3 - owner.pixelStride - owner.rowStride - 1] & 0xFFFFFFFFL;
				// idx3 - 1 was written by phase 1, so this diagonal estimate depends on phase 1
				// having finished for this row and the rows next to it.
				v29 = owner.intData[idx3 - 1] & 0xFFFFFFFFL;
				v30 = owner.intData[idx3 + owner.pixelStride + owner.rowStride - 1] & 0xFFFFFFFFL;
				v31 = v28 + v30 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v32 = v26 + v27 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v33 = v26 + (1.0 * (v29 - v28) / v31) * v32;
				v34 = v27 + (1.0 * (v29 - v30) / v31) * v32;
				v35 = v26;
				v36 = v27;
				if (v27 > v35) {
					v35 = v27;
					v36 = v26;
				}
				v37 = v35 - v36;
				v38 = 0.5 * (v33 + v34);
				if (v38 > v36 + 1.0 * v37) {
					v38 = v36 + 1.0 * v37;
				} else if (v38 < v36 + 0.0 * v37) {
					v38 = v36 + 0.0 * v37;
				}

				// second diagonal of idx3, averaged with the first
				v39 = owner.intData[idx3 - owner.pixelStride + owner.rowStride - 2] & 0xFFFFFFFFL;
				v40 = owner.intData[idx3 + owner.pixelStride - owner.rowStride - 2] & 0xFFFFFFFFL;
				v41 = owner.intData[idx3 - owner.pixelStride + owner.rowStride - 1] & 0xFFFFFFFFL;
				// v42 reads the same element as v29. This second diagonal uses the up-right and
				// down-left neighbours instead.
				v42 = owner.intData[idx3 - 1] & 0xFFFFFFFFL;
				v43 = owner.intData[idx3 + owner.pixelStride - owner.rowStride - 1] & 0xFFFFFFFFL;
				v44 = v41 + v43 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v45 = v39 + v40 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v46 = v39 + (1.0 * (v42 - v41) / v44) * v45;
				v47 = v40 + (1.0 * (v42 - v43) / v44) * v45;
				v48 = v39;
				v49 = v40;
				if (v40 > v48) {
					v48 = v40;
					v49 = v39;
				}
				v50 = v48 - v49;
				v51 = 0.5 * (v46 + v47);
				if (v51 > v49 + 1.0 * v50) {
					v51 = v49 + 1.0 * v50;
				} else if (v51 < v49 + 0.0 * v50) {
					v51 = v49 + 0.0 * v50;
				}
				// Each diagonal estimate is clamped to its own pair's range before the two are
				// averaged, so the result lies between the smallest and the largest of the four
				// diagonal neighbours.
				owner.intData[idx3 - 2] = AdaptiveEdgeDemosaic.clampToInt(0.5 * (v38 + v51));

				// horizontal neighbours of idx2
				v52 = owner.intData[idx2 - owner.pixelStride + 1] & 0xFFFFFFFFL;
				v53 = owner.intData[idx2 + owner.pixelStride + 1] & 0xFFFFFFFFL;
				v54 = owner.intData[idx2 - owner.pixelStride] & 0xFFFFFFFFL;
				v55 = owner.intData[idx2] & 0xFFFFFFFFL;
				v56 = owner.intData[idx2 + owner.pixelStride] & 0xFFFFFFFFL;
				v57 = v54 + v56 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v58 = v52 + v53 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v59 = v52 + (1.0 * (v55 - v54) / v57) * v58;
				v60 = v53 + (1.0 * (v55 - v56) / v57) * v58;
				v61 = v52;
				v62 = v53;
				if (v53 > v61) {
					v61 = v53;
					v62 = v52;
				}
				v63 = v61 - v62;
				v64 = 0.5 * (v59 + v60);
				if (v64 > v62 + 1.0 * v63) {
					v64 = v62 + 1.0 * v63;
				} else if (v64 < v62 + 0.0 * v63) {
					v64 = v62 + 0.0 * v63;
				}
				// Horizontal estimate at idx2 for the channel at idx2 + 1, built the same way as
				// the one at idx1 - 1.
				owner.intData[idx2 + 1] = AdaptiveEdgeDemosaic.clampToInt(v64);

				// vertical neighbours of idx1
				v65 = owner.intData[idx1 - owner.rowStride + 1] & 0xFFFFFFFFL;
				v66 = owner.intData[idx1 + owner.rowStride + 1] & 0xFFFFFFFFL;
				v67 = owner.intData[idx1 - owner.rowStride] & 0xFFFFFFFFL;
				v68 = owner.intData[idx1] & 0xFFFFFFFFL;
				v69 = owner.intData[idx1 + owner.rowStride] & 0xFFFFFFFFL;
				v70 = v67 + v69 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v71 = v65 + v66 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v72 = v65 + (1.0 * (v68 - v67) / v70) * v71;
				v73 = v66 + (1.0 * (v68 - v69) / v70) * v71;
				v74 = v65;
				v75 = v66;
				if (v66 > v74) {
					v74 = v66;
					v75 = v65;
				}
				v76 = v74 - v75;
				v77 = 0.5 * (v72 + v73);
				if (v77 > v75 + 1.0 * v76) {
					v77 = v75 + 1.0 * v76;
				} else if (v77 < v75 + 0.0 * v76) {
					v77 = v75 + 0.0 * v76;
				}
				// Vertical estimate at idx1 for the channel at idx1 + 1.
				owner.intData[idx1 + 1] = AdaptiveEdgeDemosaic.clampToInt(v77);

				// first diagonal of idx0
				v78 = owner.intData[idx0 - owner.pixelStride - owner.rowStride + 2] & 0xFFFFFFFFL;
				v79 = owner.intData[idx0 + owner.pixelStride + owner.rowStride + 2] & 0xFFFFFFFFL;
				v80 = owner.intData[idx0 - owner.pixelStride - owner.rowStride + 1] & 0xFFFFFFFFL;
				// Reads idx0 + 1 as filled by phase 1, as does v94 below.
				v81 = owner.intData[idx0 + 1] & 0xFFFFFFFFL;
				v82 = owner.intData[idx0 + owner.pixelStride + owner.rowStride + 1] & 0xFFFFFFFFL;
				v83 = v80 + v82 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v84 = v78 + v79 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v85 = v78 + (1.0 * (v81 - v80) / v83) * v84;
				v86 = v79 + (1.0 * (v81 - v82) / v83) * v84;
				v87 = v78;
				v88 = v79;
				if (v79 > v87) {
					v87 = v79;
					v88 = v78;
				}
				v89 = v87 - v88;
				v90 = 0.5 * (v85 + v86);
				if (v90 > v88 + 1.0 * v89) {
					v90 = v88 + 1.0 * v89;
				} else if (v90 < v88 + 0.0 * v89) {
					v90 = v88 + 0.0 * v89;
				}

				// second diagonal of idx0, averaged with the first
				v91 = owner.intData[idx0 - owner.pixelStride + owner.rowStride + 2] & 0xFFFFFFFFL;
				v92 = owner.intData[idx0 + owner.pixelStride - owner.rowStride + 2] & 0xFFFFFFFFL;
				v93 = owner.intData[idx0 - owner.pixelStride + owner.rowStride + 1] & 0xFFFFFFFFL;
				v94 = owner.intData[idx0 + 1] & 0xFFFFFFFFL;
				v95 = owner.intData[idx0 + owner.pixelStride - owner.rowStride + 1] & 0xFFFFFFFFL;
				v96 = v93 + v95 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v97 = v91 + v92 + AdaptiveEdgeDemosaic.UINT_SCALE;
				v98 = v91 + (1.0 * (v94 - v93) / v96) * v97;
				v99 = v92 + (1.0 * (v94 - v95) / v96) * v97;
				v100 = v91;
				v101 = v92;
				if (v92 > v100) {
					v100 = v92;
					v101 = v91;
				}
				v102 = v100 - v101;
				v103 = 0.5 * (v98 + v99);
				if (v103 > v101 + 1.0 * v102) {
					v103 = v101 + 1.0 * v102;
				} else if (v103 < v101 + 0.0 * v102) {
					v103 = v101 + 0.0 * v102;
				}
				// Average of the two clamped diagonal estimates at idx0, stored in the channel at
				// idx0 + 2.
				owner.intData[idx0 + 2] = AdaptiveEdgeDemosaic.clampToInt(0.5 * (v90 + v103));
			} //for col
			// The same per-row check as in phase 1. A cancel here leaves phase 1 complete and
			// phase 2 partly done.
			if (this.isCancelled()) {
				return null;
			}
		} //for row

		// A cancel after the last row still skips the final progress update.
		if (this.isCancelled()) {
			return null;
		}
		this.setProgress(100);
		return null;
	}

	@Override
	public void done() {
		// Only a failure inside interpolate is reported. Interrupted and cancelled outcomes are
		// dropped without notice.
		try {
			// get returns the null from doInBackground or rethrows its failure. done runs on the
			// Swing event dispatch thread once the worker has finished or been cancelled.
			this.get();
		}
		catch (InterruptedException ignore) {
		}
		catch (ExecutionException e) {
			// An exception thrown while interpolating arrives wrapped in ExecutionException and is
			// shown together with the worker's class name.
			WorkerErrorDialog.showWorkerError(e, new String("IntegerAdaptiveEdgeDemosaicWorker"));
		}
		catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		// Runs on the SwingWorker background thread. The result is always null; the output is the
		// in-place change to owner.intData.
		return interpolate();
	}
}
