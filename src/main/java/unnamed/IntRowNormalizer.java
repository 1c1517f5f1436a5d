/*
 * Fills rows [startRow, endRow) of its owner's int raster. It reads every band of the owner's
 * source image as a double, divides by the owner's scale and clamps to [0, intMax]. All state it
 * uses lives in the owner, which must be fully set up before this task runs.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class IntRowNormalizer extends SwingWorker {

	private int startRow = 0;
	private int endRow = 0;
	final IntImageNormalizer owner;
	
	public IntRowNormalizer(IntImageNormalizer o,int startRow
			, int endRow) {
		owner = o;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	protected Void normalizeRows() {
		if (isCancelled()) return null;
		// initialize
		setProgress(1);
		// main loop
		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) return null;
			for (int j = 0; j < owner.bandCount; j++) {
				for (int x = 0; x < owner.width; x++) {
					// With the owner's scale, a sample of 128 yields 128*16843009 = 2155905152. A
					// sample of 255 yields 4294967295, which is stored as the all-ones int -1.
					double temp = ((BufferedImage) owner.imageData[1]).getRaster().getSampleDouble(x, y, j);
					// Zero samples are written directly without going through the division. The
					// long cast keeps values above Integer.MAX_VALUE as their unsigned 32-bit pattern.
					if (temp != 0)
						owner.raster.setSample(x, y, j
								,(int) (long) IntImageNormalizer.clamp((temp/owner.scale)));
					else
						owner.raster.setSample(x,y,j, 0);
				}
			}
			// An empty range never enters the loop, so the zero divisor here is never used. After
			// the second of four rows, progress is 1+98*0.25 = 25.
			setProgress((int) (1+(98*((y-startRow)
					/(float)(endRow-startRow)))));
		}
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
			
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e
					,new String("ConvertPixelsWorker"));
		} catch (CancellationException e) {
			
		}
	}

	@Override
	protected Object doInBackground() throws Exception {
		return normalizeRows();
	}
}
