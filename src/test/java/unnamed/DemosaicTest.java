package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Demosaicing: a mosaic sampled from a known colour image (a colour with a horizontal gradient),
 * demosaiced by DemosaicWorker6 as the loaders call it, gives the colour back in the channels the
 * chosen algorithm interpolates, for a Bayer and an X-Trans pattern and each data type family.
 */
class DemosaicTest {
	/**
	 * Both sizes are whole multiples of the 2x2 Bayer and 6x6 X-Trans tiles, and the super pixel
	 * output is 24 x 18.
	 */
	static final int W = 48, H = 36;
	static final String BAYER = "RGGB";
	static final String XTRANS = "RBGGGGBRGGGGRBGG";
	// the 6x6 tile of XTRANS row by row, as the X-Trans drivers' offsets place it
	static final String[] XTRANS_TILE = { "RBGBRG", "GGRGGB", "GGBGGR", "BRGRBG", "GGBGGR", "GGRGGB" };
	static final int[] TYPES = { DataBuffer.TYPE_BYTE, DataBuffer.TYPE_USHORT, DataBuffer.TYPE_INT,
			DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE };
	/**
	 * Every band is below 1 and the gradient stays under 1, so no sample reaches full scale. Red
	 * peaks near 0.6 of it.
	 */
	static final double[] COLOUR = { 0.6, 0.3, 0.15 };
	static final boolean[] ALL = { true, true, true };

	@BeforeAll
	static void start() throws Exception {
		AppFixture.start();
	}

	@Test
	void noDemosaicKeepsTheMosaic() throws Exception {
		// Algorithm 0 interpolates no band, so every band must keep the mosaic's own mean.
		check(0, false, false, new boolean[3], 1);
	}

	@Test
	void bilinearGivesTheColourBack() throws Exception {
		check(1, false, false, ALL, 1);
		check(1, true, false, ALL, 1);
	}

	@Test
	void adaptiveAlgorithmsGiveTheColourBack() throws Exception {
		check(2, false, false, ALL, 1);
		check(3, false, false, ALL, 1);
		check(2, true, false, ALL, 1);
	}

	@Test
	void superPixelHalvesTheFrameInColour() throws Exception {
		check(4, false, false, ALL, 2);
		check(4, true, false, ALL, 2);
		// with binning asked for, a Bayer frame is demosaiced full size by the Airy disc algorithm
		check(4, false, true, ALL, 1);
	}

	@Test
	void superPixelChosenBeforeAnyFrameIsTheMasterFlatsAlgorithm() throws Exception {
		// the master flat demosaics with the label that the debayer combo's listener keeps
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.debayerComboBox.setSelectedIndex(4));
		// The combo's listener copies the chosen algorithm's label into debayerLabel, whether or
		// not a frame is loaded.
		assertEquals(AstroPixelProcessor.demosaicAlgorithms[4], IntegrationController.debayerLabel);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.debayerComboBox.setSelectedIndex(3));
		assertEquals(AstroPixelProcessor.demosaicAlgorithms[3], IntegrationController.debayerLabel);
	}

	@Test
	void narrowbandInterpolatesOnlyItsChannels() throws Exception {
		boolean[] red = { true, false, false };
		check(5, false, false, red, 1);
		check(5, true, false, red, 1);
		boolean[] blue = { false, false, true };
		check(6, false, false, blue, 1);
		check(6, true, false, blue, 1);
		boolean[] greenBlue = { false, true, true };
		check(8, false, false, greenBlue, 1);
		check(8, true, false, greenBlue, 1);
	}

	@Test
	void dualBandGivesTheColourBack() throws Exception {
		check(10, false, false, ALL, 1);
	}

	@Test
	void monochromeCfaIsConvertedThenDemosaiced() throws Exception {
		for (boolean xTrans : new boolean[] { false, true }) {
			for (int type : TYPES) {
				WritableRaster mono = Raster.createWritableRaster(
						new PixelInterleavedSampleModel(type, W, H, 1, W, new int[] { 0 }), new Point());
				for (int y = 0; y < H; y++) {
					for (int x = 0; x < W; x++) {
						set(mono, x, y, 0, 1, sample(type, xTrans, x, y, channelAt(xTrans, x, y)));
					}
				}
				DemosaicWorker6 worker = new DemosaicWorker6(mono, AstroPixelProcessor.demosaicAlgorithms[1],
						xTrans ? XTRANS : BAYER, true, xTrans, false);
				IntegrationController.demosaicExecutor.submit(worker);
				WritableRaster out = (WritableRaster) worker.get();
				assertEquals(3, out.getNumBands());
				assertColour(innerMean(out, type), COLOUR, "mono " + xTrans + " type " + type);
			}
		}
	}

	/** Demosaics the mosaic of COLOUR for each data type and checks each band's inner mean. */
	static void check(int algorithm, boolean xTrans, boolean binning, boolean[] interpolated, int shrink)
			throws Exception {
		for (int type : TYPES) {
			// These are the means of the undemosaiced mosaic. A band with no interpolation is
			// expected to keep them.
			double[] raw = innerMean(mosaic(type, xTrans), type);
			DemosaicWorker6 worker = new DemosaicWorker6(mosaic(type, xTrans),
					AstroPixelProcessor.demosaicAlgorithms[algorithm], xTrans ? XTRANS : BAYER, false, xTrans, binning);
			IntegrationController.demosaicExecutor.submit(worker);
			WritableRaster out = (WritableRaster) worker.get();
			String what = AstroPixelProcessor.demosaicAlgorithms[algorithm] + (xTrans ? " X-Trans" : " Bayer")
					+ " type " + type;
			assertEquals(W / shrink, out.getWidth(), what);
			assertEquals(H / shrink, out.getHeight(), what);
			double[] expected = new double[3];
			for (int b = 0; b < 3; b++) {
				// A band that is not interpolated keeps its mosaic mean. On Bayer, red is set in
				// one pixel of four, so that mean is about 0.6 / 4.
				expected[b] = interpolated[b] ? COLOUR[b] : raw[b];
			}
			assertColour(innerMean(out, type), expected, what);
		}
	}

	static void assertColour(double[] mean, double[] expected, String what) {
		for (int b = 0; b < 3; b++) {
			// The tolerance is 0.006 of full scale, after the gradient is divided out.
			assertEquals(expected[b], mean[b], 0.006, what + " band " + b);
		}
	}

	static double fullScale(int type) {
		switch (type) {
		case DataBuffer.TYPE_BYTE:
			return 255;
		case DataBuffer.TYPE_USHORT:
			return 65535;
		case DataBuffer.TYPE_INT:
			// This is 2^32 - 1. TYPE_INT samples are written and read as unsigned 32-bit values.
			return 4294967295.0;
		default:
			return 1;
		}
	}

	static double gradient(double x) {
		return 0.8 + 0.2 * x / W;
	}

	static int channelAt(boolean xTrans, int x, int y) {
		// In "RGGB", index (y % 2) * 2 + x % 2 puts R at even row and even column, and B at odd
		// row and odd column.
		char c = xTrans ? XTRANS_TILE[y % 6].charAt(x % 6) : BAYER.charAt((y % 2) * 2 + (x % 2));
		return "RGB".indexOf(c);
	}

	static double sample(int type, boolean xTrans, int x, int y, int channel) {
		return COLOUR[channel] * gradient(x) * fullScale(type);
	}

	static void set(WritableRaster raster, int x, int y, int band, int bands, double value) {
		if (raster.getDataBuffer().getDataType() == DataBuffer.TYPE_INT) {
			// A TYPE_INT value above Integer.MAX_VALUE, such as 0.6 * 4294967295 = 2.58e9, is cast
			// through long so that it keeps its low 32 bits. A cast straight from double would
			// stop at Integer.MAX_VALUE.
			raster.getDataBuffer().setElem((y * raster.getWidth() + x) * bands + band, (int) (long) value);
		} else {
			raster.setSample(x, y, band, value);
		}
	}

	/** A 3-band interleaved raster holding the mosaic in each pixel's filter band (the others 0). */
	static WritableRaster mosaic(int type, boolean xTrans) {
		WritableRaster raster = Raster.createWritableRaster(
				new PixelInterleavedSampleModel(type, W, H, 3, 3 * W, new int[] { 0, 1, 2 }), new Point());
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int c = channelAt(xTrans, x, y);
				set(raster, x, y, c, 3, sample(type, xTrans, x, y, c));
			}
		}
		return raster;
	}

	/**
	 * Mean of each band, as a fraction of full scale divided by the gradient, over the middle half
	 * of the frame (the demosaic borders and the first tile after them left out).
	 */
	static double[] innerMean(WritableRaster raster, int type) {
		int width = raster.getWidth(), height = raster.getHeight();
		double[] mean = new double[3];
		int n = 0;
		// The middle half of the frame: for a width of 48, x runs from 12 to 35.
		for (int y = height / 4; y < height - height / 4; y++) {
			for (int x = width / 4; x < width - width / 4; x++) {
				for (int b = 0; b < 3; b++) {
					double v = type == DataBuffer.TYPE_INT
							? Integer.toUnsignedLong(raster.getDataBuffer().getElem((y * width + x) * 3 + b))
							: raster.getSampleDouble(x, y, b);
					// An output x is scaled back to mosaic x before the gradient is taken. With a
					// 24-wide super pixel frame, x = 12 maps to 24, giving a gradient of 0.9.
					mean[b] += v / fullScale(type) / gradient(x * (double) W / width);
				}
				n++;
			}
		}
		for (int b = 0; b < 3; b++) {
			mean[b] /= n;
		}
		return mean;
	}
}
