/*
 * Fills rows [startRow, endRow) of its owner's float raster: each band sample of the owner's
 * source image is divided by inverseScale and clamped to [0, scale]. All its inputs come from the
 * owner's fields, which must be set before the task runs.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatRowNormalizer extends SwingWorker {

	private int startRow = 0;
	private int endRow = 0;
	final FloatImageNormalizer owner;
	
	public FloatRowNormalizer(FloatImageNormalizer o,int startRow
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
					int sample = ((BufferedImage) owner.imageData[1]).getRaster().getSample(x, y, j);
					// Zero samples skip the division and the clamp and are written as 0.
					if (sample != 0)
						owner.raster.setSample(x, y, j
								,FloatImageNormalizer.clamp((sample/owner.inverseScale),owner.scale));
					else
						owner.raster.setSample(x,y,j, 0);
				}
			}
			// Progress counts rows finished before the current one, so after the fourth of six
			// rows it is 1+98*0.5 = 50. An empty range never enters the loop, so the zero divisor
			// is never used.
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
