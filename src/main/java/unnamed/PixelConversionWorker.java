/*
 * Recomputes rows startRow to endRow of the owner's second image in place. Each pixel has the
 * owner's background subtracted, is mixed by the owner's 3x3 matrix, gets the background plus the
 * additive term times the maximum added back, and goes through clampDouble. Progress is reported
 * from 1 to 100.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Applies the star color calibration to rows [startRow, endRow) of images[1] through its raster,
 * for every layout other than pixel interleaved float data. Per pixel: out = M (in - bg) + bg +
 * add * max, clamped to [0, max], as ColorCalibrationWorker does on the float buffer.
 */
class PixelConversionWorker extends SwingWorker {
	private int startRow, endRow;
	final ImageConversionWorker owner;

	PixelConversionWorker(ImageConversionWorker owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Object doInBackground() {
		return convertRows();
	}

	protected Void convertRows() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		WritableRaster raster = ((BufferedImage) owner.images[1]).getRaster();
		double[][] m = owner.multiplyMatrix;
		// bg stays all zero when the owner has no background levels, so each pixel becomes M times
		// the input plus the additive term times the maximum.
		double[] bg = new double[3];
		if (owner.backgroundLevels != null) {
			for (int c = 0; c < 3; c++) bg[c] = owner.backgroundLevels[c];
		}
		double max = owner.maxPixelValue;
		double[] offset = new double[3];
		// The added-back background and additive term are folded into one offset per channel,
		// computed once instead of per pixel.
		for (int c = 0; c < 3; c++) offset[c] = bg[c] + owner.additiveTerms[c] * max;
		int width = owner.fullwidth;
		double[] pixel = new double[3];

		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) {
				return null;
			}
			for (int x = 0; x < width; x++) {
				raster.getPixel(x, y, pixel);
				double r = pixel[0] - bg[0];
				double g = pixel[1] - bg[1];
				double b = pixel[2] - bg[2];
				pixel[0] = ImageConversionWorker.clampDouble(m[0][0] * r + m[0][1] * g + m[0][2] * b + offset[0], max);
				pixel[1] = ImageConversionWorker.clampDouble(m[1][0] * r + m[1][1] * g + m[1][2] * b + offset[1], max);
				pixel[2] = ImageConversionWorker.clampDouble(m[2][0] * r + m[2][1] * g + m[2][2] * b + offset[2], max);
				raster.setPixel(x, y, pixel);
			}
			// Maps the rows done onto 1 to 99; for rows 100 to 200 at y = 150 this is 1 + 98 * 0.5
			// = 50.
			setProgress((int) (1.0 + 98.0 * ((double) (y - startRow) / (double) (endRow - startRow))));
		}
		raster = null;

		if (isCancelled()) {
			return null;
		}
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		// get rethrows a failure of convertRows as an ExecutionException, which is shown in a
		// dialog; interruption and cancellation are ignored.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
		} catch (CancellationException e) {
		}
	}
}
