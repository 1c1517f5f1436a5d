package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Row band worker of the bilinear X-Trans demosaic for double samples. For every 6x6 tile whose first row lies
 * in [startRow, endRow) it fills every missing sample (red, green and blue) of the 36 sites in owner.doubleData, in place, with the mean of the
 * same-colour samples among the eight pixels around the site. Only recorded samples are read, so
 * the order of the sites does not matter.
 */
class DoubleDemosaicWorker extends SwingWorker {
	/**
	 * Tile rows are clamped to [6, height - 6), the same tile margin as the other X-Trans workers.
	 */
	private int startRow, endRow;
	/**
	 * Supplies the array, its geometry and the 36 site offsets; bands that share one owner all
	 * write the same doubleData in place.
	 */
	final BilinearXTransDemosaicer owner;

	/**
	 * Clamping can leave startRow >= endRow (height 10 gives endRow 4). The band then does no tile
	 * work and only reports progress 1 and 100. Rows advance from startRow in steps of 6 and the
	 * site offsets are fixed, so a band must start on a multiple of 6, the phase row 6 has, for
	 * every tile to line up with the pattern. The clamp keeps that for starts below 6.
	 */
	DoubleDemosaicWorker(BilinearXTransDemosaicer owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		if (this.startRow < 6)
			this.startRow = 6;
		this.endRow = endRow;
		if (this.endRow > owner.height - 6)
			this.endRow = owner.height - 6;
	}

	/**
	 * Runs on the worker thread through doInBackground and always returns null. Progress is 1 at
	 * the start and 1 to 99 per finished tile row. It reaches 100 only after the last row, so a
	 * cancelled band never reports 100.
	 */
	protected Void demosaic() {
		if (isCancelled())
			return null;
		setProgress(1);
		// One pixel step and one row step in array elements.
		final int c = owner.channels;
		final int r = owner.rowStride;
		// row is the first image row of a tile, and each step moves down one whole 6-row tile.
		for (int row = startRow; row < endRow; row += 6) {
			final int rowOffset = owner.rowStride * row;
			// column is an element index within the row, not a pixel index. It starts one tile (6
			// pixels) in and stops before the last 6 pixels' worth of elements. Example: rowStride
			// 72 and channels 3 give tiles at elements 18 and 36 only, since 54 is not below 72 -
			// 18 = 54.
			for (int column = 6 * owner.channels; column < owner.rowStride - 6 * owner.channels; column += 6 * owner.channels) {
				// Element index of the tile's first sample in owner.doubleData.
				final int tile = column + rowOffset;
				// Each site index points at the sample the site recorded, with samples in red,
				// green, blue order. Green sites fill -1 (red) and +1 (blue), red sites +1 (green)
				// and +2 (blue), and blue sites -2 (red) and -1 (green). Sites 01 to 20 are green,
				// 21 to 28 red and 29 to 36 blue.
				final int s01 = tile + owner.pixelOffsetG;
				final int s02 = tile + owner.pixelOffsetH;
				final int s03 = tile + owner.pixelOffsetI;
				final int s04 = tile + owner.pixelOffsetJ;
				final int s05 = tile + owner.pixelOffsetK;
				final int s06 = tile + owner.pixelOffsetL;
				final int s07 = tile + owner.pixelOffsetM;
				final int s08 = tile + owner.pixelOffsetN;
				final int s09 = tile + owner.pixelOffsetO;
				final int s10 = tile + owner.pixelOffsetP;
				final int s11 = tile + owner.pixelOffsetQ;
				final int s12 = tile + owner.pixelOffsetR;
				final int s13 = tile + owner.pixelOffsetS;
				final int s14 = tile + owner.pixelOffsetT;
				final int s15 = tile + owner.pixelOffsetU;
				final int s16 = tile + owner.pixelOffsetV;
				final int s17 = tile + owner.pixelOffsetW;
				final int s18 = tile + owner.pixelOffsetX;
				final int s19 = tile + owner.pixelOffsetY;
				final int s20 = tile + owner.pixelOffsetZ;
				final int s21 = tile + owner.pixelOffsetUpperA;
				final int s22 = tile + owner.pixelOffsetUpperB;
				final int s23 = tile + owner.pixelOffsetUpperC;
				final int s24 = tile + owner.pixelOffsetUpperD;
				final int s25 = tile + owner.pixelOffsetUpperE;
				final int s26 = tile + owner.pixelOffsetUpperF;
				final int s27 = tile + owner.pixelOffsetUpperG;
				final int s28 = tile + owner.pixelOffsetUpperH;
				final int s29 = tile + owner.pixelOffsetUpperI;
				final int s30 = tile + owner.pixelOffsetUpperJ;
				final int s31 = tile + owner.pixelOffsetUpperK;
				final int s32 = tile + owner.pixelOffsetUpperL;
				final int s33 = tile + owner.pixelOffsetUpperM;
				final int s34 = tile + owner.pixelOffsetUpperN;
				final int s35 = tile + owner.pixelOffsetUpperO;
				// Neighbours are one pixel away (plus or minus c, plus or minus r, and the
				// diagonals), so reads reach one pixel beyond the tile. The 6-pixel margins keep
				// those reads inside the array. Each divisor equals its number of terms; for
				// example, red neighbours 0.2 and 0.6 give 0.4. Every write must go to a sample
				// the site did not record, and every read must come from a recorded one. That
				// keeps the result independent of site order, and bands that read across their
				// edges never see each other's results.
				final int s36 = tile + owner.pixelOffsetUpperP;
				// green site 01: red from 2 neighbours
				owner.doubleData[s01 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s01 - 1 + c - r] + owner.doubleData[s01 - 1 + r]) / 2.0, 1.0);
				// green site 01: blue from 2 neighbours
				owner.doubleData[s01 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s01 + 1 + c] + owner.doubleData[s01 + 1 - c + r]) / 2.0, 1.0);
				// green site 02: red from 2 neighbours
				owner.doubleData[s02 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s02 - 1 - c - r] + owner.doubleData[s02 - 1 + r]) / 2.0, 1.0);
				// green site 02: blue from 2 neighbours
				owner.doubleData[s02 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s02 + 1 - c] + owner.doubleData[s02 + 1 + c + r]) / 2.0, 1.0);
				// green site 03: red from 2 neighbours
				owner.doubleData[s03 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s03 - 1 + c] + owner.doubleData[s03 - 1 - c + r]) / 2.0, 1.0);
				// green site 03: blue from 2 neighbours
				owner.doubleData[s03 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s03 + 1 + c - r] + owner.doubleData[s03 + 1 + r]) / 2.0, 1.0);
				// green site 04: red from 2 neighbours
				owner.doubleData[s04 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s04 - 1 - c] + owner.doubleData[s04 - 1 + c + r]) / 2.0, 1.0);
				// green site 04: blue from 2 neighbours
				owner.doubleData[s04 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s04 + 1 - c - r] + owner.doubleData[s04 + 1 + r]) / 2.0, 1.0);
				// green site 05: red from 2 neighbours
				owner.doubleData[s05 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s05 - 1 - c] + owner.doubleData[s05 - 1 + c]) / 2.0, 1.0);
				// green site 05: blue from 2 neighbours
				owner.doubleData[s05 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s05 + 1 - r] + owner.doubleData[s05 + 1 + r]) / 2.0, 1.0);
				// green site 06: red from 2 neighbours
				owner.doubleData[s06 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s06 - 1 - r] + owner.doubleData[s06 - 1 + r]) / 2.0, 1.0);
				// green site 06: blue from 2 neighbours
				owner.doubleData[s06 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s06 + 1 - c] + owner.doubleData[s06 + 1 + c]) / 2.0, 1.0);
				// green site 07: red from 2 neighbours
				owner.doubleData[s07 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s07 - 1 - r] + owner.doubleData[s07 - 1 + c + r]) / 2.0, 1.0);
				// green site 07: blue from 2 neighbours
				owner.doubleData[s07 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s07 + 1 - c - r] + owner.doubleData[s07 + 1 + c]) / 2.0, 1.0);
				// green site 08: red from 2 neighbours
				owner.doubleData[s08 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s08 - 1 - r] + owner.doubleData[s08 - 1 - c + r]) / 2.0, 1.0);
				// green site 08: blue from 2 neighbours
				owner.doubleData[s08 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s08 + 1 + c - r] + owner.doubleData[s08 + 1 - c]) / 2.0, 1.0);
				// green site 09: red from 2 neighbours
				owner.doubleData[s09 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s09 - 1 - c - r] + owner.doubleData[s09 - 1 + c]) / 2.0, 1.0);
				// green site 09: blue from 2 neighbours
				owner.doubleData[s09 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s09 + 1 - r] + owner.doubleData[s09 + 1 + c + r]) / 2.0, 1.0);
				// green site 10: red from 2 neighbours
				owner.doubleData[s10 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s10 - 1 + c - r] + owner.doubleData[s10 - 1 - c]) / 2.0, 1.0);
				// green site 10: blue from 2 neighbours
				owner.doubleData[s10 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s10 + 1 - r] + owner.doubleData[s10 + 1 - c + r]) / 2.0, 1.0);
				// green site 11: red from 2 neighbours
				owner.doubleData[s11 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s11 - 1 + c] + owner.doubleData[s11 - 1 - c + r]) / 2.0, 1.0);
				// green site 11: blue from 2 neighbours
				owner.doubleData[s11 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s11 + 1 + c - r] + owner.doubleData[s11 + 1 + r]) / 2.0, 1.0);
				// green site 12: red from 2 neighbours
				owner.doubleData[s12 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s12 - 1 - c] + owner.doubleData[s12 - 1 + c + r]) / 2.0, 1.0);
				// green site 12: blue from 2 neighbours
				owner.doubleData[s12 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s12 + 1 - c - r] + owner.doubleData[s12 + 1 + r]) / 2.0, 1.0);
				// green site 13: red from 2 neighbours
				owner.doubleData[s13 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s13 - 1 + c - r] + owner.doubleData[s13 - 1 + r]) / 2.0, 1.0);
				// green site 13: blue from 2 neighbours
				owner.doubleData[s13 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s13 + 1 + c] + owner.doubleData[s13 + 1 - c + r]) / 2.0, 1.0);
				// green site 14: red from 2 neighbours
				owner.doubleData[s14 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s14 - 1 - c - r] + owner.doubleData[s14 - 1 + r]) / 2.0, 1.0);
				// green site 14: blue from 2 neighbours
				owner.doubleData[s14 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s14 + 1 - c] + owner.doubleData[s14 + 1 + c + r]) / 2.0, 1.0);
				// green site 15: red from 2 neighbours
				owner.doubleData[s15 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s15 - 1 - r] + owner.doubleData[s15 - 1 + r]) / 2.0, 1.0);
				// green site 15: blue from 2 neighbours
				owner.doubleData[s15 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s15 + 1 - c] + owner.doubleData[s15 + 1 + c]) / 2.0, 1.0);
				// green site 16: red from 2 neighbours
				owner.doubleData[s16 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s16 - 1 - c] + owner.doubleData[s16 - 1 + c]) / 2.0, 1.0);
				// green site 16: blue from 2 neighbours
				owner.doubleData[s16 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s16 + 1 - r] + owner.doubleData[s16 + 1 + r]) / 2.0, 1.0);
				// green site 17: red from 2 neighbours
				owner.doubleData[s17 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s17 - 1 - c - r] + owner.doubleData[s17 - 1 + c]) / 2.0, 1.0);
				// green site 17: blue from 2 neighbours
				owner.doubleData[s17 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s17 + 1 - r] + owner.doubleData[s17 + 1 + c + r]) / 2.0, 1.0);
				// green site 18: red from 2 neighbours
				owner.doubleData[s18 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s18 - 1 + c - r] + owner.doubleData[s18 - 1 - c]) / 2.0, 1.0);
				// green site 18: blue from 2 neighbours
				owner.doubleData[s18 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s18 + 1 - r] + owner.doubleData[s18 + 1 - c + r]) / 2.0, 1.0);
				// green site 19: red from 2 neighbours
				owner.doubleData[s19 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s19 - 1 - r] + owner.doubleData[s19 - 1 + c + r]) / 2.0, 1.0);
				// green site 19: blue from 2 neighbours
				owner.doubleData[s19 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s19 + 1 - c - r] + owner.doubleData[s19 + 1 + c]) / 2.0, 1.0);
				// green site 20: red from 2 neighbours
				owner.doubleData[s20 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s20 - 1 - r] + owner.doubleData[s20 - 1 - c + r]) / 2.0, 1.0);
				// green site 20: blue from 2 neighbours
				owner.doubleData[s20 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s20 + 1 + c - r] + owner.doubleData[s20 + 1 - c]) / 2.0, 1.0);
				// red site 21: green from 5 neighbours
				owner.doubleData[s21 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s21 + 1 - c - r] + owner.doubleData[s21 + 1 + c - r] + owner.doubleData[s21 + 1 - c] + owner.doubleData[s21 + 1 + c] + owner.doubleData[s21 + 1 + r]) / 5.0, 1.0);
				// red site 21: blue from 3 neighbours
				owner.doubleData[s21 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s21 + 2 - r] + owner.doubleData[s21 + 2 - c + r] + owner.doubleData[s21 + 2 + c + r]) / 3.0, 1.0);
				// red site 22: green from 5 neighbours
				owner.doubleData[s22 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s22 + 1 - c - r] + owner.doubleData[s22 + 1 - r] + owner.doubleData[s22 + 1 + c] + owner.doubleData[s22 + 1 - c + r] + owner.doubleData[s22 + 1 + r]) / 5.0, 1.0);
				// red site 22: blue from 3 neighbours
				owner.doubleData[s22 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s22 + 2 + c - r] + owner.doubleData[s22 + 2 - c] + owner.doubleData[s22 + 2 + c + r]) / 3.0, 1.0);
				// red site 23: green from 5 neighbours
				owner.doubleData[s23 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s23 + 1 - r] + owner.doubleData[s23 + 1 + c - r] + owner.doubleData[s23 + 1 - c] + owner.doubleData[s23 + 1 + r] + owner.doubleData[s23 + 1 + c + r]) / 5.0, 1.0);
				// red site 23: blue from 3 neighbours
				owner.doubleData[s23 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s23 + 2 - c - r] + owner.doubleData[s23 + 2 + c] + owner.doubleData[s23 + 2 - c + r]) / 3.0, 1.0);
				// red site 24: green from 5 neighbours
				owner.doubleData[s24 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s24 + 1 - r] + owner.doubleData[s24 + 1 - c] + owner.doubleData[s24 + 1 + c] + owner.doubleData[s24 + 1 - c + r] + owner.doubleData[s24 + 1 + c + r]) / 5.0, 1.0);
				// red site 24: blue from 3 neighbours
				owner.doubleData[s24 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s24 + 2 - c - r] + owner.doubleData[s24 + 2 + c - r] + owner.doubleData[s24 + 2 + r]) / 3.0, 1.0);
				// red site 25: green from 5 neighbours
				owner.doubleData[s25 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s25 + 1 - c - r] + owner.doubleData[s25 + 1 + c - r] + owner.doubleData[s25 + 1 - c] + owner.doubleData[s25 + 1 + c] + owner.doubleData[s25 + 1 + r]) / 5.0, 1.0);
				// red site 25: blue from 3 neighbours
				owner.doubleData[s25 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s25 + 2 - r] + owner.doubleData[s25 + 2 - c + r] + owner.doubleData[s25 + 2 + c + r]) / 3.0, 1.0);
				// red site 26: green from 5 neighbours
				owner.doubleData[s26 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s26 + 1 - c - r] + owner.doubleData[s26 + 1 - r] + owner.doubleData[s26 + 1 + c] + owner.doubleData[s26 + 1 - c + r] + owner.doubleData[s26 + 1 + r]) / 5.0, 1.0);
				// red site 26: blue from 3 neighbours
				owner.doubleData[s26 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s26 + 2 + c - r] + owner.doubleData[s26 + 2 - c] + owner.doubleData[s26 + 2 + c + r]) / 3.0, 1.0);
				// red site 27: green from 5 neighbours
				owner.doubleData[s27 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s27 + 1 - r] + owner.doubleData[s27 + 1 + c - r] + owner.doubleData[s27 + 1 - c] + owner.doubleData[s27 + 1 + r] + owner.doubleData[s27 + 1 + c + r]) / 5.0, 1.0);
				// red site 27: blue from 3 neighbours
				owner.doubleData[s27 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s27 + 2 - c - r] + owner.doubleData[s27 + 2 + c] + owner.doubleData[s27 + 2 - c + r]) / 3.0, 1.0);
				// red site 28: green from 5 neighbours
				owner.doubleData[s28 + 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s28 + 1 - r] + owner.doubleData[s28 + 1 - c] + owner.doubleData[s28 + 1 + c] + owner.doubleData[s28 + 1 - c + r] + owner.doubleData[s28 + 1 + c + r]) / 5.0, 1.0);
				// red site 28: blue from 3 neighbours
				owner.doubleData[s28 + 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s28 + 2 - c - r] + owner.doubleData[s28 + 2 + c - r] + owner.doubleData[s28 + 2 + r]) / 3.0, 1.0);
				// blue site 29: red from 3 neighbours
				owner.doubleData[s29 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s29 - 2 - r] + owner.doubleData[s29 - 2 - c + r] + owner.doubleData[s29 - 2 + c + r]) / 3.0, 1.0);
				// blue site 29: green from 5 neighbours
				owner.doubleData[s29 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s29 - 1 - c - r] + owner.doubleData[s29 - 1 + c - r] + owner.doubleData[s29 - 1 - c] + owner.doubleData[s29 - 1 + c] + owner.doubleData[s29 - 1 + r]) / 5.0, 1.0);
				// blue site 30: red from 3 neighbours
				owner.doubleData[s30 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s30 - 2 + c - r] + owner.doubleData[s30 - 2 - c] + owner.doubleData[s30 - 2 + c + r]) / 3.0, 1.0);
				// blue site 30: green from 5 neighbours
				owner.doubleData[s30 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s30 - 1 - c - r] + owner.doubleData[s30 - 1 - r] + owner.doubleData[s30 - 1 + c] + owner.doubleData[s30 - 1 - c + r] + owner.doubleData[s30 - 1 + r]) / 5.0, 1.0);
				// blue site 31: red from 3 neighbours
				owner.doubleData[s31 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s31 - 2 - c - r] + owner.doubleData[s31 - 2 + c] + owner.doubleData[s31 - 2 - c + r]) / 3.0, 1.0);
				// blue site 31: green from 5 neighbours
				owner.doubleData[s31 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s31 - 1 - r] + owner.doubleData[s31 - 1 + c - r] + owner.doubleData[s31 - 1 - c] + owner.doubleData[s31 - 1 + r] + owner.doubleData[s31 - 1 + c + r]) / 5.0, 1.0);
				// blue site 32: red from 3 neighbours
				owner.doubleData[s32 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s32 - 2 - c - r] + owner.doubleData[s32 - 2 + c - r] + owner.doubleData[s32 - 2 + r]) / 3.0, 1.0);
				// blue site 32: green from 5 neighbours
				owner.doubleData[s32 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s32 - 1 - r] + owner.doubleData[s32 - 1 - c] + owner.doubleData[s32 - 1 + c] + owner.doubleData[s32 - 1 - c + r] + owner.doubleData[s32 - 1 + c + r]) / 5.0, 1.0);
				// blue site 33: red from 3 neighbours
				owner.doubleData[s33 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s33 - 2 - r] + owner.doubleData[s33 - 2 - c + r] + owner.doubleData[s33 - 2 + c + r]) / 3.0, 1.0);
				// blue site 33: green from 5 neighbours
				owner.doubleData[s33 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s33 - 1 - c - r] + owner.doubleData[s33 - 1 + c - r] + owner.doubleData[s33 - 1 - c] + owner.doubleData[s33 - 1 + c] + owner.doubleData[s33 - 1 + r]) / 5.0, 1.0);
				// blue site 34: red from 3 neighbours
				owner.doubleData[s34 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s34 - 2 + c - r] + owner.doubleData[s34 - 2 - c] + owner.doubleData[s34 - 2 + c + r]) / 3.0, 1.0);
				// blue site 34: green from 5 neighbours
				owner.doubleData[s34 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s34 - 1 - c - r] + owner.doubleData[s34 - 1 - r] + owner.doubleData[s34 - 1 + c] + owner.doubleData[s34 - 1 - c + r] + owner.doubleData[s34 - 1 + r]) / 5.0, 1.0);
				// blue site 35: red from 3 neighbours
				owner.doubleData[s35 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s35 - 2 - c - r] + owner.doubleData[s35 - 2 + c] + owner.doubleData[s35 - 2 - c + r]) / 3.0, 1.0);
				// blue site 35: green from 5 neighbours
				owner.doubleData[s35 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s35 - 1 - r] + owner.doubleData[s35 - 1 + c - r] + owner.doubleData[s35 - 1 - c] + owner.doubleData[s35 - 1 + r] + owner.doubleData[s35 - 1 + c + r]) / 5.0, 1.0);
				// blue site 36: red from 3 neighbours
				owner.doubleData[s36 - 2] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s36 - 2 - c - r] + owner.doubleData[s36 - 2 + c - r] + owner.doubleData[s36 - 2 + r]) / 3.0, 1.0);
				// blue site 36: green from 5 neighbours
				owner.doubleData[s36 - 1] = BilinearXTransDemosaicer.clampToDouble((owner.doubleData[s36 - 1 - r] + owner.doubleData[s36 - 1 - c] + owner.doubleData[s36 - 1 + c] + owner.doubleData[s36 - 1 - c + r] + owner.doubleData[s36 - 1 + c + r]) / 5.0, 1.0);
			}
			// Cancellation is checked once per tile row. A cancel therefore stops after the
			// current 6 rows and leaves doubleData partly filled.
			if (isCancelled())
				return null;
			// Here row >= startRow and row < endRow, so the divisor is positive. Example: startRow
			// 6, endRow 66 and row 36 give 1 + 98 * 30 / 60 = 50.
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		// Checked again so that a band cancelled after its last check, or one whose loop never
		// ran, does not report 100 once cancelled.
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	/**
	 * Runs on the event dispatch thread once the band finishes. get rethrows a failure from
	 * demosaic as ExecutionException, which is shown to the user. Cancellation and interruption
	 * end silently.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			// The name tells the user which worker failed.
			WorkerErrorDialog.showWorkerError(e, new String("DoubleDemosaicWorker"));
		} catch (CancellationException ignore) {
		}
	}

	/**
	 * Runs on a SwingWorker background thread; all image work happens in demosaic.
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
