/*
 * Feathers the left and right edges of the filled area in each row of its range. Weights there are
 * lowered into a linear ramp from 0 up to 100 over owner.featherPixels pixels. It edits
 * owner.weightMap in place after the fill pass has set covered pixels to 100. Instances run in
 * parallel on disjoint rows, and the vertical pass later lowers the same map along columns.
 */
package unnamed;

import javax.swing.SwingWorker;

class FixHorizontalWorker extends SwingWorker {
	private int rangeStart;
	private int rangeEnd;
	final MultiBandBlender owner;

	public FixHorizontalWorker(MultiBandBlender owner, int rangeStart, int rangeEnd) {
		super();
		this.owner = owner;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	protected byte[][][] fixHorizontalEdges() {
		if(isCancelled()) {
			return null;
		}

		this.setProgress(1);

		for(int i=rangeStart; i < rangeEnd; i++) {
			if(isCancelled()) {
				return null;
			}
			boolean hit0 = false;
			// Scans from the left for the first nonzero weight; the break ends the scan once that
			// edge has been ramped.
			for(int k=0; k < owner.width; k++) {
				if(!hit0 && owner.weightMap[i][k] != 0) {
					for(int j=0; j < owner.featherPixels; j++) {
						if(k+j < owner.width) {
							// With featherPixels 5 the ramp for j = 0..4 is 0, 25, 50, 75, 100, so
							// the edge pixel itself drops to 0.
							byte p = (byte)(Math.floor((100 * j) / (owner.featherPixels - 1.0)));
							// Weights are only ever lowered, so a pixel already nearer another
							// edge keeps its smaller value, and zeros outside the area stay zero.
							if(p < owner.weightMap[i][k+j]) {
								owner.weightMap[i][k+j] = p;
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
			// Applies the same ramp from the right end; a pixel inside both ramps in a narrow row
			// ends with the smaller value.
			for(int k=owner.width - 1; k >= 0; k--) {
				if(!hit1 && owner.weightMap[i][k] != 0) {
					for(int j=0; j < owner.featherPixels; j++) {
						if(k-j >= 0) {
							byte p = (byte)(Math.floor((100 * j) / (owner.featherPixels - 1.0)));
							if(p < owner.weightMap[i][k-j]) {
								owner.weightMap[i][k-j] = p;
							}
						}
					}
					hit1 = true;
				}
				if(hit1) {
					break;
				}
			}
			// Same progress scale as the other workers: 1 at the first row, rising toward 99.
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
			WorkerErrorDialog.showWorkerError(e, new String("MBBFixHorzontalWorker"));
		} catch (java.util.concurrent.CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
		return fixHorizontalEdges();
	}
}
