package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Row band worker of the bilinear X-Trans demosaic for int samples. For every 6x6 tile whose first row lies
 * in [startRow, endRow) it fills every missing sample (red, green and blue) of the 36 sites in owner.intData, in place, with the mean of the
 * same-colour samples among the eight pixels around the site. Only recorded samples are read, so
 * the order of the sites does not matter.
 */
class IntegerDemosaicWorker extends SwingWorker {
	/**
	 * Tile rows are clamped to [6, height - 6), the same tile margin as the other X-Trans workers.
	 */
	private int startRow, endRow;
	/**
	 * All bands write into the same owner.intData. Reads reach one row past a tile into a
	 * neighbouring band's rows, but only recorded samples, which no band writes.
	 */
	final BilinearXTransDemosaicer owner;

	IntegerDemosaicWorker(BilinearXTransDemosaicer owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		// The six-row margin keeps every read in bounds, provided each site offset lies inside its
		// 6x6 tile. A tile starting below height - 6 ends at row height - 2 at the latest, so
		// reads one row further down reach at most row height - 1. The first six and the last rows
		// are never filled.
		if (this.startRow < 6)
			this.startRow = 6;
		this.endRow = endRow;
		if (this.endRow > owner.height - 6)
			this.endRow = owner.height - 6;
	}

	/**
	 * Always returns null. The result matters only through the exception that get() in done() may
	 * rethrow.
	 */
	protected Void demosaic() {
		if (isCancelled())
			return null;
		setProgress(1);
		// One pixel step and one row step in array elements.
		final int c = owner.channels;
		final int r = owner.rowStride;
		// Tiles start at startRow and at every sixth row after it, while the 36 site offsets stay
		// fixed. Each band's startRow must sit at the same row of the six-row pattern as the
		// others, or every site lands on another colour. A tile whose first row is below endRow is
		// still filled through its sixth row, so rows up to endRow + 4 can be written. Band edges
		// on multiples of 6 keep two bands from filling the same tile; where they do overlap, both
		// write the same values, since only recorded samples are read.
		for (int row = startRow; row < endRow; row += 6) {
			final int rowOffset = owner.rowStride * row;
			// Columns keep the same six-pixel margin at both ends. With channels 3 and a width of
			// 20, rowStride is 60 and column takes 18 and 36 but not 54. Tiles then cover pixel
			// columns 6 to 17, and columns 18 and 19 stay unfilled.
			for (int column = 6 * owner.channels; column < owner.rowStride - 6 * owner.channels; column += 6 * owner.channels) {
				// The index of channel 0 of the tile's top-left pixel; every site offset is added
				// to it.
				final int tile = column + rowOffset;
				// Green site offsets point at the recorded green sample, channel 1 of its pixel.
				// The red to fill is at s - 1 and the blue at s + 1.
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
				// Red site offsets point at the recorded red sample, channel 0. The green to fill
				// is at s + 1 and the blue at s + 2.
				final int s21 = tile + owner.pixelOffsetUpperA;
				final int s22 = tile + owner.pixelOffsetUpperB;
				final int s23 = tile + owner.pixelOffsetUpperC;
				final int s24 = tile + owner.pixelOffsetUpperD;
				final int s25 = tile + owner.pixelOffsetUpperE;
				final int s26 = tile + owner.pixelOffsetUpperF;
				final int s27 = tile + owner.pixelOffsetUpperG;
				final int s28 = tile + owner.pixelOffsetUpperH;
				// Blue site offsets point at the recorded blue sample, channel 2. The red to fill
				// is at s - 2 and the green at s - 1.
				final int s29 = tile + owner.pixelOffsetUpperI;
				final int s30 = tile + owner.pixelOffsetUpperJ;
				final int s31 = tile + owner.pixelOffsetUpperK;
				final int s32 = tile + owner.pixelOffsetUpperL;
				final int s33 = tile + owner.pixelOffsetUpperM;
				final int s34 = tile + owner.pixelOffsetUpperN;
				final int s35 = tile + owner.pixelOffsetUpperO;
				// Every neighbour list below is written for the colours around one particular
				// site. If a site offset moves, its list must be rewritten with it, or the mean
				// takes in samples that were not recorded for that colour. Each sample is read as
				// unsigned through the 0xffffffffL mask and summed in long, so five samples of
				// 0xFFFFFFFF add to 21474836475 without overflow. The division is integer division
				// and truncates: 3 and 4 give 3. A mean never exceeds its largest operand, so the
				// quotient handed to clampToInt with MAX_UINT stays within 0 to 4294967295.
				final int s36 = tile + owner.pixelOffsetUpperP;
				// green site 01: red from 2 neighbours
				owner.intData[s01 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s01 - 1 + c - r] & 0xffffffffL) + (owner.intData[s01 - 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 01: blue from 2 neighbours
				owner.intData[s01 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s01 + 1 + c] & 0xffffffffL) + (owner.intData[s01 + 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 02: red from 2 neighbours
				owner.intData[s02 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s02 - 1 - c - r] & 0xffffffffL) + (owner.intData[s02 - 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 02: blue from 2 neighbours
				owner.intData[s02 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s02 + 1 - c] & 0xffffffffL) + (owner.intData[s02 + 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 03: red from 2 neighbours
				owner.intData[s03 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s03 - 1 + c] & 0xffffffffL) + (owner.intData[s03 - 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 03: blue from 2 neighbours
				owner.intData[s03 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s03 + 1 + c - r] & 0xffffffffL) + (owner.intData[s03 + 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 04: red from 2 neighbours
				owner.intData[s04 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s04 - 1 - c] & 0xffffffffL) + (owner.intData[s04 - 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 04: blue from 2 neighbours
				owner.intData[s04 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s04 + 1 - c - r] & 0xffffffffL) + (owner.intData[s04 + 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 05: red from 2 neighbours
				owner.intData[s05 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s05 - 1 - c] & 0xffffffffL) + (owner.intData[s05 - 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 05: blue from 2 neighbours
				owner.intData[s05 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s05 + 1 - r] & 0xffffffffL) + (owner.intData[s05 + 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 06: red from 2 neighbours
				owner.intData[s06 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s06 - 1 - r] & 0xffffffffL) + (owner.intData[s06 - 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 06: blue from 2 neighbours
				owner.intData[s06 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s06 + 1 - c] & 0xffffffffL) + (owner.intData[s06 + 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 07: red from 2 neighbours
				owner.intData[s07 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s07 - 1 - r] & 0xffffffffL) + (owner.intData[s07 - 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 07: blue from 2 neighbours
				owner.intData[s07 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s07 + 1 - c - r] & 0xffffffffL) + (owner.intData[s07 + 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 08: red from 2 neighbours
				owner.intData[s08 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s08 - 1 - r] & 0xffffffffL) + (owner.intData[s08 - 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 08: blue from 2 neighbours
				owner.intData[s08 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s08 + 1 + c - r] & 0xffffffffL) + (owner.intData[s08 + 1 - c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 09: red from 2 neighbours
				owner.intData[s09 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s09 - 1 - c - r] & 0xffffffffL) + (owner.intData[s09 - 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 09: blue from 2 neighbours
				owner.intData[s09 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s09 + 1 - r] & 0xffffffffL) + (owner.intData[s09 + 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 10: red from 2 neighbours
				owner.intData[s10 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s10 - 1 + c - r] & 0xffffffffL) + (owner.intData[s10 - 1 - c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 10: blue from 2 neighbours
				owner.intData[s10 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s10 + 1 - r] & 0xffffffffL) + (owner.intData[s10 + 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 11: red from 2 neighbours
				owner.intData[s11 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s11 - 1 + c] & 0xffffffffL) + (owner.intData[s11 - 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 11: blue from 2 neighbours
				owner.intData[s11 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s11 + 1 + c - r] & 0xffffffffL) + (owner.intData[s11 + 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 12: red from 2 neighbours
				owner.intData[s12 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s12 - 1 - c] & 0xffffffffL) + (owner.intData[s12 - 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 12: blue from 2 neighbours
				owner.intData[s12 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s12 + 1 - c - r] & 0xffffffffL) + (owner.intData[s12 + 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 13: red from 2 neighbours
				owner.intData[s13 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s13 - 1 + c - r] & 0xffffffffL) + (owner.intData[s13 - 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 13: blue from 2 neighbours
				owner.intData[s13 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s13 + 1 + c] & 0xffffffffL) + (owner.intData[s13 + 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 14: red from 2 neighbours
				owner.intData[s14 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s14 - 1 - c - r] & 0xffffffffL) + (owner.intData[s14 - 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 14: blue from 2 neighbours
				owner.intData[s14 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s14 + 1 - c] & 0xffffffffL) + (owner.intData[s14 + 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 15: red from 2 neighbours
				owner.intData[s15 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s15 - 1 - r] & 0xffffffffL) + (owner.intData[s15 - 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 15: blue from 2 neighbours
				owner.intData[s15 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s15 + 1 - c] & 0xffffffffL) + (owner.intData[s15 + 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 16: red from 2 neighbours
				owner.intData[s16 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s16 - 1 - c] & 0xffffffffL) + (owner.intData[s16 - 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 16: blue from 2 neighbours
				owner.intData[s16 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s16 + 1 - r] & 0xffffffffL) + (owner.intData[s16 + 1 + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 17: red from 2 neighbours
				owner.intData[s17 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s17 - 1 - c - r] & 0xffffffffL) + (owner.intData[s17 - 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 17: blue from 2 neighbours
				owner.intData[s17 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s17 + 1 - r] & 0xffffffffL) + (owner.intData[s17 + 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 18: red from 2 neighbours
				owner.intData[s18 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s18 - 1 + c - r] & 0xffffffffL) + (owner.intData[s18 - 1 - c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 18: blue from 2 neighbours
				owner.intData[s18 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s18 + 1 - r] & 0xffffffffL) + (owner.intData[s18 + 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 19: red from 2 neighbours
				owner.intData[s19 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s19 - 1 - r] & 0xffffffffL) + (owner.intData[s19 - 1 + c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 19: blue from 2 neighbours
				owner.intData[s19 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s19 + 1 - c - r] & 0xffffffffL) + (owner.intData[s19 + 1 + c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 20: red from 2 neighbours
				owner.intData[s20 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s20 - 1 - r] & 0xffffffffL) + (owner.intData[s20 - 1 - c + r] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// green site 20: blue from 2 neighbours
				owner.intData[s20 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s20 + 1 + c - r] & 0xffffffffL) + (owner.intData[s20 + 1 - c] & 0xffffffffL)) / 2, BilinearXTransDemosaicer.MAX_UINT);
				// red site 21: green from 5 neighbours
				owner.intData[s21 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s21 + 1 - c - r] & 0xffffffffL) + (owner.intData[s21 + 1 + c - r] & 0xffffffffL) + (owner.intData[s21 + 1 - c] & 0xffffffffL) + (owner.intData[s21 + 1 + c] & 0xffffffffL) + (owner.intData[s21 + 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 21: blue from 3 neighbours
				owner.intData[s21 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s21 + 2 - r] & 0xffffffffL) + (owner.intData[s21 + 2 - c + r] & 0xffffffffL) + (owner.intData[s21 + 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// red site 22: green from 5 neighbours
				owner.intData[s22 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s22 + 1 - c - r] & 0xffffffffL) + (owner.intData[s22 + 1 - r] & 0xffffffffL) + (owner.intData[s22 + 1 + c] & 0xffffffffL) + (owner.intData[s22 + 1 - c + r] & 0xffffffffL) + (owner.intData[s22 + 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 22: blue from 3 neighbours
				owner.intData[s22 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s22 + 2 + c - r] & 0xffffffffL) + (owner.intData[s22 + 2 - c] & 0xffffffffL) + (owner.intData[s22 + 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// red site 23: green from 5 neighbours
				owner.intData[s23 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s23 + 1 - r] & 0xffffffffL) + (owner.intData[s23 + 1 + c - r] & 0xffffffffL) + (owner.intData[s23 + 1 - c] & 0xffffffffL) + (owner.intData[s23 + 1 + r] & 0xffffffffL) + (owner.intData[s23 + 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 23: blue from 3 neighbours
				owner.intData[s23 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s23 + 2 - c - r] & 0xffffffffL) + (owner.intData[s23 + 2 + c] & 0xffffffffL) + (owner.intData[s23 + 2 - c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// red site 24: green from 5 neighbours
				owner.intData[s24 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s24 + 1 - r] & 0xffffffffL) + (owner.intData[s24 + 1 - c] & 0xffffffffL) + (owner.intData[s24 + 1 + c] & 0xffffffffL) + (owner.intData[s24 + 1 - c + r] & 0xffffffffL) + (owner.intData[s24 + 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 24: blue from 3 neighbours
				owner.intData[s24 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s24 + 2 - c - r] & 0xffffffffL) + (owner.intData[s24 + 2 + c - r] & 0xffffffffL) + (owner.intData[s24 + 2 + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// red site 25: green from 5 neighbours
				owner.intData[s25 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s25 + 1 - c - r] & 0xffffffffL) + (owner.intData[s25 + 1 + c - r] & 0xffffffffL) + (owner.intData[s25 + 1 - c] & 0xffffffffL) + (owner.intData[s25 + 1 + c] & 0xffffffffL) + (owner.intData[s25 + 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 25: blue from 3 neighbours
				owner.intData[s25 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s25 + 2 - r] & 0xffffffffL) + (owner.intData[s25 + 2 - c + r] & 0xffffffffL) + (owner.intData[s25 + 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// red site 26: green from 5 neighbours
				owner.intData[s26 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s26 + 1 - c - r] & 0xffffffffL) + (owner.intData[s26 + 1 - r] & 0xffffffffL) + (owner.intData[s26 + 1 + c] & 0xffffffffL) + (owner.intData[s26 + 1 - c + r] & 0xffffffffL) + (owner.intData[s26 + 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 26: blue from 3 neighbours
				owner.intData[s26 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s26 + 2 + c - r] & 0xffffffffL) + (owner.intData[s26 + 2 - c] & 0xffffffffL) + (owner.intData[s26 + 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// red site 27: green from 5 neighbours
				owner.intData[s27 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s27 + 1 - r] & 0xffffffffL) + (owner.intData[s27 + 1 + c - r] & 0xffffffffL) + (owner.intData[s27 + 1 - c] & 0xffffffffL) + (owner.intData[s27 + 1 + r] & 0xffffffffL) + (owner.intData[s27 + 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 27: blue from 3 neighbours
				owner.intData[s27 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s27 + 2 - c - r] & 0xffffffffL) + (owner.intData[s27 + 2 + c] & 0xffffffffL) + (owner.intData[s27 + 2 - c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// red site 28: green from 5 neighbours
				owner.intData[s28 + 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s28 + 1 - r] & 0xffffffffL) + (owner.intData[s28 + 1 - c] & 0xffffffffL) + (owner.intData[s28 + 1 + c] & 0xffffffffL) + (owner.intData[s28 + 1 - c + r] & 0xffffffffL) + (owner.intData[s28 + 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// red site 28: blue from 3 neighbours
				owner.intData[s28 + 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s28 + 2 - c - r] & 0xffffffffL) + (owner.intData[s28 + 2 + c - r] & 0xffffffffL) + (owner.intData[s28 + 2 + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 29: red from 3 neighbours
				owner.intData[s29 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s29 - 2 - r] & 0xffffffffL) + (owner.intData[s29 - 2 - c + r] & 0xffffffffL) + (owner.intData[s29 - 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 29: green from 5 neighbours
				owner.intData[s29 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s29 - 1 - c - r] & 0xffffffffL) + (owner.intData[s29 - 1 + c - r] & 0xffffffffL) + (owner.intData[s29 - 1 - c] & 0xffffffffL) + (owner.intData[s29 - 1 + c] & 0xffffffffL) + (owner.intData[s29 - 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 30: red from 3 neighbours
				owner.intData[s30 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s30 - 2 + c - r] & 0xffffffffL) + (owner.intData[s30 - 2 - c] & 0xffffffffL) + (owner.intData[s30 - 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 30: green from 5 neighbours
				owner.intData[s30 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s30 - 1 - c - r] & 0xffffffffL) + (owner.intData[s30 - 1 - r] & 0xffffffffL) + (owner.intData[s30 - 1 + c] & 0xffffffffL) + (owner.intData[s30 - 1 - c + r] & 0xffffffffL) + (owner.intData[s30 - 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 31: red from 3 neighbours
				owner.intData[s31 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s31 - 2 - c - r] & 0xffffffffL) + (owner.intData[s31 - 2 + c] & 0xffffffffL) + (owner.intData[s31 - 2 - c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 31: green from 5 neighbours
				owner.intData[s31 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s31 - 1 - r] & 0xffffffffL) + (owner.intData[s31 - 1 + c - r] & 0xffffffffL) + (owner.intData[s31 - 1 - c] & 0xffffffffL) + (owner.intData[s31 - 1 + r] & 0xffffffffL) + (owner.intData[s31 - 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 32: red from 3 neighbours
				owner.intData[s32 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s32 - 2 - c - r] & 0xffffffffL) + (owner.intData[s32 - 2 + c - r] & 0xffffffffL) + (owner.intData[s32 - 2 + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 32: green from 5 neighbours
				owner.intData[s32 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s32 - 1 - r] & 0xffffffffL) + (owner.intData[s32 - 1 - c] & 0xffffffffL) + (owner.intData[s32 - 1 + c] & 0xffffffffL) + (owner.intData[s32 - 1 - c + r] & 0xffffffffL) + (owner.intData[s32 - 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 33: red from 3 neighbours
				owner.intData[s33 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s33 - 2 - r] & 0xffffffffL) + (owner.intData[s33 - 2 - c + r] & 0xffffffffL) + (owner.intData[s33 - 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 33: green from 5 neighbours
				owner.intData[s33 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s33 - 1 - c - r] & 0xffffffffL) + (owner.intData[s33 - 1 + c - r] & 0xffffffffL) + (owner.intData[s33 - 1 - c] & 0xffffffffL) + (owner.intData[s33 - 1 + c] & 0xffffffffL) + (owner.intData[s33 - 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 34: red from 3 neighbours
				owner.intData[s34 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s34 - 2 + c - r] & 0xffffffffL) + (owner.intData[s34 - 2 - c] & 0xffffffffL) + (owner.intData[s34 - 2 + c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 34: green from 5 neighbours
				owner.intData[s34 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s34 - 1 - c - r] & 0xffffffffL) + (owner.intData[s34 - 1 - r] & 0xffffffffL) + (owner.intData[s34 - 1 + c] & 0xffffffffL) + (owner.intData[s34 - 1 - c + r] & 0xffffffffL) + (owner.intData[s34 - 1 + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 35: red from 3 neighbours
				owner.intData[s35 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s35 - 2 - c - r] & 0xffffffffL) + (owner.intData[s35 - 2 + c] & 0xffffffffL) + (owner.intData[s35 - 2 - c + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 35: green from 5 neighbours
				owner.intData[s35 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s35 - 1 - r] & 0xffffffffL) + (owner.intData[s35 - 1 + c - r] & 0xffffffffL) + (owner.intData[s35 - 1 - c] & 0xffffffffL) + (owner.intData[s35 - 1 + r] & 0xffffffffL) + (owner.intData[s35 - 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 36: red from 3 neighbours
				owner.intData[s36 - 2] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s36 - 2 - c - r] & 0xffffffffL) + (owner.intData[s36 - 2 + c - r] & 0xffffffffL) + (owner.intData[s36 - 2 + r] & 0xffffffffL)) / 3, BilinearXTransDemosaicer.MAX_UINT);
				// blue site 36: green from 5 neighbours
				owner.intData[s36 - 1] = BilinearXTransDemosaicer.clampToInt(((owner.intData[s36 - 1 - r] & 0xffffffffL) + (owner.intData[s36 - 1 - c] & 0xffffffffL) + (owner.intData[s36 - 1 + c] & 0xffffffffL) + (owner.intData[s36 - 1 - c + r] & 0xffffffffL) + (owner.intData[s36 - 1 + c + r] & 0xffffffffL)) / 5, BilinearXTransDemosaicer.MAX_UINT);
			}
			// The check runs once per tile row, that is every six image rows. A cancel leaves
			// earlier tiles filled and later ones as they were.
			if (isCancelled())
				return null;
			// Inside the loop startRow <= row < endRow, so the divisor is positive and the value
			// stays within 1 to 98, as setProgress requires 0 to 100. With startRow 6 and endRow
			// 606, row 6 reports 1 and row 600 reports 1 + 98 * 594 / 600 = 98.02, truncated to
			// 98. The report uses the tile row just finished, so the first tile row still reads as
			// 1.
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		// The second check keeps a cancel that lands during the last tile row from still reporting
		// 100.
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		// get() rethrows a failure inside demosaic as ExecutionException, which goes to the dialog
		// with this worker's name. Interruption and cancellation end quietly.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("IntegerDemosaicWorker"));
		} catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
