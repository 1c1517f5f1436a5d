/*
 * Tests the normalization step end to end. Three 32-bit FITS lights of one seeded star field are
 * written with known shifts, scales and offsets, then loaded through the lights button. The
 * normalize button is clicked, and each test waits on static state shared by
 * IntegrationController, NormalizationState and the UI components. The frame table cells, saved
 * files, viewer pixels and sort orders are then checked against the known numbers. The helpers
 * must run in the order write, load, normalize, and each test starts the program and clears memory
 * first. Tests that change a combo box or checkbox put it back in finally, so later tests see the
 * defaults.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/** 5) NORMALIZE: registered lights with known background offsets and scales, normalized to the reference. */
class NormalizeTest {
	/**
	 * With FRAMES applied to the synthetic background of 1000, the frames sit at backgrounds 1000,
	 * 1.5 * 1000 + 400 = 1900 and 0.75 * 1000 + 800 = 1550, which the assertions below use.
	 */
	static final int W = 160, H = 120, STARS = 40;
	// per frame: shift x, shift y, scale, offset (frame = scale * field + offset)
	static final double[][] FRAMES = { { 0, 0, 1.0, 0 }, { 3.5, -2.25, 1.5, 400 }, { -2, 4, 0.75, 800 } };

	/**
	 * The star field comes from a fixed seed, so every call gives the same stars whatever the
	 * prefix, and only the file names differ between tests.
	 */
	static File[] writeLights(File dir, String prefix) throws Exception {
		Random random = new Random(11);
		double[][] field = new double[STARS][];
		for (int s = 0; s < STARS; s++) {
			boolean close;
			double x, y;
			// Rejection sampling: a position is redrawn until it lies at least 9 px from every
			// earlier star and 14 px inside each edge, so no two star profiles overlap.
			do {
				x = 14 + random.nextDouble() * (W - 28);
				y = 14 + random.nextDouble() * (H - 28);
				close = false;
				for (int t = 0; t < s; t++) {
					// The |= keeps close true once any earlier star is too near; later stars can't
					// clear it.
					close |= Math.hypot(field[t][0] - x, field[t][1] - y) < 9;
				}
			} while (close);
			// Peak brightness is drawn between 3000 and 17000, above the background of 1000.
			field[s] = new double[] { x, y, 3000 + 14000 * random.nextDouble() };
		}
		File[] files = new File[FRAMES.length];
		for (int f = 0; f < FRAMES.length; f++) {
			// Four numbers per star: x, y, brightness and Gaussian sigma 1.6, the last checked
			// later as a FWHM of 1.6 * 2.3548.
			double[] spec = new double[STARS * 4];
			for (int s = 0; s < STARS; s++) {
				spec[4 * s] = field[s][0] + FRAMES[f][0];
				spec[4 * s + 1] = field[s][1] + FRAMES[f][1];
				spec[4 * s + 2] = field[s][2];
				spec[4 * s + 3] = 1.6;
			}
			float[][] data = TestFrames.withStars(W, H, 1000, spec);
			// Noise is seeded by frame index, so each frame's noise differs from the others but is
			// the same on every run.
			Random noise = new Random(f);
			for (float[] row : data) {
				for (int x = 0; x < row.length; x++) {
					// Noise of sigma 8 is added before the scale, so it scales too. In frame 1 a
					// background pixel of 1000 becomes 1.5 * 1000 + 400 = 1900 and its noise
					// becomes 12; in frame 2 the noise becomes 6.
					row[x] = (float) (FRAMES[f][2] * (row[x] + noise.nextGaussian() * 8) + FRAMES[f][3]);
				}
			}
			files[f] = TestFrames.writeFits32(new File(dir, prefix + f + ".fits"), data, "IMAGETYP", "Light Frame", "EXPTIME", 60.0);
		}
		return files;
	}

	/**
	 * The chooser answer is queued before the click so the load dialog picks these files. The wait
	 * only checks the row count, up to 60 s.
	 */
	static void loadLights(File... files) throws Exception {
		AppFixture.chooseFiles(files);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadLightsButton.doClick());
		StarAnalysisTest.waitFor(() -> IntegrationController.frameRows != null && IntegrationController.frameRows.length == files.length, 60);
	}

	/** Clicks "normalize" (which runs analysis and registration first) and waits for the table. */
	static void normalize() throws Exception {
		// The flag is cleared first, so the wait below can only be satisfied by this run and not
		// by an earlier normalization.
		NormalizationState.pendingSaveFlag = false;
		// doClick on a disabled button fires no action, so this waits for earlier work to end and
		// the button to be enabled.
		StarAnalysisTest.waitFor(() -> !IntegrationController.processingRunning && AstroPixelProcessor.normalizeButton.isEnabled(), 30);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.normalizeButton.doClick());
		// String.valueOf lets a not yet filled status cell read as "null" instead of failing the
		// cast.
		StarAnalysisTest.waitFor(() -> NormalizationState.pendingSaveFlag && !IntegrationController.processingRunning
				&& (String.valueOf(IntegrationController.frameRows[0][1]).contains(" NORM")), 120);
		// Table updates posted to the event thread are flushed so the assertions read the final
		// rows.
		AppFixture.flushEvents();
	}

	static Object[] row(File file) {
		return StarAnalysisTest.row(file);
	}

	/** The two numbers of each "a - b" pair in a normalization cell. */
	static double[] pair(Object cell) {
		// For example "0.029 - 0.012" splits into { 0.029, 0.012 }; the trims drop padding around
		// each number.
		String[] parts = ((String) cell).trim().split(" - ");
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
	}

	@Test
	void normalizeShowsTheKnownOffsetsAndScales() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = normalizedLights(dir, "norm");
		// Frame 0, with scale 1 and no offset, is expected to be chosen as the reference.
		assertEquals(lights[0], IntegrationController.referenceFrame);
		double[] reference = pair(row(lights[0])[7]);
		double[] referenceNoise = pair(row(lights[0])[8]);
		for (int f = 0; f < lights.length; f++) {
			Object[] r = row(lights[f]);
			assertTrue(((String) r[1]).contains(" REG NORM"), (String) r[1]);
			// column 7: location - scale of the frame in normalized 16-bit units
			double[] locationScale = pair(r[7]);
			// Location is the frame's own background in 16-bit units with a 1% tolerance, for
			// frame 1 1900 / 65535 ≈ 0.029.
			assertEquals((FRAMES[f][2] * 1000 + FRAMES[f][3]) / 65535, locationScale[0], 0.01 * locationScale[0], (String) r[7]);
			// The scale relative to the reference must match the frame's scale factor, for example
			// 1.5 for frame 1, within 0.08.
			assertEquals(FRAMES[f][2], locationScale[1] / reference[1], 0.08, (String) r[7]);
			// column 8: SNR - noise after normalization to the reference: the noise is the reference's
			assertEquals(referenceNoise[1], pair(r[8])[1], 0.1 * referenceNoise[1], (String) r[8]);
		}
	}

	@Test
	void advancedNormalizationRegistersTheLightsWithTheRegistrationKernel() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		// The second normalization mode is selected; finally puts the first back for the other
		// tests.
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.normalizationModeComboBox.setSelectedIndex(1));
		try {
			// the registered lights are resampled with the registration kernel (without one the task failed)
			assertNormalizedLocations(normalizedLights(dir, "nadv"));
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.normalizationModeComboBox.setSelectedIndex(0));
		}
	}

	@Test
	void calibratedProjectiveFallbackNormalizesTheProjectiveResults() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = writeLights(dir, "nfall");
		loadLights(lights);
		// no camera profile and no dynamic distortion correction: OK registers projective
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(1));
		try {
			// The dialog answerer starts before registration, because the OK dialog opens while
			// register runs.
			Thread answer = AppFixture.clickInDialog("OK");
			RegistrationTest.register();
			answer.join(20000);
			// After OK the registration model is back at the first entry of registrationModels.
			assertEquals(AstroPixelProcessor.registrationModels[0], AstroPixelProcessor.registrationModelComboBox.getSelectedItem());
			normalize();
			assertNormalizedLocations(lights);
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0));
		}
	}

	/** Every light registered and normalized, at its known background location. */
	static void assertNormalizedLocations(File[] lights) {
		// The same location check as the first test, without the scale and noise checks.
		for (int f = 0; f < lights.length; f++) {
			Object[] r = row(lights[f]);
			assertTrue(((String) r[1]).contains(" REG NORM"), (String) r[1]);
			double location = pair(r[7])[0];
			assertEquals((FRAMES[f][2] * 1000 + FRAMES[f][3]) / 65535, location, 0.01 * location, (String) r[7]);
		}
	}

	@Test
	void frameTableHeadersStandOverTheirValues() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = normalizedLights(dir, "nhead");
		javax.swing.JTable table = IntegrationController.frameTable;
		int r = StarAnalysisTest.index(lights[1]);
		// The cell is found by header text through the column model, so the lookup still works if
		// columns sit elsewhere.
		java.util.function.Function<String, String> shown = header -> String.valueOf(table.getValueAt(r, table.getColumnModel().getColumnIndex(header)));
		// the table takes the rows over once the frame list is rebuilt after the normalization
		StarAnalysisTest.waitFor(() -> !"-".equals(shown.apply("background - dispersion")), 30);
		assertEquals("60.0", shown.apply("exposure"));
		// The star count appears twice, and every one of the 40 stars must be found each time.
		assertEquals(STARS + " " + STARS, shown.apply("stars"));
		// Frame 1's background, 1900 / 65535 ≈ 0.02899, within an absolute 0.0005.
		assertEquals((FRAMES[1][2] * 1000 + FRAMES[1][3]) / 65535, pair(shown.apply("background - dispersion"))[0], 0.0005);
		double[] snrNoise = pair(shown.apply("SNR - noise"));
		assertTrue(snrNoise[0] > 10 && snrNoise[1] < 0.01, shown.apply("SNR - noise"));
		// FWHM x, y and roundness of the analysis, then of the registration
		assertTrue(shown.apply("star shape").matches("[0-9.]+ [0-9.]+ [0-9.]+ -- [0-9.]+ [0-9.]+ [0-9.]+"), shown.apply("star shape"));
		// For a Gaussian, FWHM = 2.3548 * sigma, here about 3.77 px.
		StarAnalysisTest.assertFwhm(1.6 * 2.3548, shown.apply("star shape"));
		assertTrue(shown.apply("quality, integrate, reference").matches("[0-9.]+ INTEGRATE"), shown.apply("quality, integrate, reference"));
		assertTrue(Double.parseDouble(shown.apply("registration RMS")) < 0.1, shown.apply("registration RMS"));
		assertEquals("160x120", shown.apply("dimensions"));
		// A 160x120 float frame is about 77 KB, so the size shows as 0 MB.
		assertEquals("0", shown.apply("file size (MB)"));
	}

	static File[] normalizedLights(File dir, String prefix) throws Exception {
		File[] lights = writeLights(dir, prefix);
		loadLights(lights);
		normalize();
		return lights;
	}

	@Test
	void saveWritesNormalizedFramesWithMatchingBackgrounds() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = normalizedLights(dir, "nsave");
		File out = new File(dir, "normalized");
		out.mkdirs();
		AppFixture.chooseFiles(out);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.saveNormalizedDirectoryButton.doClick());
		// The answerer thread starts before the click, because invokeAndWait returns only once the
		// OK dialog it opens is closed.
		Thread answer = AppFixture.clickInDialog("OK");
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.saveNormalizedButton.doClick());
		answer.join(20000);
		// At least three outputs must exist; the sleep below gives the last write time to finish
		// before the files are read.
		StarAnalysisTest.waitFor(() -> out.list().length >= 3 && !IntegrationController.processingRunning, 60);
		Thread.sleep(500);
		for (File light : lights) {
			// For example nsave1.fits is saved as nsave1-norm.fits.
			File saved = new File(out, light.getName().replace(".fits", "-norm.fits"));
			assertTrue(saved.isFile(), saved.toString());
			try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits(saved)) {
				// every frame's background brought to the reference's 1000 (of 65535)
				assertEquals(1000.0 / 65535, median(fits.readHDU().getKernel()), 0.005 * 1000 / 65535, saved.getName());
			}
		}
	}

	@Test
	void normalizedModeShowsALightAtTheReferenceBackground() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = normalizedLights(dir, "nview");
		// Both selections are kept so finally can restore them whatever the assertions do.
		int mode = AstroPixelProcessor.loadModeComboBox.getSelectedIndex(), preset = PreviewFilterWorker.stretchCombo.getSelectedIndex();
		try {
			SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCombo.setSelectedIndex(0));
			// frame 1's background of 1900 shows at the reference's 1000 (of 65535), the data as is
			java.awt.image.BufferedImage shown = ViewerTest.viewInMode(4, RegistrationTest.row(lights[1].getName()));
			// The median of band 0 over the whole image is taken as the shown background, since
			// stars cover only a small part of it.
			double background = median(shown.getRaster().getSamples(0, 0, shown.getWidth(), shown.getHeight(), 0, (double[]) null));
			assertEquals(1000.0 / 65535, background, 0.01 * 1000 / 65535);
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.loadModeComboBox.setSelectedIndex(mode);
				PreviewFilterWorker.stretchCombo.setSelectedIndex(preset);
			});
		}
	}

	/**
	 * For an even count, size / 2 picks the upper of the two middle values, index 2 of 4. An empty
	 * kernel throws IndexOutOfBoundsException.
	 */
	static double median(Object kernel) {
		java.util.List<Double> values = new java.util.ArrayList<>();
		collect(kernel, values);
		java.util.Collections.sort(values);
		return values.get(values.size() / 2);
	}

	/**
	 * Recursion flattens nested arrays such as float[][] from a FITS kernel; element types not
	 * listed here add nothing.
	 */
	static void collect(Object array, java.util.List<Double> values) {
		if (array instanceof Object[]) {
			for (Object a : (Object[]) array) collect(a, values);
		} else if (array instanceof float[]) {
			for (float v : (float[]) array) values.add((double) v);
		} else if (array instanceof short[]) {
			for (short v : (short[]) array) values.add((double) v);
		} else if (array instanceof int[]) {
			for (int v : (int[]) array) values.add((double) v);
		} else if (array instanceof double[]) {
			for (double v : (double[]) array) values.add(v);
		}
	}

	@Test
	void sortOnTheNormalizationResults() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = normalizedLights(dir, "nsort");
		// Reverse sorting is switched off so each sort runs lowest first, as the expected orders
		// assume.
		AstroPixelProcessor.reverseSortBox.setSelected(false);
		// backgrounds 1000, 1900 and 1550 before normalization: lowest first
		StarAnalysisTest.sortFromMenu("sort on background luminosity");
		// Backgrounds 1000, 1550 and 1900 give frames 0, 2 and 1.
		assertEquals(java.util.Arrays.asList(lights[0], lights[2], lights[1]), StarAnalysisTest.order());
		// dispersion (the scale of column 7) follows the frames' scales 1.0, 1.5 and 0.75: lowest first
		StarAnalysisTest.sortFromMenu("sort on dispersion");
		// Scales 0.75, 1.0 and 1.5 give frames 2, 0 and 1.
		assertEquals(java.util.Arrays.asList(lights[2], lights[0], lights[1]), StarAnalysisTest.order());
		// noise and SNR as the table shows them in column 8 (SNR - noise): lowest noise, highest SNR first
		StarAnalysisTest.sortFromMenu("sort on noise");
		assertEquals(sorted(lights, f -> pair(row(f)[8])[1]), StarAnalysisTest.order());
		StarAnalysisTest.sortFromMenu("sort on Signal to Noise Ratio (SNR)");
		// The SNR key is negated so the ascending sort puts the highest SNR first; quality below
		// works the same way.
		assertEquals(sorted(lights, f -> -pair(row(f)[8])[0]), StarAnalysisTest.order());
		// quality (column 10): highest first
		StarAnalysisTest.sortFromMenu("sort on quality");
		assertEquals(sorted(lights, f -> -Double.parseDouble(((String) row(f)[10]).trim().split(" ")[0])), StarAnalysisTest.order());
	}

	/**
	 * The files are copied into a new list, so the input array keeps its order. List.sort is
	 * stable, so ties keep file order.
	 */
	static List<File> sorted(File[] files, java.util.function.ToDoubleFunction<File> key) {
		List<File> list = new ArrayList<>(java.util.Arrays.asList(files));
		list.sort(java.util.Comparator.comparingDouble(key));
		return list;
	}

	@Test
	void noNormalizationSkipsTheStepAndItsToggleDropsTheResultsForARedo() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = writeLights(dir, "nskip");
		loadLights(lights);
		try {
			// no results yet: ticking "no normalization" only disables the normalization settings
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.normalizeCheckBox.doClick());
			assertFalse(AstroPixelProcessor.normalizationModeComboBox.isEnabled());
			assertFalse(AstroPixelProcessor.backgroundNeutralizationCheckBox.isEnabled());
			// The flag is cleared before the click so the wait below sees this run's completion.
			NormalizationState.pendingSaveFlag = false;
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.normalizeButton.doClick());
			StarAnalysisTest.waitFor(() -> NormalizationState.pendingSaveFlag && settled() && AstroPixelProcessor.normalizeButton.isEnabled()
					&& "normalization disabled".equals(row(lights[1])[7]), 120);
			assertTrue(((String) row(lights[1])[1]).contains(" REG") && !((String) row(lights[1])[1]).contains(" NORM"), (String) row(lights[1])[1]);
			// Even with normalization disabled, the step leaves a non-null results object, which
			// the untick below must drop.
			assertTrue(IntegrationController.normalizationResults != null);
			// with results: unticking asks first, and Yes drops them and enables the settings again
			Thread answer = AppFixture.clickInDialog("Yes");
			// invokeLater lets the test thread go on to join the answerer while the confirmation
			// is shown.
			SwingUtilities.invokeLater(() -> AstroPixelProcessor.normalizeCheckBox.doClick());
			answer.join(20000);
			StarAnalysisTest.waitFor(() -> IntegrationController.normalizationResults == null && settled(), 30);
			// The pause and the flush let the checkbox and settings updates land before they are
			// read.
			Thread.sleep(500);
			AppFixture.flushEvents();
			assertFalse(AstroPixelProcessor.normalizeCheckBox.isSelected());
			assertTrue(AstroPixelProcessor.normalizationModeComboBox.isEnabled());
			assertTrue(AstroPixelProcessor.backgroundNeutralizationCheckBox.isEnabled());
			// the redo normalizes (normalize() waits for the normalize button) and gives the step buttons back
			normalize();
			assertTrue(((String) row(lights[1])[1]).contains(" NORM"), (String) row(lights[1])[1]);
			// After the redo, all five step buttons must be enabled again.
			for (javax.swing.JButton step : new javax.swing.JButton[] { AstroPixelProcessor.analyseStarsButton, AstroPixelProcessor.registerButton,
					AstroPixelProcessor.normalizeButton, AstroPixelProcessor.saveNormalizedButton, AstroPixelProcessor.integrateButton }) {
				assertTrue(step.isEnabled(), step.getText());
			}
		} finally {
			// All four settings are enabled and the checkbox cleared even if an assertion failed,
			// so later tests start from the default UI.
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.normalizeCheckBox.setSelected(false);
				AstroPixelProcessor.normalizationModeComboBox.setEnabled(true);
				AstroPixelProcessor.normalizationMethodComboBox.setEnabled(true);
				AstroPixelProcessor.scaleEstimatorComboBox.setEnabled(true);
				AstroPixelProcessor.backgroundNeutralizationCheckBox.setEnabled(true);
			});
		}
	}

	/** No frame list work queued or running. */
	static boolean settled() {
		// All four conditions must hold at once: an empty task queue, an idle details updater, a
		// zero frame list counter and no processing.
		return IntegrationController.singleTaskPool.getQueue().isEmpty() && !FrameDetailsUpdater.updating && FrameListPanel.getCounter() == 0
				&& !IntegrationController.processingRunning;
	}
}
