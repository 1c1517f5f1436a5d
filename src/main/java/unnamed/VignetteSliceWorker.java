/*
 * Processes one row range of a VignetteModelCalibrator's frames on an executor thread, taking the
 * image size, band offsets and clamp bound from its owner. Each nonzero sample of calibration[1]
 * is multiplied by the band's offset divided by the matching light[1] sample, clamped, and written
 * back in place.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class VignetteSliceWorker extends SwingWorker<Void, Void> {
	private int startRow;
	private int endRow;
	final VignetteModelCalibrator owner;

	
	VignetteSliceWorker(VignetteModelCalibrator owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
		// The owner's height must already be set when this worker is constructed.
		if (this.endRow > owner.height) {
			this.endRow = owner.height;
		}
	}
	
	@Override
	protected Void doInBackground() {
	    return processRows();
    }
	
	protected Void processRows() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		for (int row = startRow; row < endRow; row++) {
			for (int col = 0; col < owner.width; col++) {
				for (int b = 0; b < owner.numBands; b++) {
					double p = ((BufferedImage) (owner.calibration[1])).getRaster().getSampleDouble(col, row, b);
					// Zero samples are left at zero. For example, a sample of 400 with an offset
					// of 1000 and a light sample of 800 becomes 400 × 1.25 = 500. With a positive
					// offset, a zero light sample gives an infinite value, which clamp caps at
					// maxValue.
					if (p != 0) {
						double q = ((BufferedImage) (owner.light[1])).getRaster().getSampleDouble(col, row, b);
						p = p * (owner.bandOffsets[b] / q);
						p = VignetteModelCalibrator.clamp(p, owner.maxValue);
						((BufferedImage) (owner.calibration[1])).getRaster().setSample(col, row, b, p);
					}				
				}
			}
			if (isCancelled()) {
				return null;
			}
			// Reports progress within the slice: for rows 0–100, finishing row 49 reports 49.
			setProgress((int) (1 + (98 * (((double) row - (double) startRow)/((double) endRow - (double) startRow)))));
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException ignore) {}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("VignetteModelCalibratorWorker"));
		}
		catch (CancellationException ignore) {}
	}
}
