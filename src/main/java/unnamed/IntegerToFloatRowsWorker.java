package unnamed;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

/**
 * Converts rows startRow (inclusive) to endRow (exclusive) of owner.data[1] into
 * owner.outputRaster as values in 0..owner.scale.
 */
class IntegerToFloatRowsWorker extends SwingWorker {

	private int startRow, endRow;
	final IntegerToFloatImageWorker owner;

	/**
	 * Instantiate an IntegerToFloatRowsWorker object.
	 *
	 * @param startRowName		int - starting row to process
	 * @param endRowName		int - ending row to process
	 */
	public IntegerToFloatRowsWorker(IntegerToFloatImageWorker parentWorker, int startRowName, int endRowName) {
		super();
		owner = parentWorker;
		startRow = startRowName;
		endRow = endRowName;
	}

	/**
	 * Convert image pixels.
	 *
	 * @return null
	 */
	protected Void convertRows() {

		if (isCancelled()) return null;

		setProgress(1);

		for (int y = startRow; y < endRow; y++) {

			if (isCancelled()) return null;

			for (int z = 0; z < owner.bandCount; z++) {
				for (int x = 0; x < owner.width; x++) {

					// Masking with 0xFFFFFFFFL reads the int sample as unsigned, so -1 becomes
					// 4294967295 rather than a negative.
					long value = ((BufferedImage) owner.data[1]).getRaster().getSample(x, y, z) & 0xFFFFFFFFL;

					if (value != 0) {
						// Dividing by multiplier maps 0..4294967295 onto 0..scale; the clamp only
						// bounds rounding overshoot.
						owner.outputRaster.setSample(x, y, z, IntegerToFloatImageWorker.clampNormalized((value / owner.multiplier), owner.scale));
					}
					else {
						owner.outputRaster.setSample(x, y, z, 0);
					}
				}
			}

			// Row progress is mapped onto 1..99 within this worker's band.
			setProgress((int) (((float) y - (float) startRow) / ((float) endRow - (float) startRow) * 98.0f + 1));
		}

		if (isCancelled()) return null;

		setProgress(100);

		return null;
	}

	/**
	 * Executed on the EDT when the IntegerToFloatRowsWorker is finished.  This allows any
	 * cleanup operations to take place.
	 */
	@Override
	public void done() {

		try {
			get();
		}
		catch (InterruptedException ignore) { }
		catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
		}
		catch (java.util.concurrent.CancellationException ignore) { }
	}

	/**
	 * Execute IntegerToFloatRowsWorker as a background thread.
	 */
	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
