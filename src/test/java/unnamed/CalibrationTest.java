package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

/**
 * 2) CALIBRATE: bias, darks (with hot pixels) and vignetted flats written by the test, loaded with
 * the LOAD buttons, give master files with the right statistics and a bad pixel map of the hot
 * pixels; saving calibrated lights then writes -cal files without dark current and vignetting.
 */
class CalibrationTest {
	// the flat normalisation takes the brightest 16x16 block median at least 64 pixels in from the
	// edges, so the frames are a little larger than that
	static final int W = 192, H = 160;
	static final float BIAS = 500, DARK = 100, FLAT = 20000, SKY = 3000, HOT = 20000;
	static final int[][] HOT_PIXELS = { { 10, 10 }, { 33, 21 }, { 50, 40 } };
	// flat 1 is brighter than the reference (the median flat), so its normalisation changes it
	static final float[] FLAT_LEVEL = { 1, 1.05f, 1 };
	static File work, masters;
	static File[] flats;
	static int[][][] bias = new int[3][][];

	@BeforeAll
	static void createMasters() throws Exception {
		work = AppFixture.start();
		AppFixture.clearMemory();
		waitFor(() -> IntegrationController.frameRows == null);
		File dir = Files.createTempDirectory(work.toPath(), "cal").toFile();
		masters = Files.createTempDirectory(work.toPath(), "masters").toFile();
		File[] biasFiles = frames(dir, "bias", 0.001, 0, 0, false);
		for (int i = 0; i < 3; i++) {
			bias[i] = toInt(read(biasFiles[i]));
		}
		load(AstroPixelProcessor.loadBiasButton, biasFiles);
		load(AstroPixelProcessor.loadDarksButton, frames(dir, "dark", 60, DARK, 0, true));
		load(AstroPixelProcessor.loadFlatsButton, flats = frames(dir, "flat", 1, 0, FLAT, false));
		load(AstroPixelProcessor.loadLightsButton, frames(dir, "light", 60, DARK, SKY, true));
		AppFixture.chooseFiles(masters);
		SwingUtilities.invokeAndWait(AstroPixelProcessor.saveMastersDirectoryButton::doClick);
		// the bad pixel maps are made for the sizes of the selected frames
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.frameListOptionCombo.setSelectedIndex(1));
		CalibrationPanel.readyToRun = false;
		SwingUtilities.invokeAndWait(AstroPixelProcessor.createMastersButton::doClick);
		waitFor(() -> CalibrationPanel.readyToRun);
		waitFor(() -> !UpdateNumberOfLightsWorker.working);
	}

	@Test
	void mastersHaveTheStatisticsOfTheirFrames() throws Exception {
		// master bias: the per-pixel average of the bias frames (integration mode average)
		int[][] masterBias = toInt(read(master("MB-")));
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				double mean = (bias[0][y][x] + bias[1][y][x] + bias[2][y][x]) / 3.0;
				assertEquals(mean, masterBias[y][x], 1.0, "master bias at " + x + "," + y);
			}
		}
		// master dark: bias plus dark current, with the hot pixels of the darks kept
		double[][] dark = read(master("MD-"));
		assertEquals(BIAS + DARK, mean(dark, 0, 0, W, H, true), 2);
		for (int[] p : HOT_PIXELS) {
			assertEquals(HOT, dark[p[1]][p[0]], 1);
		}
		// master flat: bias removed, the vignetting's shape kept
		double[][] flat = read(master("MF-"));
		double centre = mean(flat, W / 2 - 4, H / 2 - 4, W / 2 + 4, H / 2 + 4, true), corner = mean(flat, 0, 0, 6, 6, true);
		assertEquals(FLAT * vignettingMean(W / 2 - 4, H / 2 - 4, W / 2 + 4, H / 2 + 4), centre, FLAT * 0.01);
		assertEquals(vignettingMean(0, 0, 6, 6) / vignettingMean(W / 2 - 4, H / 2 - 4, W / 2 + 4, H / 2 + 4), corner / centre, 0.01);
		// bad pixel map: the hot pixels of the darks are marked
		int[][] map = toInt(read(master("BPM-")));
		for (int[] p : HOT_PIXELS) {
			assertTrue(map[p[1]][p[0]] != map[0][0]);
		}
		// besides them only the dark's noise outliers above the hot pixel kappa (3 sigma, ~0.15%)
		int marked = 0;
		for (int[] row : map) {
			for (int v : row) {
				marked += v != map[0][0] ? 1 : 0;
			}
		}
		assertTrue(marked < W * H / 200, marked + " pixels marked");
		// the masters are added back to the frame list
		assertEquals(1, LoadFramesTest.count(AstroPixelProcessor.frameTypes[9]));
		assertEquals(1, LoadFramesTest.count(AstroPixelProcessor.frameTypes[8]));
		assertEquals(1, LoadFramesTest.count(AstroPixelProcessor.frameTypes[7]));
		assertEquals(1, LoadFramesTest.count(AstroPixelProcessor.frameTypes[6]));
	}

	@Test
	void masterFlatIsTheMeanOfEveryFlat() throws Exception {
		// normalising scales each flat to the median flat's level, so the master is the per-pixel mean
		// of the flats less the bias, each divided by its level (not flat 0 twice and flat 2, as when
		// each normalised flat was written into the next one's slot)
		double[][] flat = read(master("MF-"));
		double[][][] f = { read(flats[0]), read(flats[1]), read(flats[2]) };
		double sum = 0, sumSq = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				double d = flat[y][x];
				for (int i = 0; i < 3; i++) {
					d -= (f[i][y][x] - (bias[0][y][x] + bias[1][y][x] + bias[2][y][x]) / 3.0) / FLAT_LEVEL[i] / 3;
				}
				sum += d;
				sumSq += d * d;
			}
		}
		// the spread of the difference (the master is saved in whole numbers) is 2.3 with the fault
		// (the flats' noise is 5), 36 with the pending normaliser's flat not written back
		assertEquals(0, Math.sqrt(sumSq / W / H - sum * sum / W / H / W / H), 1);
	}

	@Test
	void calibratedLightsHaveNoDarkCurrentAndNoVignetting() throws Exception {
		File out = Files.createTempDirectory(work.toPath(), "calibrated").toFile();
		AppFixture.chooseFiles(out);
		SwingUtilities.invokeAndWait(AstroPixelProcessor.saveCalibratedDirectoryButton::doClick);
		AppFixture.clickInDialog("OK");
		SwingUtilities.invokeAndWait(AstroPixelProcessor.calibrateButton::doClick);
		File cal = new File(out, "light1-cal.fits");
		waitFor(() -> cal.length() >= 2880 + 4L * W * H);
		Thread.sleep(500);
		double[][] data = read(cal);
		double centre = mean(data, W / 2 - 4, H / 2 - 4, W / 2 + 4, H / 2 + 4, true);
		double corner = mean(data, 2, 2, 10, 10, true);
		// saved as 32-bit floats normalised to 1; with the dark current left in, the level would be
		// 3% higher and the corner 13% above the centre; with the vignetting left in, 44% below
		assertEquals(SKY / 65535, centre, SKY / 65535 * 0.02);
		assertEquals(1, corner / centre, 0.02);
		for (int[] p : HOT_PIXELS) {
			assertEquals(centre, data[p[1]][p[0]], centre * 0.1, "hot pixel " + p[0] + "," + p[1]);
		}
	}

	@Test
	void calibratedColourLightKeepsItsMosaic() throws Exception {
		// an RGGB light of its own size (no master fits it), R 3000, G 2000, B 1000
		float[][] mosaic = new float[H / 2][W / 2];
		for (int y = 0; y < H / 2; y++) {
			for (int x = 0; x < W / 2; x++) {
				mosaic[y][x] = 3000 - 1000 * (x % 2 + y % 2);
			}
		}
		File dir = Files.createTempDirectory(work.toPath(), "colour").toFile(), out = new File(dir, "out");
		out.mkdir();
		load(AstroPixelProcessor.loadLightsButton, TestFrames.writeFits16(new File(dir, "rggb.fits"), mosaic, "EXPTIME", 60.0,
				"INSTRUME", "TestCam", "ISOSPEED", 100.0, "BAYERPAT", "RGGB"));
		// only the lights and masters stay ticked, so the light's calibration makes no new masters
		tick(false, i -> IntegrationController.frameRows[i][1].toString().matches("(" + AstroPixelProcessor.frameTypes[1] + "|"
				+ AstroPixelProcessor.frameTypes[2] + "|" + AstroPixelProcessor.frameTypes[3] + ").*"));
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.frameListOptionCombo.setSelectedIndex(0));
		try {
			AppFixture.chooseFiles(out);
			SwingUtilities.invokeAndWait(AstroPixelProcessor.saveCalibratedDirectoryButton::doClick);
			AppFixture.clickInDialog("OK");
			SwingUtilities.invokeAndWait(AstroPixelProcessor.calibrateButton::doClick);
			File cal = new File(out, "rggb-cal.fits");
			waitFor(() -> cal.length() > 2880);
			Thread.sleep(500);
			// no processing option is ticked, so it is saved as the mosaic less the demosaic borders (one
			// plane), not as three planes that each hold only their colour's sites
			try (Fits fits = new Fits(cal)) {
				assertEquals(2, fits.readHDU().getHeader().getIntValue("NAXIS"));
			}
			double[][] data = read(cal);
			assertEquals(3000 / 65535.0, data[10][10], 1e-4);
			assertEquals(1000 / 65535.0, data[11][11], 1e-4);
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.frameListOptionCombo.setSelectedIndex(1));
			tick(true, i -> true);
		}
	}

	@Test
	void badPixelMapFromTheMasterDarkMarksItsHotPixels() throws Exception {
		// only the master dark made above stays ticked (deselected with the list's popup), so the map
		// is made from it alone
		File dir = Files.createTempDirectory(work.toPath(), "bpm").toFile();
		int rows = IntegrationController.frameRows.length;
		tick(false, i -> !IntegrationController.normalizeFilter(IntegrationController.frameRows[i][1].toString()).equals(AstroPixelProcessor.frameTypes[8]));
		AppFixture.chooseFiles(dir);
		SwingUtilities.invokeAndWait(AstroPixelProcessor.saveMastersDirectoryButton::doClick);
		CalibrationPanel.readyToRun = false;
		SwingUtilities.invokeAndWait(AstroPixelProcessor.createMastersButton::doClick);
		waitFor(() -> CalibrationPanel.readyToRun);
		waitFor(() -> !UpdateNumberOfLightsWorker.working && IntegrationController.frameRows.length == rows + 1);
		File[] found = dir.listFiles();
		assertEquals(1, found.length);
		assertTrue(found[0].getName().startsWith("BPM-"));
		int[][] map = toInt(read(found[0]));
		for (int[] p : HOT_PIXELS) {
			assertTrue(map[p[1]][p[0]] != map[0][0]);
		}
		// the list and the directory of the other tests again: every frame ticked, the new map removed
		tick(true, i -> true);
		LoadFramesTest.deselect(found[0]);
		SwingUtilities.invokeAndWait(FrameListToolsTest.showingButton("remove deselected BPM")::doClick);
		waitFor(() -> !UpdateNumberOfLightsWorker.working && IntegrationController.frameRows.length == rows);
		AppFixture.chooseFiles(masters);
		SwingUtilities.invokeAndWait(AstroPixelProcessor.saveMastersDirectoryButton::doClick);
	}

	/** Ticks or unticks the rows that pass, as the frame list's popup does. */
	static void tick(boolean on, java.util.function.IntPredicate which) throws Exception {
		ExportSettings popup = new ExportSettings(true, false);
		popup.setSelectedRows(java.util.stream.IntStream.range(0, IntegrationController.frameRows.length).filter(which).toArray());
		SwingUtilities.invokeAndWait(() -> (on ? new SelectAction(popup) : new DeselectAction(popup)).actionPerformed(null));
		waitFor(() -> java.util.Arrays.stream(popup.selectedRows).allMatch(i -> IntegrationController.frameRows[i][0].equals(on)));
		waitFor(() -> FrameListPanel.getCounter() == 0 && !UpdateNumberOfLightsWorker.working);
		AppFixture.flushEvents();
	}

	@Test
	void cosmeticCorrectionKappaFollowsItsBox() throws Exception {
		JCheckBox[] boxes = { AstroPixelProcessor.hotPixelCheckBox, AstroPixelProcessor.hotColumnCheckBox, AstroPixelProcessor.coldColumnCheckBox };
		JComboBox<?>[] kappas = { AstroPixelProcessor.hotPixelCorrectionComboBox, AstroPixelProcessor.hotColumnCorrectionComboBox,
				AstroPixelProcessor.coldColumnCorrectionComboBox };
		for (int i = 0; i < boxes.length; i++) {
			JCheckBox box = boxes[i];
			assertEquals(box.isSelected(), kappas[i].isEnabled(), box.getText());
			// two clicks leave the box as the other tests expect it
			for (int click = 0; click < 2; click++) {
				SwingUtilities.invokeAndWait(box::doClick);
				assertEquals(box.isSelected(), kappas[i].isEnabled(), box.getText());
			}
		}
	}

	static float vignetting(double x, double y) {
		double dx = (x - W / 2.0) / W, dy = (y - H / 2.0) / W;
		return (float) (1 - 1.2 * (dx * dx + dy * dy));
	}

	static double vignettingMean(int x0, int y0, int x1, int y1) {
		double sum = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				sum += vignetting(x, y);
			}
		}
		return sum / (x1 - x0) / (y1 - y0);
	}

	/** Three 16-bit frames: bias + dark + signal (x FLAT_LEVEL for flats) x vignetting + noise, with the hot pixels if asked. */
	static File[] frames(File dir, String name, double exposure, float dark, float signal, boolean hot)
			throws Exception {
		Random random = new Random(name.hashCode());
		File[] files = new File[name.equals("light") ? 2 : 3];
		for (int i = 0; i < files.length; i++) {
			float[][] data = new float[H][W];
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					data[y][x] = BIAS + dark + signal * (name.equals("flat") ? FLAT_LEVEL[i] : 1) * vignetting(x, y) + (float) (random.nextGaussian() * 5);
				}
			}
			if (hot) {
				for (int[] p : HOT_PIXELS) {
					data[p[1]][p[0]] = HOT;
				}
			}
			files[i] = TestFrames.writeFits16(new File(dir, name + i + ".fits"), data, "EXPTIME", exposure,
					"INSTRUME", "TestCam", "ISOSPEED", 100.0);
		}
		return files;
	}

	/** Mean over [x0,x1) x [y0,y1), the hot pixels left out if asked. */
	static double mean(double[][] data, int x0, int y0, int x1, int y1, boolean skipHot) {
		double sum = 0;
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				boolean hot = false;
				for (int[] p : HOT_PIXELS) {
					hot |= p[0] == x && p[1] == y;
				}
				if (!(hot && skipHot)) {
					sum += data[y][x];
					n++;
				}
			}
		}
		return sum / n;
	}

	static File master(String prefix) {
		File[] found = masters.listFiles((d, name) -> name.startsWith(prefix) && !name.contains("-rm"));
		assertEquals(1, found.length, prefix);
		return found[0];
	}

	static int[][] toInt(double[][] data) {
		int[][] out = new int[data.length][data[0].length];
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[0].length; x++) {
				out[y][x] = (int) Math.round(data[y][x]);
			}
		}
		return out;
	}

	/** The pixels of a FITS file's first image, BZERO and BSCALE applied. */
	static double[][] read(File file) throws Exception {
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = fits.readHDU();
			double zero = hdu.getHeader().getDoubleValue("BZERO", 0);
			double scale = hdu.getHeader().getDoubleValue("BSCALE", 1);
			Object kernel = hdu.getKernel();
			if (Array.get(kernel, 0) instanceof Object[] && Array.get(Array.get(kernel, 0), 0).getClass().isArray()) {
				kernel = Array.get(kernel, 0);
			}
			double[][] out = new double[Array.getLength(kernel)][];
			for (int y = 0; y < out.length; y++) {
				Object row = Array.get(kernel, y);
				out[y] = new double[Array.getLength(row)];
				for (int x = 0; x < out[y].length; x++) {
					out[y][x] = zero + scale * ((Number) Array.get(row, x)).doubleValue();
				}
			}
			return out;
		}
	}

	static void load(AbstractButton button, File... files) throws Exception {
		LoadFramesTest.load(button, files);
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		LoadFramesTest.waitFor(done);
	}
}
