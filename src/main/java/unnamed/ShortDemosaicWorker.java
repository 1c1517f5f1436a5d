package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Row band worker of the bilinear X-Trans demosaic for short samples. For every 6x6 tile whose first row lies
 * in [startRow, endRow) it fills every missing sample (red, green and blue) of the 36 sites in owner.shortData, in place, with the mean of the
 * same-colour samples among the eight pixels around the site. Only recorded samples are read, so
 * the order of the sites does not matter.
 */
class ShortDemosaicWorker extends SwingWorker {
	/**
	 * Tile rows are clamped to [6, height - 6), the same tile margin as the other X-Trans workers.
	 */
	private int startRow, endRow;
	/**
	 * owner supplies shortData, which is read and overwritten in place. It also supplies height,
	 * channels, rowStride and the 36 site offsets.
	 */
	final BilinearXTransDemosaicer owner;

	/**
	 * Row bounds are clamped here, so a caller may pass 0 and the full image height.
	 */
	ShortDemosaicWorker(BilinearXTransDemosaicer owner, int startRow, int endRow) {
		this.owner = owner;
		// startRow is not rounded to a multiple of 6, so the tile grid of this band starts
		// wherever startRow lands.
		this.startRow = startRow;
		if (this.startRow < 6)
			this.startRow = 6;
		this.endRow = endRow;
		// With a height of 12 or less, endRow is at most startRow and no tiles are processed.
		if (this.endRow > owner.height - 6)
			this.endRow = owner.height - 6;
	}

	/**
	 * Cancellation is checked before any work and after each row of tiles, so a cancel stops the
	 * band within one row of tiles.
	 */
	protected Void demosaic() {
		if (isCancelled())
			return null;
		// Progress 1 marks the start. It then rises per row of tiles, stays below 99, and becomes
		// 100 only on completion.
		setProgress(1);
		// One pixel step and one row step in array elements.
		final int c = owner.channels;
		// Every read below is one of the eight neighbours of a site (± c, ± r or both) on the same
		// channel as the sample being written.
		final int r = owner.rowStride;
		// A tile may start at any row below endRow, even when its lower rows lie at or past
		// endRow.
		for (int row = startRow; row < endRow; row += 6) {
			final int rowOffset = owner.rowStride * row;
			// Columns step one tile width of 6 pixels and skip one tile at each end of the row.
			// This keeps the neighbour reads at ± c inside the row.
			for (int column = 6 * owner.channels; column < owner.rowStride - 6 * owner.channels; column += 6 * owner.channels) {
				// tile is the array index of the tile's top-left element.
				final int tile = column + rowOffset;
				// Each site offset points at that site's recorded sample. The writes below put red
				// at -1 and blue at +1 of a green site, green at +1 and blue at +2 of a red site,
				// and red at -2 and green at -1 of a blue site. Samples are therefore stored red,
				// green, blue within a pixel.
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
				// s01 to s20 are green sites, s21 to s28 red sites and s29 to s36 blue sites.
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
				// Each mean uses integer division, which truncates: neighbours 3 and 4 give 7 / 2
				// = 3. A sum of five 16-bit values stays far below the int limit, and a mean of
				// values in [0, 65535] stays in that range.
				final int s36 = tile + owner.pixelOffsetUpperP;
				// green site 01: red from 2 neighbours
				owner.shortData[s01 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s01 - 1 + c - r] & 0xffff) + (owner.shortData[s01 - 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 01: blue from 2 neighbours
				owner.shortData[s01 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s01 + 1 + c] & 0xffff) + (owner.shortData[s01 + 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 02: red from 2 neighbours
				owner.shortData[s02 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s02 - 1 - c - r] & 0xffff) + (owner.shortData[s02 - 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 02: blue from 2 neighbours
				owner.shortData[s02 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s02 + 1 - c] & 0xffff) + (owner.shortData[s02 + 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 03: red from 2 neighbours
				owner.shortData[s03 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s03 - 1 + c] & 0xffff) + (owner.shortData[s03 - 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 03: blue from 2 neighbours
				owner.shortData[s03 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s03 + 1 + c - r] & 0xffff) + (owner.shortData[s03 + 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 04: red from 2 neighbours
				owner.shortData[s04 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s04 - 1 - c] & 0xffff) + (owner.shortData[s04 - 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 04: blue from 2 neighbours
				owner.shortData[s04 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s04 + 1 - c - r] & 0xffff) + (owner.shortData[s04 + 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 05: red from 2 neighbours
				owner.shortData[s05 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s05 - 1 - c] & 0xffff) + (owner.shortData[s05 - 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 05: blue from 2 neighbours
				owner.shortData[s05 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s05 + 1 - r] & 0xffff) + (owner.shortData[s05 + 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 06: red from 2 neighbours
				owner.shortData[s06 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s06 - 1 - r] & 0xffff) + (owner.shortData[s06 - 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 06: blue from 2 neighbours
				owner.shortData[s06 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s06 + 1 - c] & 0xffff) + (owner.shortData[s06 + 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 07: red from 2 neighbours
				owner.shortData[s07 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s07 - 1 - r] & 0xffff) + (owner.shortData[s07 - 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 07: blue from 2 neighbours
				owner.shortData[s07 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s07 + 1 - c - r] & 0xffff) + (owner.shortData[s07 + 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 08: red from 2 neighbours
				owner.shortData[s08 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s08 - 1 - r] & 0xffff) + (owner.shortData[s08 - 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 08: blue from 2 neighbours
				owner.shortData[s08 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s08 + 1 + c - r] & 0xffff) + (owner.shortData[s08 + 1 - c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 09: red from 2 neighbours
				owner.shortData[s09 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s09 - 1 - c - r] & 0xffff) + (owner.shortData[s09 - 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 09: blue from 2 neighbours
				owner.shortData[s09 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s09 + 1 - r] & 0xffff) + (owner.shortData[s09 + 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 10: red from 2 neighbours
				owner.shortData[s10 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s10 - 1 + c - r] & 0xffff) + (owner.shortData[s10 - 1 - c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 10: blue from 2 neighbours
				owner.shortData[s10 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s10 + 1 - r] & 0xffff) + (owner.shortData[s10 + 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 11: red from 2 neighbours
				owner.shortData[s11 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s11 - 1 + c] & 0xffff) + (owner.shortData[s11 - 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 11: blue from 2 neighbours
				owner.shortData[s11 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s11 + 1 + c - r] & 0xffff) + (owner.shortData[s11 + 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 12: red from 2 neighbours
				owner.shortData[s12 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s12 - 1 - c] & 0xffff) + (owner.shortData[s12 - 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 12: blue from 2 neighbours
				owner.shortData[s12 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s12 + 1 - c - r] & 0xffff) + (owner.shortData[s12 + 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 13: red from 2 neighbours
				owner.shortData[s13 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s13 - 1 + c - r] & 0xffff) + (owner.shortData[s13 - 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 13: blue from 2 neighbours
				owner.shortData[s13 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s13 + 1 + c] & 0xffff) + (owner.shortData[s13 + 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 14: red from 2 neighbours
				owner.shortData[s14 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s14 - 1 - c - r] & 0xffff) + (owner.shortData[s14 - 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 14: blue from 2 neighbours
				owner.shortData[s14 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s14 + 1 - c] & 0xffff) + (owner.shortData[s14 + 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 15: red from 2 neighbours
				owner.shortData[s15 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s15 - 1 - r] & 0xffff) + (owner.shortData[s15 - 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 15: blue from 2 neighbours
				owner.shortData[s15 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s15 + 1 - c] & 0xffff) + (owner.shortData[s15 + 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 16: red from 2 neighbours
				owner.shortData[s16 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s16 - 1 - c] & 0xffff) + (owner.shortData[s16 - 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 16: blue from 2 neighbours
				owner.shortData[s16 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s16 + 1 - r] & 0xffff) + (owner.shortData[s16 + 1 + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 17: red from 2 neighbours
				owner.shortData[s17 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s17 - 1 - c - r] & 0xffff) + (owner.shortData[s17 - 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 17: blue from 2 neighbours
				owner.shortData[s17 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s17 + 1 - r] & 0xffff) + (owner.shortData[s17 + 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 18: red from 2 neighbours
				owner.shortData[s18 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s18 - 1 + c - r] & 0xffff) + (owner.shortData[s18 - 1 - c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 18: blue from 2 neighbours
				owner.shortData[s18 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s18 + 1 - r] & 0xffff) + (owner.shortData[s18 + 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 19: red from 2 neighbours
				owner.shortData[s19 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s19 - 1 - r] & 0xffff) + (owner.shortData[s19 - 1 + c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 19: blue from 2 neighbours
				owner.shortData[s19 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s19 + 1 - c - r] & 0xffff) + (owner.shortData[s19 + 1 + c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 20: red from 2 neighbours
				owner.shortData[s20 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s20 - 1 - r] & 0xffff) + (owner.shortData[s20 - 1 - c + r] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// green site 20: blue from 2 neighbours
				owner.shortData[s20 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s20 + 1 + c - r] & 0xffff) + (owner.shortData[s20 + 1 - c] & 0xffff)) / 2, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 21: green from 5 neighbours
				owner.shortData[s21 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s21 + 1 - c - r] & 0xffff) + (owner.shortData[s21 + 1 + c - r] & 0xffff) + (owner.shortData[s21 + 1 - c] & 0xffff) + (owner.shortData[s21 + 1 + c] & 0xffff) + (owner.shortData[s21 + 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 21: blue from 3 neighbours
				owner.shortData[s21 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s21 + 2 - r] & 0xffff) + (owner.shortData[s21 + 2 - c + r] & 0xffff) + (owner.shortData[s21 + 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 22: green from 5 neighbours
				owner.shortData[s22 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s22 + 1 - c - r] & 0xffff) + (owner.shortData[s22 + 1 - r] & 0xffff) + (owner.shortData[s22 + 1 + c] & 0xffff) + (owner.shortData[s22 + 1 - c + r] & 0xffff) + (owner.shortData[s22 + 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 22: blue from 3 neighbours
				owner.shortData[s22 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s22 + 2 + c - r] & 0xffff) + (owner.shortData[s22 + 2 - c] & 0xffff) + (owner.shortData[s22 + 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 23: green from 5 neighbours
				owner.shortData[s23 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s23 + 1 - r] & 0xffff) + (owner.shortData[s23 + 1 + c - r] & 0xffff) + (owner.shortData[s23 + 1 - c] & 0xffff) + (owner.shortData[s23 + 1 + r] & 0xffff) + (owner.shortData[s23 + 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 23: blue from 3 neighbours
				owner.shortData[s23 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s23 + 2 - c - r] & 0xffff) + (owner.shortData[s23 + 2 + c] & 0xffff) + (owner.shortData[s23 + 2 - c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 24: green from 5 neighbours
				owner.shortData[s24 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s24 + 1 - r] & 0xffff) + (owner.shortData[s24 + 1 - c] & 0xffff) + (owner.shortData[s24 + 1 + c] & 0xffff) + (owner.shortData[s24 + 1 - c + r] & 0xffff) + (owner.shortData[s24 + 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 24: blue from 3 neighbours
				owner.shortData[s24 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s24 + 2 - c - r] & 0xffff) + (owner.shortData[s24 + 2 + c - r] & 0xffff) + (owner.shortData[s24 + 2 + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 25: green from 5 neighbours
				owner.shortData[s25 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s25 + 1 - c - r] & 0xffff) + (owner.shortData[s25 + 1 + c - r] & 0xffff) + (owner.shortData[s25 + 1 - c] & 0xffff) + (owner.shortData[s25 + 1 + c] & 0xffff) + (owner.shortData[s25 + 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 25: blue from 3 neighbours
				owner.shortData[s25 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s25 + 2 - r] & 0xffff) + (owner.shortData[s25 + 2 - c + r] & 0xffff) + (owner.shortData[s25 + 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 26: green from 5 neighbours
				owner.shortData[s26 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s26 + 1 - c - r] & 0xffff) + (owner.shortData[s26 + 1 - r] & 0xffff) + (owner.shortData[s26 + 1 + c] & 0xffff) + (owner.shortData[s26 + 1 - c + r] & 0xffff) + (owner.shortData[s26 + 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 26: blue from 3 neighbours
				owner.shortData[s26 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s26 + 2 + c - r] & 0xffff) + (owner.shortData[s26 + 2 - c] & 0xffff) + (owner.shortData[s26 + 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 27: green from 5 neighbours
				owner.shortData[s27 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s27 + 1 - r] & 0xffff) + (owner.shortData[s27 + 1 + c - r] & 0xffff) + (owner.shortData[s27 + 1 - c] & 0xffff) + (owner.shortData[s27 + 1 + r] & 0xffff) + (owner.shortData[s27 + 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 27: blue from 3 neighbours
				owner.shortData[s27 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s27 + 2 - c - r] & 0xffff) + (owner.shortData[s27 + 2 + c] & 0xffff) + (owner.shortData[s27 + 2 - c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 28: green from 5 neighbours
				owner.shortData[s28 + 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s28 + 1 - r] & 0xffff) + (owner.shortData[s28 + 1 - c] & 0xffff) + (owner.shortData[s28 + 1 + c] & 0xffff) + (owner.shortData[s28 + 1 - c + r] & 0xffff) + (owner.shortData[s28 + 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// red site 28: blue from 3 neighbours
				owner.shortData[s28 + 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s28 + 2 - c - r] & 0xffff) + (owner.shortData[s28 + 2 + c - r] & 0xffff) + (owner.shortData[s28 + 2 + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 29: red from 3 neighbours
				owner.shortData[s29 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s29 - 2 - r] & 0xffff) + (owner.shortData[s29 - 2 - c + r] & 0xffff) + (owner.shortData[s29 - 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 29: green from 5 neighbours
				owner.shortData[s29 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s29 - 1 - c - r] & 0xffff) + (owner.shortData[s29 - 1 + c - r] & 0xffff) + (owner.shortData[s29 - 1 - c] & 0xffff) + (owner.shortData[s29 - 1 + c] & 0xffff) + (owner.shortData[s29 - 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 30: red from 3 neighbours
				owner.shortData[s30 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s30 - 2 + c - r] & 0xffff) + (owner.shortData[s30 - 2 - c] & 0xffff) + (owner.shortData[s30 - 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 30: green from 5 neighbours
				owner.shortData[s30 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s30 - 1 - c - r] & 0xffff) + (owner.shortData[s30 - 1 - r] & 0xffff) + (owner.shortData[s30 - 1 + c] & 0xffff) + (owner.shortData[s30 - 1 - c + r] & 0xffff) + (owner.shortData[s30 - 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 31: red from 3 neighbours
				owner.shortData[s31 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s31 - 2 - c - r] & 0xffff) + (owner.shortData[s31 - 2 + c] & 0xffff) + (owner.shortData[s31 - 2 - c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 31: green from 5 neighbours
				owner.shortData[s31 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s31 - 1 - r] & 0xffff) + (owner.shortData[s31 - 1 + c - r] & 0xffff) + (owner.shortData[s31 - 1 - c] & 0xffff) + (owner.shortData[s31 - 1 + r] & 0xffff) + (owner.shortData[s31 - 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 32: red from 3 neighbours
				owner.shortData[s32 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s32 - 2 - c - r] & 0xffff) + (owner.shortData[s32 - 2 + c - r] & 0xffff) + (owner.shortData[s32 - 2 + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 32: green from 5 neighbours
				owner.shortData[s32 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s32 - 1 - r] & 0xffff) + (owner.shortData[s32 - 1 - c] & 0xffff) + (owner.shortData[s32 - 1 + c] & 0xffff) + (owner.shortData[s32 - 1 - c + r] & 0xffff) + (owner.shortData[s32 - 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 33: red from 3 neighbours
				owner.shortData[s33 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s33 - 2 - r] & 0xffff) + (owner.shortData[s33 - 2 - c + r] & 0xffff) + (owner.shortData[s33 - 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 33: green from 5 neighbours
				owner.shortData[s33 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s33 - 1 - c - r] & 0xffff) + (owner.shortData[s33 - 1 + c - r] & 0xffff) + (owner.shortData[s33 - 1 - c] & 0xffff) + (owner.shortData[s33 - 1 + c] & 0xffff) + (owner.shortData[s33 - 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 34: red from 3 neighbours
				owner.shortData[s34 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s34 - 2 + c - r] & 0xffff) + (owner.shortData[s34 - 2 - c] & 0xffff) + (owner.shortData[s34 - 2 + c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 34: green from 5 neighbours
				owner.shortData[s34 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s34 - 1 - c - r] & 0xffff) + (owner.shortData[s34 - 1 - r] & 0xffff) + (owner.shortData[s34 - 1 + c] & 0xffff) + (owner.shortData[s34 - 1 - c + r] & 0xffff) + (owner.shortData[s34 - 1 + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 35: red from 3 neighbours
				owner.shortData[s35 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s35 - 2 - c - r] & 0xffff) + (owner.shortData[s35 - 2 + c] & 0xffff) + (owner.shortData[s35 - 2 - c + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 35: green from 5 neighbours
				owner.shortData[s35 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s35 - 1 - r] & 0xffff) + (owner.shortData[s35 - 1 + c - r] & 0xffff) + (owner.shortData[s35 - 1 - c] & 0xffff) + (owner.shortData[s35 - 1 + r] & 0xffff) + (owner.shortData[s35 - 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 36: red from 3 neighbours
				owner.shortData[s36 - 2] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s36 - 2 - c - r] & 0xffff) + (owner.shortData[s36 - 2 + c - r] & 0xffff) + (owner.shortData[s36 - 2 + r] & 0xffff)) / 3, BilinearXTransDemosaicer.MAX_USHORT);
				// blue site 36: green from 5 neighbours
				owner.shortData[s36 - 1] = BilinearXTransDemosaicer.clampToShort(((owner.shortData[s36 - 1 - r] & 0xffff) + (owner.shortData[s36 - 1 - c] & 0xffff) + (owner.shortData[s36 - 1 + c] & 0xffff) + (owner.shortData[s36 - 1 - c + r] & 0xffff) + (owner.shortData[s36 - 1 + c + r] & 0xffff)) / 5, BilinearXTransDemosaicer.MAX_USHORT);
			}
			// This check comes after every tile of the row is written, so a cancelled band leaves
			// only whole rows of tiles finished.
			if (isCancelled())
				return null;
			// For example, startRow 6, endRow 606 and row 306 give 1 + 98 * 300 / 600 = 50. Since
			// row < endRow the value stays below 99. The divisor is never zero here, because the
			// loop body only runs when endRow exceeds startRow.
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		// A cancel during the last row of tiles is caught here, so 100 is not reported.
		if (isCancelled())
			return null;
		setProgress(100);
		// The result is always null. The effect is the change to owner.shortData.
		return null;
	}

	/**
	 * Runs on the event dispatch thread after demosaic returns or the worker is cancelled.
	 */
	@Override
	public void done() {
		// get() rethrows a failure of demosaic as an ExecutionException. Cancellation and
		// interruption are ignored.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			// The class name is passed with the exception to identify which worker failed.
			WorkerErrorDialog.showWorkerError(e, new String("ShortDemosaicWorker"));
		} catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		// demosaic() is what runs on the background thread.
		return demosaic();
	}
}
