package unnamed;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

/**
 * Worker that converts rows startRow (inclusive) to endRow (exclusive) of owner.inputs[1] into
 * owner.raster; several of these write disjoint row bands of the same raster at once.
 */
class ConvertPixelsRowsWorker2 extends SwingWorker {

	private int startRow, endRow;
	final IntegerToByteImageConvertorWorker owner;

	/**
	 * Instantiate an ConvertPixelsRowsWorker object.
	 *
	 * @param startRowName int - starting row to process
	 * @param endHelpName  int - ending row to process
	 */
	public ConvertPixelsRowsWorker2(IntegerToByteImageConvertorWorker parentWorker, int startRowName, int endHelpName) {
		super();
		owner = parentWorker;
		startRow = startRowName;
		endRow = endHelpName;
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

			for (int z = 0; z < owner.numBands; z++) {
				for (int x = 0; x < owner.width; x++) {

					// Samples are read as double and rounded, so fractional inputs are rounded to
					// the nearest integer before scaling or clamping.
					long value = Math.round(((BufferedImage) owner.inputs[1]).getRaster().getSampleDouble(x, y, z));

					if (value != 0) {
						if (owner.applyScale) {
							// Integer division by bitScale truncates toward zero before clamping,
							// so any remainder is dropped.
							owner.raster.setSample(x, y, z, IntegerToByteImageConvertorWorker.clampToByte(value / owner.bitScale));
						}
						else {
							owner.raster.setSample(x, y, z, IntegerToByteImageConvertorWorker.clampToByte(value));
						}
					}
					else {
						owner.raster.setSample(x, y, z, 0);
					}
				}
			}

			// Progress runs from 1 to 99 across the band; for rows 0..10, row 5 gives (5/10)*98+1
			// = 50.
			setProgress((int) (((float) y - (float) startRow) / ((float) endRow - (float) startRow) * 98.0f + 1));
		}

		if (isCancelled()) return null;

		setProgress(100);

		return null;
	}

	/**
	 * Executed on the EDT when the ConvertPixelsRowsWorker is finished.  This allows any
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
	 * Execute ConvertPixelsRowsWorker as a background thread.
	 */
	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
