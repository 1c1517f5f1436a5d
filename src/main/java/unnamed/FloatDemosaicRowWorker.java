package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Row band worker of the H-beta X-Trans interpolation for float samples. For every 6x6 tile whose first row lies
 * in [startRow, endRow) it fills the blue sample of the 20 green and 8 red sites (H-beta is recorded by the blue sites) in owner.floatData, in place, with the mean of the
 * same-colour samples among the eight pixels around the site. Only recorded samples are read, so
 * the order of the sites does not matter.
 */
class FloatDemosaicRowWorker extends SwingWorker {
	/**
	 * Tile rows are clamped to [6, height - 6), the same tile margin as the other X-Trans workers.
	 */
	private int startRow, endRow;
	final BilinearXTransDemosaicWorker owner;

	FloatDemosaicRowWorker(BilinearXTransDemosaicWorker owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		// With a height of 12 or less, endRow falls to or below 6 and no tile is processed.
		if (this.startRow < 6)
			this.startRow = 6;
		this.endRow = endRow;
		if (this.endRow > owner.height - 6)
			this.endRow = owner.height - 6;
	}

	protected Void demosaic() {
		if (isCancelled())
			return null;
		setProgress(1);
		// One pixel step and one row step in array elements.
		final int c = owner.channelCount;
		final int r = owner.rowStride;
		// Each step handles one row of 6x6 tiles.
		for (int row = startRow; row < endRow; row += 6) {
			final int rowOffset = owner.rowStride * row;
			// Columns leave one tile free at each side, matching the row margin, while the reads
			// reach only one pixel and one row from a site.
			for (int column = 6 * owner.channelCount; column < owner.rowStride - 6 * owner.channelCount; column += 6 * owner.channelCount) {
				// tile is the first sample of the tile's top-left pixel, and the pixelOffset
				// fields place each site relative to it.
				final int tile = column + rowOffset;
				// s01 to s20 are green sites and s21 to s28 red sites. Since +1 from a green site
				// and +2 from a red site must both land on the blue sample, green offsets point at
				// the green sample and red offsets at the red sample.
				final int s01 = tile + owner.pixelOffset1;
				final int s02 = tile + owner.pixelOffset2;
				final int s03 = tile + owner.pixelOffset3;
				final int s04 = tile + owner.pixelOffset4;
				final int s05 = tile + owner.pixelOffset5;
				final int s06 = tile + owner.pixelOffset6;
				final int s07 = tile + owner.pixelOffset7;
				final int s08 = tile + owner.pixelOffset8;
				final int s09 = tile + owner.pixelOffset9;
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
				final int s21 = tile + owner.pixelOffset21;
				final int s22 = tile + owner.pixelOffset22;
				final int s23 = tile + owner.pixelOffset23;
				final int s24 = tile + owner.pixelOffset24;
				final int s25 = tile + owner.pixelOffset25;
				final int s26 = tile + owner.pixelOffset26;
				final int s27 = tile + owner.pixelOffset27;
				// Every read adds c (one pixel) or r (one row) to the same blue index, so only
				// neighbouring blue samples are averaged; "+ c - r", for example, is the pixel up
				// and to the right. Green sites have two blue neighbours and red sites three. The
				// mean is taken in float before clamping.
				final int s28 = tile + owner.pixelOffset28;
				// green site 01: blue from 2 neighbours
				owner.floatData[s01 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s01 + 1 + c] + owner.floatData[s01 + 1 - c + r]) / 2.0f, 1.0);
				// green site 02: blue from 2 neighbours
				owner.floatData[s02 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s02 + 1 - c] + owner.floatData[s02 + 1 + c + r]) / 2.0f, 1.0);
				// green site 03: blue from 2 neighbours
				owner.floatData[s03 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s03 + 1 + c - r] + owner.floatData[s03 + 1 + r]) / 2.0f, 1.0);
				// green site 04: blue from 2 neighbours
				owner.floatData[s04 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s04 + 1 - c - r] + owner.floatData[s04 + 1 + r]) / 2.0f, 1.0);
				// green site 05: blue from 2 neighbours
				owner.floatData[s05 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s05 + 1 - r] + owner.floatData[s05 + 1 + r]) / 2.0f, 1.0);
				// green site 06: blue from 2 neighbours
				owner.floatData[s06 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s06 + 1 - c] + owner.floatData[s06 + 1 + c]) / 2.0f, 1.0);
				// green site 07: blue from 2 neighbours
				owner.floatData[s07 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s07 + 1 - c - r] + owner.floatData[s07 + 1 + c]) / 2.0f, 1.0);
				// green site 08: blue from 2 neighbours
				owner.floatData[s08 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s08 + 1 + c - r] + owner.floatData[s08 + 1 - c]) / 2.0f, 1.0);
				// green site 09: blue from 2 neighbours
				owner.floatData[s09 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s09 + 1 - r] + owner.floatData[s09 + 1 + c + r]) / 2.0f, 1.0);
				// green site 10: blue from 2 neighbours
				owner.floatData[s10 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s10 + 1 - r] + owner.floatData[s10 + 1 - c + r]) / 2.0f, 1.0);
				// green site 11: blue from 2 neighbours
				owner.floatData[s11 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s11 + 1 + c - r] + owner.floatData[s11 + 1 + r]) / 2.0f, 1.0);
				// green site 12: blue from 2 neighbours
				owner.floatData[s12 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s12 + 1 - c - r] + owner.floatData[s12 + 1 + r]) / 2.0f, 1.0);
				// green site 13: blue from 2 neighbours
				owner.floatData[s13 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s13 + 1 + c] + owner.floatData[s13 + 1 - c + r]) / 2.0f, 1.0);
				// green site 14: blue from 2 neighbours
				owner.floatData[s14 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s14 + 1 - c] + owner.floatData[s14 + 1 + c + r]) / 2.0f, 1.0);
				// green site 15: blue from 2 neighbours
				owner.floatData[s15 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s15 + 1 - c] + owner.floatData[s15 + 1 + c]) / 2.0f, 1.0);
				// green site 16: blue from 2 neighbours
				owner.floatData[s16 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s16 + 1 - r] + owner.floatData[s16 + 1 + r]) / 2.0f, 1.0);
				// green site 17: blue from 2 neighbours
				owner.floatData[s17 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s17 + 1 - r] + owner.floatData[s17 + 1 + c + r]) / 2.0f, 1.0);
				// green site 18: blue from 2 neighbours
				owner.floatData[s18 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s18 + 1 - r] + owner.floatData[s18 + 1 - c + r]) / 2.0f, 1.0);
				// green site 19: blue from 2 neighbours
				owner.floatData[s19 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s19 + 1 - c - r] + owner.floatData[s19 + 1 + c]) / 2.0f, 1.0);
				// green site 20: blue from 2 neighbours
				owner.floatData[s20 + 1] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s20 + 1 + c - r] + owner.floatData[s20 + 1 - c]) / 2.0f, 1.0);
				// red site 21: blue from 3 neighbours
				owner.floatData[s21 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s21 + 2 - r] + owner.floatData[s21 + 2 - c + r] + owner.floatData[s21 + 2 + c + r]) / 3.0f, 1.0);
				// red site 22: blue from 3 neighbours
				owner.floatData[s22 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s22 + 2 + c - r] + owner.floatData[s22 + 2 - c] + owner.floatData[s22 + 2 + c + r]) / 3.0f, 1.0);
				// red site 23: blue from 3 neighbours
				owner.floatData[s23 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s23 + 2 - c - r] + owner.floatData[s23 + 2 + c] + owner.floatData[s23 + 2 - c + r]) / 3.0f, 1.0);
				// red site 24: blue from 3 neighbours
				owner.floatData[s24 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s24 + 2 - c - r] + owner.floatData[s24 + 2 + c - r] + owner.floatData[s24 + 2 + r]) / 3.0f, 1.0);
				// red site 25: blue from 3 neighbours
				owner.floatData[s25 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s25 + 2 - r] + owner.floatData[s25 + 2 - c + r] + owner.floatData[s25 + 2 + c + r]) / 3.0f, 1.0);
				// red site 26: blue from 3 neighbours
				owner.floatData[s26 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s26 + 2 + c - r] + owner.floatData[s26 + 2 - c] + owner.floatData[s26 + 2 + c + r]) / 3.0f, 1.0);
				// red site 27: blue from 3 neighbours
				owner.floatData[s27 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s27 + 2 - c - r] + owner.floatData[s27 + 2 + c] + owner.floatData[s27 + 2 - c + r]) / 3.0f, 1.0);
				// red site 28: blue from 3 neighbours
				owner.floatData[s28 + 2] = BilinearXTransDemosaicWorker.clampToFloat((owner.floatData[s28 + 2 - c - r] + owner.floatData[s28 + 2 + c - r] + owner.floatData[s28 + 2 + r]) / 3.0f, 1.0);
			}
			// A cancel takes effect only between tile rows.
			if (isCancelled())
				return null;
			// Loop progress stays below 99. For example, for rows 6 to 606, row 306 reports 1 + 98
			// * 300 / 600 = 50.
			setProgress((int) (1 + 98.0 * (row - startRow) / (endRow - startRow)));
		}
		if (isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		// An exception from the background run is shown in a dialog; interruption and cancellation
		// end quietly.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("FloatDemosaicRowWorker"));
		} catch (CancellationException ignore) {
		}
	}

	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
