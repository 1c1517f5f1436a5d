/*
 * Builds a per-pixel blend weight mask for the image in args[1] and returns it copied into every
 * band. The mask is 100 inside the covered area and falls linearly to 0 over a feather width at
 * the edges. blend runs four phases in fixed order: fill, horizontal feather, vertical feather,
 * copy to result. Each phase splits the image into contiguous ranges, submits one worker per range
 * to a shared executor and waits for all of them, because each phase reads what the previous one
 * wrote. Cancelling this worker cancels the workers of the running phase.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

public class MultiBandBlender extends SwingWorker {

	/**
	 * Weights 0 to 100 indexed [row][column], written by the phase workers and dropped once result
	 * is built.
	 */
	byte[][] weightMap;
	/**
	 * Final output indexed [band][row][column], with each band holding the same weights.
	 */
	byte[][][] result;
	Object[] args;
	int width;
	int height;
	int bands;
	/**
	 * Ramp length in pixels, used for both horizontal and vertical edges.
	 */
	int featherPixels;
	private double featherPercent;

	public MultiBandBlender(Object[] args, double featherPercent) {
		this.args = args;
		this.featherPercent = featherPercent;
	}

	protected byte[][][] blend() {

		if(isCancelled()) {
			return null;
		}

		setProgress(Math.min(5, 100));

		width = ((BufferedImage)args[1]).getWidth();
		height = ((BufferedImage)args[1]).getHeight();
		bands = (((BufferedImage)args[1]).getRaster().getNumBands());
		weightMap = new byte[height][width];
		// For example, 2.5 percent of a 4000-pixel-wide image gives 100 feather pixels. A value of
		// 0 leaves the mask unfeathered, since the ramp loops never run.
		featherPixels = (int)Math.round(featherPercent * width / 100);

		// set the feather mask
		if(isCancelled()) {
			return null;
		}

		int threads = AstroPixelProcessor.threadCount;
		// Splits the rows into one contiguous range per thread, giving the first remainder ranges
		// one extra row. Height 10 over 4 threads has chunk 2 and remainder 2, giving [0,3),
		// [3,6), [6,8) and [8,10). With more threads than rows, some ranges are empty and their
		// workers do nothing.
		int chunk = height / threads;
		int remainder = (int)((float)height % threads);
		int[][] rowRanges = new int[threads][2];
		for(int i=0; i<threads; i++) {
			if(i == 0) {
				rowRanges[i][0] = 0;
			} else {
				rowRanges[i][0] = rowRanges[i-1][1];
			}
			if(remainder > 0) {
				rowRanges[i][1] = rowRanges[i][0] + chunk + 1;
				remainder--;
			} else {
				rowRanges[i][1] = rowRanges[i][0] + chunk;
			}
		}

		FillerWorker[] fillers = new FillerWorker[threads];

		for(int i=0; i<threads; i++) {
			fillers[i] = new FillerWorker(this, rowRanges[i][0], rowRanges[i][1]);
			AstroPixelProcessor.executorA.submit(fillers[i]);
		}

		// Waits on each worker in turn, polling every millisecond so that a cancel of this worker
		// is noticed quickly. Progress for this phase climbs from 5 to 20 as workers finish in
		// order.
		for(int i=0; i<threads; i++) {
			while(!fillers[i].isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
				}
				if(isCancelled()) {
					for(int j=0; j<fillers.length; j++) {
						if(fillers[j] != null && !fillers[j].isDone()) {
							fillers[j].cancel(true);
						}
						fillers[j] = null;
					}
					fillers = null;
					return null;
				}
				setProgress((int)(5.0 + 15.0 * ((i+1.0) / threads)));
			}
			try {
				// A failed or cancelled worker cancels the whole blend. The next poll, or the
				// check after cleanup, then stops the remaining workers and returns null.
				fillers[i].get();
				fillers[i] = null;
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MBBFillerWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
		}

		// Cancels any worker left unfinished after a failure and drops the references before the
		// next phase starts.
		for(int j=0; j<fillers.length; j++) {
			if(fillers[j] != null && !fillers[j].isDone()) {
				fillers[j].cancel(true);
			}
			fillers[j] = null;
		}
		fillers = null;

		if(isCancelled()) {
			return null;
		}

		setProgress(Math.min(20, 100));

		// Horizontal feathering reuses the row ranges, since each worker touches only its own
		// rows.
		FixHorizontalWorker[] horizontal = new FixHorizontalWorker[threads];

		for(int i=0; i<threads; i++) {
			horizontal[i] = new FixHorizontalWorker(this, rowRanges[i][0], rowRanges[i][1]);
			AstroPixelProcessor.executorA.submit(horizontal[i]);
		}

		for(int i=0; i<threads; i++) {
			while(!horizontal[i].isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
				}
				if(isCancelled()) {
					for(int j=0; j<horizontal.length; j++) {
						if(horizontal[j] != null && !horizontal[j].isDone()) {
							horizontal[j].cancel(true);
						}
						horizontal[j] = null;
					}
					horizontal = null;
					return null;
				}
				setProgress((int)(20.0 + 35.0 * ((i+1.0) / threads)));
			}
			try {
				horizontal[i].get();
				horizontal[i] = null;
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MBBFixHorzontalWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
		}

		for(int j=0; j<horizontal.length; j++) {
			if(horizontal[j] != null && !horizontal[j].isDone()) {
				horizontal[j].cancel(true);
			}
			horizontal[j] = null;
		}
		horizontal = null;

		if(isCancelled()) {
			return null;
		}

		setProgress(Math.min(55, 100));

		// The vertical pass works on columns, so the width is split into column ranges the same
		// way.
		chunk = width / threads;
		remainder = (int)((float)width % threads);
		int[][] columnRanges = new int[threads][2];
		for(int i=0; i<threads; i++) {
			if(i == 0) {
				columnRanges[i][0] = 0;
			} else {
				columnRanges[i][0] = columnRanges[i-1][1];
			}
			if(remainder > 0) {
				columnRanges[i][1] = columnRanges[i][0] + chunk + 1;
				remainder--;
			} else {
				columnRanges[i][1] = columnRanges[i][0] + chunk;
			}
		}

		FixVerticalWorker[] vertical = new FixVerticalWorker[threads];

		for(int i=0; i<threads; i++) {
			vertical[i] = new FixVerticalWorker(this, columnRanges[i][0], columnRanges[i][1]);
			AstroPixelProcessor.executorA.submit(vertical[i]);
		}

		for(int i=0; i<threads; i++) {
			while(!vertical[i].isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
				}
				if(isCancelled()) {
					for(int j=0; j<vertical.length; j++) {
						if(vertical[j] != null && !vertical[j].isDone()) {
							vertical[j].cancel(true);
						}
						vertical[j] = null;
					}
					vertical = null;
					return null;
				}
				setProgress((int)(55.0 + 35.0 * ((i+1.0) / threads)));
			}
			try {
				vertical[i].get();
				vertical[i] = null;
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MBBFixVerticalWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
		}

		for(int j=0; j<vertical.length; j++) {
			if(vertical[j] != null && !vertical[j].isDone()) {
				vertical[j].cancel(true);
			}
			vertical[j] = null;
		}
		vertical = null;

		setProgress(Math.min(90, 100));

		// Allocated before the copy workers start, because they write straight into it.
		result = new byte[bands][height][width];

		CreateFinalMapWorker[] maps = new CreateFinalMapWorker[threads];

		for(int i=0; i<threads; i++) {
			maps[i] = new CreateFinalMapWorker(this, rowRanges[i][0], rowRanges[i][1]);
			AstroPixelProcessor.executorA.submit(maps[i]);
		}

		for(int i=0; i<threads; i++) {
			while(!maps[i].isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore) {
				}
				if(isCancelled()) {
					for(int j=0; j<maps.length; j++) {
						if(maps[j] != null && !maps[j].isDone()) {
							maps[j].cancel(true);
						}
						maps[j] = null;
					}
					maps = null;
					return null;
				}
				setProgress((int)(90.0 + 9.0 * ((i+1.0) / threads)));
			}
			try {
				maps[i].get();
				maps[i] = null;
			} catch (InterruptedException ignore) {
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MBBCreateFinalMapWorker"));
				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
		}

		for(int j=0; j<maps.length; j++) {
			if(maps[j] != null && !maps[j].isDone()) {
				maps[j].cancel(true);
			}
			maps[j] = null;
		}
		maps = null;

		// The mask is no longer needed once it has been copied into every band.
		weightMap = null;

		setProgress(Math.min(100, 100));

		return result;
	}

	@Override
	public void done() {
		// Calling get surfaces any exception thrown by blend so it can be shown in a dialog;
		// interruptions and cancellations are ignored. args is cleared in every case, dropping the
		// reference to the source image.
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("MultiBandBlender"));
		} catch (java.util.concurrent.CancellationException e) {
		}
		args = null;
	}

	@Override
	protected Object doInBackground() {
		return blend();
	}

}
