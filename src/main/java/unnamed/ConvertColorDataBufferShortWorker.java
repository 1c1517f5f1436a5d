/*
 * Converts rows startRow up to endRow of the owner's pixel-interleaved short buffer into its
 * per-band short cube, reading each sample as unsigned 16-bit and shifting it by the owner's range
 * constant. done shows any failure in a dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertColorDataBufferShortWorker extends SwingWorker {

	final FitsImageSaver owner;
	private int startRow;
	private int endRow;

	public ConvertColorDataBufferShortWorker(FitsImageSaver owner, int startRow, int endRow){
		super();
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convert() {
		if (isCancelled()) return null;
		setProgress(1);
		float count = (float) endRow-startRow;
		int imageWidthBands = owner.imageWidth * owner.numBands;
		for (int j=startRow; j<endRow; j++) {
			// The offset counts whole pixels of numBands samples each, with sampleModelWidth
			// pixels per buffer row.
			int offset = ((j+owner.regionY)*owner.sampleModelWidth + owner.regionX) * owner.numBands;
			for (int i=0; i<(imageWidthBands); i++) {
				// The 0xFFFF mask turns -1 into 65535 before scaling, and the final cast keeps the
				// low 16 bits.
				owner.shortCube[(i % owner.numBands)][j][(i / owner.numBands)] = (short)((owner.bscale*((int)owner.shortData[i+offset]&0xFFFF)-FitsImageSaver.UNSIGNED_SHORT_RANGE)/owner.bscale);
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
			// get rethrows a failure inside convert as ExecutionException, which is the only case
			// that reaches the dialog.
			this.get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, (new String("ConvertColorDataBufferShortWorker")));
		} catch (CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
	
		return convert();
	}

}
