/*
 * Copies band 0 of the image held in the owner's frameData[1] into the owner's byte matrix for one
 * row range, reporting progress as it goes. done shows any failure in a dialog.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertMonoBufferedImageByteWorker extends SwingWorker {

	final FitsImageSaver owner;
	private int startRow;
	private int endRow;

	public ConvertMonoBufferedImageByteWorker(FitsImageSaver owner, int startRow, int endRow){
		super();
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convert() {
		// Cancellation is checked only here, so a worker that has started finishes its whole row
		// range.
		if (isCancelled()) return null;
		setProgress(1);
		float count = (float) endRow-startRow;
		for (int j=startRow; j<endRow; j++) {
			for (int i=0; i<owner.imageWidth; i++) {
				// The raster is read at (i, j) with no region offset. The byte cast keeps the low
				// 8 bits, so 200 is stored as -56.
				owner.byteMatrix[j][i] = (byte)((BufferedImage)owner.frameData[1]).getRaster().getSample(i, j, 0);
			}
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
			WorkerErrorDialog.showWorkerError(e, (new String("ConvertMonoBufferedImageByteWorker")));
		} catch (CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
	
		return convert();
	}

}
