/*
 * Copies rows startRow up to endRow of the owner's region from its flat byte buffer into the byte
 * matrix unchanged, reporting progress. done shows failures in a dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertMonoDataBufferByteWorker extends SwingWorker {

	final FitsImageSaver owner;
	private int startRow;
	private int endRow;

	public ConvertMonoDataBufferByteWorker(FitsImageSaver owner, int startRow, int endRow){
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
			// There is one sample per pixel. With regionY 2, regionX 10 and sampleModelWidth 100,
			// row 0 starts at index 210.
			int offset = (j+owner.regionY)*owner.sampleModelWidth + owner.regionX;
			for (int i=0; i<owner.imageWidth; i++) {
				// Values are copied as signed bytes, with no scaling or masking.
				owner.byteMatrix[j][i] = owner.byteData[i+offset];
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
			WorkerErrorDialog.showWorkerError(e, (new String("ConvertMonoDataBufferByteWorker")));
		} catch (CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
	
		return convert();
	}

}
