package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Scales rows [startRow, endRow) of images[1] around the owner's pedestal with the per-channel
 * multipliers of the BackgroundNeutralizer, writing in place. Used for every layout that is not
 * pixel interleaved float or short data.
 */
class NeutralizeRowsWorker extends SwingWorker {
	private int startRow, endRow;
	final BackgroundNeutralizer owner;

	NeutralizeRowsWorker(BackgroundNeutralizer p, int start, int end) {

		this.owner = p;
		this.startRow = start;
		this.endRow = end;
	}

	protected Object doInBackground() {
		return neutralizeRows();
	}

	protected Void neutralizeRows() {

		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		WritableRaster raster = ((BufferedImage) owner.arguments[1]).getRaster();
		for (int y = startRow; y < endRow; y++) {
			// Checks for cancellation before each row, so stopping takes effect at row boundaries.
			if (isCancelled()) {
				return null;
			}
			for (int band = 0; band < owner.bandCount; band++) {
				for (int x = 0; x < owner.imageWidth; x++) {
					// The pedestal itself is left unchanged. For pedestal 100, multiplier 1.2 and
					// sample 600, the result is 500 * 1.2 + 100 = 700.
					double value = (raster.getSampleDouble(x, y, band) - owner.pedestal) * owner.multipliers[band] + owner.pedestal;
					// Clamped to [0, maxPixelValue] before writing.
					if (value > owner.maxPixelValue) value = owner.maxPixelValue;
					else if (value < 0) value = 0;
					raster.setSample(x, y, band, value);
				}
			}
			// Progress runs from 1 to 99 across the rows.
			setProgress((int) (1.0 + 98.0 * ((double) (y - startRow) / (double) (endRow - startRow))));
		}
		raster = null;

		if (isCancelled()) {
			return null;
		}

		setProgress(100);
		return null;
	}

	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("NeutralizeInBlockWorker"));
		} catch (CancellationException e) {
		}
	}
}
