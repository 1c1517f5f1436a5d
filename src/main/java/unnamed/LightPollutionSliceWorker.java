/*
 * Processes one row range of a LightPollutionModelCalibrator's frames on an executor thread,
 * taking the image size, band offsets and clamp bound from its owner. For each nonzero sample of
 * calibration[1], it subtracts the matching light[1] sample, adds the band's offset, clamps, and
 * writes the result back in place.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class LightPollutionSliceWorker extends SwingWorker<Void, Void> {
	private int startRow;
	private int endRow;
	final LightPollutionModelCalibrator owner;

	
	LightPollutionSliceWorker(LightPollutionModelCalibrator owner, int startRow, int endRow) {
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
					// Zero samples are left at zero. For example, a sample of 500 with a light
					// sample of 320 and an offset of 100 becomes 280 before clamping.
					if (p != 0) {
						p = p - ((BufferedImage) (owner.light[1])).getRaster().getSampleDouble(col, row, b);
						p = p + owner.bandOffsets[b];
						p = LightPollutionModelCalibrator.clamp(p, owner.maxValue);
						((BufferedImage) (owner.calibration[1])).getRaster().setSample(col, row, b, p);
					}				
				}
			}
			if (isCancelled()) {
				return null;
			}
			// Reports progress within the slice: for rows 0–100, finishing row 49 reports 1 + 98 ×
			// 0.49, truncated to 49.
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
			WorkerErrorDialog.showWorkerError(e, new String("LightPollutionModelCalibratorWorker"));
		}
		catch (CancellationException ignore) {}
	}	
}
