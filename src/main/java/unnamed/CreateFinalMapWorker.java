/*
 * Copies the finished feather weights into every band of the owner's result for one block of rows,
 * so all bands of a pixel get the same weight. It writes only into owner.result, which the owner
 * must allocate before starting it, and returns null. Several instances run at once on disjoint
 * row ranges.
 */
package unnamed;

import javax.swing.SwingWorker;

class CreateFinalMapWorker extends SwingWorker {
	private int rangeStart;
	private int rangeEnd;
	final MultiBandBlender owner;

	public CreateFinalMapWorker(MultiBandBlender owner, int rangeStart, int rangeEnd) {
		super();
		this.owner = owner;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	protected byte[][][] copyToFinalMap() {

		if(isCancelled()) {
			return null;
		}

		this.setProgress(1);

		// Cancellation is checked once per row, so a cancel stops the copy at a row boundary.
		for(int i=rangeStart; i<rangeEnd; i++) {
			if(isCancelled()) {
				return null;
			}
			for(int j=0; j<owner.width; j++) {
				for(int k=0; k<owner.bands; k++) {
					owner.result[k][i][j] = owner.weightMap[i][j];
				}
			}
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
			WorkerErrorDialog.showWorkerError(e, new String("MBBCreateFinalMapWorker"));
		} catch (java.util.concurrent.CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
		return copyToFinalMap();
	}
}
