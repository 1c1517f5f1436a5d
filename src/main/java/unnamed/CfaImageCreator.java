package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Turns a three-band CFA image back into a single-band CFA mosaic of the same size and data type.
 * In a three-band CFA image (made by MonochromeCfaConverter, and after the CFA hole fixer) every
 * pixel holds its recorded sample in the band its filter colour names and 0 in the two others, so
 * the mosaic sample is the sum of the pixel's bands.
 */
public class CfaImageCreator extends SwingWorker<BufferedImage, Void> {

	private BufferedImage image;

	public CfaImageCreator(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Returns the single-band image, or null when cancelled.
	 */
	protected BufferedImage createCfaImage() {

		if (isCancelled())
			return null;
		// Progress runs from 1 through 99 over the rows and reaches 100 only when the whole mosaic
		// is written.
		setProgress(1);

		Raster source = image.getRaster();
		int width = source.getWidth();
		int height = source.getHeight();
		int bands = source.getNumBands();
		int dataType = source.getDataBuffer().getDataType();

		BufferedImage mosaic;
		// Byte and ushort sources map to the standard gray image types. Any other data type
		// (short, int, float, double) gets a gray ComponentColorModel of that same type, so the
		// mosaic always keeps the source's data type.
		if (dataType == DataBuffer.TYPE_BYTE) {
			mosaic = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		} else if (dataType == DataBuffer.TYPE_USHORT) {
			mosaic = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		} else {
			ComponentColorModel grayModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false,
					false, Transparency.OPAQUE, dataType);
			mosaic = new BufferedImage(grayModel, grayModel.createCompatibleWritableRaster(width, height), false, null);
		}
		WritableRaster target = mosaic.getRaster();

		// Integer samples are summed as int so that unsigned 32-bit samples keep their bits; only
		// one band of a pixel is non-zero.
		boolean integerSamples = dataType == DataBuffer.TYPE_BYTE || dataType == DataBuffer.TYPE_USHORT
				|| dataType == DataBuffer.TYPE_SHORT || dataType == DataBuffer.TYPE_INT;
		// The row buffers are allocated once and reused for every row; the sums are cleared at the
		// start of each row.
		int[] intRow = new int[width];
		int[] intSum = new int[width];
		double[] doubleRow = new double[width];
		double[] doubleSum = new double[width];

		for (int y = 0; y < height; y++) {
			if (integerSamples) {
				java.util.Arrays.fill(intSum, 0);
				for (int b = 0; b < bands; b++) {
					source.getSamples(0, y, width, 1, b, intRow);
					for (int x = 0; x < width; x++)
						intSum[x] += intRow[x];
				}
				// The mosaic has a single band, so band 0 takes the whole row.
				target.setSamples(0, y, width, 1, 0, intSum);
			} else {
				java.util.Arrays.fill(doubleSum, 0.0);
				for (int b = 0; b < bands; b++) {
					source.getSamples(0, y, width, 1, b, doubleRow);
					for (int x = 0; x < width; x++)
						doubleSum[x] += doubleRow[x];
				}
				// Float and double sources are summed in double and written back through the
				// double setSamples.
				target.setSamples(0, y, width, 1, 0, doubleSum);
			}
			if (isCancelled())
				return null;
			// For example, height 200 and y 99 give 1 + 98 * 99 / 200 = 49.51, which truncates to
			// 49.
			setProgress((int) (1 + 98.0 * y / height));
		}

		if (isCancelled())
			return null;
		setProgress(100);
		return mosaic;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
		} catch (CancellationException e) {
		}
		// The worker drops its reference to the source image once it is done, whether it finished,
		// failed or was cancelled.
		image = null;
	}

	@Override
	protected BufferedImage doInBackground() {
		return createCfaImage();
	}
}
