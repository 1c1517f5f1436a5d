/*
 * Converts a range of rows from the owner's pixel-interleaved int buffer into its per-band cube,
 * reading each sample as unsigned and shifting it by the owner's range constant through bscale.
 * done shows any failure in a dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/*
 * Worker class to process image rows.
 */
class ConvertColorDataBufferIntWorker extends SwingWorker {

	final FitsImageSaver owner;
	private int startRow;
	private int endRow;

	public ConvertColorDataBufferIntWorker(FitsImageSaver owner, int startRow, int endRow){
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
			// Example: with regionY 2, regionX 10, sampleModelWidth 100 and 3 bands, row 0 starts
			// at (200+10)*3 = 630.
			int offset = ((j+owner.regionY)*owner.sampleModelWidth + owner.regionX) * owner.numBands;
			for (int i=0; i<(imageWidthBands); i++) {
				// The mask reads -1 as 4294967295. With 3 bands, i 7 goes to band 1 (7 % 3),
				// column 2 (7 / 3).
				owner.intCube[(i % owner.numBands)][j][(i / owner.numBands)] = (int)((owner.bscale*((long)owner.intData[i+offset] & 0xFFFFFFFFL) - FitsImageSaver.UNSIGNED_INT_RANGE)/owner.bscale);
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
			// get rethrows any exception from convert as ExecutionException; interruption and
			// cancellation pass silently.
			this.get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, (new String("ConvertColorDataBufferIntWorker")));
		} catch (CancellationException e) {
		}
	}

	@Override
	protected Object doInBackground() {
	
		return convert();
	}

}
