package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Row band worker of the bilinear X-Trans demosaic for byte samples. For every 6x6 tile whose first row lies
 * in [startRow, endRow) it fills every missing sample (red, green and blue) of the 36 sites in owner.byteData, in place, with the mean of the
 * same-colour samples among the eight pixels around the site. Only recorded samples are read, so
 * the order of the sites does not matter.
 */
class ByteDemosaicWorker extends SwingWorker {
	/**
	 * Tile rows are clamped to [6, height - 6), the same tile margin as the other X-Trans workers.
	 */
	private int startRow, endRow;
	/**
	 * The demosaicer whose byteData is filled in place; channels, rowStride, height and all 36
	 * tile offsets come from it, so this worker holds no layout of its own.
	 */
	final BilinearXTransDemosaicer owner;

	/**
	 * Each bound is clamped on its own, and the two are never checked against each other. A band
	 * lying wholly inside the margin ends with endRow <= startRow, skips the tile loop and still
	 * reports 100.
	 */
	ByteDemosaicWorker(BilinearXTransDemosaicer owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		// Six rows is one full pattern period. A band that starts at row 0 moves by exactly one
		// tile and keeps its position in the 6-row pattern. It also leaves room for the reads one
		// row above the tile.
		if (this.startRow < 6)
			this.startRow = 6;
		this.endRow = endRow;
		// A tile may start as late as height - 7. It then covers rows up to height - 2, so its
		// reads one row below reach height - 1 at most.
		if (this.endRow > owner.height - 6)
			this.endRow = owner.height - 6;
	}

	/**
	 * Runs on the background thread through doInBackground and always returns null. When
	 * cancelled, it stops at the next check. Tile rows already done stay filled and later rows
	 * keep their raw samples.
	 */
	protected Void demosaic() {
		// Checked before any write, so a worker cancelled before it starts leaves byteData
		// untouched.
		if (isCancelled())
			return null;
		// Progress starts at 1 and the loop keeps it within 1..99. 100 is reported only after
		// every tile row is done.
		setProgress(1);
		// One pixel step and one row step in array elements.
		final int c = owner.channels;
		final int r = owner.rowStride;
		// Rows advance by a whole tile, and the pixel offsets are the same for every tile.
		// startRow must therefore lie at the same position modulo 6 as the row the offsets were
		// laid out for, or every site of the band is read as the wrong colour.
		for (int row = startRow; row < endRow; row += 6) {
			// Writes touch only missing samples and reads touch only recorded ones. Neighbouring
			// tiles and bands read across each other's edges, yet get the same result whatever
			// order they run in.
			final int rowOffset = owner.rowStride * row;
			// Columns count array elements, so 6 * channels is one tile of six pixels. The first
			// six pixels of each row are skipped, and so is everything from rowStride - 6 *
			// channels on. This mirrors the row margin and keeps the one-pixel left and right
			// reads inside the row.
			for (int column = 6 * owner.channels; column < owner.rowStride - 6 * owner.channels; column += 6 * owner.channels) {
				// Index of the first element of the tile's top-left pixel; every site index below
				// is an offset from it.
				final int tile = column + rowOffset;
				// For green sites 01 to 20, sNN is the green sample, so red is at -1 and blue at
				// +1. Red sites 21 to 28 point at their red sample and fill +1 and +2. Blue sites
				// 29 to 36 point at their blue sample and fill -2 and -1.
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
				// The fills below mask every byte with 0xff, so stored values count as 0..255. The
				// largest sum, five samples of 255, is 1275, far inside int, and the mean never
				// exceeds 255. Integer division truncates. For example, red from 200 and 101 gives
				// 301 / 2 = 150, and green from 10, 10, 10, 10 and 14 gives 54 / 5 = 10.
				final int s36 = tile + owner.pixelOffsetUpperP;
				// green site 01: red from 2 neighbours
				owner.byteData[s01 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s01 - 1 + c - r] & 0xff) + (owner.byteData[s01 - 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 01: blue from 2 neighbours
				owner.byteData[s01 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s01 + 1 + c] & 0xff) + (owner.byteData[s01 + 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 02: red from 2 neighbours
				owner.byteData[s02 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s02 - 1 - c - r] & 0xff) + (owner.byteData[s02 - 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 02: blue from 2 neighbours
				owner.byteData[s02 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s02 + 1 - c] & 0xff) + (owner.byteData[s02 + 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 03: red from 2 neighbours
				owner.byteData[s03 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s03 - 1 + c] & 0xff) + (owner.byteData[s03 - 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 03: blue from 2 neighbours
				owner.byteData[s03 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s03 + 1 + c - r] & 0xff) + (owner.byteData[s03 + 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 04: red from 2 neighbours
				owner.byteData[s04 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s04 - 1 - c] & 0xff) + (owner.byteData[s04 - 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 04: blue from 2 neighbours
				owner.byteData[s04 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s04 + 1 - c - r] & 0xff) + (owner.byteData[s04 + 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 05: red from 2 neighbours
				owner.byteData[s05 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s05 - 1 - c] & 0xff) + (owner.byteData[s05 - 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 05: blue from 2 neighbours
				owner.byteData[s05 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s05 + 1 - r] & 0xff) + (owner.byteData[s05 + 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 06: red from 2 neighbours
				owner.byteData[s06 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s06 - 1 - r] & 0xff) + (owner.byteData[s06 - 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 06: blue from 2 neighbours
				owner.byteData[s06 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s06 + 1 - c] & 0xff) + (owner.byteData[s06 + 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 07: red from 2 neighbours
				owner.byteData[s07 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s07 - 1 - r] & 0xff) + (owner.byteData[s07 - 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 07: blue from 2 neighbours
				owner.byteData[s07 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s07 + 1 - c - r] & 0xff) + (owner.byteData[s07 + 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 08: red from 2 neighbours
				owner.byteData[s08 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s08 - 1 - r] & 0xff) + (owner.byteData[s08 - 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 08: blue from 2 neighbours
				owner.byteData[s08 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s08 + 1 + c - r] & 0xff) + (owner.byteData[s08 + 1 - c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 09: red from 2 neighbours
				owner.byteData[s09 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s09 - 1 - c - r] & 0xff) + (owner.byteData[s09 - 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 09: blue from 2 neighbours
				owner.byteData[s09 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s09 + 1 - r] & 0xff) + (owner.byteData[s09 + 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 10: red from 2 neighbours
				owner.byteData[s10 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s10 - 1 + c - r] & 0xff) + (owner.byteData[s10 - 1 - c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 10: blue from 2 neighbours
				owner.byteData[s10 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s10 + 1 - r] & 0xff) + (owner.byteData[s10 + 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 11: red from 2 neighbours
				owner.byteData[s11 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s11 - 1 + c] & 0xff) + (owner.byteData[s11 - 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 11: blue from 2 neighbours
				owner.byteData[s11 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s11 + 1 + c - r] & 0xff) + (owner.byteData[s11 + 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 12: red from 2 neighbours
				owner.byteData[s12 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s12 - 1 - c] & 0xff) + (owner.byteData[s12 - 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 12: blue from 2 neighbours
				owner.byteData[s12 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s12 + 1 - c - r] & 0xff) + (owner.byteData[s12 + 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 13: red from 2 neighbours
				owner.byteData[s13 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s13 - 1 + c - r] & 0xff) + (owner.byteData[s13 - 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 13: blue from 2 neighbours
				owner.byteData[s13 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s13 + 1 + c] & 0xff) + (owner.byteData[s13 + 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 14: red from 2 neighbours
				owner.byteData[s14 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s14 - 1 - c - r] & 0xff) + (owner.byteData[s14 - 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 14: blue from 2 neighbours
				owner.byteData[s14 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s14 + 1 - c] & 0xff) + (owner.byteData[s14 + 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 15: red from 2 neighbours
				owner.byteData[s15 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s15 - 1 - r] & 0xff) + (owner.byteData[s15 - 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 15: blue from 2 neighbours
				owner.byteData[s15 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s15 + 1 - c] & 0xff) + (owner.byteData[s15 + 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 16: red from 2 neighbours
				owner.byteData[s16 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s16 - 1 - c] & 0xff) + (owner.byteData[s16 - 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 16: blue from 2 neighbours
				owner.byteData[s16 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s16 + 1 - r] & 0xff) + (owner.byteData[s16 + 1 + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 17: red from 2 neighbours
				owner.byteData[s17 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s17 - 1 - c - r] & 0xff) + (owner.byteData[s17 - 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 17: blue from 2 neighbours
				owner.byteData[s17 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s17 + 1 - r] & 0xff) + (owner.byteData[s17 + 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 18: red from 2 neighbours
				owner.byteData[s18 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s18 - 1 + c - r] & 0xff) + (owner.byteData[s18 - 1 - c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 18: blue from 2 neighbours
				owner.byteData[s18 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s18 + 1 - r] & 0xff) + (owner.byteData[s18 + 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 19: red from 2 neighbours
				owner.byteData[s19 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s19 - 1 - r] & 0xff) + (owner.byteData[s19 - 1 + c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 19: blue from 2 neighbours
				owner.byteData[s19 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s19 + 1 - c - r] & 0xff) + (owner.byteData[s19 + 1 + c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 20: red from 2 neighbours
				owner.byteData[s20 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s20 - 1 - r] & 0xff) + (owner.byteData[s20 - 1 - c + r] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// green site 20: blue from 2 neighbours
				owner.byteData[s20 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s20 + 1 + c - r] & 0xff) + (owner.byteData[s20 + 1 - c] & 0xff)) / 2, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 21: green from 5 neighbours
				owner.byteData[s21 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s21 + 1 - c - r] & 0xff) + (owner.byteData[s21 + 1 + c - r] & 0xff) + (owner.byteData[s21 + 1 - c] & 0xff) + (owner.byteData[s21 + 1 + c] & 0xff) + (owner.byteData[s21 + 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 21: blue from 3 neighbours
				owner.byteData[s21 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s21 + 2 - r] & 0xff) + (owner.byteData[s21 + 2 - c + r] & 0xff) + (owner.byteData[s21 + 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 22: green from 5 neighbours
				owner.byteData[s22 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s22 + 1 - c - r] & 0xff) + (owner.byteData[s22 + 1 - r] & 0xff) + (owner.byteData[s22 + 1 + c] & 0xff) + (owner.byteData[s22 + 1 - c + r] & 0xff) + (owner.byteData[s22 + 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 22: blue from 3 neighbours
				owner.byteData[s22 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s22 + 2 + c - r] & 0xff) + (owner.byteData[s22 + 2 - c] & 0xff) + (owner.byteData[s22 + 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 23: green from 5 neighbours
				owner.byteData[s23 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s23 + 1 - r] & 0xff) + (owner.byteData[s23 + 1 + c - r] & 0xff) + (owner.byteData[s23 + 1 - c] & 0xff) + (owner.byteData[s23 + 1 + r] & 0xff) + (owner.byteData[s23 + 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 23: blue from 3 neighbours
				owner.byteData[s23 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s23 + 2 - c - r] & 0xff) + (owner.byteData[s23 + 2 + c] & 0xff) + (owner.byteData[s23 + 2 - c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 24: green from 5 neighbours
				owner.byteData[s24 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s24 + 1 - r] & 0xff) + (owner.byteData[s24 + 1 - c] & 0xff) + (owner.byteData[s24 + 1 + c] & 0xff) + (owner.byteData[s24 + 1 - c + r] & 0xff) + (owner.byteData[s24 + 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 24: blue from 3 neighbours
				owner.byteData[s24 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s24 + 2 - c - r] & 0xff) + (owner.byteData[s24 + 2 + c - r] & 0xff) + (owner.byteData[s24 + 2 + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 25: green from 5 neighbours
				owner.byteData[s25 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s25 + 1 - c - r] & 0xff) + (owner.byteData[s25 + 1 + c - r] & 0xff) + (owner.byteData[s25 + 1 - c] & 0xff) + (owner.byteData[s25 + 1 + c] & 0xff) + (owner.byteData[s25 + 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 25: blue from 3 neighbours
				owner.byteData[s25 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s25 + 2 - r] & 0xff) + (owner.byteData[s25 + 2 - c + r] & 0xff) + (owner.byteData[s25 + 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 26: green from 5 neighbours
				owner.byteData[s26 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s26 + 1 - c - r] & 0xff) + (owner.byteData[s26 + 1 - r] & 0xff) + (owner.byteData[s26 + 1 + c] & 0xff) + (owner.byteData[s26 + 1 - c + r] & 0xff) + (owner.byteData[s26 + 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 26: blue from 3 neighbours
				owner.byteData[s26 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s26 + 2 + c - r] & 0xff) + (owner.byteData[s26 + 2 - c] & 0xff) + (owner.byteData[s26 + 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 27: green from 5 neighbours
				owner.byteData[s27 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s27 + 1 - r] & 0xff) + (owner.byteData[s27 + 1 + c - r] & 0xff) + (owner.byteData[s27 + 1 - c] & 0xff) + (owner.byteData[s27 + 1 + r] & 0xff) + (owner.byteData[s27 + 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 27: blue from 3 neighbours
				owner.byteData[s27 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s27 + 2 - c - r] & 0xff) + (owner.byteData[s27 + 2 + c] & 0xff) + (owner.byteData[s27 + 2 - c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 28: green from 5 neighbours
				owner.byteData[s28 + 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s28 + 1 - r] & 0xff) + (owner.byteData[s28 + 1 - c] & 0xff) + (owner.byteData[s28 + 1 + c] & 0xff) + (owner.byteData[s28 + 1 - c + r] & 0xff) + (owner.byteData[s28 + 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// red site 28: blue from 3 neighbours
				owner.byteData[s28 + 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s28 + 2 - c - r] & 0xff) + (owner.byteData[s28 + 2 + c - r] & 0xff) + (owner.byteData[s28 + 2 + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 29: red from 3 neighbours
				owner.byteData[s29 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s29 - 2 - r] & 0xff) + (owner.byteData[s29 - 2 - c + r] & 0xff) + (owner.byteData[s29 - 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 29: green from 5 neighbours
				owner.byteData[s29 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s29 - 1 - c - r] & 0xff) + (owner.byteData[s29 - 1 + c - r] & 0xff) + (owner.byteData[s29 - 1 - c] & 0xff) + (owner.byteData[s29 - 1 + c] & 0xff) + (owner.byteData[s29 - 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 30: red from 3 neighbours
				owner.byteData[s30 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s30 - 2 + c - r] & 0xff) + (owner.byteData[s30 - 2 - c] & 0xff) + (owner.byteData[s30 - 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 30: green from 5 neighbours
				owner.byteData[s30 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s30 - 1 - c - r] & 0xff) + (owner.byteData[s30 - 1 - r] & 0xff) + (owner.byteData[s30 - 1 + c] & 0xff) + (owner.byteData[s30 - 1 - c + r] & 0xff) + (owner.byteData[s30 - 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 31: red from 3 neighbours
				owner.byteData[s31 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s31 - 2 - c - r] & 0xff) + (owner.byteData[s31 - 2 + c] & 0xff) + (owner.byteData[s31 - 2 - c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 31: green from 5 neighbours
				owner.byteData[s31 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s31 - 1 - r] & 0xff) + (owner.byteData[s31 - 1 + c - r] & 0xff) + (owner.byteData[s31 - 1 - c] & 0xff) + (owner.byteData[s31 - 1 + r] & 0xff) + (owner.byteData[s31 - 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 32: red from 3 neighbours
				owner.byteData[s32 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s32 - 2 - c - r] & 0xff) + (owner.byteData[s32 - 2 + c - r] & 0xff) + (owner.byteData[s32 - 2 + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 32: green from 5 neighbours
				owner.byteData[s32 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s32 - 1 - r] & 0xff) + (owner.byteData[s32 - 1 - c] & 0xff) + (owner.byteData[s32 - 1 + c] & 0xff) + (owner.byteData[s32 - 1 - c + r] & 0xff) + (owner.byteData[s32 - 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 33: red from 3 neighbours
				owner.byteData[s33 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s33 - 2 - r] & 0xff) + (owner.byteData[s33 - 2 - c + r] & 0xff) + (owner.byteData[s33 - 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 33: green from 5 neighbours
				owner.byteData[s33 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s33 - 1 - c - r] & 0xff) + (owner.byteData[s33 - 1 + c - r] & 0xff) + (owner.byteData[s33 - 1 - c] & 0xff) + (owner.byteData[s33 - 1 + c] & 0xff) + (owner.byteData[s33 - 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 34: red from 3 neighbours
				owner.byteData[s34 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s34 - 2 + c - r] & 0xff) + (owner.byteData[s34 - 2 - c] & 0xff) + (owner.byteData[s34 - 2 + c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 34: green from 5 neighbours
				owner.byteData[s34 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s34 - 1 - c - r] & 0xff) + (owner.byteData[s34 - 1 - r] & 0xff) + (owner.byteData[s34 - 1 + c] & 0xff) + (owner.byteData[s34 - 1 - c + r] & 0xff) + (owner.byteData[s34 - 1 + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 35: red from 3 neighbours
				owner.byteData[s35 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s35 - 2 - c - r] & 0xff) + (owner.byteData[s35 - 2 + c] & 0xff) + (owner.byteData[s35 - 2 - c + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 35: green from 5 neighbours
				owner.byteData[s35 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s35 - 1 - r] & 0xff) + (owner.byteData[s35 - 1 + c - r] & 0xff) + (owner.byteData[s35 - 1 - c] & 0xff) + (owner.byteData[s35 - 1 + r] & 0xff) + (owner.byteData[s35 - 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 36: red from 3 neighbours
				owner.byteData[s36 - 2] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s36 - 2 - c - r] & 0xff) + (owner.byteData[s36 - 2 + c - r] & 0xff) + (owner.byteData[s36 - 2 + r] & 0xff)) / 3, BilinearXTransDemosaicer.MAX_UBYTE);
				// blue site 36: green from 5 neighbours
				owner.byteData[s36 - 1] = BilinearXTransDemosaicer.clampToByte(((owner.byteData[s36 - 1 - r] & 0xff) + (owner.byteData[s36 - 1 - c] & 0xff) + (owner.byteData[s36 - 1 + c] & 0xff) + (owner.byteData[s36 - 1 - c + r] & 0xff) + (owner.byteData[s36 - 1 + c + r] & 0xff)) / 5, BilinearXTransDemosaicer.MAX_UBYTE);
			}
			// Cancellation is polled once per tile row, so a cancel takes effect after at most one
			// more row of tiles.
			if (isCancelled())
				return null;
			// row is the tile row just finished. Example: with startRow 6 and endRow 606, after
			// row 306 this is 1 + 98 * 300 / 600 = 50. The loop runs only when endRow > startRow,
			// so the divisor is never zero, and the value stays below 99 until the final 100.
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		// A worker cancelled after its last tile row still does not report 100.
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	/**
	 * Runs on the event dispatch thread once doInBackground has ended. get() rethrows a failure
	 * inside demosaic wrapped in ExecutionException, and that failure is shown in the error
	 * dialog. A cancelled worker throws CancellationException; that and an interrupted wait are
	 * dropped without a message.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ByteDemosaicWorker"));
		} catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		// The result is always null; only progress and done carry the outcome.
		return demosaic();
	}
}
