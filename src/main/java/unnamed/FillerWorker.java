/*
 * Marks, for one block of rows, each pixel where the source image in args[1] has a positive sample
 * in any band, setting its weight to 100. Other pixels keep the 0 that a new byte array starts
 * with. Instances run in parallel on disjoint rows and write only their own rows of
 * owner.weightMap.
 */
package unnamed;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

class FillerWorker extends SwingWorker {
	private int rangeStart;
	private int rangeEnd;
	final MultiBandBlender owner;

	public FillerWorker(MultiBandBlender owner, int rangeStart, int rangeEnd) {
		super();
		this.owner = owner;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	protected byte[][][] fillMask() {

		if(isCancelled()) {
			return null;
		}

		this.setProgress(1);

		for(int i=rangeStart; i<rangeEnd; i++) {
			for(int k=0; k<owner.bands; k++) {
				if(isCancelled()) {
					return null;
				}
				for(int j=0; j<owner.width; j++) {
					// A pixel can be hit once per band, but every write stores the same 100, so
					// band order does not matter.
					if(((BufferedImage)owner.args[1]).getRaster().getSampleDouble(j, i, k) > 0.0) {
						owner.weightMap[i][j] = (byte)100;
					}
				}
			}
			// Progress runs from 1 to just under 99 across the range: for rows 0 to 10 at i = 5 it
			// gives 1 + 98 * 0.5 = 50. An empty range never enters the loop, so this divisor is
			// never zero.
			this.setProgress((int)(1 + 98 * (((float)i-(float)rangeStart) / ((float)rangeEnd-(float)rangeStart))));
		}

		if(isCancelled()) {
			return null;
		}

		this.setProgress(100);

		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("MBBFillerWorker"));
		} catch (java.util.concurrent.CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
		return fillMask();
	}
}
