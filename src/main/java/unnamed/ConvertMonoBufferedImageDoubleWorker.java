/*
 * Copies band 0 of the image in the owner's frameData[1] into the owner's double matrix for rows
 * startRow up to endRow, reporting progress. done shows any failure in a dialog.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertMonoBufferedImageDoubleWorker extends SwingWorker {

	final FitsImageSaver owner;
	private int startRow;
	private int endRow;

	public ConvertMonoBufferedImageDoubleWorker(FitsImageSaver owner, int startRow, int endRow){
		super();
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convert() {
		if (isCancelled()) return null;
		setProgress(1);
		float count = (float) endRow-startRow;
		for (int j=startRow; j<endRow; j++) {
			for (int i=0; i<owner.imageWidth; i++) {
				// The image is fetched again for each sample. Raster coordinates are the matrix
				// indices themselves, with no region offset.
				owner.doubleMatrix[j][i] = ((BufferedImage)owner.frameData[1]).getRaster().getSampleDouble(i, j, 0);
			}
			// The first row gives 5. The last row stays below 95 until the final setProgress(100).
			int progress = 5 +  (int)(0.9f * ((float)(j - startRow)/count) * 100); // scales row progress to 5..95 percent
			setProgress(progress);
		}
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			this.get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, (new String("ConvertMonoBufferedImageDoubleWorker")));
		} catch (CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
	
		return convert();
	}

}
