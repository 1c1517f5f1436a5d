/*
 * Feathers the top and bottom edges of the filled area in each column of its range, using the same
 * 0 to 100 ramp over owner.featherPixels pixels as the horizontal pass. It runs only after every
 * horizontal worker has finished, because columns cross all row ranges. Each weight therefore ends
 * as the minimum of its horizontal and vertical ramps. Instances share owner.weightMap but touch
 * disjoint columns.
 */
package unnamed;

import javax.swing.SwingWorker;

class FixVerticalWorker extends SwingWorker {
	private int rangeStart;
	private int rangeEnd;
	final MultiBandBlender owner;

	public FixVerticalWorker(MultiBandBlender owner, int rangeStart, int rangeEnd) {
		super();
		this.owner = owner;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	protected byte[][][] fixVerticalEdges() {
		if(isCancelled()) {
			return null;
		}

		this.setProgress(1);

		for(int i=rangeStart; i < rangeEnd; i++) {
			if(isCancelled()) {
				return null;
			}
			boolean hit0 = false;
			// Scans down from the top for the first nonzero weight in column i, then stops after
			// ramping it.
			for(int k=0; k < owner.height; k++) {
				if(!hit0 && owner.weightMap[k][i] != 0) {
					for(int j=0; j < owner.featherPixels; j++) {
						if(k+j < owner.height) {
							// Ramp value for the j-th pixel inward: with featherPixels 3 the
							// values are 0, 50, 100.
							byte p = (byte)(Math.floor((100 * j) / (owner.featherPixels - 1.0)));
							// Lowering only keeps any smaller weight already set by the horizontal
							// pass, giving corners the smaller of the two ramps.
							if(p < owner.weightMap[k+j][i]) {
								owner.weightMap[k+j][i] = p;
							}
						}
					}
					hit0 = true;
				}
				if(hit0) {
					break;
				}
			}
			boolean hit1 = false;
			// The bottom edge gets the same ramp, scanning up from the last row.
			for(int k=owner.height - 1; k >= 0; k--) {
				if(!hit1 && owner.weightMap[k][i] != 0) {
					for(int j=0; j < owner.featherPixels; j++) {
						if(k-j >= 0) {
							byte p = (byte)(Math.floor((100 * j) / (owner.featherPixels - 1.0)));
							if(p < owner.weightMap[k-j][i]) {
								owner.weightMap[k-j][i] = p;
							}
						}
					}
					hit1 = true;
				}
				if(hit1) {
					break;
				}
			}
			// Progress here counts columns, not rows, on the same 1 to 99 scale.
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
			WorkerErrorDialog.showWorkerError(e, new String("MBBFixVerticalWorker"));
		} catch (java.util.concurrent.CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
		return fixVerticalEdges();
	}
}
