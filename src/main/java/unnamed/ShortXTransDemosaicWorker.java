package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Row band worker of the narrowband (H-alpha, SII, NII) X-Trans interpolation for short samples. For every 6x6 tile whose first row lies
 * in [startRow, endRow) it fills the red sample of the 20 green and 8 blue sites (H-alpha, SII and NII are recorded by the red sites only) in owner.shortData, in place, with the mean of the
 * same-colour samples among the eight pixels around the site. Only recorded samples are read, so
 * the order of the sites does not matter.
 */
class ShortXTransDemosaicWorker extends SwingWorker {
	/**
	 * Tile rows are clamped to [6, height - 6), the same tile margin as the other X-Trans workers.
	 */
	private int startRow, endRow;
	final DemosaicBilinearXtransWorker owner;

	/**
	 * A band that lies wholly inside the six-row margins ends with startRow >= endRow, and
	 * demosaic then fills nothing.
	 */
	ShortXTransDemosaicWorker(DemosaicBilinearXtransWorker owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		if (this.startRow < 6)
			this.startRow = 6;
		this.endRow = endRow;
		if (this.endRow > owner.height - 6)
			this.endRow = owner.height - 6;
	}

	/**
	 * Red samples are only read and never written, so reads near a band's edges do not depend on
	 * when a neighbouring band writes its rows.
	 */
	protected Void demosaic() {
		if (isCancelled())
			return null;
		setProgress(1);
		// One pixel step and one row step in array elements.
		final int c = owner.channels;
		final int r = owner.rowStride;
		// Rows step by six, one tile row per step. With tile rows in [6, height - 6), the reads
		// one row above or below a tile stay inside the buffer.
		for (int row = startRow; row < endRow; row += 6) {
			final int rowOffset = owner.rowStride * row;
			// The six-pixel column margin on both sides does the same for reads one pixel left or
			// right, which would otherwise wrap into the neighbouring row.
			for (int column = 6 * owner.channels; column < owner.rowStride - 6 * owner.channels; column += 6 * owner.channels) {
				final int tile = column + rowOffset;
				// s01 to s20 are the green samples of the green sites, so subtracting 1 reaches
				// each one's red sample; s21 to s28 are blue samples and need 2 subtracted.
				final int s01 = tile + owner.pixelOffset01;
				final int s02 = tile + owner.pixelOffset02;
				final int s03 = tile + owner.pixelOffset03;
				final int s04 = tile + owner.pixelOffset04;
				final int s05 = tile + owner.pixelOffset05;
				final int s06 = tile + owner.pixelOffset06;
				final int s07 = tile + owner.pixelOffset07;
				final int s08 = tile + owner.pixelOffset08;
				final int s09 = tile + owner.pixelOffset09;
				final int s10 = tile + owner.pixelOffset10;
				final int s11 = tile + owner.pixelOffset11;
				final int s12 = tile + owner.pixelOffset12;
				final int s13 = tile + owner.pixelOffset13;
				final int s14 = tile + owner.pixelOffset14;
				final int s15 = tile + owner.pixelOffset15;
				final int s16 = tile + owner.pixelOffset16;
				final int s17 = tile + owner.pixelOffset17;
				final int s18 = tile + owner.pixelOffset18;
				final int s19 = tile + owner.pixelOffset19;
				final int s20 = tile + owner.pixelOffset20;
				// Of the 36 pixels of a tile, these 28 sites are written; the other 8 are red
				// sites and are only read.
				final int s21 = tile + owner.pixelOffset21;
				final int s22 = tile + owner.pixelOffset22;
				final int s23 = tile + owner.pixelOffset23;
				final int s24 = tile + owner.pixelOffset24;
				final int s25 = tile + owner.pixelOffset25;
				final int s26 = tile + owner.pixelOffset26;
				final int s27 = tile + owner.pixelOffset27;
				// Green sites average two red neighbours and blue sites three, picked among the
				// eight pixels around the site. Samples are masked to unsigned and summed in int,
				// at most 3 * 65535 = 196605, and the integer division truncates: 100, 101 and 103
				// give 304 / 3 = 101.
				final int s28 = tile + owner.pixelOffset28;
				// green site 01: red from 2 neighbours
				owner.shortData[s01 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s01 - 1 + c - r] & 0xffff) + (owner.shortData[s01 - 1 + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 02: red from 2 neighbours
				owner.shortData[s02 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s02 - 1 - c - r] & 0xffff) + (owner.shortData[s02 - 1 + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 03: red from 2 neighbours
				owner.shortData[s03 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s03 - 1 + c] & 0xffff) + (owner.shortData[s03 - 1 - c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 04: red from 2 neighbours
				owner.shortData[s04 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s04 - 1 - c] & 0xffff) + (owner.shortData[s04 - 1 + c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 05: red from 2 neighbours
				owner.shortData[s05 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s05 - 1 - c] & 0xffff) + (owner.shortData[s05 - 1 + c] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 06: red from 2 neighbours
				owner.shortData[s06 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s06 - 1 - r] & 0xffff) + (owner.shortData[s06 - 1 + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 07: red from 2 neighbours
				owner.shortData[s07 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s07 - 1 - r] & 0xffff) + (owner.shortData[s07 - 1 + c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 08: red from 2 neighbours
				owner.shortData[s08 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s08 - 1 - r] & 0xffff) + (owner.shortData[s08 - 1 - c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 09: red from 2 neighbours
				owner.shortData[s09 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s09 - 1 - c - r] & 0xffff) + (owner.shortData[s09 - 1 + c] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 10: red from 2 neighbours
				owner.shortData[s10 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s10 - 1 + c - r] & 0xffff) + (owner.shortData[s10 - 1 - c] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 11: red from 2 neighbours
				owner.shortData[s11 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s11 - 1 + c] & 0xffff) + (owner.shortData[s11 - 1 - c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 12: red from 2 neighbours
				owner.shortData[s12 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s12 - 1 - c] & 0xffff) + (owner.shortData[s12 - 1 + c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 13: red from 2 neighbours
				owner.shortData[s13 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s13 - 1 + c - r] & 0xffff) + (owner.shortData[s13 - 1 + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 14: red from 2 neighbours
				owner.shortData[s14 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s14 - 1 - c - r] & 0xffff) + (owner.shortData[s14 - 1 + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 15: red from 2 neighbours
				owner.shortData[s15 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s15 - 1 - r] & 0xffff) + (owner.shortData[s15 - 1 + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 16: red from 2 neighbours
				owner.shortData[s16 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s16 - 1 - c] & 0xffff) + (owner.shortData[s16 - 1 + c] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 17: red from 2 neighbours
				owner.shortData[s17 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s17 - 1 - c - r] & 0xffff) + (owner.shortData[s17 - 1 + c] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 18: red from 2 neighbours
				owner.shortData[s18 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s18 - 1 + c - r] & 0xffff) + (owner.shortData[s18 - 1 - c] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 19: red from 2 neighbours
				owner.shortData[s19 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s19 - 1 - r] & 0xffff) + (owner.shortData[s19 - 1 + c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// green site 20: red from 2 neighbours
				owner.shortData[s20 - 1] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s20 - 1 - r] & 0xffff) + (owner.shortData[s20 - 1 - c + r] & 0xffff)) / 2, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 21: red from 3 neighbours
				owner.shortData[s21 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s21 - 2 - r] & 0xffff) + (owner.shortData[s21 - 2 - c + r] & 0xffff) + (owner.shortData[s21 - 2 + c + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 22: red from 3 neighbours
				owner.shortData[s22 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s22 - 2 + c - r] & 0xffff) + (owner.shortData[s22 - 2 - c] & 0xffff) + (owner.shortData[s22 - 2 + c + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 23: red from 3 neighbours
				owner.shortData[s23 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s23 - 2 - c - r] & 0xffff) + (owner.shortData[s23 - 2 + c] & 0xffff) + (owner.shortData[s23 - 2 - c + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 24: red from 3 neighbours
				owner.shortData[s24 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s24 - 2 - c - r] & 0xffff) + (owner.shortData[s24 - 2 + c - r] & 0xffff) + (owner.shortData[s24 - 2 + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 25: red from 3 neighbours
				owner.shortData[s25 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s25 - 2 - r] & 0xffff) + (owner.shortData[s25 - 2 - c + r] & 0xffff) + (owner.shortData[s25 - 2 + c + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 26: red from 3 neighbours
				owner.shortData[s26 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s26 - 2 + c - r] & 0xffff) + (owner.shortData[s26 - 2 - c] & 0xffff) + (owner.shortData[s26 - 2 + c + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 27: red from 3 neighbours
				owner.shortData[s27 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s27 - 2 - c - r] & 0xffff) + (owner.shortData[s27 - 2 + c] & 0xffff) + (owner.shortData[s27 - 2 - c + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
				// blue site 28: red from 3 neighbours
				owner.shortData[s28 - 2] = DemosaicBilinearXtransWorker.clampToShort(((owner.shortData[s28 - 2 - c - r] & 0xffff) + (owner.shortData[s28 - 2 + c - r] & 0xffff) + (owner.shortData[s28 - 2 + r] & 0xffff)) / 3, DemosaicBilinearXtransWorker.MAX_SHORT);
			}
			// Cancellation is checked once per tile row; a cancelled band keeps the tile rows
			// already filled and leaves the rest untouched.
			if (isCancelled())
				return null;
			// Progress runs from 1 towards 99 with the tile rows done; the loop body runs only
			// when endRow > startRow, so the divisor is never zero.
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		if (isCancelled())
			return null;
		// 100 is reported only once the whole band has been filled.
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			// An exception thrown in demosaic arrives wrapped in ExecutionException and is shown
			// in a dialog; interruption and cancellation are ignored.
			WorkerErrorDialog.showWorkerError(e, new String("ShortXTransDemosaicWorker"));
		} catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
