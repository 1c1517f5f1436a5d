/*
 * Multiplies every sample of the BufferedImage at index 1 of the given array by a constant factor,
 * in place, with each result clamped to between zero and the maximum pixel value. The task first
 * stores the width, band count and maximum in fields that the MultiplyInBlockWorker tasks read. It
 * then splits the rows into one block per AstroPixelProcessor.threadCount and submits a worker for
 * each block to executorB. It waits for the workers in order, polling its own cancellation every
 * millisecond, and returns the same array, or null if it was cancelled.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DataMultiplier extends SwingWorker {
	/**
	 * Element 1 must be a BufferedImage, and its raster is changed in place by the workers.
	 */
	Object[] images;
	double factor;
	int numBands;
	int width;
	/**
	 * Upper clamp bound taken from StatisticsUtils.maxPixelValue over the images. It must be set
	 * before any worker starts.
	 */
	double maxValue;

	public DataMultiplier(Object[] buff, double factor) {
		this.images = buff;
		this.factor = factor;
	}

	/**
	 * For example, a sample of 200 times a factor of 1.5 gives 300, which clamps to a maximum of
	 * 255. A negative factor gives results below zero, which clamp to 0, and NaN passes through
	 * unchanged.
	 */
	static double clamp(double x, double max) {
		if (x > max) {
			x = max;
		} else if (x < 0) {
			x = 0;
		}
		return x;
	}

	protected Object doInBackground() {
		return multiplyInBlocks();
	}

	protected Object[] multiplyInBlocks() {

		if (isCancelled()) {
			return null;
		}

		setProgress(1);

		int height = ((BufferedImage) images[1]).getHeight();
		width = ((BufferedImage) images[1]).getWidth();
		numBands = (((BufferedImage) images[1]).getRaster()).getNumBands();
		maxValue = StatisticsUtils.maxPixelValue(images);

		final int numThreads = AstroPixelProcessor.threadCount;
		// For height 100 and 4 threads the block size is 26, giving blocks 0-26, 26-52, 52-78 and
		// 78-100. For a small height the trailing blocks are empty.
		int blockSize = (height / numThreads) + 1;
		int numBlocks = numThreads;
		int[][] rowLimits = new int[numBlocks][2];

		int num = 0;
		for (int i = 0; i < numThreads; i++) {
			rowLimits[num][0] = i * blockSize;
			rowLimits[num][1] = (i * blockSize) + blockSize;

			if (rowLimits[num][1] > height) {
				rowLimits[num][1] = height;
			}

			num++;
		}

		if (isCancelled()) {
			return null;
		}

		setProgress(15);

		int u = 0;
		MultiplyInBlockWorker[] workers = new MultiplyInBlockWorker[numBlocks];
		for (int i = 0; i < numThreads; i++) {
			workers[u] = new MultiplyInBlockWorker(this, rowLimits[u][0], rowLimits[u][1]);
			// Workers run on the shared executor instead of through execute(), so their done()
			// still runs when they finish.
			AstroPixelProcessor.executorB.submit(workers[u]);
			++u;
		}
		u = 0;
		for (int i = 0; i < numThreads; i++) {
			// Only worker 0's progress is reflected, as 15 + 0.8 * p, which reaches at most 95
			// before this task sets 100.
			while (!workers[u].isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}

				// On cancel, every unfinished worker is cancelled with interruption and null is
				// returned without waiting for them.
				if (isCancelled()) {
					for (int i1 = 0; i1 < workers.length; i1++) {
						if (workers[i1] != null && !workers[i1].isDone()) {
							workers[i1].cancel(true);
						}
						workers[i1] = null;
					}
					rowLimits = null;
					workers = null;
					return null;
				}
				if (u == 0) {
					setProgress((int) (15.0 + 0.8 * workers[u].getProgress()));
				}
			}
			// A failure or cancellation of any worker cancels this task, so the next poll stops
			// the remaining workers and the final check returns null.
			try {
				workers[u].get();
				workers[u] = null;
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MultiplyInBlockWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			++u;
		}
		u = 0;
		rowLimits = null;
		workers = null;
		numBlocks = 0;

		if (isCancelled()) {
			return null;
		}

		setProgress(100);
		return images;
	}

	public void done() {
		try {
			get();
		} catch (InterruptedException e) { // Process interrupted while waiting,
											// we don't care!
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DataMultiplier"));
		} catch (CancellationException e) { // User cancelled, don't care!
		}
		// Drops the array reference once the result has been delivered through get().
		images = null;
	}
}
