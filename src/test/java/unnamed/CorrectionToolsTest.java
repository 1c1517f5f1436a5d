package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/** The correction tools of the tools tab, driven through their own windows. */
class CorrectionToolsTest {

	/**
	 * Mean of band 0 down column x over all rows of the raster.
	 */
	static double columnMean(Raster r, int x) {
		double sum = 0;
		for (int y = 0; y < r.getHeight(); y++) {
			sum += r.getSampleDouble(x, y, 0);
		}
		return sum / r.getHeight();
	}

	/**
	 * Writes an RGB float frame of these values with these header cards, opens the tool's window on it from
	 * its button, lets setup choose the window's options as the user would and places the box grid.
	 */
	static Frame openTool(javax.swing.AbstractButton toolButton, String question, String name, java.util.function.Consumer<Frame> setup, float[][][] data, Object... cards) throws Exception {
		startTool(toolButton, question, name, data, cards);
		return placeGrid(BatchToolsTest.waitFor(() -> ColorToolsTest.frame(name), "the correction window"), setup);
	}

	/** Writes the frame and picks it in the tool's file chooser (declining the image in the viewer). */
	static void startTool(javax.swing.AbstractButton toolButton, String question, String name, float[][][] data, Object... cards) throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File in = new File(work, name);
		try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits()) {
			nom.tam.fits.BasicHDU<?> hdu = nom.tam.fits.Fits.makeHDU(data);
			// Cards come as name, value pairs and every value must be a Double. An odd count fails
			// on the missing value.
			for (int i = 0; i < cards.length; i += 2) {
				hdu.getHeader().addValue((String) cards[i], (Double) cards[i + 1], null);
			}
			fits.addHDU(hdu);
			fits.write(in);
		}
		Thread chooser = AppFixture.chooseFiles(in);
		BatchToolsTest.click(toolButton);
		// The chooser thread either ends by itself or waits behind the question about showing the
		// image in the viewer.
		BatchToolsTest.waitFor(() -> !chooser.isAlive() || BatchToolsTest.dialog(question) != null, "the file chooser");
		if (chooser.isAlive()) {
			BatchToolsTest.answer(question, "No");
		}
		// Joined so that no chooser answer is left over for the next test's file dialog.
		chooser.join();
	}

	static Frame placeGrid(Frame panel, java.util.function.Consumer<Frame> setup) throws Exception {
		// The options are Swing controls, so setup runs on the event thread and is done before the
		// grid is placed.
		javax.swing.SwingUtilities.invokeAndWait(() -> setup.accept(panel));
		BatchToolsTest.click(BatchToolsTest.button(panel, "place box grid"));
		AppFixture.flushEvents();
		return panel;
	}

	/** Clicks the window's calculation and returns the image it sends to the viewer. */
	static Raster calculate(Frame panel, String calculate) throws Exception {
		// Only a new array counts as the result, so an image left by an earlier calculation is not
		// taken for this one.
		Object[] before = PreviewFilterWorker.frame;
		BatchToolsTest.click(BatchToolsTest.button(panel, calculate));
		Object[] result = BatchToolsTest.waitFor(() -> PreviewFilterWorker.frame != before ? PreviewFilterWorker.frame : null, "the corrected image");
		// the worker has ended once the window notes the correction as applied
		java.awt.Container tool = ((javax.swing.JFrame) panel).getContentPane();
		// The content pane must be one of these two panels; any other tool window fails the cast.
		BatchToolsTest.waitFor(() -> tool instanceof CorrectionPanel ? ((CorrectionPanel) tool).applied : ((BackgroundCalibrationPanel) tool).applied, "the end of the calculation");
		// the log keeps its height when the status line gets its longer text
		AppFixture.flushEvents();
		javax.swing.JScrollPane log = AppFixture.find(tool, javax.swing.JScrollPane.class);
		org.junit.jupiter.api.Assertions.assertTrue(log.getHeight() >= 150, "log " + log.getSize());
		BatchToolsTest.click(BatchToolsTest.button(panel, "close"));
		return ((BufferedImage) result[1]).getRaster();
	}

	/** Opens the tool on the frame, runs its calculation and returns the image it shows. */
	static Raster runOnFile(javax.swing.AbstractButton toolButton, String question, String name, String calculate, java.util.function.Consumer<Frame> setup, float[][][] data, Object... cards) throws Exception {
		return calculate(openTool(toolButton, question, name, setup, data, cards), calculate);
	}

	@Test
	void removeLightPollutionTakesAwayALinearGradient() throws Exception {
		float[][] plane = new float[48][64];
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				plane[y][x] = 0.05f + 0.001f * x;
			}
		}
		Raster r = runOnFile(AstroPixelProcessor.lightPollutionButton, "Remove light pollution", "gradient.fits", "calculate", panel -> {
		}, new float[][][] { plane, plane, plane });
		// the input rises by 0.059 from left to right
		assertEquals(columnMean(r, 2), columnMean(r, 61), 0.001);
		// No WaitDialog may have been made off the event thread along the call chain from
		// processImage.
		assertFalse(AppFixture.changedOffEventThread("WaitDialog.<init> < unnamed.ImageProcessingWorker.processImage"));
	}

	static double boxMean(Raster r, int x0, int y0, int size) {
		double sum = 0;
		for (int y = y0; y < y0 + size; y++) {
			for (int x = x0; x < x0 + size; x++) {
				sum += r.getSampleDouble(x, y, 0);
			}
		}
		// The box must lie inside the raster; the mean is over size * size pixels of band 0.
		return sum / (size * size);
	}

	@Test
	void removeVignettingTakesAwayARadialFalloff() throws Exception {
		float[][] plane = new float[120][160];
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 160; x++) {
				// Falloff around (80, 60): at the corner (0, 0), r^2 = 10000, q = 1.2 and (1 +
				// 0.3)^2 = 1.69, which gives 0.118 against 0.2 at the centre.
				double q = 1.2e-4 * ((x - 80) * (x - 80) + (y - 60) * (y - 60));
				plane[y][x] = (float) (0.2 / ((1 + q / 4) * (1 + q / 4)));
			}
		}
		Raster r = runOnFile(AstroPixelProcessor.gradientRemovalButton, "Correct the vignetting", "falloff.fits", "calculate",
				panel -> ColorToolsTest.comboWith(panel, "25").setSelectedItem("25"), new float[][][] { plane, plane, plane });
		// The 8 x 8 box around the centre pixel (80, 60); the corner boxes below end at the last
		// row and column.
		double centre = boxMean(r, 76, 56, 8);
		// the corners had fallen to 0.59 of the centre
		assertEquals(centre, boxMean(r, 0, 0, 8), 0.005 * centre);
		assertEquals(centre, boxMean(r, 152, 112, 8), 0.005 * centre);
	}

	/** Fits the box samples of a falloff as the vignetting tool does and returns the model grid. */
	static double[] fitVignette(double[][] samples, int flag, String modelName) throws Exception {
		AppFixture.start();
		// The samples are x, y, value triples on a frame 160 wide and 120 high.
		VignetteFitWorker fit = new VignetteFitWorker(samples, 160, 120, flag);
		double[][] params = fit.fitModel();
		assertEquals(modelName, fit.getModelName());
		// The grid is row-major, 160 wide: the value at (x, y) sits at x + 160 y.
		return fit.evaluateGrid(0, 160, 0, 120, params, fit.getModelName());
	}

	@Test
	void vignetteModelsGiveBackTheFalloffTheyFit() throws Exception {
		// the circular model with a linear light pollution, fitted from 48 boxes
		double[][] samples = new double[48][];
		for (int i = 0; i < 48; i++) {
			// An 8 x 6 lattice of box centres, x from 10 to 150 and y from 10 to 110 in steps of
			// 20.
			int x = 10 + 20 * (i % 8), y = 10 + 20 * (i / 8);
			double q = 1.2e-4 * ((x - 80) * (x - 80) + (y - 60) * (y - 60));
			// The circular falloff times 0.2 e^(0.001 x), a light pollution that is linear in the
			// log.
			samples[i] = new double[] { x, y, Math.exp(Math.log(0.2) + 0.001 * x) / ((1 + q / 4) * (1 + q / 4)) };
		}
		double[] grid = fitVignette(samples, 1, "Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution");
		for (double[] s : samples) {
			assertEquals(s[2], grid[(int) s[0] + 160 * (int) s[1]], 0.002 * s[2]);
		}
		// the Gaussian alone, from fewer than 8 boxes
		samples = new double[7][];
		for (int i = 0; i < 7; i++) {
			int x = 20 + 20 * i, y = 15 + 15 * (i % 4);
			// A Gaussian falloff of peak 0.2 about the same centre as above.
			samples[i] = new double[] { x, y, 0.2 * Math.exp(-2e-4 * ((x - 80) * (x - 80) + (y - 60) * (y - 60)) / 2) };
		}
		grid = fitVignette(samples, 2, "Gaussian approximation of Kang-Weiss vignetting model");
		for (double[] s : samples) {
			assertEquals(s[2], grid[(int) s[0] + 160 * (int) s[1]], 0.002 * s[2]);
		}
	}

	/**
	 * Filled by the star calibration test and read back through starFlux, so that test must set it
	 * first.
	 */
	static final int[][] STARS = new int[48][];

	/** Sum above the background (the median of the 9x9 box edge) in a 7x7 box around the star. */
	static double starFlux(Raster r, int[] star, int c) {
		// The ring of a 9x9 box holds 32 pixels, 8 per side; after sorting, edge[16] is the upper
		// middle value.
		double[] edge = new double[32];
		int n = 0;
		for (int i = -4; i < 4; i++) {
			edge[n++] = r.getSampleDouble(star[0] + i, star[1] - 4, c);
			edge[n++] = r.getSampleDouble(star[0] + 4, star[1] + i, c);
			edge[n++] = r.getSampleDouble(star[0] - i, star[1] + 4, c);
			edge[n++] = r.getSampleDouble(star[0] - 4, star[1] - i, c);
		}
		java.util.Arrays.sort(edge);
		// 49 pixels less the background each. The star needs at least 4 pixels of image on every
		// side.
		double sum = 0;
		for (int y = -3; y <= 3; y++) {
			for (int x = -3; x <= 3; x++) {
				sum += r.getSampleDouble(star[0] + x, star[1] + y, c) - edge[16];
			}
		}
		return sum;
	}

	@Test
	void calibrateStarColorsAfterTheBackgroundNeutralizesStarsAndSky() throws Exception {
		// sky 0.06 : 0.05 : 0.04 and stars of colour t = 2.5 log(R/G) = 2.5 log(G/B), seen with 25 % too much green
		float[][][] planes = new float[3][120][160];
		// A fixed seed keeps the noise and the result the same on every run.
		java.util.Random noise = new java.util.Random(5);
		for (int c = 0; c < 3; c++) {
			for (int y = 0; y < 120; y++) {
				for (int x = 0; x < 160; x++) {
					planes[c][y][x] = 0.06f - 0.01f * c + 0.0005f * (float) noise.nextGaussian();
				}
			}
		}
		for (int i = 0; i < STARS.length; i++) {
			// 8 columns 19 px apart from x = 12, 6 rows from y = 10, moved down 0, 3 or 6. Every
			// 11x11 stamp stays inside 160 x 120.
			STARS[i] = new int[] { 12 + 19 * (i % 8), 10 + 19 * (i / 8) + (i % 3) * 3 };
			// t runs from -0.3 to 0.3 in steps of 0.06 and the peak from 0.1 to 0.3.
			double t = -0.3 + 0.6 * ((i * 7) % 11) / 10.0, peak = 0.1 + 0.05 * (i % 5);
			// With green 1.25 times too high, 2.5 log(G/B) - 2.5 log(R/G) = 5 log10(1.25) = 0.48
			// for every t.
			double[] amp = { peak * Math.pow(10, 0.4 * t), 1.25 * peak, peak * Math.pow(10, -0.4 * t) };
			for (int c = 0; c < 3; c++) {
				for (int y = -5; y <= 5; y++) {
					for (int x = -5; x <= 5; x++) {
						planes[c][STARS[i][1] + y][STARS[i][0] + x] += (float) (amp[c] * Math.exp(-(x * x + y * y) / (2 * 1.5 * 1.5)));
					}
				}
			}
		}
		startTool(AstroPixelProcessor.starColorButton, "Calibrate the star colors", "stars.fits", planes);
		// the file has no calibrated background, so the background calibration comes first
		javax.swing.JDialog first = (javax.swing.JDialog) BatchToolsTest.waitFor(() -> BatchToolsTest.dialog("not yet Background Calibrated"), "the question");
		javax.swing.SwingUtilities.invokeAndWait(() -> ColorToolsTest.comboWith(first, "calibrate background").setSelectedItem("calibrate background"));
		BatchToolsTest.click(BatchToolsTest.button(first, "OK"));
		calculate(placeGrid(BatchToolsTest.waitFor(() -> ColorToolsTest.frame("Calibrate Background Task"), "the background window"), p -> {
		}), "calibrate background");
		// boxes of the smallest size hold too few of these stars: the calibration runs to its warning
		Frame window = placeGrid(BatchToolsTest.waitFor(() -> ColorToolsTest.frame("Star Color Calibration Task"), "the star color window"), p -> ColorToolsTest.comboWith(p, "25").setSelectedItem("25"));
		CorrectionPanel panel = (CorrectionPanel) ((javax.swing.JFrame) window).getContentPane();
		BatchToolsTest.click(BatchToolsTest.button(window, "calibrate star colors"));
		java.awt.Dialog warning = BatchToolsTest.waitFor(() -> BatchToolsTest.dialog("Warning!"), "the warning");
		org.junit.jupiter.api.Assertions.assertTrue(AppFixture.find(warning, javax.swing.JTextArea.class).getText().contains("larger area select boxes"));
		BatchToolsTest.answer("Warning!", "OK");
		BatchToolsTest.waitFor(() -> panel.applied, "the end of the calculation");
		// Reset so that calculate waits for the second run and not for the flag left by the first.
		panel.applied = false;
		Raster r = calculate(placeGrid(window, p -> {
			BatchToolsTest.button(p, "clear boxes").doClick();
			ColorToolsTest.comboWith(p, "75").setSelectedItem("75");
			ColorToolsTest.comboWith(p, "4").setSelectedItem("4");
		}), "calibrate star colors");
		// its two colour charts show beside the tabs of the main window
		BatchToolsTest.waitFor(() -> {
			org.jfree.chart.ChartPanel chart = AppFixture.find(AstroPixelProcessor.contentPanel, org.jfree.chart.ChartPanel.class);
			return chart != null && chart.isShowing() && chart.getWidth() > 0 && chart.getHeight() > 0;
		}, "the colour charts beside the tabs");
		double off = 0;
		for (int[] star : STARS) {
			double red = starFlux(r, star, 0), green = starFlux(r, star, 1), blue = starFlux(r, star, 2);
			off += Math.abs(2.5 * Math.log10(green / blue) - 2.5 * Math.log10(red / green)) / STARS.length;
		}
		// the cast put them 0.48 off it
		assertEquals(0, off, 0.1);
		// Rows 0 to 4 lie above every star stamp, which starts at y = 5. That gives 5 x 160 = 800
		// pixels of sky per channel.
		double[] sky = new double[3];
		for (int c = 0; c < 3; c++) {
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 160; x++) {
					sky[c] += r.getSampleDouble(x, y, c) / 800;
				}
			}
		}
		assertEquals(sky[1], sky[0], 0.002);
		assertEquals(sky[1], sky[2], 0.002);
		assertFalse(AppFixture.changedOffEventThread("ColorCalibrationWorker2.calibrate <"));
	}

	/** The cast of the background test: levels 0.12, 0.08, 0.05 with a small pattern (median +0.004). */
	static float[][][] castFrame() {
		float[][][] planes = new float[3][48][64];
		float[] level = { 0.12f, 0.08f, 0.05f };
		for (int c = 0; c < 3; c++) {
			for (int y = 0; y < 48; y++) {
				for (int x = 0; x < 64; x++) {
					// (7x + 13y) mod 5 adds a step of 0 to 0.008 to each channel's level.
					planes[c][y][x] = level[c] + 0.002f * ((x * 7 + y * 13) % 5);
				}
			}
		}
		return planes;
	}

	@Test
	void sampleBackgroundLogsTheLevelOfEachChannel() throws Exception {
		Frame panel = openTool(AstroPixelProcessor.lightPollutionButton, "Remove light pollution", "sample.fits", p -> {
		}, castFrame());
		BatchToolsTest.click(BatchToolsTest.button(panel, "sample background"));
		// Channel 3 is logged last, so its line means all three are in.
		BatchToolsTest.waitFor(() -> CorrectionPanel.logArea.getText().contains("ch 3 bg"), "the sampled background");
		AppFixture.flushEvents();
		String log = CorrectionPanel.logArea.getText();
		BatchToolsTest.click(BatchToolsTest.button(panel, "close"));
		// Each level plus the pattern's median of 0.004.
		double[] expected = { 0.124, 0.084, 0.054 };
		for (int c = 0; c < 3; c++) {
			// The number may carry a locale's decimal comma or an exponent. The comma is turned
			// into a point before parsing.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("ch " + (c + 1) + " bg ([0-9.,E-]+)").matcher(log);
			org.junit.jupiter.api.Assertions.assertTrue(m.find(), log);
			assertEquals(expected[c], Double.parseDouble(m.group(1).replace(',', '.')), 0.002, log);
		}
	}

	@Test
	void areaBoxesAndTheBoxBeingDrawnShowOnTheImage() throws Exception {
		// The green plane of the cast frame fills all three channels, so the frame is grey.
		float[][] grey = castFrame()[1];
		Frame panel = openTool(AstroPixelProcessor.lightPollutionButton, "Remove light pollution", "boxes.fits", p -> {
			ColorToolsTest.comboWith(p, "25").setSelectedItem("25");
			ColorToolsTest.comboWith(p, "4").setSelectedItem("4");
		}, new float[][][] { grey, grey, grey });
		try {
			// the first of the 4 x 3 boxes of 25 pixels is (0, 20, 0, 20)
			assertEquals("[0, 20, 0, 20]", java.util.Arrays.toString(((CorrectionPanel) ((javax.swing.JFrame) panel).getContentPane()).getSelectionBoxes()[0]));
			ViewerTest.dragOnTheImage(30, 26, 34, 31);
			java.awt.image.BufferedImage screen = ViewerTest.onScreen();
			// Pixel (20, 10) lies on x = 20, the right edge of the first box, halfway down it.
			org.junit.jupiter.api.Assertions.assertTrue(ViewerTest.greenAt(screen, 20, 10), "the first box's right edge");
			// Pixel (32, 26) lies on y = 26, the top of the drag that runs from x = 30 to 34.
			org.junit.jupiter.api.Assertions.assertTrue(ViewerTest.greenAt(screen, 32, 26), "the top edge of the box being drawn");
		} finally {
			// Released in finally so that a failed check does not leave the drag held for later
			// tests.
			ViewerTest.releaseTheDrag();
			BatchToolsTest.click(BatchToolsTest.button(panel, "close"));
		}
	}

	@Test
	void calibrateBackgroundNeutralizesAColourCastUpToItsMagentaGreenConstant() throws Exception {
		Raster r = runOnFile(AstroPixelProcessor.backgroundCalibrationButton, "Calibrate the background", "cast.fits", "calibrate background",
				panel -> AppFixture.find(panel, javax.swing.JSlider.class).setValue(50), castFrame());
		double[] mean = new double[3];
		for (int c = 0; c < 3; c++) {
			for (int y = 0; y < 48; y++) {
				for (int x = 0; x < 64; x++) {
					mean[c] += r.getSampleDouble(x, y, c) / (48 * 64);
				}
			}
		}
		// the cast was 0.12 : 0.08 : 0.05; magenta - green 0.50 leaves green at half the sky of red and blue
		assertEquals(0.5 * mean[0], mean[1], 0.002);
		assertEquals(mean[0], mean[2], 0.002);
	}
}
