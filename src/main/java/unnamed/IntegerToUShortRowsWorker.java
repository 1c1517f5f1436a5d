package unnamed;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

/**
 * Converts rows startRow (inclusive) to endRow (exclusive) of owner.data[1] into
 * owner.outputRaster; bands of different workers never overlap.
 */
class IntegerToUShortRowsWorker extends SwingWorker {

	private int startRow, endRow;
	final IntegerToUShortImageWorker owner;

	/**
	 * Instantiate an IntegerToUShortRowsWorker object.
	 *
	 * @param startRowName		int - starting row to process
	 * @param endRowName		int - ending row to process
	 */
	public IntegerToUShortRowsWorker(IntegerToUShortImageWorker parentWorker, int startRowName, int endRowName) {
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

					// Samples are rounded from double, so fractional input rounds before the
					// integer division by scale.
					long value = Math.round(((BufferedImage) owner.data[1]).getRaster().getSampleDouble(x, y, z));

					if (value != 0) {
						// With normalize set, integer division by 65536 truncates; values below
						// 65536 become 0.
						if (owner.normalize) owner.outputRaster.setSample(x, y, z, IntegerToUShortImageWorker.clampUShort(value / owner.scale));
						else owner.outputRaster.setSample(x, y, z, IntegerToUShortImageWorker.clampUShort(value));
					}
					else {
						owner.outputRaster.setSample(x, y, z, 0);
					}
				}
			}

			// Maps the current row to 1..99; with rows 10..20, row 15 gives 50.
			setProgress((int) (((float) y - (float) startRow) / ((float) endRow - (float) startRow) * 98.0f + 1));
		}

		if (isCancelled()) return null;

		setProgress(100);

		return null;
	}

	/**
	 * Executed on the EDT when the IntegerToUShortRowsWorker is finished.  This allows any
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
	 * Execute IntegerToUShortRowsWorker as a background thread.
	 */
	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
